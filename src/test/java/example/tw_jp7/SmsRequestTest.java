/*
 * Announces two SMS with +CMTI. The first is listed through the UNLISTED answer, then deleted and
 * logged without a reply. The second uses the example listing, and its sender gets the position by
 * AT+CMGS.
 */
package example.tw_jp7;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** J5: an SMS request answered with the position, only to senders of the phone list (field 5 = 1). */
public class SmsRequestTest
{
    /**
     * This listing answer sits ahead of the example answers and serves only the first request.
     */
    private static final String UNLISTED = "at+cmgl=0\t\\r\\n+CMGL: 1,0,,23\\r\\n"
        + "0791889653420500040C918896785634120000622181010000000004D4F29C0E\\r\\n\\r\\nOK\\r\\n";

    @Test
    public void listedSenderGetsPositionReportUnlistedNothing() throws Exception
    {
        Module module = new Module(UNLISTED);
        module.start();
        int at = module.await("Waiting for a call", 0, 20);
        module.urc("+CMTI: \"ME\",1");
        at = module.await("AT> at+cmgd=1\n", at, 20);
        at = module.await("SMS from +886987654321", at, 20);
        at = module.await("AT> AT^SWDAC=28", at, 20);

        // With no arguments only the example answers remain, so the next at+cmgl=0 uses the
        // example listing.
        module.setAnswers();
        module.urc("+CMTI: \"ME\",1");
        at = module.await("SMS from +886912345678", at, 20);
        at = module.await("AT> AT+CMGS=\"+886912345678\"", at, 30);
        module.await("AT> Position Report:\\r\\nTracker\\r\\n2026/12/18 18:0:0\\r\\n25.03539,121.57612\\r\\nGPS fixed\n", at, 20);
        // Checks the whole output, so the unlisted sender never got an AT+CMGS.
        assertFalse(module.output().contains("AT+CMGS=\"+886987654321\""));
    }
}
