/*
 * Sends registration, temperature and call-state URCs after the idle wait and checks each
 * reaction. Losing registration blocks an SMS reply and registration 5 restores it. ^SCTM_A sends
 * an at^scpin command. NO CARRIER and BUSY each send the same three commands.
 */
package example.tw_jp7;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** J11: network registration, temperature alarm and call-state URCs. */
public class NetworkEventTest
{
    @Test
    public void registrationTemperatureAndCallEnd() throws Exception
    {
        Module module = new Module();
        module.start();
        int from = module.await("Waiting for a call", 0, 20);
        module.urc("+CREG: 0");
        int at = module.await("AT> AT^SWDAC=72", from, 20);
        // A request that arrives while unregistered is refused; the 40 s wait leaves time for the
        // reply attempt.
        module.urc("+CMTI: \"ME\",1");
        at = module.await("SMS no be sent!because GSM not been register!", at, 40);
        // No AT+CMGS since the idle wait, so the refused request sent nothing.
        assertFalse(module.output().substring(from).contains("AT+CMGS"));

        module.urc("+CREG: 5");
        at = module.await("CREG action", at, 20);
        at = module.await("AT> AT^SWDAC=28", at, 20);
        at = module.await("GSM Register: true", at, 20);
        module.urc("^SCTM_A: 2");
        at = module.await("AT> at^scpin=1,7,1,1", at, 20);
        // Both call-end events must produce the same three commands in this order.
        for (String event : new String[] {"NO CARRIER", "BUSY"})
        {
            module.urc(event);
            at = module.await("AT> at^scpin=0,6,1,0", at, 20);
            at = module.await("AT> at^snfs=4", at, 20);
            at = module.await("AT> at+clvl=4", at, 20);
        }
    }
}
