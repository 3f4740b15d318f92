/*
 * Calls SendSMS.edit_intertime directly on a captured module without booting the MIDlet. It checks
 * the AT commands sent, the return codes and the stored text and index.
 */
package example.tw_jp7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.siemens.icm.io.ATCommand;

import org.junit.Test;

/** J17: SendSMS.edit_intertime writes the setup message again with the value replaced. */
public class EditIntertimeTest
{
    private static final String SETUP = "1,0,0,2,1,0,+886912345678,+886922345678,,Tracker,+8.00,30,0,0000,TR102(F-0TR-0F-0902161),";

    @Test
    public void replacesValueAndKeepsNewIndex() throws Exception
    {
        // SETUP begins with this prefix, so writing it back matches this line and AT+CMGW answers
        // with index 7.
        Module module = new Module("1,0,0,2,\t\\r\\n+CMGW: 7\\r\\n\\r\\nOK\\r\\n");
        // capture sets the file properties and streams without starting the MIDlet, so the
        // ATCommand made next uses this module's answers.
        module.capture();
        SendSMS ss = new SendSMS(new ATCommand(false));
        // Old value 30 becomes 60 in the text stored at index 3: the message is deleted, written
        // anew, and the call returns 0.
        assertEquals(0, ss.edit_intertime((short) 60, (short) 30, 3, SETUP));
        int at = module.await("AT> AT+CMGD=3\n", 0, 5);
        at = module.await("AT> AT+CMGW=\"+1\"", at, 5);
        module.await("AT> " + SETUP.replace(",30,", ",60,") + "\n", at, 5);
        assertEquals(SETUP.replace(",30,", ",60,"), ss.SMSSetup1);
        assertEquals(7, ss.SMSSetup1_Index);

        // no such field: the stored message is not deleted
        assertEquals(1, ss.edit_intertime((short) 60, (short) 45, 7, SETUP));
        module.await("No GPRS_InterTime!", at, 5);
        assertFalse(module.output().substring(at).contains("AT+CMGD=7"));
    }
}
