package example.tw_jp7;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J1: boot with the example answers, setup SMS read into the settings, empty number fields kept at their defaults. */
public class BootTest
{
    @Test
    public void bootsReadsSetupAndWaitsForACall() throws Exception
    {
        // fields 4 and 42 left empty: their defaults stay
        Module module = new Module(Module.example("at^smgl").replace("1,0,0,2,1,", "1,0,0,,1,").replace("127.0.0.1,1800,", "127.0.0.1,,"));
        module.start();
        int at = module.await("AT> at+cfun=7", 0, 20);
        at = module.await("Read tr.ini", at, 20);
        at = module.await("AT> AT+CPIN?", at, 20);
        at = module.await("AT> AT+CLIP=1", at, 20);
        at = module.await("AT> at+cnmi=1,1", at, 20);
        at = module.await("AT> at+creg=1", at, 20);
        at = module.await("AT> at^smgl=\"STO UNSENT\"", at, 20);
        at = module.await("Waiting for a call", at, 20);
        for (int i = 5; i <= 25; i++)
        {
            at = module.await("AT> at+cmgd=" + i + "\n", at, 20);
        }
        at = module.await("AT> at^sjnet=\"gprs\",\"internet\",\"gprs\",\"gprs\",\"127.0.0.1\",0", at, 20);
        at = module.await("AT> AT^SWDAC=28", at, 20);
        // SMS return type (field 1 = 1): GPRS reports off, kept in tr.ini
        assertTrue(module.driveFile("tr.ini").contains("GPRS_REPORT_MODE=2\r\n"));

        module.urc("+CREG: 0");
        module.await("GSM Register: false", at, 20);
    }
}
