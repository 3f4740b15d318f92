/*
 * Boots with BOOT_POSITION and GPS_TEST set in tr.ini and checks three things: a GPS fix is taken
 * after the idle wait is logged, at^scpin=1,8 is sent, and that pin is not switched off again
 * while the fix runs.
 */
package example.tw_jp7;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** J16: BOOT_POSITION=1 takes a GPS fix during boot; GPS_TEST=1 leaves the GPS powered. */
public class BootPositionTest
{
    @Test
    public void fixDuringBootWithGpsLeftOn() throws Exception
    {
        Module module = new Module();
        module.writeIni("GPRS_INTERTIME=30\r\nGPRS_REPORT_MODE=0\r\nSIMPIN=0000\r\nBOOT_POSITION=1\r\nGPS_TEST=1\r\n");
        module.start();
        int from = module.await("Waiting for a call", 0, 20);
        int at = module.await("GPS V0.01 - sA: START", from, 20);
        at = module.await("AT> at^scpin=1,8,1,1", at, 20);
        // No writeNmea here, so the report text comes from the default stubs/gps.nmea sentences.
        at = module.await("Position report: :\r\nTracker\r\n2026/12/18 18:0:0\r\n25.03539,121.57612\r\nGPS fixed", at, 30);
        int end = module.await("GPS V0.01 - sA: END", at, 20);
        // Between the position report and the END line no at^scpin=0,8 may appear; that is the
        // GPS_TEST effect under test.
        assertFalse(module.output().substring(at, end).contains("AT> at^scpin=0,8,1,1"));
    }
}
