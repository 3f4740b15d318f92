/*
 * Follows the tracker through the server's commands on one socket: the boot report, $1 periodic
 * reports, $3 connect-report-disconnect, $0 single reports and $2 stop. After each command it
 * checks the report mode that tr.ini now holds.
 */
package example.tw_jp7;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.SocketTimeoutException;

import org.junit.Test;

/** J13: GPRS tracking started at boot, driven by the server's commands, kept in tr.ini. */
public class GprsTrackingTest
{
    /**
     * Shared tail of every position report; each step checks only the mode digit placed before it,
     * after the IMEI.
     */
    private static final String REPORT = ",3,181226,100000,E12134.5678,N2502.1234,45.3,0.52,120.3,05*37!";

    @Test
    public void reportsAndServerCommands() throws Exception
    {
        Server server = new Server();
        Module module = new Module(server.setup());
        module.start();
        server.accept(30);
        // The first text of a connection ends in all-zero fields, and the position report follows
        // it.
        assertTrue(server.report().endsWith(",0,1,000000,000000,E0,N0,0,0,0,0*37!"));
        assertEquals("$354001234567890,0" + REPORT, server.report());

        // $1,<s>*cs!: a report every s seconds
        server.send("$1,10*26!");
        server.reportStartingWith("$OK!");
        // This report may come right after $OK!, so timing starts only from it; the next one
        // measures a full interval.
        server.reportStartingWith("$354001234567890,1" + REPORT);
        long first = System.currentTimeMillis();
        server.reportStartingWith("$354001234567890,1" + REPORT);
        long gap = System.currentTimeMillis() - first;
        // With a 10 s interval the gap must lie between 5 and 20 s, which leaves room for
        // scheduling delay.
        assertTrue("gap " + gap, gap > 5000 && gap < 20000);
        // startsWith works because the interval and the mode are the first two lines of tr.ini, in
        // that order.
        assertTrue(module.driveFile("tr.ini").startsWith("GPRS_INTERTIME=10\r\nGPRS_REPORT_MODE=1\r\n"));

        // $3,<s>!: connect, report, read, disconnect
        server.send("$3,10!");
        server.reportStartingWith("$OK!");
        // Mode 3 closes the connection after its report, so the test drains texts until the socket
        // closes and then accepts the next connection.
        server.awaitDisconnect();
        assertTrue(module.driveFile("tr.ini").contains("GPRS_REPORT_MODE=3\r\n"));
        server.accept(30);
        server.reportStartingWith("$354001234567890,3" + REPORT);

        // $0,!: one report at a time
        server.send("$0,!");
        server.reportStartingWith("$OK!");
        assertTrue(module.driveFile("tr.ini").contains("GPRS_REPORT_MODE=0\r\n"));
        server.accept(30);
        server.reportStartingWith("$354001234567890,0" + REPORT);

        // $2,!: tracking stops
        server.send("$2,!");
        server.reportStartingWith("$OK!");
        assertTrue(module.driveFile("tr.ini").contains("GPRS_REPORT_MODE=2\r\n"));
        // Waits 15 s for a connection; a SocketTimeoutException is the passing outcome.
        try
        {
            server.accept(15);
            fail("the tracker connected again after $2,!");
        }
        catch (SocketTimeoutException e)
        {
        }
    }
}
