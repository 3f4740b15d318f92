/*
 * Sends key events as ^SCPOL URCs. Pressing key 0 enables the lock, and three key events are then
 * refused while locked. Pressing key 0 again disables the lock, and key 9 then shuts the module
 * down.
 */
package example.tw_jp7;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** J10: key 0 locks and unlocks the other keys; key 9 shuts the module down. */
public class KeyLockTest
{
    @Test
    public void lockedKeysAreIgnoredKeyNineShutsDown() throws Exception
    {
        Module module = new Module();
        module.start();
        int from = module.await("Waiting for a call", 0, 20);
        module.urc("^SCPOL: 0,0");
        int at = module.await("Key Lock enable!", from, 20);
        module.urc("^SCPOL: 3,1");
        module.urc("^SCPOL: 3,0");
        module.urc("^SCPOL: 9,1");
        // Each of the three URCs before this, release included, must log its own Key Lock!!.
        at = module.await("Key Lock!!", at, 20);
        at = module.await("Key Lock!!", at, 20);
        at = module.await("Key Lock!!", at, 20);
        module.urc("^SCPOL: 0,1");
        at = module.await("Key Lock disable!", at, 20);
        module.urc("^SCPOL: 9,1");
        at = module.await("button 10", at, 20);
        at = module.await("AT> AT^SWDAC=0\n", at, 20);
        module.await("AT> at^smso", at, 20);
        // No atd after the idle wait, so no locked key dialled a number.
        assertFalse(module.output().substring(from).contains("AT> atd"));
    }
}
