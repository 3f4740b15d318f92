package example.tw_jp7;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J13 with J6 and J5: in GPRS return type a call or an SMS request starts a GPRS report, also after the server stopped tracking with $2,. */
public class GprsRequestTest
{
    @Test
    public void smsRequestAndCallAfterStopStartGprsReports() throws Exception
    {
        Server server = new Server();
        Module module = new Module(server.setup());
        module.writeIni("GPRS_INTERTIME=30\r\nGPRS_REPORT_MODE=2\r\nSIMPIN=0000\r\n");
        module.start();
        module.await("Waiting for a call", 0, 20);

        module.urc("+CMTI: \"ME\",1");
        server.accept(30);
        assertTrue(server.report().endsWith(",0,1,000000,000000,E0,N0,0,0,0,0*37!"));
        server.reportStartingWith("$354001234567890,0,3,181226,100000,");
        assertTrue(module.driveFile("tr.ini").contains("GPRS_REPORT_MODE=0\r\n"));
        server.send("$2,!");
        server.reportStartingWith("$OK!");
        module.await("GPRS: Connector Close", 0, 30);

        module.urc("\\r\\nRING\\r\\n\\r\\n+CLIP: \"+886912345678\",145\\r\\n");
        server.accept(30);
        server.reportStartingWith("$354001234567890,0,3,181226,100000,");
    }
}
