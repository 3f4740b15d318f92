package example.tw_jp7;

import com.siemens.icm.io.ATCommand;
import com.siemens.icm.io.ATCommandFailedException;

/**
 * 
 * Sends SMS messages and edits stored SMS setup messages using AT commands.
 *
 */
public class SendSMS {
	/**
	 * The ATCommand used to talk to the module.
	 */
	ATCommand m_ATCmd;
	public String SMSSetup1;
	public int SMSSetup1_Index;
	/**
	 * 
	 * Stores the ATCommand reference and switches the module to SMS text mode.
	 * @param atc, ATCommand reference
	 * @throws ATCommandFailedException
	 */
	public SendSMS(ATCommand atc) throws ATCommandFailedException
	{
		m_ATCmd = atc;
		System.out.println("Switching to SMS text mode: AT+CMGF=1");
		String response = m_ATCmd.send("AT+CMGF=1\r");
		System.out.println("received: " + response);
		if(response.indexOf("OK") < 0)
		{
			throw new ATCommandFailedException("Couldn't switch to SMS text mode");
		}				
		System.out.println("received string end!");
	}
	
	/**
	 * Send SMS to the given destination, using AT+CMGS.
	 * @param dest destination
	 * @param msg message
	 * 
	 */
	public void send(String dest,String msg) throws ATCommandFailedException
	{
		m_ATCmd.send("AT+CMGF=1\r"); // text mode again: send and the edits end in PDU mode
        System.out.println("Setting SMS destination address: AT+CMGS=\"" +dest+"\"");
		String response = m_ATCmd.send("AT+CMGS=\"" +dest+ "\"\r");
		System.out.println("received: " + response);
				
		if(response.indexOf(">") < 0)
		{
			throw new ATCommandFailedException("Couldn't set SMS destination");
		}

		System.out.println("Sending SMS: " + msg);
		response = m_ATCmd.send(msg + (char)0x1A);
		System.out.println("received: " + response);
		
		if(response.indexOf("OK") < 0)
		{
			throw new ATCommandFailedException("Couldn't send SMS");
		}
		System.out.println("Switching to SMS text mode: AT+CMGF=0");
		response = m_ATCmd.send("AT+CMGF=0\r");
		System.out.println("received: " + response);
	}
	
	/**
	 * Deletes the stored setup SMS and writes it again with the field value replaced,
	 * using AT+CMGD and AT+CMGW. The new storage index is kept in SMSSetup1_Index.
	 * @param interTime
	 * @param fieldId
	 * @param smsIndex
	 * @param inSMSSetup1
	 * 
	 */	
	public int edit_intertime(short interTime,short fieldId,int smsIndex,String inSMSSetup1) throws ATCommandFailedException
	{
		String response;

		int int3,int4,int1,int2;
		System.out.println("Edit GPRS_InterTime in SMS");
		int1 =  inSMSSetup1.indexOf("," + fieldId + ",");
		if (int1<0)
		{
			System.out.println("No GPRS_InterTime!");
			return 1;
		}
		m_ATCmd.send("AT+CMGF=1\r");
		response = m_ATCmd.send("AT+CMGD="+smsIndex+"\r");
		System.out.println("received: " + response);
		if(response.indexOf("OK") < 0)
		{
			throw new ATCommandFailedException("Couldn't Del SMS ");
		}
		
		response = m_ATCmd.send("AT+CMGW=\"+1\"\r");
		System.out.println("received: " + response);
		if(response.indexOf(">") < 0)
		{
			throw new ATCommandFailedException("Couldn't set SMS destination");
		}
		
		int2=inSMSSetup1.indexOf(",", int1+1);
		SMSSetup1= inSMSSetup1.substring(0,int1+1)+ interTime + inSMSSetup1.substring(int2);
		System.out.println("GPRS: SMSSetup1,int1,int2:[" + SMSSetup1 + "]"+int1+","+int2);		
		response = m_ATCmd.send(SMSSetup1 + (char)0x1A);
		System.out.println("received: " + response);
		
		if(response.indexOf("OK") < 0)
		{
			throw new ATCommandFailedException("Couldn't send SMS");
		}

		// Parse the storage index from the "+CMGW: <index>" response
		int3 =  response.indexOf("+CMGW:");
		int4=response.indexOf("\r", int3);
		int1 =  response.indexOf(" ", int3);
		System.out.println("GPRS: int3,int4:[" + int1 + ","+int4+"]");
		response=response.substring(int1,int4).trim();
		System.out.println("GPRS: SMSSetup1_Index:[" + response + "]");
		SMSSetup1_Index=Integer.valueOf(response).intValue();
		
		
		response = m_ATCmd.send("at^smgl=\"STO UNSENT\"\r");
		System.out.println("received: " + response);

		System.out.println("Switching to SMS text mode: AT+CMGF=0");
		response = m_ATCmd.send("AT+CMGF=0\r");
		System.out.println("received: " + response);
		return 0;
	}
	
	/**
	 * Deletes the stored setup SMS and writes it again with the firmware version replaced,
	 * using AT+CMGD and AT+CMGW. The new storage index is kept in SMSSetup1_Index.
	 * @param inVersion
	 * @param orgVersion
	 * @param smsIndex
	 * @param inSMSSetup1
	 * 
	 */	
	public int edit_version(String inVersion,String orgVersion,int smsIndex,String inSMSSetup1) throws ATCommandFailedException
	{
		String response;

		int int1,int2;
		System.out.println("Edit version of FW in SMS");
		int1 =  inSMSSetup1.indexOf( "," + orgVersion + ",");
		System.out.println("orgVersion;inSMSSetup1: " + orgVersion + ";"+inSMSSetup1);
		if (int1<0)
		{
			System.out.println("No Version of FW!");
			return 1;
		}
		m_ATCmd.send("AT+CMGF=1\r");
		response = m_ATCmd.send("AT+CMGD="+smsIndex+"\r");
		System.out.println("received: " + response);
		if(response.indexOf("OK") < 0)
		{
			throw new ATCommandFailedException("Couldn't Del SMS ");
		}
		
		response = m_ATCmd.send("AT+CMGW=\"+1\"\r");
		System.out.println("received: " + response);
		if(response.indexOf(">") < 0)
		{
			throw new ATCommandFailedException("Couldn't set SMS destination");
		}
		
		int2=inSMSSetup1.indexOf(",", int1+1);
		SMSSetup1= inSMSSetup1.substring(0,int1+1)+ inVersion + inSMSSetup1.substring(int2);
		System.out.println("SMSSetup1,int1,int2:[" + SMSSetup1 + "]"+int1+","+int2);		
		response = m_ATCmd.send(SMSSetup1 + (char)0x1A);
		System.out.println("received: " + response);
		
		if(response.indexOf("OK") < 0)
		{
			throw new ATCommandFailedException("Couldn't send SMS");
		}

		// Keep the new storage index from the "+CMGW: <index>" response
		int1 = response.indexOf(" ", response.indexOf("+CMGW:"));
		int2 = response.indexOf("\r", int1);
		SMSSetup1_Index = Integer.valueOf(response.substring(int1, int2).trim()).intValue();

		response = m_ATCmd.send("at^smgl=\"STO UNSENT\"\r");
		System.out.println("received: " + response);

		System.out.println("Switching to SMS text mode: AT+CMGF=0");
		response = m_ATCmd.send("AT+CMGF=0\r");
		System.out.println("received: " + response);
		return 0;
	}
}
