package example.tw_jp7;

import com.siemens.icm.io.ATCommand;
import com.siemens.icm.io.ATCommandFailedException;

public class SyncAtCommand extends ATCommand{
	/**
	 * AT debug flag, shared by all instances.
	 */
	private static boolean AT_DEBUG = true;
	
	/**
	 * Create a ATCommand instance.
	 * @param atDebug passed on to the ATCommand constructor
	 * @throws ATCommandFailedException
	 */
	public SyncAtCommand(boolean atDebug) throws ATCommandFailedException{
		super(atDebug);
	}
	 
	/**
	 * This method is synchronized so we can be sure everybody gets the same flag 
	 * value when checking its state
	 * @param atDebug new value of the debug flag
	 */
	public synchronized void setATDebug(boolean atDebug){
		AT_DEBUG = atDebug;
	}
	
	/**
	 * Getter method for current debug flag
	 * @return current value of AT_DEBUG flag
	 */
	public synchronized boolean getATDebug(){			
		return AT_DEBUG;
	}
	
	/**
	 * This method is synchronized so that only one AT command is sent at a time.
	 * @param command AT command to send
	 * @return Response on sending the AT command
	 * @throws ATCommandFailedException
	 */
	public synchronized String send(String command) throws ATCommandFailedException {
		return super.send(command);
	}
	
}
