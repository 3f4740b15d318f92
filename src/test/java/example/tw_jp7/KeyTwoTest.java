package example.tw_jp7;

import org.junit.Test;

/** J8 with J6 in answer mode (ath at the 6th ring): key 2 answers a ringing listed caller, hangs up a call, held 5 s sets set mode. */
public class KeyTwoTest
{
    @Test
    public void answerHangUpAndSetMode() throws Exception
    {
        Module module = new Module(Module.example("at^smgl").replace("\\r\\n1,0,0,2,", "\\r\\n1,1,0,2,"));
        module.start();
        int at = module.await("Waiting for a call", 0, 20);
        // a caller left ringing is hung up at the 6th ring
        for (int ring = 1; ring <= 6; ring++)
        {
            module.urc("\\r\\nRING\\r\\n\\r\\n+CLIP: \"+886912345678\",145\\r\\n");
        }
        at = module.await("Ring >5", at, 20);
        at = module.await("AT> ath", at, 20);

        module.urc("\\r\\nRING\\r\\n\\r\\n+CLIP: \"+886912345678\",145\\r\\n");
        at = module.await("AT> at^snfs=2", at, 20);
        at = module.await("AT> at^saic=2,1,2", at, 20);
        module.urc("^SCPOL: 2,1");
        module.urc("^SCPOL: 2,0");
        at = module.await("AT> ata", at, 20);
        at = module.await("ATA Connect", at, 20);

        module.urc("^SCPOL: 2,1");
        module.urc("^SCPOL: 2,0");
        at = module.await("AT> ath", at, 20);
        at = module.await("ATH", at, 20);

        module.urc("^SCPOL: 2,1");
        at = module.await("Into Set Mode...", at, 20);
        at = module.await("AT> at+cfun=1\n", at, 20);
        at = module.await("AT> AT^SWDAC=100", at, 20);
        module.await("destroyMIDletContext", at, 20);
    }
}
