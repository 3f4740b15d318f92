/*
 * Boots the MIDlet with an answer list whose setup listing is empty and follows the boot-error
 * path in order: the setup listing, deletion of stored messages 1 to 4, the set-mode steps and
 * teardown, without ever reaching the idle wait.
 */
package example.tw_jp7;

import org.junit.Test;

/** J2: no setup SMS stored: boot error, set mode, MIDlet destroyed. */
public class BootErrorTest
{
    @Test
    public void withoutSetupSmsGoesIntoSetMode() throws Exception
    {
        // This line comes ahead of the example answers and makes at^smgl reply with OK alone, so
        // no setup message is listed.
        Module module = new Module("at^smgl\t\\r\\nOK\\r\\n");
        module.start();
        int at = module.await("AT> at^smgl=\"STO UNSENT\"", 0, 20);
        for (int i = 1; i <= 4; i++)
        {
            // The trailing newline stops at+cmgd=1 from also matching a later at+cmgd=10 or above.
            at = module.await("AT> at+cmgd=" + i + "\n", at, 20);
        }
        at = module.await("No setup file..", at, 20);
        at = module.await("AT> AT^SWDAC=100", at, 20);
        at = module.await("DestroyApp", at, 20);
        at = module.await("AT> at^scpin=0,8,1,1", at, 20);
        at = module.await("AT> at+cfun=1\n", at, 20);
        module.await("destroyMIDletContext", at, 20);
        // Searches from position 0, so the idle wait must be missing from the whole output, not
        // only after teardown.
        module.absent("Waiting for a call", 0, 0);
    }
}
