/*
 * Runs the capacity test with 3300 as the answer to every at^sbv. It checks the shutdown commands
 * and the three time logs the module writes to its drive folder.
 */
package example.tw_jp7;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** J15: the capacity test logs the times of boot, first low battery and end, then shuts down. */
public class CapacityTest
{
    /**
     * Each log holds one millisecond time that must fall between the test start and now, which
     * rules out a value left from an earlier run.
     */
    private static void assertTime(long before, String log)
    {
        long time = Long.parseLong(log);
        assertTrue(log, time >= before && time <= System.currentTimeMillis());
    }

    @Test
    public void logsBootLowBatteryAndEnd() throws Exception
    {
        long before = System.currentTimeMillis();
        Module module = new Module("at^sbv\t\\r\\n^SBV: 3300\\r\\n\\r\\nOK\\r\\n");
        module.writeIni("GPRS_INTERTIME=30\r\nGPRS_REPORT_MODE=0\r\nSIMPIN=0000\r\nDETECT_BATTERY_AND_GSMSIGNAL=1\r\nCAPACITY_TEST=1\r\n");
        module.start();
        int at = 0;
        // Four low readings of 3300 are awaited before the shutdown commands AT^SWDAC=0 and
        // at^smso.
        for (int reading = 1; reading <= 4; reading++)
        {
            at = module.await("B=3300", at, 30);
        }
        at = module.await("AT> AT^SWDAC=0\n", at, 20);
        module.await("AT> at^smso", at, 20);
        assertTime(before, module.driveFile("Capacity_S.log"));
        assertTime(before, module.driveFile("Capacity_R.log"));
        assertTime(before, module.driveFile("Capacity_E.log"));
        // The end time must lie more than 40000 ms after the first low-battery time, so the module
        // keeps running well past its first low reading.
        assertTrue(Long.parseLong(module.driveFile("Capacity_R.log")) < Long.parseLong(module.driveFile("Capacity_E.log")) - 40000);
    }
}
