/*
 * Feeds the SOS key URCs once reports flow, then checks the disconnect, the GPRS stop, both SMS
 * commands in order, and a new connection with fresh reports.
 */
package example.tw_jp7;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J7 while GPRS tracking runs: tracking stops for the Emergency Reports and starts again. */
public class SosGprsTest
{
    @Test
    public void trackingStartsAgainAfterSos() throws Exception
    {
        Server server = new Server();
        Module module = new Module(server.setup());
        module.start();
        server.accept(30);
        server.reportStartingWith("$354001234567890,0,3,");
        module.urc("^SCPOL: 1,1");
        module.urc("^SCPOL: 1,0");
        server.awaitDisconnect();
        // Each await searches from the index the previous one returned, which enforces this order.
        int at = module.await("GPRS Stop()", 0, 30);
        at = module.await("AT> AT+CMGS=\"+886912345678\"", at, 30);
        module.await("AT> AT+CMGS=\"+886922345678\"", at, 30);
        server.accept(60);
        assertTrue(server.report().endsWith(",0,1,000000,000000,E0,N0,0,0,0,0*37!"));
        server.reportStartingWith("$354001234567890,0,3,");
    }
}
