package example.tw_jp7;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** J7: the SOS key held over a second sends an Emergency Report to each non-empty SOS number. */
public class SosTest
{
    @Test
    public void sosKeySendsEmergencyReportsFromOneFix() throws Exception
    {
        Module module = new Module();
        module.start();
        int from = module.await("Waiting for a call", 0, 20);
        module.urc("^SCPOL: 1,1");
        int at = module.await("AT> at^sgio=1", from, 20);
        at = module.await("AT> at^scpin=1,7,1,1", at, 20);
        module.urc("^SCPOL: 1,0");
        at = module.await("SOS start~", at, 20);
        at = module.await("AT> AT+CMGS=\"+886912345678\"", at, 30);
        at = module.await("AT> Emergency Report:\\r\\nTracker\\r\\n", at, 20);
        at = module.await("AT> AT+CMGS=\"+886922345678\"", at, 30);
        at = module.await("AT> Emergency Report:\\r\\nTracker\\r\\n", at, 20);
        module.await("Not send SMS", at, 30);
        // Same_Position_SMS is on: the second SMS reuses the first fix
        assertEquals(1, module.output().split("GPS V0.01 - sA: START", -1).length - 1);
    }
}
