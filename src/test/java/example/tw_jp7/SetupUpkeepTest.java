package example.tw_jp7;

import static org.junit.Assert.assertTrue;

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
    }
}
