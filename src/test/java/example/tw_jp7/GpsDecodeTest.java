package example.tw_jp7;

import org.junit.Test;

/** J12: NMEA decoding at a boot position fix: degrees, S and W, 2D, local time by setup field 11. */
public class GpsDecodeTest
{
    private static final String INI = "GPRS_INTERTIME=30\r\nGPRS_REPORT_MODE=0\r\nSIMPIN=0000\r\nBOOT_POSITION=1\r\n";

    @Test
    public void decodesPositionFixModeAndLocalTime() throws Exception
    {
        // +8.00 at 20:00 UTC on 31 Dec: next day, month and year; south and west negative; 2D fix
        Module east = new Module();
        east.writeIni(INI);
        east.writeNmea("$PSRFTXT,Version GSW3",
            "$GPGSA,A,2,05,12,14,,,,,,,,,,2.0,1.1,1.7",
            "$GPGGA,200000.000,3351.1234,S,07012.3456,W,1,03,1.1,12.5,M,15.0,M,,0000",
            "$GPRMC,200000.000,A,3351.1234,S,07012.3456,W,1.5,45.0,311226,,,A");
        east.start();
        int at = east.await("Return_pdate: 2027/1/1 4:0:0", 0, 30);
        at = east.await("Lat= -33.85205\r\nLon= -070.20576\r\nAlt= 12.5 m\r\nSpeed= 1.5 Knots\r\n"
            + "Heading= 45.0 degrees\r\nSVs used: 03 \r\nFixed mode: 2D", at, 20);
        at = east.await("GPRS report: $354001234567890,0,2,311226,200000,W07012.3456,S3351.1234,12.5,1.5,45.0,03*37!", at, 20);
        east.await("GPS V0.01 - sA: END", at, 20);

        // -5.30 at 03:00 UTC on 1 Mar 2028, a leap year: back to 29 Feb; minutes under a thousandth of a degree
        Module west = new Module(Module.example("at^smgl").replace(",+8.00,", ",-5.30,"));
        west.writeIni(INI);
        west.writeNmea("$PSRFTXT,Version GSW3",
            "$GPGSA,A,3,05,12,14,22,,,,,,,,,2.0,1.1,1.7",
            "$GPGGA,030000.000,0000.0500,N,00000.0050,E,1,04,1.1,3.0,M,15.0,M,,0000",
            "$GPRMC,030000.000,A,0000.0500,N,00000.0050,E,0.0,0.0,010328,,,A");
        int from = west.output().length();
        west.start();
        at = west.await("Return_pdate: 2028/2/29 21:30:0", from, 30);
        west.await("Lat= 00.00083\r\nLon= 000.00008\r\n", at, 20);
    }
}
