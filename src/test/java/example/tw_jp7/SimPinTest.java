/*
 * Starts three modules in one JVM, each with its own AT+CPIN? answer. A PIN prompt is answered
 * from tr.ini, and a PUK prompt shuts the module down. ERROR twice ends in boot error.
 */
package example.tw_jp7;

import org.junit.Test;

/** J3: the SIM asks for its PIN, its PUK, or the module answers ERROR twice. */
public class SimPinTest
{
    /**
     * This SIMPIN differs from the example value, so AT+CPIN=4321 proves the PIN was read from
     * this file.
     */
    private static final String INI = "GPRS_INTERTIME=30\r\nGPRS_REPORT_MODE=0\r\nSIMPIN=4321\r\n";

    @Test
    public void pinFromTrIniPukShutsDownErrorTwiceIsBootError() throws Exception
    {
        Module pin = new Module("AT+CPIN?\t\\r\\n+CPIN: SIM PIN\\r\\n\\r\\nOK\\r\\n");
        pin.writeIni(INI);
        pin.start();
        int at = pin.await("AT> AT+CPIN=4321", 0, 20);
        pin.await("Waiting for a call", at, 20);

        Module puk = new Module("AT+CPIN?\t\\r\\n+CPIN: SIM PUK\\r\\n\\r\\nOK\\r\\n");
        // Taken before start, while this module's own buffer has captured nothing yet, so the
        // search covers only this module's run.
        int from = puk.output().length();
        puk.start();
        at = puk.await("PUK Code required!", from, 20);
        at = puk.await("AT> AT^SWDAC=0\n", at, 20);
        puk.await("AT> at^smso", at, 20);

        Module error = new Module("AT+CPIN?\t\\r\\nERROR\\r\\n");
        from = error.output().length();
        error.start();
        at = error.await("AT> AT+CPIN?", from, 20);
        // AT+CPIN? must be sent twice, each answered with ERROR, before Boot Error! is logged.
        at = error.await("AT> AT+CPIN?", at, 20);
        at = error.await("Boot Error!", at, 20);
        error.await("AT> AT^SWDAC=100", at, 20);
    }
}
