package example.tw_jp7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.siemens.icm.io.ATCommand;

import org.junit.Test;

/** J4: setup message +1 written again with the program's version; the SIM PIN of field 14 kept in tr.ini. */
public class SetupUpkeepTest
{
    @Test
    public void oldVersionIsRewrittenAndSimPinKept() throws Exception
    {
        String setup = Module.example("at^smgl").replace(",0000,TR102(F-0TR-0F-0902161),", ",1234,TR101(OLD),");
        Module module = new Module(setup);
        module.start();
        int at = module.await("AT> AT+CMGD=1\n", 0, 20);
        at = module.await("AT> AT+CMGW=\"+1\"", at, 20);
        at = module.await("AT> 1,0,0,2,1,0,+886912345678,+886922345678,,Tracker,+8.00,30,0,1234,TR102(F-0TR-0F-0902161),\n", at, 20);
        module.await("Waiting for a call", at, 20);
        assertTrue(module.driveFile("tr.ini").contains("SIMPIN=1234\r\n"));

        // edit_version keeps the new index of "+CMGW: <n>"; without the old version it deletes nothing
        String text = "1,0,0,2,1,0,+886912345678,,,Tracker,+8.00,30,0,0000,TR101(OLD),";
        SendSMS ss = new SendSMS(new ATCommand(false));
        assertEquals(0, ss.edit_version("TR102", "TR101(OLD)", 1, text));
        assertEquals(1, ss.SMSSetup1_Index);
        at = module.output().length();
        assertEquals(1, ss.edit_version("TR102", "TR101(OLD)", 1, ss.SMSSetup1));
        assertFalse(module.output().substring(at).contains("AT+CMGD"));
    }
}
