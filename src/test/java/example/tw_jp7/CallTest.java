/*
 * Feeds three incoming calls as URCs and follows each one. An unlisted caller and a RING without
 * +CLIP are each hung up with ath. A listed caller is hung up too, and then gets the position by
 * SMS.
 */
package example.tw_jp7;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** J6: an incoming call is hung up; a listed caller gets the position by SMS a second later. */
public class CallTest
{
    @Test
    public void listedCallerGetsSmsOthersAreHungUp() throws Exception
    {
        Module module = new Module();
        module.start();
        int at = module.await("Waiting for a call", 0, 20);

        // URC text keeps literal backslash-r-backslash-n pairs as the answers file does; the line
        // itself ends at the newline that urc appends.
        module.urc("\\r\\nRING\\r\\n\\r\\n+CLIP: \"+886987654321\",145\\r\\n");
        at = module.await("PhoneBook9 not match", at, 20);
        at = module.await("AT> ath", at, 20);
        module.urc("\\r\\nRING\\r\\n");
        at = module.await("Not CLIP", at, 20);
        at = module.await("AT> ath", at, 20);

        module.urc("\\r\\nRING\\r\\n\\r\\n+CLIP: \"+886912345678\",145\\r\\n");
        at = module.await("PhoneBook0match", at, 20);
        at = module.await("AT> ath", at, 20);
        at = module.await("SMSReport run", at, 20);
        at = module.await("AT> AT+CMGS=\"+886912345678\"", at, 30);
        module.await("AT> Position Report:\\r\\nTracker\\r\\n", at, 20);
        // Checks the whole output, so the unlisted caller never got an AT+CMGS at any point.
        assertFalse(module.output().contains("AT+CMGS=\"+886987654321\""));
    }
}
