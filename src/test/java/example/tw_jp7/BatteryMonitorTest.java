package example.tw_jp7;

import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** J14: the battery and signal monitor: weak signal, battery low, charging, a fix every wake-up time. */
public class BatteryMonitorTest
{
    @Test
    public void signalBatteryChargingAndWakeupFix() throws Exception
    {
        Module module = new Module(Module.example("at^smgl").replace("\\r\\n127.0.0.1,1800,", "\\r\\n127.0.0.1,10,"),
            "at+csq\t\\r\\n+CSQ: 3,99\\r\\n\\r\\nOK\\r\\n",
            "at^sbv\t\\r\\n^SBV: 3600\\r\\n\\r\\nOK\\r\\n");
        module.writeIni("GPRS_INTERTIME=30\r\nGPRS_REPORT_MODE=0\r\nSIMPIN=0000\r\nDETECT_BATTERY_AND_GSMSIGNAL=1\r\n");
        module.start();
        int at = module.await("Detect: start", 0, 20);
        at = module.await("AT> at+csq", at, 20);
        at = module.await("AT> AT^SWDAC=72", at, 20);
        at = module.await("AT> at^sbv", at, 20);
        at = module.await("B=3600", at, 20);
        at = module.await("AT> at^scpin=1,7,1,1", at, 20);

        // wake-up time 10 s, under the monitor's 20 s round: a fix after each round
        at = module.await("GPS V0.01 - sA: START", at, 40);
        at = module.await("Position report: :\r\nTracker", at, 30);
        at = module.await("GPS V0.01 - sA: END", at, 30);

        module.setAnswers("at^sradc\t\\r\\n^SRADC: 1,1,1600\\r\\n\\r\\nOK\\r\\n", "at^sbv\t\\r\\n^SBV: 3600\\r\\n\\r\\nOK\\r\\n");
        at = module.await("AT> at^sradc=1\nAT< \\r\\n^SRADC: 1,1,1600\\r\\n\\r\\nOK\\r\\n\nAT> at^scpin=0,7,1,1", at, 40);
        int end = module.await("AT> at^sbv", at, 20);
        end = module.await("AT> at^scpin=0,7,1,1", end, 20);
        assertFalse(module.output().substring(at, end).contains("B=3600"));
        // still on the charger at the next reading: still charging
        end = module.await("AT> at^sradc=1", end, 40);
        end = module.await("AT> at^sbv", end, 20);
        module.absent("B=3600", at, 1);
    }
}
