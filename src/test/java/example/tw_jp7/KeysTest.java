/*
 * Presses keys 3, 4 and 5, each as a press followed by a release. While idle, key 3 dials the
 * first quick number. In a call, keys 3 and 5 set the volume and key 4 toggles mute, based on the
 * at+cmut? answer. After NO CARRIER the keys dial again.
 */
package example.tw_jp7;

import org.junit.Test;

/** J9: keys 3, 4, 5 dial the quick numbers while idle; in a call they set volume and mute. */
public class KeysTest
{
    private static void press(Module module, int key) throws Exception
    {
        module.urc("^SCPOL: " + key + ",1");
        module.urc("^SCPOL: " + key + ",0");
    }

    @Test
    public void quickDialVolumeAndMute() throws Exception
    {
        // This answer reports mute off, so the first press of key 4 sends at+cmut=1.
        Module module = new Module("at+cmut?\t\\r\\n+CMUT: 0\\r\\n\\r\\nOK\\r\\n");
        module.start();
        int at = module.await("Waiting for a call", 0, 20);
        press(module, 3);
        at = module.await("AT> atd+886912345678;", at, 20);
        press(module, 3);
        at = module.await("AT> at+clvl?", at, 20);
        at = module.await("AT> at^snfv=3", at, 20);
        press(module, 4);
        at = module.await("AT> at+cmut=1", at, 20);
        // The answer now reports mute on, so the next press sends at+cmut=0.
        module.setAnswers("at+cmut?\t\\r\\n+CMUT: 1\\r\\n\\r\\nOK\\r\\n");
        press(module, 4);
        at = module.await("AT> at+cmut=0", at, 20);
        press(module, 5);
        at = module.await("AT> at^snfv=2", at, 20);

        // Ends the call, so the next key press dials instead of changing volume or mute.
        module.urc("NO CARRIER");
        press(module, 4);
        at = module.await("AT> atd+886933345678;", at, 20);
        module.urc("NO CARRIER");
        press(module, 5);
        // Key 5 has no quick number in the example setup, so it logs this instead of dialling.
        module.await("No quick dial phone number", at, 20);
    }
}
