/*
 * Runs a GPS tracker as a MIDlet on a cellular module: it answers incoming calls, SMS, key presses
 * and modem events, reads a position from NMEA data on a serial port, and sends it back by SMS or
 * over a TCP socket. startApp reads tr.ini, unlocks the SIM, configures the modem and loads
 * settings from four stored unsent SMS, then may start a battery and signal monitor thread and a
 * GPRS reporting thread. ATListener receives every unsolicited modem event on the shared AT
 * channel and drives calls, SMS replies, the SOS thread and set mode. Asc1_Reader owns one
 * GPS_Reader per position request and waits on flags it shares with it, such as Get_Position,
 * Error_Occ, Used_Time and utime, while GPRS_Thread and Detect_Thread start Asc1_Reader runs of
 * their own. Threads coordinate through plain fields of the MIDlet instance with no locking, so
 * the order in which they set and clear those flags carries the logic.
 */
package example.tw_jp7;

import com.siemens.icm.io.ATCommand;
import com.siemens.icm.io.ATCommandFailedException;
import com.siemens.icm.io.ATCommandListener;
import com.siemens.icm.io.file.FileConnection;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.CommConnection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Tracker MIDlet: reacts to calls, SMS and key events and reports the
 * current GPS position by SMS or over GPRS.
 */
public class tw_jp7 extends MIDlet
{
    /**
     * Single AT command channel used by the MIDlet and by every worker thread; the constructor
     * registers lt on it, so unsolicited modem events arrive in ATListener.ATEvent on the
     * channel's callback thread.
     */
    public SyncAtCommand atcmd;
    /**
     * Listener for unsolicited modem events; the constructor creates it before atcmd so it can be
     * added as soon as the channel exists.
     */
    ATListener lt;

    //  For GPRS function
    boolean GPSFixed = true;
    /**
     * SMS body produced by GPS_Reader after each position, starting with a colon line, the unit
     * Name and local time, and ending in the words GPS fixed; SendGPSPosition_SMS puts a report
     * title in front and rewrites the last words when no new position came in.
     */
    String PositionReport = "";
    /**
     * GPRS line of the last position, built by GPS_Reader as comma-separated fields ending in
     * *37!; Asc1_Reader resends it with its mode and position-type fields rewritten when a wait
     * ends without a new position.
     */
    String GPRSPositionReport = "";
    /**
     * True while position requests are one-shot (SMS, SOS, boot, wake-up) and timed by Used_Time;
     * GPRS_Thread clears it for tracing so Asc1_Reader waits by utime and report mode instead, and
     * Detect_Thread's loop only keeps running while it is true.
     */
    boolean NoGPRSTrace = true;
    /**
     * True while no GPRS_Thread is active; callers clear it just before creating G1, and
     * GPRS_Thread.stopThread or server command 2 set it again, which also ends the thread's run
     * loop on its next test.
     */
    boolean StopGPRSTreadSignal = true;
    /**
     * Count of positions decoded by GPS_Reader in the current request; Asc1_Reader compares it
     * with a copy taken before waiting to tell whether a new position arrived.
     */
    int sessionCount;

    /**
     * Storage index of setup message 1, parsed by Config and handed to SendSMS.edit_version
     * together with SMSSetup1 when the stored version field differs.
     */
    int SMSSetup1_Index;
    /**
     * First body line of setup message 1, as read by Config from the at^smgl listing.
     */
    String SMSSetup1 = "";

    /**
     * Raised when a server command changed GPRS settings or when an SOS run interrupts GPRS; the
     * Asc1_Reader wait loops end early on it, and each new Asc1_Reader clears it.
     */
    boolean UPData_GPRS = false;

    /**
     * The one GPRS reporting thread; static because Asc1_Reader and GPS_Reader call G1.send
     * directly to push reports over the socket that this thread opened.
     */
    public static GPRS_Thread G1;
    /**
     * Battery and signal monitor thread; SMS, GPRS and destroy paths stop it before their own work
     * and several of them start a new instance afterwards.
     */
    Detect_Thread D1;
    /**
     * Selects the SMS title: the SOS thread sets it true, while call and SMS requests set it false
     * before sending.
     */
    private boolean SMS_Emergency;

    //for showing the number of free bytes
    private static final Runtime s_runtime = Runtime.getRuntime();

    //  Control parameter
    private static final boolean GPRS_Ena = true;   //  Enable GPRS function
 
    /**
     * Scale for the pause between an SOS message and its signalling: period * 200 gives 10 * 200 =
     * 2000 ms.
     */
    private static int period = 10;     //  indicate to delay 2000ms
    /**
     * PIN sent when the SIM asks for one; ReadINI may replace it from tr.ini before sendPin runs,
     * and setup field 14 replaces it again and writes it back to tr.ini for the next boot.
     */
    private String SIMPIN = "0000";             // *** Modify

    /**
     * These option flags start with the defaults here and are switched by ReadINI from tr.ini
     * lines; GPS_TEST leaves the at^scpin=0,8,1,1 command unsent after boot and wake-up positions.
     */
    private boolean GPS_TEST = false;               // *** Modify
    private boolean KML_LOG = false;                        // *** Modify
    /**
     * When true, Detect_Thread is started at boot and is stopped and restarted around SMS and GPRS
     * work.
     */
    private boolean DETECT_BATTERY_AND_GSMSIGNAL = false;   // *** Modify
    /**
     * When true, startApp takes one position right after boot with first_fixing set, so any modem
     * event can cut that wait short.
     */
    private boolean BOOT_POSITION = false;                  // *** Modify
    private boolean GPRS_TEST = false;                      // *** Modify
    private boolean SLEEP_MODE = true;                     // *** Modify
    /**
     * When true, the current time in milliseconds is written to Capacity_S.log at boot, to
     * Capacity_R.log at the first low battery reading and to Capacity_E.log before shutdown on a
     * very low battery.
     */
    private boolean CAPACITY_TEST = false;

    /**
     * True while a voice call is dialled or answered; button releases use it to choose between
     * call controls (hang up, volume, mute) and answering or quick-dialling, and NO CARRIER, BUSY
     * and hang-ups clear it.
     */
    private boolean Commun_flag = false;

    /**
     * When true, an SOS run takes one position for its first recipient and reuses that report for
     * the others by clearing ExecPosition; tr.ini Same_Position_SMS=0 turns this off.
     */
    private boolean SAME_POSITION_SMS = true;
    /**
     * Gates the GPS run in SendGPSPosition_SMS; only the SOS thread clears it and sets it back to
     * true when the run is over.
     */
    private boolean ExecPosition = true;


    /**
     * Number parsed from the last +CLIP ring; the delayed SMSReport and the answer path of button
     * 2 use it after the ring event itself has passed.
     */
    private String RingcallerNumber;

    /**
     * Software copy of the speech volume step sent with at^snfv by the volume buttons; every call
     * end and the ring watchdog reset it to 2.
     */
    private int CLVL = 2;
    /**
     * Previous unsolicited event, stored at the end of every ATEvent call; a key release acts only
     * if this holds the matching press event, so a release without its press in between does
     * nothing.
     */
    private String Event_1;

    //  Control of intruder watch
    private boolean Key_Lock = false;
    /**
     * Shared abort flag: GPS, GPRS and call handling set it to end waiting loops in Asc1_Reader
     * and SendGPSPosition_SMS; callers clear it before a new attempt.
     */
    private boolean Error_Occ = false;
    /**
     * Marks that an error came from the socket, so GPRS_Thread's recovery also closes the
     * connection before reconnecting.
     */
    private boolean GPRS_Error_Occ = false;
    /**
     * Seconds spent waiting for a one-shot position, raised by 2 every 2 s in Asc1_Reader; callers
     * reset it to 2, and GPS_Reader starts decoding sentences once it reaches 10.
     */
    private int Used_Time = 2;

    //  SMS Setup Infomation
    private String Return_Type = "SMS";
    private boolean Answer_Mode = false;
    /**
     * Minutes allowed for a one-shot position; the wait ends once Used_Time exceeds this value
     * times 60, that is after 120 s with the default 2.
     */
    private int Immed_Return_Count = 2;
    /**
     * When true, calls and SMS are answered only if CheckPhoneList finds the sender among Phn.
     */
    private boolean Chk_PhoneList = false;
    /**
     * Three SOS recipients from setup fields 7 to 9; the SOS thread skips entries that are empty.
     */
    private String[] SOS = new String[3];
    private String Name;
    /**
     * Local time offset written as sign, hours, dot and two-digit minutes, for example +8.00;
     * UTCToGMT applies it to the time in SMS reports.
     */
    private String GMT_Time = "+8.00";
    /**
     * Seconds between reports in GPRS mode 1 and the cycle length in mode 3; ReadINI and the
     * server commands $1 and $3 update it.
     */
    private int GPRS_InterTime = 30;
    /**
     * Ten listed numbers from setup fields 21 to 30; entries 0, 1 and 2 are also the quick-dial
     * numbers for buttons 3, 4 and 5. Config assigns all ten, with empty fields giving empty
     * strings, and CheckPhoneList needs every entry non-null.
     */
    private String[] Phn = new String[10];
    private String GPRS_Port = "5000";
    private String GPRS_APN = "";
    private String GPRS_Name = "gprs";
    private String GPRS_Pwd = "gprs";
    private String GPRS_DNS1;
    private String GPRS_DNS2;
    private String GPRS_Host;
    /**
     * GPRS report mode as handled by GPRS_Thread.run: 0 sends one report after a short GPS wait
     * then polls the server, 1 keeps a reader reporting every GPRS_InterTime seconds, 2 stops
     * GPRS, 3 reconnects once per report cycle; the value is also written into every GPRS report.
     */
    private int GPRS_Report_Mode = 0;
    /**
     * Last server command code, or -1 for none; GPRS_Thread.run starts from the stored mode and
     * branches on this value on every pass.
     */
    private int RCmd = 0;

    //  GSM/SMS/GPS/GPRS working flag
    private boolean GPRS_WORK = false;
    /**
     * GPRS_WORK, GSM_WORK and SMS_WORK mark socket, call and SMS activity; each user shows COMMUNI
     * when it starts and returns to STAND BY only if the other two are clear.
     */
    private boolean GSM_WORK = false;
    private boolean SMS_WORK = false;
    /**
     * Set by GPS_Reader when a position is decoded; Asc1_Reader's waits end on it, and in mode 1
     * GPS_Reader itself clears it after the report interval.
     */
    private boolean Get_Position = false;

    /**
     * True after a ring was answered with button 2; RING events are ignored while it is set, and
     * call-end events clear it.
     */
    private boolean ATA_flag = false;

    /**
     * Module serial number read with at+gsn by each GPS_Reader; it stays 0 until the first reader
     * has opened.
     */
    private String imei = "0";

    /**
     * Makes the Capacity_R.log entry happen only once per run.
     */
    private boolean R_exec = false;
    /**
     * Battery state kept by Detect_Thread; it chooses the order of the two at^scpin 7 commands in
     * key and SOS signalling. Detect_Thread.run sets it true when it starts.
     */
    private boolean BatteryLow = false;
    
    /**
     * True only while the boot position is being taken; any modem event in that time sets
     * Error_Occ so the wait ends early.
     */
    private boolean first_fixing = false;
    /**
     * Set by Asc1_Reader.stopThread so that GPS_Reader's mode 1 interval wait stops counting.
     */
    private boolean Setmode = false;
    /**
     * Network registration state from +CREG events; while false, SendGPSPosition_SMS sends
     * nothing.
     */
    private boolean GSMRegister = true;

    //  Product Information
    private String Version = "TR102(F-0TR-0F-0902161)";
    
    /**
     * Version text read from setup field 15; when it differs from Version, Config has the stored
     * setup message rewritten.
     */
    private String Version_SMS = "";

    /**
     * Pass counter of GPRS_Thread.run; above 1200 the monitor thread is replaced and the count
     * starts again. The GPRS_Thread constructor sets 1201 so the first pass already replaces it.
     */
    private int GTime;

    /**
     * Decides whether startApp starts GPRS_Thread; tr.ini report mode 2 and setup field 1 = 1 both
     * clear it.
     */
    private boolean BootStartGPRS = true;
    /**
     * Set when an SMS asks for a GPRS report while GPRS_Thread runs; the mode 3 idle wait ends on
     * it and clears it.
     */
    private boolean immed_connect = false;

    //for GPRS_Report_Mode 1
    private int mode1i = 1;
    //for GPS SVs fixed
    private  boolean startanaly = false;
    
    /**
     * Seconds spent waiting for a position while tracing, raised by 2 every 2 s; Asc1_Reader
     * resets it to 2 for each cycle and GPS_Reader starts decoding once it reaches 10.
     */
    private int utime = 2; // second
    /**
     * Seconds between wake-up positions taken by Detect_Thread; 30 * 60 = 1800 by default,
     * replaced by setup field 42.
     */
    private int Wakeup_Time = 30 * 60; // second

    /**
     * Set by the key press check when a key is still held after its delay; the SOS release acts
     * only while it is set and clears it, so one press starts at most one SOS run.
     */
    private boolean preeSOS = false;
    /**
     * True while a delayed SMSReport is sending; it blocks scheduling a second SMSReport and
     * blocks the SOS release.
     */
    private boolean SMSReport_flag = false;

    /**
     * Socket open failures since the last good connect; from 2 on, connect first sends AT^SWDAC=0,
     * the same command as SetLED CLOSE, and waits 8 s.
     */
    private int GPRS_Error_Count = 0;
    /**
     * Failures counted toward the recovery step in receive; when it reaches 2 that step stops the
     * monitor, sends two AT commands, waits 8 s and resets it.
     */
    private int reboot_count = 0;    

    /**
     * Handles every unsolicited modem event in ATEvent and the report and SOS work those events
     * start. Ring counting, key timing, the ring watchdog and the SOS thread live here; all other
     * state is read and written through app.
     */
    static class ATListener implements ATCommandListener
    {
        /**
         * Rings counted in the current call; 0 means no ring is pending, which key handlers use to
         * choose idle actions such as quick-dial or set mode.
         */
        int m_Rings = 0;
        /**
         * Ring count seen at the previous watchdog tick; equal counts on a tick mean ringing has
         * stopped.
         */
        int b_m_Rings = 0;
        /**
         * Time of the last key press event in milliseconds; releases subtract it from button_up to
         * check the minimum hold time.
         */
        long button_press;
        long button_up;
        /**
         * Ring watchdog timer, created on the first ring of a call and cancelled whenever the call
         * is hung up, answered by list rules or found to have stopped ringing.
         */
        Timer timer;
        /**
         * One-shot timer carrying the delayed SMSReport; the task cancels it after running.
         */
        Timer report;
        /**
         * Current SOS thread; a new one is started only when this is null or no longer alive.
         */
        SOS sosThread;
        private final tw_jp7 app;

        ATListener(tw_jp7 m)
        {
            app = m;
            m_Rings = 0;
            b_m_Rings = 0;
        }

        /**
         * One-shot task that sends the position SMS to the last ringing caller 1 s after the call
         * was hung up; it runs on the report timer's thread, so ATEvent returns without waiting
         * for the GPS run.
         */
        static class SMSReport extends TimerTask
        {
            private final ATListener listener;

            SMSReport(ATListener l)
            {
                listener = l;
            }

            public void run()
            {
                System.out.println("SMSReport run");
                // The flag stays set for the whole send, which keeps ATEvent from scheduling
                // another report or starting an SOS run meanwhile.
                listener.app.SMSReport_flag = true;
                listener.SendGPSPosition_SMS(listener.app.RingcallerNumber);
                listener.app.SMSReport_flag = false;
                // Cancelling its own Timer ends that timer's thread after this single run.
                listener.report.cancel();
            }
        }

        /**
         * Emergency sequence on its own thread: it pauses GPRS, sends a position SMS to each SOS
         * number followed by at^scpin 7 signalling, then restarts GPRS if it had been running.
         */
        static class SOS extends Thread
        {
            private final ATListener listener;

            SOS(ATListener l)
            {
                listener = l;
            }

            public void run()
            {
                tw_jp7 app = listener.app;
                    boolean iGPRS = false;
                    // A running GPRS thread is stopped and joined first so only one GPS_Reader
                    // holds the serial port; UPData_GPRS makes its reader's wait loops end early.
                    if (G1 != null && G1.isAlive())
                    {
                        iGPRS = true;
                        app.UPData_GPRS = true;
                        G1.stopThread();
                        try
                        {
                            G1.join();
                        } catch (java.lang.InterruptedException e) {
                            System.out.println(e);
                        }
                    }
                    
                    // Indexes 0 to 2 walk all three SOS numbers; empty entries are logged and
                    // skipped.
                    for (int i = 0; i <= 2; i++)
                    {
                        System.out.println("SOS[i]: " + app.SOS[i] + "," + app.SOS[i].length());
                        if(app.SOS[i].length() != 0 && app.SOS[i] !=null)
                        {
                            try
                            {
                                String ret = "";
                                // Marks the report as an emergency; it stays set until a later
                                // call or SMS request clears it.
                                app.SMS_Emergency = true;
                                listener.SendGPSPosition_SMS(app.SOS[i]);
                                // After the first send ExecPosition goes false, so with
                                // SAME_POSITION_SMS the later recipients get the same
                                // PositionReport without another GPS run.
                                if (app.SAME_POSITION_SMS)
                                {
                                    app.ExecPosition = false;
                                }
                                // 2000 ms pause (period 10 * 200) between the send and the
                                // signalling.
                                Thread.sleep(period*200);

                                // Two cycles of the paired at^scpin=0,7,1,1 and at^scpin=1,7,1,1
                                // commands with 1 s after each, about 4 s in all; BatteryLow picks
                                // the order, and each cycle ends with the command the other
                                // battery state sends first.
                                for(int j=1;j<=2;j++)
                                {
                                    if(app.BatteryLow)
                                    {
                                        ret = app.atcmd.send("at^scpin=0,7,1,1\r");
                                        System.out.println(ret);
                                        try
                                        {
                                            Thread.sleep(1000);
                                        } catch (java.lang.InterruptedException e) {
                                            System.out.println(e);
                                        }
                                        ret = app.atcmd.send("at^scpin=1,7,1,1\r");
                                        System.out.println(ret);
                                        try
                                        {
                                            Thread.sleep(1000);
                                        } catch (java.lang.InterruptedException e) {
                                            System.out.println(e);
                                        }
                                    }
                                    else if(!app.BatteryLow)
                                    {
                                        ret = app.atcmd.send("at^scpin=1,7,1,1\r");
                                        System.out.println(ret);
                                        try
                                        {
                                            Thread.sleep(1000);
                                        } catch (java.lang.InterruptedException e) {
                                            System.out.println(e);
                                        }
                                        ret = app.atcmd.send("at^scpin=0,7,1,1\r");
                                        System.out.println(ret);
                                        try
                                        {
                                            Thread.sleep(1000);
                                        } catch (java.lang.InterruptedException e) {
                                            System.out.println(e);
                                        }
                                    }
                                }
                            }
                            catch (java.lang.InterruptedException e)
                            {
                                System.out.println(e);
                            }
                            catch (ATCommandFailedException e)
                            {
                                System.out.println(e);
                            }
                        }
                        else
                        {
                            System.out.println("\nNot send SMS\n");
                        }
                    }
                    // GPRS is restarted only if this run stopped it; the mode in GPRS_Report_Mode
                    // is kept.
                    if (iGPRS)
                    {
                        listener.SendGPSPosition_GPRS();
                    }
                // Lets later SMS requests take fresh positions again.
                app.ExecPosition = true;
            }         
        }

        /**
         * Ring watchdog run every 6 s by timer: if m_Rings has not changed since the previous
         * tick, ringing has ended, so counters, call audio and CLVL are reset and the timer stops
         * itself.
         */
        static class RemindTask extends TimerTask
        {
            private final ATListener listener;

            RemindTask(ATListener l)
            {
                listener = l;
            }

            public void run()
            {
                System.out.println("Time's up!");
                // Example: rings bringing m_Rings to 1, 2 and 3 keep b_m_Rings catching up on each
                // tick; once a tick finds m_Rings still at 3, the call is treated as over.
                if(listener.b_m_Rings == listener.m_Rings)
                {
                    listener.m_Rings = 0;
                    listener.b_m_Rings = 0;
                    try
                    {
                        listener.app.atcmd.send("at^snfs=4\r");
                        listener.app.atcmd.send("at+clvl=4\r");
                        listener.app.atcmd.send("at^scpin=0,6,1,0\r");
                    }
                    catch(ATCommandFailedException e)
                    {
                        System.out.println("AT command error in RemindTask");
                    }
                    listener.app.CLVL = 2;
                    System.out.println("Stop Remind Task");        
                    // Cancelling from inside the task stops further ticks; the next first ring
                    // creates a new Timer.
                    listener.timer.cancel(); //Terminate the timer thread    
                }
                else
                {
                    listener.b_m_Rings = listener.m_Rings;
                } 
            }
        }

        /**
         * Takes a position, unless ExecPosition is false, and sends it by SMS to sendnum,
         * repeating the whole sequence up to three times while an AT command fails. The monitor
         * thread is stopped before the work and resumed or replaced after each attempt.
         */
        public void SendGPSPosition_SMS(String sendnum)
        {
            boolean send_error = true;

            // send_error starts true so the first pass runs; a pass that reaches its end clears
            // it, and an ATCommandFailedException keeps it set for the next of at most 3 passes.
            for (int j = 1; j <= 3 && send_error; j++)
            {
                try
                {
                    // The monitor is stopped so its AT traffic and wake-up GPS runs do not overlap
                    // this one, and garbage is collected before a reader is created.
                    if (app.DETECT_BATTERY_AND_GSMSIGNAL)
                    {
                        if (app.D1 != null && app.D1.isAlive())
                        {
                            System.out.println("D1.stop");
                            app.D1.stopThread();
                            System.out.println("DetectRun: false");
                        }

                        System.out.println("Free Memory before GC: "+s_runtime.freeMemory());
                        s_runtime.gc();
                        System.out.println("Free Memory after GC: "+s_runtime.freeMemory());
                    }

                    SendSMS ss = new SendSMS(app.atcmd);

                    if (app.ExecPosition)
                    {
                        System.out.println("GPS V0.01 - sA: START");
                        // Used_Time is reset once, before the loop, so retries after an error
                        // share one budget of Immed_Return_Count * 60 seconds rather than each
                        // getting a full one.
                        app.Used_Time = 2;
                        // Each Asc1_Reader opens the GPS port, waits and closes it; when it ended
                        // on Error_Occ and time is left, a new reader is started.
                        do {
                            app.Error_Occ = false;
                            Asc1_Reader T1 = new Asc1_Reader(app);
                            T1.start();
                            System.out.println("Waiting ... ");
                            try
                            {
                                T1.join();
                            } catch (java.lang.InterruptedException e) {
                                System.out.println(e);
                            }
                        } while (app.Error_Occ && app.Used_Time < app.Immed_Return_Count*60);
                                        
                        // Sent after every GPS run as the counterpart of the at^scpin=1,8,1,1 in
                        // Asc1_Reader's constructor; startanaly is cleared so the next reader
                        // waits for its start condition again.
                        String ret = app.atcmd.send("at^scpin=0,8,1,1\r");
                        System.out.println(ret);
                        app.startanaly = false;
                        System.out.println("\nGPS V0.01 - sA: END\n");    
                    }

                    // Without network registration no SMS is attempted, but the pass still ends
                    // normally and is not retried.
                    if (app.GSMRegister)
                    {
                        if(!app.GPRS_WORK && !app.GSM_WORK)
                        {
                            app.SetLED("COMMUNI");
                        }

                        app.SMS_WORK = true;
                        try
                        {
                            // 2 s pause after marking SMS work, before the message is built and
                            // sent.
                            Thread.sleep(2000);
                        } catch (java.lang.InterruptedException e) {
                            System.out.println(e);
                        }

                        String smsreport = "";
                        if (app.SMS_Emergency)
                        {
                            smsreport = "Emergency Report" + app.PositionReport;
                        }
                        else
                        {
                            smsreport = "Position Report" + app.PositionReport;
                        }

                        // GPSFixed is cleared by each Asc1_Reader and set by GPS_Reader, so it
                        // tells whether the run just made produced a position.
                        if(app.GPSFixed)
                        {
                            ss.send(sendnum,smsreport);            
                        }
                        else
                        {
                            // No new position: an older report is cut before the word fixed and
                            // sent as not fixed. Example: for a report ending in GPS fixed, n
                            // points at the f, substring(0, n-1) also drops the space, and the
                            // text sent ends in GPS not fixed.
                            int n = smsreport.indexOf("fixed");
                            if (n >= 0)
                            {
                                smsreport = smsreport.substring(0,n-1);
                                ss.send(sendnum,smsreport + " not fixed");
                            }
                            else
                            {
                                // No earlier position at all: the title, the unit Name and a GPS
                                // not fixed line are sent.
                                smsreport += "\r\n" + app.Name;
                                smsreport += "\r\nGPS not fixed";
                                ss.send(sendnum,smsreport);
                            }
                        }

                        System.out.println("SMS successfully sent!");

                    }
                    else
                    {
                        System.out.println("SMS no be sent!because GSM not been register!");
                    }

                    System.out.println("\nWaiting for the next call \n");
                    // Reached only when nothing above threw, which ends the retry loop.
                    send_error = false;
                }
                catch (ATCommandFailedException e)
                {
                    System.out.println("Send SMS procedure Error!,SMS_Error=true");
                    send_error = true;
                    try {
                        // After a failure the channel is set back to PDU mode with AT+CMGF=0
                        // before the next attempt.
                        String res = app.atcmd.send("AT+CMGF=0\r");
                        System.out.println("received: "+res);
                    } catch (ATCommandFailedException e1) {
                        System.out.println(e1);
                    }
                }

                if(!app.GPRS_WORK && !app.GSM_WORK)
                {
                    app.SetLED("STAND BY");
                }
                app.SMS_WORK = false;

                // Runs after every pass, failed or not: a monitor that is still alive is resumed
                // with runthread(true), otherwise a new one is started at minimum priority.
                if (app.DETECT_BATTERY_AND_GSMSIGNAL)
                { 
                    if (app.D1.isAlive())
                    {
                        System.out.println("D1.runthread");
                        app.D1.runthread(true);
                    }
                    else
                    {
                        System.out.println("D1.start");
                        app.D1 = new Detect_Thread(app);
                        app.D1.setPriority(Thread.MIN_PRIORITY);
                        app.D1.start();
                    }
                }
            }
        }

        /**
         * Starts a new GPRS_Thread only while StopGPRSTreadSignal says none is running; the
         * monitor thread is stopped first when battery detection is enabled.
         */
        public void SendGPSPosition_GPRS()
        {
            if (app.StopGPRSTreadSignal)
            {
                if (app.DETECT_BATTERY_AND_GSMSIGNAL)
                {
                    if (app.D1 != null && app.D1.isAlive())
                    {
                        System.out.println("D1.stop");
                        app.D1.stopThread();
                        System.out.println("DetectRun: false");
                    }
                }

                // Cleared before the thread is created, so a later call sees a thread as running
                // and starts no second one.
                app.StopGPRSTreadSignal = false;
                G1 = new GPRS_Thread(app);
                G1.start();
            }
        }
        
        /**
         * Returns true when the last six characters of phn equal the last six of any Phn entry, so
         * differing prefixes such as + or a country code do not matter; shorter strings are
         * compared whole. Example: entry 00123456 and caller +99123456 both reduce to 123456 and
         * match. An empty entry matches only an empty phn.
         */
        public boolean CheckPhoneList(String phn)
        {
            String phn_l6;
            String call_l6;

            //Check PhoneList (last 6 digits)
            for (int j = 0; j <= 9; j++)
            {
                // Every Phn entry must be non-null here; Config assigns each one, empty when its
                // field was blank.
                if (app.Phn[j].length() == 0)
                {
                    phn_l6 = "";
                }
                else if (app.Phn[j].length() >= 6)
                {
                    phn_l6 = app.Phn[j].substring( app.Phn[j].length()-6);
                }
                else
                {
                    phn_l6 = app.Phn[j];
                }

                if (phn.length() >= 6)
                {
                    call_l6 = phn.substring( phn.length()-6 );
                }
                else
                {
                    call_l6 = phn;
                }
                
                System.out.println("Phn_l6: " + phn_l6 + "," + app.Phn[j].length() + ",Call" + call_l6 + "," + phn.length());

                if (phn_l6.equals(call_l6))
                {
                    System.out.println("PhoneBook" + j + "match");
                    return true;
                } 
                System.out.println("PhoneBook" + j + " not match");
            }
            return false;
        }

        /**
         * Dispatches one unsolicited event by substring: +CMTI new SMS, +CREG registration, ^SCTM
         * alerts, NO CARRIER and BUSY call ends, RING with +CLIP, and ^SCPOL key changes.
         * Exceptions are printed and swallowed, and the event is always stored in Event_1 for the
         * press and release pairing of the next call.
         */
        public void ATEvent(String event)
        {
            try
            {
                System.out.println("URC-Event: " + event);
                // During the boot position any event aborts that GPS wait through Error_Occ; the 4
                // s sleep gives the reader loop time to see the flag.
                if (app.first_fixing)
                {
                    System.out.println("Stop first fix!");
                    app.Error_Occ = true;
                    try
                    {
                        Thread.sleep(4000);
                    } catch (java.lang.InterruptedException e) {
                        System.out.println(e);
                    }
                }

                // A new-message notice; it is ignored while an SOS thread is running.
                if(event.indexOf("+CMTI") >= 0)
                {
                    if (sosThread != null && sosThread.isAlive() )
                    {
                        System.out.println("When it is in SOS procedure,TR-102 will not handle CMIT!\n");
                    }
                    else
                    {
                        String RevSMS = "";
                        String phn = "";
                        char[] compare;
                        boolean readnum = true;
                        String headnum = "+";

                        // The indicator changes to COMMUNI only when no call or GPRS work already
                        // shows it.
                        if( !app.GPRS_WORK && !app.GSM_WORK)
                        {
                            app.SetLED("COMMUNI");
                        }
                        
                        app.SMS_WORK = true;
                        // Text mode to delete storage slots 6 to 10, then ME storage and PDU mode
                        // to list unread messages with AT+CMGL=0.
                        String rsp = app.atcmd.send("at+cmgf=1\r");
                        for(int k=6;k<11;k++)
                        {
                            rsp = app.atcmd.send("at+cmgd="+k+"\r");
                            System.out.println(rsp);
                        }
                        rsp = app.atcmd.send("at+cpms=\"ME\",\"ME\"\r");
                        rsp = app.atcmd.send("at+cmgf=0\r");
                        rsp = app.atcmd.send("at+cmgl=0\r");
                        RevSMS = rsp;
                        System.out.println("Received SMS Message: " + RevSMS + "\n");
                        
                        int int1,int2,int3;
                        // Index of the last listed message: after the last + in the listing, the
                        // text between the next space and the next comma. Example: +CMGL: 3,0,,24
                        // gives 3, which is deleted right away so the same message is not answered
                        // twice.
                        int1 = RevSMS.lastIndexOf('+');
                        int2 = RevSMS.indexOf(",",int1);
                        int3 = RevSMS.indexOf(" ",int1);
                        String SMS_Index = "";
                        System.out.println("RevSMS: int3,int4:[" + int3 + "," + int2 + "]");
                        SMS_Index = RevSMS.substring(int3+1,int2).trim();
                        System.out.println("RevSMS: SMS_Index:[" + SMS_Index + "]");
                        rsp = app.atcmd.send("at+cmgd="+SMS_Index+"\r");
                        System.out.println(rsp);
                        
                        // The first 91 in the listing is taken as the SMSC type-of-address octet
                        // for an international number; without one the message gets no answer.
                        int1 = RevSMS.indexOf("91");

                        if(int1 >= 0)
                        {
                            String snum = "";
                            // SMSC length octet: the two hex characters right after the first line
                            // break following +CMGL:. len is that value minus 1, the number of
                            // SMSC address octets after the type byte.
                            int2 = RevSMS.indexOf("\n",RevSMS.indexOf("+CMGL:"));

                            snum = RevSMS.substring(int2+1,int2+3);
                            System.out.println("RevSMS: length of SMSC:[" + snum + "]");
                            int len = 0;

                            char[] Rev = snum.toCharArray();

                            if (Rev[0] == 0)
                            {
                                snum = "" + Rev[1];
                            }
                            len = Integer.valueOf(snum).intValue()-1;

                            // Skipping 4 + len*2 characters from the 91 (type byte, SMSC digits,
                            // first PDU octet) lands on the sender-length octet. Example: SMSC
                            // length 07 gives len 6, so that octet starts at int1 + 16.
                            snum = RevSMS.substring(int1+(4+len*2),int1+(4+len*2)+2);
                            System.out.println("RevSMS: length of send:[" + snum + "]");

                            int sendLen = 0;
                            Rev = snum.toCharArray();
                            snum = "" + Rev[1];
                            // Only the second hex character of the length octet is used, with A to
                            // F mapped to 10 to 15 and other digits parsed as decimal, giving
                            // sender lengths 0 to 15.
                            if (snum.indexOf("A") >= 0)
                            {
                                sendLen = 10;
                            }
                            else if (snum.indexOf("B") >= 0)
                            {
                                sendLen = 11;
                            }
                            else if (snum.indexOf("C") >= 0)
                            {
                                sendLen = 12;
                            }
                            else if (snum.indexOf("D") >= 0)
                            {
                                sendLen = 13;
                            }
                            else if (snum.indexOf("E") >= 0)
                            {
                                sendLen = 14;
                            }
                            else if (snum.indexOf("F") >= 0)
                            {
                                sendLen = 15;
                            }
                            else
                            {
                                sendLen = Integer.valueOf(snum).intValue();
                            }

                            // Sender digits start 8 + len*2 characters after the 91 and are stored
                            // as swapped nibble pairs; the loop reads sendLen digits, taking i+1
                            // and i-1 in turn and dropping F filler. Example: 214365F7 with
                            // sendLen 7 yields 1234567, the last step reading the 7 after the F.
                            compare = RevSMS.toCharArray();

                            // decode the swapped-nibble sender number
                            for(int i=int1+(8+len*2);i<= sendLen-1+(8+len*2)+int1;i++)
                            {
                                if(readnum)
                                {
                                    phn = phn+compare[i+1];
                                    readnum = false;
                                }
                                else
                                {
                                    if(compare[i-1] != 'F')
                                    {
                                        phn = phn+compare[i-1];
                                    }
                                    readnum = true;
                                }
                            }

                            // A decoded number gets a + prefix; CheckPhoneList compares only the
                            // last six characters, so the prefix does not change matching.
                            if (phn != "")
                                phn = headnum + phn;

                            System.out.println("SMS from " + phn + "\n");
                            
                            boolean Phone_flag = CheckPhoneList(phn);

                            // With list checking on, a message whose sender could not be decoded
                            // gets no answer.
                            if (app.Chk_PhoneList && phn == "")
                            {
                                System.out.println("SMS no callerID and need check phone list");
                            }
                            else if ( Phone_flag || !app.Chk_PhoneList)
                            { 
                                // Return_Type must only ever be assigned the literals SMS and
                                // GPRS, as Config does, because these tests compare references
                                // rather than contents.
                                if (app.Return_Type == "SMS")
                                {
                                    app.SMS_Emergency = false;
                                    SendGPSPosition_SMS(phn);
                                }
                                else if (app.Return_Type == "GPRS")
                                {
                                    // The current mode is written to tr.ini first; if GPRS runs,
                                    // immed_connect makes a mode 3 idle wait end early, otherwise
                                    // a new GPRS_Thread starts, with mode 2 turned into 0 so it
                                    // sends a report instead of stopping.
                                    app.ModINI("GPRS_REPORT_MODE",String.valueOf(app.GPRS_Report_Mode));
                                    if (!app.StopGPRSTreadSignal)
                                    {
                                        app.immed_connect = true;
                                    }
                                    else
                                    {
                                        if (app.GPRS_Report_Mode == 2) app.GPRS_Report_Mode = 0;
                                        SendGPSPosition_GPRS();
                                    }
                                }
                            }
                        }
                        else
                        {
                            System.out.println("Not 91!!\n");
                        }

                        // SMS work ends; STAND BY returns unless a call or GPRS work is active.
                        if( !app.GPRS_WORK && !app.GSM_WORK)
                        {
                            app.SetLED("STAND BY");
                        }
                        app.SMS_WORK = false;
                    }
                }
                else if(event.indexOf("+CREG") >= 0)
                {
                    System.out.println("CREG action");
                    // Registration states 1 and 5, home and roaming, count as registered; any
                    // other +CREG value clears GSMRegister and shows SIGNAL LOW.
                    if(event.indexOf("+CREG: 1") >= 0 || event.indexOf("+CREG: 5") >= 0)
                    {
                        app.GSMRegister = true;
                        if(app.SMS_WORK || app.GSM_WORK || app.GPRS_WORK)
                        {
                            app.SetLED("COMMUNI");
                        }
                        else
                        {
                            app.SetLED("STAND BY");
                        }
                    }
                    else
                    {
                        app.GSMRegister = false;
                        app.SetLED("SIGNAL LOW");
                    }
                    System.out.println("GSM Register: " + app.GSMRegister);
                }
                else if(event.indexOf("^SCTM_A: 2") >= 0 || event.indexOf("^SCTM_B: 2") >= 0 
                    || event.indexOf("^SCTM_A: -2") >= 0 || event.indexOf("^SCTM_B: -2") >= 0)
                {
                    // Any of the four ^SCTM_A or ^SCTM_B values 2 or -2 sends at^scpin=1,7,1,1.
                    System.out.println("NTC Error!Watch Dog will be off!");
                    app.atcmd.send("at^scpin=1,7,1,1\r");            
                }
                else if (event.indexOf("NO CARRIER") >= 0)
                {
                    // Call ended by the network: clear the call flags, restore volume settings and
                    // CLVL, and return to STAND BY unless SMS or GPRS work is running.
                    System.out.println("No Carrier action");
                    app.atcmd.send("at^scpin=0,6,1,0\r");
                    app.ATA_flag = false;
                    app.Commun_flag = false;
                    app.CLVL = 2;
                    app.atcmd.send("at^snfs=4\r");
                    app.atcmd.send("at+clvl=4\r");

                    if(!app.GPRS_WORK && !app.SMS_WORK)
                    {
                        app.SetLED("STAND BY");
                    }
                    app.GSM_WORK = false;
                }
                else if (event.indexOf("BUSY") >= 0)
                {
                    // A busy signal gets the same reset as NO CARRIER.
                    System.out.println("BUSY action");
                    app.atcmd.send("at^scpin=0,6,1,0\r");            
                    app.ATA_flag = false;
                    app.Commun_flag = false;
                    app.CLVL = 2;
                    app.atcmd.send("at^snfs=4\r");
                    app.atcmd.send("at+clvl=4\r");
                    
                    if(!app.GPRS_WORK && !app.SMS_WORK)
                    {
                        app.SetLED("STAND BY");
                    }
                    app.GSM_WORK = false;
                }
                else if (event.indexOf("RING") >= 0)
                {
                    System.out.println("m_Rings=" + m_Rings);
                    // Rings are counted only while no call was answered with button 2.
                    if (!app.ATA_flag)
                    {  
                        // The first ring of a call starts the RemindTask watchdog with no delay
                        // and a 6 s period.
                        if(m_Rings == 0)
                        {
                            timer = new Timer(); //At this line a new Thread will be created
                            timer.schedule(new RemindTask(this), 0, 6 * 1000); //no delay, repeat every 6000ms
                        } 
                        m_Rings++;
                        // Up to five rings are handled; from the sixth on the call is hung up and
                        // the counters reset.
                        if(m_Rings <= 5)
                        {
                            // Without caller ID in the event the call is hung up at once.
                            if(event.indexOf("+CLIP") >= 0)
                            {
                                int n = 0;

                                System.out.println("Received CLIP information, have number");
                                String callerNumber = "";
                                // The caller number is the text between the first two quotes of
                                // the event, so +CLIP: "N",145 gives N; an empty number takes the
                                // branch further down.
                                n = event.indexOf("\"");
                                // Search for closing "
                                callerNumber = event.substring(n + 1);
                                int n1 = callerNumber.indexOf("\"");
                                callerNumber = callerNumber.substring(0, n1);
                                app.RingcallerNumber = callerNumber;

                                System.out.println("callerNumber: " + callerNumber);
                                if(callerNumber.length() != 0)
                                {
                                    try
                                    {
                                        boolean Phone_flag = CheckPhoneList(callerNumber);

                                        // Unlisted caller while list checking is on: hang up, stop
                                        // the watchdog and reset both counters.
                                        if(!Phone_flag && app.Chk_PhoneList)
                                        {
                                            app.atcmd.send("ath\r");
                                            if (timer != null)
                                            {
                                                timer.cancel();
                                            }
                                            b_m_Rings = 0;
                                            System.out.println("ath");
                                            String r = app.atcmd.send("at^scpin=0,6,1,0\r");
                                            System.out.println(r);
                                            app.atcmd.send("at^snfs=4\r");
                                            m_Rings = 0;
                                        }
                                        else      //符合清單                        
                                        {   
                                            System.out.println("Phone_flag == true || !Chk_PhoneList");
                                            // Answer mode: audio commands and at^scpin=1,6,1,1 are
                                            // sent, but the call is not picked up here; a button 2
                                            // release answers it.
                                            if (app.Answer_Mode)                    // ANSWER
                                            {
                                                app.atcmd.send("at^snfs=2\r");
                                                String r = app.atcmd.send("at^saic=2,1,2\r");
                                                
                                                System.out.println(r);
                                                r = app.atcmd.send("at^scpin=1,6,1,1\r");
                                                System.out.println(r);
                                                System.out.println("Answer_Mode=1");
                                            }
                                            else
                                            {
                                                // Report mode: the call is hung up and the position
                                                // is sent back by SMS or GPRS.
                                                app.atcmd.send("ath\r");
                                                if (timer != null)
                                                {
                                                    timer.cancel();
                                                }
                                                b_m_Rings = 0;

                                                String r = app.atcmd.send("at^scpin=0,6,1,0\r");
                                                System.out.println(r);
                                                app.atcmd.send("at^snfs=4\r");
                                                m_Rings = 0;

                                                if (app.Return_Type == "SMS")
                                                {
                                                    app.SMS_Emergency = false;
                                                    // The SMS is sent 1 s later from a timer thread, and
                                                    // only if no earlier SMSReport is still sending.
                                                    if (!app.SMSReport_flag)
                                                    {
                                                        report = new Timer(); //At this line a new Thread will be created
                                                        report.schedule(new SMSReport(this), 1000);
                                                    }
                                                }
                                                else if (app.Return_Type == "GPRS")
                                                {
                                                    app.ModINI("GPRS_REPORT_MODE",String.valueOf(app.GPRS_Report_Mode));
                                                    // GPRS reply: the current mode was written to tr.ini
                                                    // above; mode 2 turns into 0 and a GPRS_Thread
                                                    // starts if none runs.
                                                    if (app.GPRS_Report_Mode == 2) app.GPRS_Report_Mode = 0;
                                                    SendGPSPosition_GPRS();
                                                }
                                            }
                                        }
                                    }
                                    catch(ATCommandFailedException e)
                                    {
                                    }
                                }
                                else
                                {
                                    // Hidden number: only answer mode without list checking lets
                                    // it keep ringing for button 2; otherwise the call is hung up.
                                    if(!app.Chk_PhoneList && app.Answer_Mode)
                                    {
                                        app.atcmd.send("at^snfs=2\r");
                                        String r = app.atcmd.send("at^saic=2,1,2\r");
                                        
                                        System.out.println(r);
                                        r = app.atcmd.send("at^scpin=1,6,1,1\r");
                                        System.out.println(r);
                                    }
                                    else
                                    {
                                        app.atcmd.send("ath\r");
                                        System.out.println("ath");
                                        
                                        if (timer != null)
                                        {
                                            timer.cancel();
                                        }
                                        b_m_Rings = 0;

                                        String r = app.atcmd.send("at^scpin=0,6,1,0\r");
                                        System.out.println(r);
                                        app.atcmd.send("at^snfs=4\r");
                                        m_Rings = 0;        
                                    }
                                    System.out.println("\nWaiting for the next call \n");
                                }
                            }
                            else    // Not CLIP
                            {
                                // Ring events without +CLIP are hung up and the counters reset.
                                System.out.println("\nNot CLIP \n");
                                app.atcmd.send("ath\r");
                                String r = app.atcmd.send("at^scpin=0,6,1,0\r");
                                System.out.println(r);
                                app.atcmd.send("at^snfs=4\r");                            
                                m_Rings = 0;
                                if (timer != null)
                                {
                                    timer.cancel();
                                }
                                b_m_Rings = 0;
                            }
                        }
                        else
                        {
                            // After five rings the call is hung up and the watchdog stopped.
                            System.out.println("\nRing >5 \n");
                            app.atcmd.send("ath\r");
                            String r = app.atcmd.send("at^scpin=0,6,1,0\r");
                            System.out.println(r);
                            app.atcmd.send("at^snfs=4\r");                            
                            m_Rings = 0;
                            if (timer != null)
                            {
                                timer.cancel();
                            }
                            b_m_Rings = 0;
                        }
                    }
                }
                else if (event.indexOf("^SCPOL") >= 0)
                {
                    // With Key_Lock on, only events containing ^SCPOL: 0, the lock switch handled
                    // at the end, are processed.
                    if (app.Key_Lock && event.indexOf("^SCPOL: 0") < 0)
                    {
                        // Do NOT action
                        System.out.println("Key Lock!!");
                    }
                    else
                    {
                        System.out.println("button in");
                        try
                        {
                            // Button 2 release acts when held over 100 ms after its press event,
                            // or right after a RING, so it can answer a ringing call.
                            if (event.indexOf("^SCPOL: 2,0") >= 0)
                            {

                                button_up = System.currentTimeMillis();
                                System.out.println("button_up:"+button_up);

                                if (button_up - button_press > 100 && (app.Event_1.indexOf("^SCPOL: 2,1") >= 0 || app.Event_1.indexOf("RING") >= 0))
                                {
                                    System.out.println("button 2");
                                    // During a call it hangs up and restores volume, counters and
                                    // the STAND BY state.
                                    if(app.Commun_flag)
                                    {
                                        app.ATA_flag = false;
                                        app.atcmd.send("ath\r");

                                        app.Commun_flag = false;
                                        m_Rings = 0;
                                        if (timer != null)
                                        {
                                            timer.cancel();
                                        }
                                        b_m_Rings = 0;

                                        System.out.println("ATH");
                                        app.atcmd.send("at^snfs=4\r");
                                        app.atcmd.send("at+clvl=4\r");
                                        app.CLVL = 2;
                                        if(!app.GPRS_WORK && !app.SMS_WORK)
                                        {
                                            app.SetLED("STAND BY");
                                        }
                                        app.GSM_WORK = false;
                                    }
                                    else if(!app.Commun_flag && m_Rings > 0)
                                    {
                                        if (timer != null)
                                        {
                                            timer.cancel();
                                        }

                                        m_Rings = 0;
                                        b_m_Rings = 0;

                                        // While ringing it answers with ata if answer mode is on
                                        // and the caller passes the list check; a hidden caller is
                                        // answered only when list checking is off.
                                        if(app.RingcallerNumber.length() != 0)
                                        {

                                            try
                                            {
                                                boolean Phone_flag = CheckPhoneList(app.RingcallerNumber);
    
                                                if(Phone_flag || !app.Chk_PhoneList)
                                                {
                                                    if (app.Answer_Mode)
                                                    {
                                                        app.ATA_flag = true;
                                                        if(!app.GPRS_WORK && !app.SMS_WORK)
                                                        {
                                                            app.SetLED("COMMUNI");
                                                        }
                                                        app.GSM_WORK = true;
                                                        
                                                        app.atcmd.send("ata\r");
                                                        app.atcmd.send("at^snfv=2\r");
                                                        System.out.println("ATA Connect");
                                                        String ret = app.atcmd.send("at^scpin=0,6,1,0\r");
                                                        System.out.println(ret);
                                                        app.atcmd.send("at^snfs=4\r");
                                                        m_Rings = 0;
                                                        
                                                        app.Commun_flag = true;
                                                    }
                                                }
                                            }
                                            catch(ATCommandFailedException e)
                                            {
                                            }
                                        }
                                        else if(app.Answer_Mode && !app.Chk_PhoneList)
                                        {
                                            app.ATA_flag = true;
                                            if(!app.GPRS_WORK && !app.SMS_WORK)
                                            {
                                                app.SetLED("COMMUNI");
                                            }
                                            app.GSM_WORK = true;
                                            app.atcmd.send("ata\r");
                                            app.atcmd.send("at^snfv=2\r");
                                            System.out.println("ATA Connect");
                                            String ret = app.atcmd.send("at^scpin=0,6,1,0\r");
                                            System.out.println(ret);
                                            app.atcmd.send("at^snfs=4\r");
                                            m_Rings = 0;
                                            
                                            app.Commun_flag = true;
                                        }
                                    }
                                }
                            }

                            else if (event.indexOf("^SCPOL: 1,0") >= 0)  // SOS
                            {
                                button_up = System.currentTimeMillis();
                                System.out.println("button_up:"+button_up);

                                // SOS release needs over 1000 ms since the press, the press as
                                // previous event, preeSOS from the press check, and no SMSReport
                                // in progress; preeSOS is cleared so one press starts at most one
                                // run.
                                if(button_up - button_press > 1000 && app.Event_1.indexOf("^SCPOL: 1,1") >= 0 && app.preeSOS && !app.SMSReport_flag)
                                {
                                    System.out.println("button 1");

                                    app.preeSOS = false;
                                    // At most one SOS thread runs; a release during a run only
                                    // logs.
                                    if (sosThread != null)
                                    {
                                        if(!sosThread.isAlive())
                                        {
                                            System.out.println("SOS start~");                        
                                            sosThread = new SOS(this);                        
                                            sosThread.start();
                                        }
                                        else
                                        {
                                            System.out.println("SOS Thread is running!");
                                        }
                                    }
                                    else
                                    {
                                        System.out.println("SOS start~");                        
                                        sosThread = new SOS(this);                        
                                        sosThread.start();
                                    }
                                }
                            }
                            else if (event.indexOf("^SCPOL: 3,0") >= 0)    // VOL UP 
                            {
                                button_up = System.currentTimeMillis();
                                System.out.println("button_up:"+button_up);

                                // Button 3 release after a 100 ms hold, acting only when no ring
                                // is pending: raises volume during a call, otherwise dials Phn[0].
                                if(button_up - button_press > 100 && app.Event_1.indexOf("^SCPOL: 3,1") >= 0)
                                {
                                    System.out.println("button 3");
                                    try
                                    {
                                        String ret = "";
                                        System.out.println("m_Rings: "+m_Rings);
                                        if(m_Rings == 0)
                                        {
                                            if(app.Commun_flag)
                                            {
                                                ret = app.atcmd.send("at+clvl?\r");
                                                // The step is raised only if the at+clvl? reply
                                                // contains no 4 anywhere; CLVL is pre-incremented
                                                // and sent with at^snfv.
                                                if (ret.indexOf("4") < 0)
                                                {
                                                    ret = app.atcmd.send("at^snfv="+ ++app.CLVL +"\r");
                                                    System.out.println("Vol Up! " + app.CLVL);
                                                } 
                                            }
                                            else
                                            {
                                                // Dials only when the quick-dial entry is non-empty;
                                                // GSM_WORK and Commun_flag then mark the call as in
                                                // progress.
                                                if(app.Phn[0].length() != 0 && app.Phn[0] != null)
                                                {    
                                                    System.out.println("Dailing to "+app.Phn[0]);
                                                    ret = app.atcmd.send("at^snfs=4\r");
                                                    if(!app.GPRS_WORK && !app.SMS_WORK)
                                                    {
                                                        app.SetLED("COMMUNI");
                                                    }
                                                    app.GSM_WORK = true;
                                                    ret = app.atcmd.send("atd"+app.Phn[0]+";\r");
                                                    System.out.println(ret);
                                                    ret = app.atcmd.send("at+clvl=2\r");
                                                    ret = app.atcmd.send("at^scpin=0,6,1,0\r");
                                                    System.out.println(ret);
                                                    app.Commun_flag = true;
                                                }
                                                else
                                                {
                                                    System.out.println("\n No quick dial phone number\n");
                                                }
                                            }
                                        }
                                    }
                                    catch(ATCommandFailedException e)
                                    {
                                    }
                                }
                            } 
                            else if (event.indexOf("^SCPOL: 4,0") >= 0)    // MIC
                            {
                                button_up = System.currentTimeMillis();
                                System.out.println("button_up:"+button_up);

                                // Button 4 release after a 100 ms hold, only with no ring pending:
                                // toggles mute during a call, otherwise dials Phn[1].
                                if(button_up - button_press > 100 && app.Event_1.indexOf("^SCPOL: 4,1") >= 0)
                                {
                                    System.out.println("button 4");
                                    try{
                                        String ret = "";
                                        if(m_Rings == 0)
                                        {
                                            if(app.Commun_flag)
                                            {
                                                ret = app.atcmd.send("at+cmut?\r");
                                                // Mute when the at+cmut? reply contains a 0, unmute
                                                // otherwise.
                                                if (ret.indexOf("0") >= 0)
                                                {
                                                    ret = app.atcmd.send("at+cmut=1\r");
                                                    System.out.println("Mic Mute!");
                                                }
                                                else
                                                {
                                                    ret = app.atcmd.send("at+cmut=0\r");
                                                    System.out.println("Mic Open!");
                                                }
                                            }                                                    
                                            else
                                            {
                                                if(app.Phn[1].length() != 0 && app.Phn[1] != null)
                                                {    
                                                    System.out.println("Dailing to "+app.Phn[1]);
                                                    ret = app.atcmd.send("at^snfs=4\r");
                                                    if(!app.GPRS_WORK && !app.SMS_WORK)
                                                    {
                                                        app.SetLED("COMMUNI");
                                                    }
                                                    app.GSM_WORK = true;
                                                    ret = app.atcmd.send("atd"+app.Phn[1]+";\r");
                                                    System.out.println(ret);
                                                    ret = app.atcmd.send("at+clvl=2\r");
                                                    ret = app.atcmd.send("at^scpin=0,6,1,0\r");
                                                    System.out.println(ret);
                                                    app.Commun_flag = true;
                                                }
                                                else
                                                {
                                                    System.out.println("\n No quick dial phone number\n");
                                                }
                                            }
                                        }
                                    }
                                    catch(ATCommandFailedException e)
                                    {
                                    }
                                }
                            } 
                            else if (event.indexOf("^SCPOL: 5,0") >= 0)    // VOL DOWN 
                            {
                                button_up = System.currentTimeMillis();
                                System.out.println("button_up:"+button_up);

                                // Button 5 release after a 100 ms hold, only with no ring pending:
                                // lowers volume during a call, otherwise dials Phn[2].
                                if(button_up - button_press > 100 && app.Event_1.indexOf("^SCPOL: 5,1") >= 0)
                                {
                                    System.out.println("button 5");
                                    try{
                                        String ret = "";
                                        if(m_Rings == 0)
                                        {
                                            if (app.Commun_flag)
                                            {
                                                ret = app.atcmd.send("at+clvl?\r");
                                                // The step is lowered only while the at+clvl? reply
                                                // contains no 0; CLVL is pre-decremented and sent
                                                // with at^snfv.
                                                if (ret.indexOf("0") < 0)
                                                {
                                                    ret = app.atcmd.send("at^snfv="+ --app.CLVL +"\r");
                                                    System.out.println("Vol Down! " + app.CLVL);
                                                }
                                            }
                                            else
                                            {
                                                if(app.Phn[2].length() != 0 && app.Phn[2] != null)
                                                {    
                                                    System.out.println("Dailing to "+app.Phn[2]);
                                                    ret = app.atcmd.send("at^snfs=4\r");
                                                    if(!app.GPRS_WORK && !app.SMS_WORK)
                                                    {
                                                        app.SetLED("COMMUNI");
                                                    }
                                                    app.GSM_WORK = true;
                                                    ret = app.atcmd.send("atd"+app.Phn[2]+";\r");
                                                    System.out.println(ret);
                                                    ret = app.atcmd.send("at+clvl=2\r");
                                                    ret = app.atcmd.send("at^scpin=0,6,1,0\r");
                                                    System.out.println(ret);
                                                    app.Commun_flag = true;
                                                }
                                                else
                                                {
                                                    System.out.println("\n No quick dial phone number\n");
                                                }
                                            }
                                        }
                                    }
                                    catch(ATCommandFailedException e)
                                    {
                                    }
                                }

                            }
                            else if (event.indexOf("^SCPOL: 9,1") >= 0)
                            {
                                // A 9,1 event shuts the module down at once, without a hold check.
                                System.out.println("button 10");
                                app.ShutDown();
                            }
                            else if (event.indexOf("^SCPOL: 1,1") >= 0 || event.indexOf("^SCPOL: 3,1") >= 0 || event.indexOf("^SCPOL: 4,1") >= 0 || event.indexOf("^SCPOL: 5,1") >= 0)
                            {
                                // Press events of keys 1, 3, 4 and 5 record the time, wait, and
                                // read the key's input with at^sgio to see whether it is still
                                // held.
                                button_press = System.currentTimeMillis();
                                System.out.println("button_press:"+button_press);

                                if (event.indexOf("^SCPOL: 1,1") >= 0)
                                {
                                    String ret = "";
                                    try
                                    {
                                        // SOS key: after 1 s the input is read; still 1 sets
                                        // preeSOS and gives two at^scpin 7 cycles of about 4 s,
                                        // while 0 clears preeSOS.
                                        Thread.sleep(1000);
                                    } catch (java.lang.InterruptedException e) {
                                        System.out.println(e);
                                    }

                                    try
                                    {
                                        ret = app.atcmd.send("at^sgio=1\r");
                                        System.out.println(ret);
                                    } catch (ATCommandFailedException e) {
                                        System.out.println(e);
                                    }

                                    if (ret.indexOf("^SGIO: 0") >= 0)
                                    {
                                        app.preeSOS = false;                                
                                    }
                                    else if (ret.indexOf("^SGIO: 1") >= 0)
                                    {
                                        app.preeSOS = true;
                                        for (int j=1;j<=2;j++)
                                        {
                                            if(app.BatteryLow)
                                            {
                                                ret = app.atcmd.send("at^scpin=0,7,1,1\r");
                                                System.out.println(ret);
                                                try
                                                {
                                                    Thread.sleep(1000);
                                                } catch (java.lang.InterruptedException e) {
                                                    System.out.println(e);
                                                }
                                                ret = app.atcmd.send("at^scpin=1,7,1,1\r");
                                                System.out.println(ret);
                                                try
                                                {
                                                    Thread.sleep(1000);
                                                } catch (java.lang.InterruptedException e) {
                                                    System.out.println(e);
                                                }
                                            }
                                            else if(!app.BatteryLow)
                                            {
                                                ret = app.atcmd.send("at^scpin=1,7,1,1\r");
                                                System.out.println(ret);
                                                try
                                                {
                                                    Thread.sleep(1000);
                                                } catch (java.lang.InterruptedException e) {
                                                    System.out.println(e);
                                                }
                                                ret = app.atcmd.send("at^scpin=0,7,1,1\r");                                                
                                                System.out.println(ret);
                                                try
                                                {
                                                    Thread.sleep(1000);
                                                } catch (java.lang.InterruptedException e) {
                                                    System.out.println(e);
                                                }
                                            }
                                        }
                                    }
                                }
                                else 
                                {                       
                                    String ret = "";
                                    try
                                    {
                                        // Keys 3, 4 and 5: after 0.5 s the input is read; still 1
                                        // sets the same preeSOS flag and gives one at^scpin 7
                                        // cycle of about 2 s.
                                        Thread.sleep(500);
                                    } catch (java.lang.InterruptedException e) {
                                        System.out.println(e);
                                    }

                                    try
                                    {
                                        if (event.indexOf("^SCPOL: 3,1") >= 0)
                                        {
                                            ret = app.atcmd.send("at^sgio=3\r");
                                        }
                                        else if (event.indexOf("^SCPOL: 4,1") >= 0)
                                        {
                                            ret = app.atcmd.send("at^sgio=4\r");
                                        }
                                        else if (event.indexOf("^SCPOL: 5,1") >= 0)
                                        {
                                            ret = app.atcmd.send("at^sgio=5\r");
                                        }
                                        System.out.println(ret);
                                    } catch (ATCommandFailedException e) {
                                        System.out.println(e);
                                    }

                                    if (ret.indexOf("^SGIO: 0") >= 0)
                                    {
                                        app.preeSOS = false;                                
                                    }
                                    else if (ret.indexOf("^SGIO: 1") >= 0)
                                    {
                                        app.preeSOS = true;
                                        for (int j=1;j<=1;j++)
                                        {
                                            if(app.BatteryLow)
                                            {
                                                ret = app.atcmd.send("at^scpin=0,7,1,1\r");
                                                System.out.println(ret);
                                                try
                                                {
                                                    Thread.sleep(1000);
                                                } catch (java.lang.InterruptedException e) {
                                                    System.out.println(e);
                                                }
                                                ret = app.atcmd.send("at^scpin=1,7,1,1\r");
                                                System.out.println(ret);
                                                try
                                                {
                                                    Thread.sleep(1000);
                                                } catch (java.lang.InterruptedException e) {
                                                    System.out.println(e);
                                                }
                                            }
                                            else if(!app.BatteryLow)
                                            {
                                                ret = app.atcmd.send("at^scpin=1,7,1,1\r");
                                                System.out.println(ret);
                                                try
                                                {
                                                    Thread.sleep(1000);
                                                } catch (java.lang.InterruptedException e) {
                                                    System.out.println(e);
                                                }
                                                ret = app.atcmd.send("at^scpin=0,7,1,1\r");
                                                System.out.println(ret);
                                                try
                                                {
                                                    Thread.sleep(1000);
                                                } catch (java.lang.InterruptedException e) {
                                                    System.out.println(e);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            else if (event.indexOf("^SCPOL: 2,1") >= 0)
                            {
                                String ret = "";
                                button_press = System.currentTimeMillis();
                                System.out.println("button_press:"+button_press);

                                // Into SET mode operation
                                if (m_Rings == 0 && !app.Commun_flag)
                                {
                                    // Idle: poll input 2 once a second up to five times; a reading
                                    // of ^SGIO: 0 ends the loop, the first poll adds one at^scpin
                                    // 7 cycle, and the fifth poll, about 7 s after the press,
                                    // enters set mode.
                                    for(int n=1;n<=5;n++)
                                    {
                                        try
                                        {
                                            Thread.sleep(1000);
                                        } catch (java.lang.InterruptedException e) {
                                            System.out.println(e);
                                        }

                                        try
                                        {
                                            ret = app.atcmd.send("at^sgio=2\r");
                                            System.out.println(ret);
                                        } catch (ATCommandFailedException e) {
                                            System.out.println(e);
                                        }
                                        if (ret.indexOf("^SGIO: 0") >= 0)
                                        {
                                            break;
                                        }

                                        if(n==1)
                                        {
                                            for(int j=1;j<=1;j++)
                                            {
                                                if(app.BatteryLow)
                                                {
                                                    ret = app.atcmd.send("at^scpin=0,7,1,1\r");                                        
                                                    System.out.println(ret);
                                                    try
                                                    {
                                                        Thread.sleep(1000);
                                                    } catch (java.lang.InterruptedException e) {
                                                        System.out.println(e);
                                                    }
                                                    ret = app.atcmd.send("at^scpin=1,7,1,1\r");                                        
                                                    System.out.println(ret);
                                                    try
                                                    {
                                                        Thread.sleep(1000);
                                                    } catch (java.lang.InterruptedException e) {
                                                        System.out.println(e);
                                                    }
                                                }
                                                else if(!app.BatteryLow)
                                                {
                                                    ret = app.atcmd.send("at^scpin=1,7,1,1\r");                                        
                                                    System.out.println(ret);
                                                    try
                                                    {
                                                        Thread.sleep(1000);
                                                    } catch (java.lang.InterruptedException e) {
                                                        System.out.println(e);
                                                    }
                                                    ret = app.atcmd.send("at^scpin=0,7,1,1\r");                                        
                                                    System.out.println(ret);
                                                    try
                                                    {
                                                        Thread.sleep(1000);
                                                    } catch (java.lang.InterruptedException e) {
                                                        System.out.println(e);
                                                    }
                                                }
                                            }
                                        }
                                        else if(n==5)
                                        {
                                            System.out.println("Into Set Mode...");
                                            // destroyApp stops the worker threads before the SET
                                            // state is shown and the MIDlet exits.
                                            app.destroyApp(false);
                                            app.SetLED("SET");
                                            app.notifyDestroyed();
                                        }
                                    }                        
                                }
                                else
                                {
                                    // During a ring or call the press only gives one at^scpin 7
                                    // cycle if the key is still held after 0.5 s.
                                    try
                                    {
                                        Thread.sleep(500);
                                    } catch (java.lang.InterruptedException e) {
                                        System.out.println(e);
                                    }
                                    try
                                    {
                                        ret = app.atcmd.send("at^sgio=2\r");
                                        System.out.println(ret);
                                    } catch (ATCommandFailedException e) {
                                        System.out.println(e);
                                    }

                                    if (ret.indexOf("^SGIO: 1") >= 0)
                                    {
                                        for(int j=1;j<=1;j++)
                                        {
                                            if(app.BatteryLow)
                                            {
                                                ret = app.atcmd.send("at^scpin=0,7,1,1\r");                                        
                                                System.out.println(ret);
                                                try
                                                {
                                                    Thread.sleep(1000);
                                                } catch (java.lang.InterruptedException e) {
                                                    System.out.println(e);
                                                }
                                                ret = app.atcmd.send("at^scpin=1,7,1,1\r");                                        
                                                System.out.println(ret);
                                                try
                                                {
                                                    Thread.sleep(1000);
                                                } catch (java.lang.InterruptedException e) {
                                                    System.out.println(e);
                                                }
                                            }
                                            else if(!app.BatteryLow)
                                            {
                                                ret = app.atcmd.send("at^scpin=1,7,1,1\r");                                        
                                                System.out.println(ret);
                                                try
                                                {
                                                    Thread.sleep(1000);
                                                } catch (java.lang.InterruptedException e) {
                                                    System.out.println(e);
                                                }
                                                ret = app.atcmd.send("at^scpin=0,7,1,1\r");                                        
                                                System.out.println(ret);
                                                try
                                                {
                                                    Thread.sleep(1000);
                                                } catch (java.lang.InterruptedException e) {
                                                    System.out.println(e);
                                                }
                                            }
                                        }
                                    }                                       
                                }
                            }
                            else if(event.indexOf("^SCPOL: 0,1") >= 0)
                            {  
                                // Lock switch: 0,1 unlocks and 0,0 locks; these events are handled
                                // even while locked.
                                app.Key_Lock = false;
                                System.out.println("Key Lock disable!");
                            }
                            
                            else if (event.indexOf("^SCPOL: 0,0") >= 0)
                            {
                                app.Key_Lock = true;
                                System.out.println("Key Lock enable!");
                            }
                        }
                        catch(Exception e)
                        {
                            System.out.println(e);
                        }
                    }
                }
            }
            catch(Exception e)
            {
                System.out.println(e);
            }
            // Stored outside the try, so even an event whose handling threw becomes the previous
            // event.
            app.Event_1 = event;
        }

        /**
         * Line-state callbacks of ATCommandListener; ring and connection changes are ignored and
         * DCD and DSR changes only logged.
         */
        public void RINGChanged(boolean state)
        {
        }

        public void CONNChanged(boolean state)
        {
        }

        public void DCDChanged(boolean state)
        {
            System.out.println("DCD-Event: "+state);
        }

        public void DSRChanged(boolean state)
        {
            System.out.println("DSR-Event: "+state);
        }

        /**
         * Answers the current call with ATA; the answer paths in ATEvent send ata themselves.
         */
        private void PickUp() throws ATCommandFailedException
        {
            System.out.println("Pick UP: ATA");
            app.atcmd.send("ATA\r");
        }

    }//ATListener CLASS

    /**
     * Maps a named indicator state to one AT^SWDAC command by substring test, with the first match
     * winning; KEY HOLD, BATTERY LOW and unknown names send nothing and log an empty reply, and a
     * failed command is only logged.
     */
    public void SetLED(String intype)
    {
        String ret = "";
        try
        {
            if (intype.indexOf("OPEN") >= 0)
            {
                ret = atcmd.send("AT^SWDAC=14,1,0\r");
            }
            else if (intype.indexOf("CLOSE") >= 0)
            {
                ret = atcmd.send("AT^SWDAC=0\r");
            }
            else if (intype.indexOf("GPS LED BLINKING") >= 0)
            {
                ret = atcmd.send("AT^SWDAC=86\r");
            }
            else if (intype.indexOf("SET") >= 0)
            {
                ret = atcmd.send("AT^SWDAC=100\r");
            }
            else if (intype.indexOf("COMMUNI") >= 0)
            {
                ret = atcmd.send("AT^SWDAC=58\r");
            }
            else if (intype.indexOf("STAND BY") >= 0)
            {
                ret = atcmd.send("AT^SWDAC=28\r");
            }
            else if (intype.indexOf("KEY HOLD") >= 0)
            {
                // no LED change
            }
            else if (intype.indexOf("SIGNAL LOW") >= 0)
            {
                ret = atcmd.send("AT^SWDAC=72\r");
            }
            else if (intype.indexOf("BATTERY LOW") >= 0)
            {
                // no LED change
            }
            else if (intype.indexOf("GPS LED ON") >= 0)
            {
                ret = atcmd.send("AT^SWDAC=43\r");
            }
            System.out.println("SetLED: " + ret);

        }catch(ATCommandFailedException e) {
            System.out.println("SetLED Error:" + e);
        }        
    }

    /**
     * Rewrites one value in a:/tr.ini: reads the file up to EOF or a NUL byte, replaces the text
     * between the = after the key and the next carriage return with inidata, and writes the result
     * from the start of the file. Returns 0 on success and 1 if the file is missing or an
     * IOException occurs. Example: GPRS_INTERTIME=30 with inidata 60 becomes GPRS_INTERTIME=60.
     */
    private int ModINI(String intype,String inidata)
    {
        InputStream is = null;
        OutputStream os = null;
        
        System.out.println("Modify tr.ini");
        int int1 = 0;
        int int2 = 0;

        try
        {
            FileConnection con = (FileConnection)Connector.open("file:///a:/tr.ini");
            if (con.exists())
            {
                is = con.openInputStream();
                os = con.openOutputStream();
                
                int c;
                StringBuffer inbuf = new StringBuffer();
                // A NUL byte is kept in the buffer and ends reading, just like EOF.
                while((c = is.read()) != -1) {
                    inbuf.append((char)c);
                    if (c == 0) break;
                }
                System.out.println("tr.ini : " + inbuf);
                String rtninbuf = inbuf.toString();

                // Each branch needs the key in the file, then = and later a carriage return; if
                // one is missing, substring gets -1 and throws StringIndexOutOfBoundsException,
                // which leaves this method because only IOException is caught.
                if (intype.indexOf("GPRS_INTERTIME") >= 0)
                {
                    int1 = rtninbuf.indexOf("=",rtninbuf.indexOf("GPRS_INTERTIME"));
                    int2 = rtninbuf.indexOf("\r",int1+1);
                    rtninbuf = rtninbuf.substring(0,int1+1) + inidata + rtninbuf.substring(int2);
                    System.out.println("INI: inidata,int1,int2:[" + rtninbuf + "]" + int1 + "," + int2);
                    os.write(rtninbuf.getBytes());
                }
                else if (intype.indexOf("SIMPIN") >= 0)
                {
                    int1 = rtninbuf.indexOf("=",rtninbuf.indexOf("SIMPIN"));
                    int2 = rtninbuf.indexOf("\r",int1+1);
                    rtninbuf = rtninbuf.substring(0,int1+1) + inidata + rtninbuf.substring(int2);
                    System.out.println("INI: inidata,int1,int2:[" + rtninbuf + "]" + int1 + "," + int2);
                    os.write(rtninbuf.getBytes());
                }
                else if (intype.indexOf("GPRS_REPORT_MODE") >= 0)
                {
                    int1 = rtninbuf.indexOf("=",rtninbuf.indexOf("GPRS_REPORT_MODE"));
                    int2 = rtninbuf.indexOf("\r",int1+1);
                    rtninbuf = rtninbuf.substring(0,int1+1) + inidata + rtninbuf.substring(int2);
                    System.out.println("INI: inidata,int1,int2:[" + rtninbuf + "]" + int1 + "," + int2);
                    os.write(rtninbuf.getBytes());
                }

                is.close();
                os.close();
                con.close();
                return 0;
            }
            else
            {
                    System.out.println("No tr.ini!");
                    return 1;
            }
        } 
        catch (IOException ioe)
        {
            System.out.println("Write Log File error: " + ioe.getMessage());
            return 1;
        }
    }

    /**
     * Loads tr.ini once at boot: options switch on when their exact KEY=1 text appears
     * (SLEEP_MODE=0 and Same_Position_SMS=0 switch off), and GPRS_INTERTIME, GPRS_REPORT_MODE and
     * SIMPIN take the text between = and the next carriage return. A missing file leaves every
     * default in place.
     */
    private void ReadINI()
    {
        InputStream is = null;
        
        System.out.println("Read tr.ini");

        int int1 = 0;
        int int2 = 0;
        String getinfo = "";

        try
        {
            FileConnection con = (FileConnection)Connector.open("file:///a:/tr.ini");
            if (con.exists())
            {
                is = con.openInputStream();
                
                int c;
                StringBuffer inbuf = new StringBuffer();
                while((c = is.read()) != -1) {
                    inbuf.append((char)c);
                    if (c == 0) break;
                }
                System.out.println("tr.ini : " + inbuf);
                String rtninbuf = inbuf.toString();

                if (rtninbuf.indexOf("GPS_TEST=1") >= 0)
                {
                    GPS_TEST = true;
                }
                if (rtninbuf.indexOf("KML_LOG=1") >= 0)
                {
                    KML_LOG = true;
                }
                if (rtninbuf.indexOf("DETECT_BATTERY_AND_GSMSIGNAL=1") >= 0)
                {
                    DETECT_BATTERY_AND_GSMSIGNAL = true;
                }
                if (rtninbuf.indexOf("BOOT_POSITION=1") >= 0)
                {
                    BOOT_POSITION = true;
                }
                // This key is matched in mixed case, unlike the others, and indexOf is case
                // sensitive.
                if (rtninbuf.indexOf("Same_Position_SMS=0") >= 0)
                {
                    SAME_POSITION_SMS = false;
                }
                if (rtninbuf.indexOf("GPRS_TEST=1") >= 0)
                { 
                    GPRS_TEST = true;
                }
                if (rtninbuf.indexOf("GPRS_INTERTIME") >= 0)
                { 
                    int1 = rtninbuf.indexOf("=",rtninbuf.indexOf("GPRS_INTERTIME"));
                    int2 = rtninbuf.indexOf("\r",int1+1);
                    getinfo=rtninbuf.substring(int1+1, int2);
                    System.out.println("INI: GPRS_InterTime,int1,int2:[" + getinfo + "]" + int1 + "," + int2);
                    // The value must be a decimal integer for Integer.valueOf.
                    GPRS_InterTime=Integer.valueOf(getinfo).intValue();
                }
                if (rtninbuf.indexOf("GPRS_REPORT_MODE") >= 0)
                { 
                    int1 = rtninbuf.indexOf("=",rtninbuf.indexOf("GPRS_REPORT_MODE"));
                    int2 = rtninbuf.indexOf("\r",int1+1);
                    getinfo = rtninbuf.substring(int1+1, int2);
                    System.out.println("INI: GPRS_Report_Mode,int1,int2:[" + getinfo + "]" + int1 + "," + int2);
                    Integer RM = Integer.valueOf(getinfo);
                    // Stored mode 2 means GPRS was switched off: the thread is not started at boot
                    // and GPRS_Report_Mode keeps 0, so a later start by SMS or call uses mode 0.
                    if(RM.intValue() == 2)
                    {
                        BootStartGPRS = false;
                    }
                    else
                    {
                        GPRS_Report_Mode = RM.intValue();
                    }
                }    
                if (rtninbuf.indexOf("SIMPIN") >= 0)
                {
                    int1 = rtninbuf.indexOf("=",rtninbuf.indexOf("SIMPIN"));
                    int2 = rtninbuf.indexOf("\r",int1+1);
                    getinfo = rtninbuf.substring(int1+1, int2); 
                    // The PIN itself is masked in the log.
                    System.out.println("INI: SIMPIN,int1,int2:[****]" + int1 + "," + int2);
                    SIMPIN = getinfo;
                }  
                if (rtninbuf.indexOf("SLEEP_MODE=0") >= 0)
                {
                    SLEEP_MODE = false;
                }
                if (rtninbuf.indexOf("CAPACITY_TEST=1") >= 0)
                {
                    CAPACITY_TEST = true;
                }

                is.close();
            }
            else
            {
                    System.out.println("No tr.ini!");
            }
            con.close();
        } 
        catch (IOException ioe)
        {
            System.out.println("Write Log File error: " + ioe.getMessage());
        }
    }

    /**
     * Loads settings from the module's SMS store. It first deletes all read messages, then lists
     * stored unsent messages in text mode and requires four whose address is +1 to +4. Their
     * bodies hold comma-terminated fields numbered 1-15, 21-30, 31-36 and 41-42 in message order,
     * each assigned to a setting by the switch below. A missing setup message throws
     * ATCommandFailedException, which sends startApp into set mode.
     */
    private void Config() throws ATCommandFailedException
    {
        String checknum;
        int int1 = 0,int2=0,int3=0;
        // setup field number, continues across the setup messages
        int j = 1;

        System.out.println("Delete REC READ");
        String rsp = atcmd.send("at+cmgf=0\r");
        try
        {
            // AT+CMGL=1 in PDU mode lists read messages; each entry's index is taken between the
            // space after +CMGL: and the next comma, then deleted.
            rsp = atcmd.send("at+cmgl=1\r");

            String RevSMS = rsp;
            System.out.println("Received SMS Message: " + RevSMS + "\n");

            int1 = RevSMS.indexOf("+CMGL:");
            if(int1 == -1)
            {
                System.out.println("No REC READ SMS");
            }
            while(int1 != -1)
            {   
                int2 = RevSMS.indexOf(",",int1);
                int3 = RevSMS.indexOf(" ",int1);
                String SMS_Index = "";
                System.out.println("RevSMS: int3,int4:[" + int3 + "," + int2 + "]");
                SMS_Index = RevSMS.substring(int3+1,int2).trim();
                System.out.println("RevSMS: SMS_Index:[" + SMS_Index + "]");

                rsp = atcmd.send("at+cmgd="+SMS_Index+"\r");
                System.out.println(rsp);
                // Searching on from int3 finds the next +CMGL: entry; -1 ends the loop.
                int1 = RevSMS.indexOf("+CMGL:",int3);            
            }
        }
        catch (ATCommandFailedException a) {
            System.out.println(a);
            System.out.println("Delete number of 7 to 19 of SMS");
            // If listing or deleting fails, slots 7 to 19 are deleted one by one instead.
            for(int i=7;i<20;i++){
                rsp = atcmd.send("at+cmgd="+i+"\r");
                System.out.println(rsp);
            }
        }

        System.out.println("Checking module: AT");
        rsp = atcmd.send("at+cmgf=1\r");
        System.out.println("received: "+rsp);
        rsp = atcmd.send("at+cpms=\"ME\",\"ME\"\r");
        System.out.println("received: "+rsp);
        // at^smgl with status STO UNSENT lists the stored unsent messages; the four setup messages
        // are found in this reply.
        String setup = atcmd.send("at^smgl=\"STO UNSENT\"\r");
        System.out.println("received: "+setup);

        int m=0;
        //  ***SMS Setup***
        int i = 1;
        while (i <= 4)
        {
            // Setup message i is found by its status and address text, for example "STO
            // UNSENT","+2" when i is 2.
            m = setup.indexOf("\"STO UNSENT\",\"+"+i+"\"");
            if(m < 0)
            {
                for(int k=1;k<5;k++)
                {
                    rsp = atcmd.send("at+cmgd="+String.valueOf(k)+"\r");
                    System.out.println(rsp);
                }
                // Slots 1 to 4 are deleted before failing, so the setup messages have to be stored
                // again.
                throw new ATCommandFailedException("No setup file..");
            }

            // i=1, Read SMSSetup1 Index from buffer
            if(i==1)
            {
                // Message index: text between the last space before the status and the comma
                // before it. Example: ^SMGL: 3,"STO UNSENT","+1" gives 3.
                checknum = setup.substring(setup.lastIndexOf(' ', m)+1,m-1);
                System.out.println("SMSSetup1_Index: " + checknum);
                SMSSetup1_Index = Integer.valueOf(checknum).intValue();
            }

            // int1 points at the line break ending the header line; each field starts right after
            // int1.
            int1 = setup.indexOf("\n", m);

            if(i==1)
            {
                SMSSetup1 = setup.substring(int1+1,setup.indexOf("\r", int1+1));
                System.out.println("SMSSetup1: " + SMSSetup1);
            }

            // Reads fields until the field number reaches the end of the current message; every
            // field, the last one included, must end with a comma.
            while (true)
            {
                int2 = setup.indexOf(",", int1+1); // find comma position

                // an empty number field keeps its default
                if(int2 == int1+1 && (j == 4 || j == 12 || j == 42))
                {
                    System.out.println("No value..");
                }
                else
                {
                    // Field text between int1 and the next comma; fields 3, 6 and 13 have no case
                    // and are only logged, and an empty field outside 4, 12 and 42 stores an empty
                    // string.
                    checknum = setup.substring(int1+1,int2);
                    switch (j)
                    {
                        // Field 1 = 1 selects SMS replies and also stores GPRS_REPORT_MODE=2 in
                        // tr.ini, so the next boot does not start GPRS; 0 selects GPRS replies.
                        case 1:
                            //Return_Type
                            if (checknum.equals("1"))
                            {
                                Return_Type = "SMS";
                                BootStartGPRS = false;
                                GPRS_Report_Mode = 0;
                                ModINI("GPRS_REPORT_MODE","2");
                            }
                            else if (checknum.equals("0"))
                            {
                                Return_Type = "GPRS";
                            }
                            break;
                        case 2:
                            //Answer_Mode
                            if (checknum.equals("0"))
                            {
                                Answer_Mode = false;
                            }
                            else if (checknum.equals("1"))
                            {
                                Answer_Mode = true;
                            }
                            break;
                        case 4:
                            // Minutes for a one-shot position; see Used_Time.
                            Immed_Return_Count = Integer.valueOf(checknum).intValue();
                            break;
                        case 5:
                            //Chk_PhoneList
                            if (checknum.equals("0"))
                            {
                                Chk_PhoneList = false;
                            }
                            else if (checknum.equals("1"))
                            {
                                Chk_PhoneList = true;
                            }				
                            break;
                        case 7:
                        case 8:
                        case 9:
                            // Fields 7, 8 and 9 go to SOS[0] to SOS[2].
                            SOS[j-7] =checknum;
                            break;
                        case 10:
                            Name =checknum;
                            break;
                        case 11:
                            GMT_Time = checknum;
                            break;
                        // Field 12 is parsed only to check that it is a number; its value is not
                        // kept.
                        case 12:
                            // value is only checked to be a number
                            Integer.valueOf(checknum);
                            break;
                        case 14:
                            SIMPIN = checknum;
                            // The PIN from the setup is written to tr.ini so ReadINI supplies it
                            // before sendPin on the next boot.
                            if (ModINI("SIMPIN",SIMPIN) == 0)
                            {
                                System.out.println("Write SIMPIN OK");
                            }
                            else
                            {
                                System.out.println("Write SIMPIN ERROR");
                            }
                            break;
                        case 15:
                            //Version
                            Version_SMS = checknum;
                            // When the stored text differs from Version, SendSMS.edit_version gets
                            // both strings plus message 1's index and body, on a separate
                            // ATCommand channel.
                            if (!Version_SMS.equals(Version))
                            {
                                ATCommand at = new ATCommand(false);
                                SendSMS ss = new SendSMS(at);
                                ss.edit_version(Version,Version_SMS,SMSSetup1_Index,SMSSetup1);
                            }
                            break;
                        case 21:
                        case 22:
                        case 23:
                        case 24:
                        case 25:
                        case 26:
                        case 27:
                        case 28:
                        case 29:
                        case 30:
                            // Fields 21 to 30 go to Phn[0] to Phn[9].
                            Phn[j-21] = checknum;
                            break;
                        case 31:
                            GPRS_Port = checknum;
                            break;
                        case 32:
                            GPRS_APN = checknum;
                            break;
                        case 33:
                            GPRS_Name = checknum;
                            break;
                        case 34:
                            GPRS_Pwd = checknum;
                            break;
                        case 35:
                            GPRS_DNS1 = checknum;
                            break;
                        case 36:
                            GPRS_DNS2 = checknum;
                            break;
                        case 41:
                            GPRS_Host = checknum;
                            break;
                        case 42:
                            Wakeup_Time = Integer.valueOf(checknum).intValue();
                            break;
                        default:
                            break;
                    }

                    // Field 14, the PIN, is masked in the log.
                    System.out.println((j == 14 ? "****" : checknum) + "," + j + "," + i + "," + int1 + "," + int2);
                }
                // The comma just read becomes the start of the next field.
                int1 = int2;

                // Field numbers 16-20 and 37-40 are skipped: 15 moves on to 21 and 36 to 41.
                if (++j == 16) j = 21;
                else if (j == 37) j = 41;

                // each setup message ends at these field numbers
                if (j == 21 || j == 31 || j == 41 || j == 43)
                {
                    // A message ends when j reaches 21, 31, 41 or 43: message 1 carries fields
                    // 1-15, message 2 fields 21-30, message 3 fields 31-36 and message 4 fields
                    // 41-42.
                    i++;
                    break;
                }
            }
        }
        // Back to PDU mode, which the +CMTI handler expects when it lists messages.
        rsp = atcmd.send("at+cmgf=0\r");
        System.out.println("received: "+rsp);
    }

    /**
     * Empty; setup happens in the constructor and in startApp.
     */
    public void init() throws MIDletStateChangeException
    {
    }

    /**
     * Waits until AT+COPS? reports an operator name in quotes, polling every 2 s, then passes APN,
     * user, password and the first DNS to at^sjnet. Uses its own ATCommand channel, and AT
     * failures end the method without a message.
     */
    private void StartGPRS()
    {
        System.out.println("GPRS: START");
        try
        {
            ATCommand at = new ATCommand(false);
            String r = at.send("at+cops?\r");

            System.out.println("B.B....");
            // The loop has no limit; without an operator in the reply startApp waits here while
            // SIGNAL LOW is shown.
            while (r.indexOf("\"") == -1)
            {
                System.out.println("No ISP connect...");
                SetLED("SIGNAL LOW");
                
                try
                {
                    Thread.sleep(2000);
                } catch (InterruptedException e)
                {
                }
                r = at.send("at+cops?\r");

                System.out.println("B.B....");
            }
                // Operator name between the first and last quote, only logged.
                String out = r.substring(r.indexOf("\"") + 1, r.lastIndexOf('\"'));
                System.out.println(out);

                // The second DNS setting is not passed.
                String rsp = at.send(
                        "at^sjnet="+ "\"gprs\",\"" + GPRS_APN +"\",\""+ GPRS_Name +"\",\""+ GPRS_Pwd +"\",\""+ GPRS_DNS1 +"\""+ ",0\r");
                System.out.println(rsp);
        }
        catch (ATCommandFailedException aex)
        {}
        System.out.println("GPRS: END");
    }
    
    /**
     * Opens the AT channel, registers the listener and sends the fixed module setup; a failing
     * command stops the remaining ones and is only logged.
     */
    public tw_jp7()
    {
        System.out.println(Version + "\r\n");
        System.out.println("SmsClipInfo: Constructor");
        
        try
        {
            // Listener first, so it can be added as soon as the channel exists.
            lt = new ATListener(this);
            atcmd = new SyncAtCommand(false);
            atcmd.addListener(lt);
            String r = atcmd.send("at^spio=0\r");
            System.out.println(r);
            r = atcmd.send("at^spio=1\r");
            System.out.println(r);
            r = atcmd.send("at^srtc=2,4\r");
            System.out.println(r);
            // at^scpin and at^scpol for indices 0 to 5 and 9, matching the ^SCPOL key events that
            // ATEvent handles.
            for (int i = 0; i <= 5; i++)
            {
                r = atcmd.send("at^scpin=1," + i + ",0\r");
                System.out.println(r);
            }
            for (int i = 0; i <= 5; i++)
            {
                r = atcmd.send("at^scpol=1," + i + "\r");
                System.out.println(r);
            }
            r = atcmd.send("at^scpin=1,9,0\r");
            System.out.println(r);
            r = atcmd.send("at^scpol=1,9\r");
            System.out.println(r);

            r = atcmd.send("at^sm20=0\r");
            r = atcmd.send("at\\Q3\r");
            System.out.println(r);

            r = atcmd.send("at+cfun=7\r");
            System.out.println(r);

            r = atcmd.send("at^snfs=4\r");
            System.out.println(r);

            r = atcmd.send("at^snfo=2,2500,5000,7500,10000,12500,4,200\r");
            System.out.println(r);

            r = atcmd.send("at^snfa=22000\r"); 
            System.out.println(r);
            
            // Verbose error texts in failure replies.
            r = atcmd.send("at+cmee=2\r");
            System.out.println(r);
        }
        catch(ATCommandFailedException e)
        {
            System.out.println(e);
        }
    }

    /**
     * Boot sequence in a fixed order: tr.ini before the PIN because it may supply SIMPIN, PIN
     * before module setup, and Config before the GPRS start check because it may clear
     * BootStartGPRS. Any ATCommandFailedException from these steps shows the SET state and
     * destroys the MIDlet.
     */
    public void startApp () throws MIDletStateChangeException
    {
        System.out.println("SmsClipInfo: startApp");
        SetLED("OPEN");
        try
        {
            // ReadINI catches its own IOExceptions, so a missing tr.ini only leaves defaults.
            ReadINI();

            sendPin();
            InitModule();
            // Fails with ATCommandFailedException when the setup messages are missing, which ends
            // in set mode below.
            Config();
            System.out.println("\nWaiting for a call \n");

            //  Delete record offset 5~25
            String rsp = atcmd.send("AT+CMGF=1\r");
            // Deletes slots 5 to 25 in text mode, then returns to PDU mode.
            for(int i=5;i<26;i++){
                rsp = atcmd.send("at+cmgd="+String.valueOf(i)+"\r");
                System.out.println(rsp);
            }
            rsp = atcmd.send("AT+CMGF=0\r");

            //  Enable Battery&GSMSignal Detect
            if (DETECT_BATTERY_AND_GSMSIGNAL)
            {
                D1 = new Detect_Thread(this);
                D1.setPriority(Thread.MIN_PRIORITY);
                D1.start();
            }

            // GPRS parameters are set before any GPRS_Thread opens a socket.
            StartGPRS();
            SetLED("STAND BY");
            try
            {
                Thread.sleep(1000);
            } catch (java.lang.InterruptedException e) {
                System.out.println(e);
            }
            SetLED("OPEN");
            
            // Optional boot position: first_fixing lets any modem event end the wait early.
            if (BOOT_POSITION)
            {
                System.out.println("GPS V0.01 - sA: START");
                first_fixing = true;
                Asc1_Reader T1 = new Asc1_Reader(this);
                T1.start();
                System.out.println("Waiting ... ");
                try
                {
                    T1.join();
                } catch (java.lang.InterruptedException e) {
                    System.out.println(e);
                }
                first_fixing = false;

                String ret = "";
                // GPS_TEST leaves the at^scpin=0,8,1,1 command unsent after the boot position.
                if (!GPS_TEST)
                {
                    try
                    {
                        Thread.sleep(1000);
                    } catch (java.lang.InterruptedException e) {
                        System.out.println(e);
                    }

                    try
                    {
                        ret = atcmd.send("at^scpin=0,8,1,1\r");
                        System.out.println(ret);
                        startanaly = false;
                    } catch (ATCommandFailedException e) {
                        System.out.println(e);
                    }
                }
                System.out.println("\nGPS V0.01 - sA: END\n");
            }

            //  test code for capacity
            if (CAPACITY_TEST)
            {
                OutputStream os = null;

                System.out.println("Log start");
                try
                {
                    // Writes the boot time in milliseconds to Capacity_S.log, creating it if
                    // missing.
                    FileConnection con = (FileConnection)Connector.open("file:///a:/Capacity_S.log");
                    System.out.println("After con.open");
                    if (!con.exists())
                    {                               // if doesn't exist, create it
                        con.create();
                    }

                    System.out.println("After creat.open");
                    os = con.openOutputStream();
                    System.out.println("After outstream");
                    os.write(Long.toString(System.currentTimeMillis()).getBytes());
                    System.out.println("After write");
                    os.close();

                    con.close();

                } catch (IOException ioe) {

                    System.out.println("Write Log File error: " + ioe.getMessage());
                }
            }

            // Starts GPRS unless tr.ini or the setup switched it off or a thread is already
            // running.
            if (BootStartGPRS && StopGPRSTreadSignal)
            {
                if (DETECT_BATTERY_AND_GSMSIGNAL)
                {
                    if (D1 != null && D1.isAlive())
                    {
                        System.out.println("D1.stop");
                        D1.stopThread();
                        System.out.println("DetectRun: false");
                    }
                }

                StopGPRSTreadSignal = false;
                G1 = new GPRS_Thread(this);
                G1.start();
            }
        }
        catch (ATCommandFailedException e)
        {
            // Any AT failure during boot lands here: SET state, a 500 ms pause, then destroy and
            // exit.
            System.out.println(e);
            System.out.println("Boot Error!");
            System.out.println("Into Set Mode...");
            SetLED("SET");
            try
            {
                Thread.sleep(500);
            } catch (java.lang.InterruptedException e1) {
                System.out.println(e1);
            }
            destroyApp(false);
            notifyDestroyed();
        }
    }

    public void pauseApp ()
    {
    }

    /**
     * Stops the monitor and GPRS threads without waiting for them, then sends at^scpin=0,8,1,1 and
     * AT+CFUN=1; AT failures are ignored.
     */
    public void destroyApp (boolean unconditional)
    {
        System.out.println("DestroyApp");

        String r = "";

        if (DETECT_BATTERY_AND_GSMSIGNAL && D1 != null && D1.isAlive())
        {
            System.out.println("D1.stop");
            D1.stopThread();
            System.out.println("DetectRun: false");
        }
        if (G1 != null && G1.isAlive())
        {
            System.out.println("G1.stop");
            G1.stopThread();
        }

        try
        {
           r = atcmd.send("at^scpin=0,8,1,1\r");
           System.out.println(r);
           startanaly = false;

           r = atcmd.send("at+cfun=1\r");
           System.out.println(r);

        }catch(ATCommandFailedException e) {}
    }

    /**
     * After a 3 s pause, shows CLOSE and sends at^smso; any exception is only logged.
     */
    public void ShutDown()
    {
        try {
            Thread.sleep(3000);
            SetLED("CLOSE");
            System.out.println("at^smso");
            atcmd.send("at^smso\r");
        }
        catch(Exception ex)
        {
            System.out.println("Error to Stop program...");
            System.out.println(ex);
        }
    }

    /**
     * Checks that the module answers AT with OK, then enables caller ID (AT+CLIP=1), new-message
     * notices (AT+CNMI=1,1), autostart of a:/run.jar and registration events (AT+CREG=1). Each
     * checked reply must contain OK or ATCommandFailedException is thrown.
     */
    private void InitModule() throws ATCommandFailedException
    {
        String r = "";

        System.out.println("Checking module: AT");
        r = atcmd.send("\rAT\r");
        System.out.println("received: "+r);
        if (r.indexOf("OK") < 0) throw new ATCommandFailedException("Wrong answer from module");

        System.out.println("Switching on CLIP: AT+CLIP=1");
        r = atcmd.send("AT+CLIP=1\r");
        System.out.println("received: "+r);
        if (r.indexOf("OK") < 0) throw new ATCommandFailedException("Wrong answer from module");

        System.out.println("Switching on CNMI: at+cnmi=1,1");
        r=atcmd.send("at+cnmi=1,1\r");
        System.out.println("received: "+r);
        if (r.indexOf("OK") < 0) throw new ATCommandFailedException("Wrong answer from module");

        System.out.println("Switching on AutoRun");
        // Only the reply to the second autostart command is checked.
        r=atcmd.send("at^scfg=\"Userware/Autostart\",\"\",1\r");
        r=atcmd.send("at^scfg=\"Userware/Autostart/AppName\",\"\",a:/run.jar\r");
        System.out.println("received: "+r);
        if (r.indexOf("OK") < 0) throw new ATCommandFailedException("Wrong answer from module");

        //Switching on REG Message
        System.out.println("Switching on REG Message");
        r = atcmd.send("at+creg=1\r");
        System.out.println("received: "+r);
        if (r.indexOf("OK") < 0) throw new ATCommandFailedException("Wrong answer from module");
    }

    /**
     * Reads the SIM state with AT+CPIN?: an ERROR reply is retried once after 10 s and throws if
     * it repeats; SIM PIN sends SIMPIN, while PUK or any other state calls ShutDown.
     */
    private void sendPin() throws ATCommandFailedException
    {
        String res="";

        System.out.println("Checking pin");
        res=atcmd.send("AT+CPIN?\r");

        // The 10 s pause gives the module time before the second query.
        if(res.indexOf("ERROR") >= 0)
        {
            try
            {
                Thread.sleep(10000);
            }
            catch(InterruptedException e)
            {
                System.out.println(e);
            }

            res=atcmd.send("AT+CPIN?\r");
            if(res.indexOf("ERROR") >= 0)
            {
                throw new ATCommandFailedException("Wrong answer from module");
            }
        }
        //Judgment SIM Card
        if (res.indexOf("+CPIN: READY") < 0)
        {
            if(res.indexOf("+CPIN: SIM PIN") >= 0)
            {
                System.out.println("requires pin");
                atcmd.send("AT+CPIN="+SIMPIN+"\r");
            }
            else if (res.indexOf("PUK") >= 0)
            {
                System.out.println("PUK Code required!");
                ShutDown();         
            }
            else
            {
                System.out.println("SIM Card required!");
                ShutDown();
            }
        }
        System.out.println("SIM Card correct! PIN OK! ");
    }
    

    /**
     * One position request: the constructor resets the shared position flags and opens a
     * GPS_Reader, run starts it and waits in a loop chosen by NoGPRSTrace and GPRS_Report_Mode,
     * sends fallback GPRS reports, then closes the reader. One-shot callers join it; GPRS mode 1
     * leaves it running.
     */
    static class Asc1_Reader extends Thread
    {
        private GPS_Reader  GR1;
        
        String xmllog;        
        int twindex;
        int fileindex;

        /**
         * Set in mode 1 when a position arrived and the wait for GPS_Reader's interval finished;
         * it skips the fallback send for that cycle.
         */
        boolean Wait_NoGetPosition = false;
        private final tw_jp7 app;

        /**
         * Clears Setmode, Get_Position, GPSFixed, sessionCount and UPData_GPRS for the new
         * request, shows the indicator states and sends at^scpin=1,8,1,1 before opening the GPS
         * port. GPS_Reader catches its own open failures by setting Error_Occ, so the wait loops
         * end at once.
         */
        public Asc1_Reader(tw_jp7 m)
        {
            app = m;
            
            xmllog = "\n<kml xmlns=\"http://earth.google.com/kml/2.0\" > \n<Folder>\n<name>Track Stick Log</name>\n<open>1</open>\n";
            twindex = 1;
            fileindex = 0;
            System.out.println("Constructor Asc1_Reader");
            m.Setmode = false;
            m.Get_Position = false;
            m.GPSFixed = false;
            m.sessionCount = 0;
            m.UPData_GPRS = false;

            String ret;

            try
            {
                if(!m.SMS_WORK && !m.GSM_WORK && !m.GPRS_WORK)
                {
                    m.SetLED("STAND BY");
                }
                else
                {
                    m.SetLED("COMMUNI");
                }

                try
                {
                    Thread.sleep(500);
                } catch (java.lang.InterruptedException e) {
                    System.out.println(e);
                }

                m.SetLED("GPS LED BLINKING");
                ret = m.atcmd.send("at^scpin=1,8,1,1\r");
                System.out.println(ret);
            }
            catch(ATCommandFailedException e1)
            {
                System.out.println(e1);
            }

            try
            {
                GR1 = new GPS_Reader(m);
            } catch ( Exception e )
            {
                System.out.println("EEE1: " + e.toString() );
            }
        }
        
        // stops the GPS reader
        public void stopThread()
        {
            // Stops and joins the GPS reader; Setmode makes GPS_Reader's mode 1 interval wait stop
            // counting. run still reaches its own stop and join afterwards.
            System.out.println("GPS Thread STOP");
            app.Setmode = true;
            GR1.stopThread();
            try
            {
                GR1.join();
            } catch ( java.lang.InterruptedException e )
            {
                System.out.println(e);
            }
            System.out.println("GR1 END");
        }
        
        public void run()
        {
            System.out.println("Asc1_Reader run: START\n");
            System.out.println("Waiting for results");
            
            // The reader thread parses NMEA and sets Get_Position; this thread only polls the
            // shared flags.
            GR1.start();

            if (app.NoGPRSTrace)
            {
                boolean finish = false;
                while(!finish)
                {
                    // One-shot wait: ends on a position, on Used_Time above Immed_Return_Count *
                    // 60, or on Error_Occ, and the round that sees this still sleeps and adds 2.
                    // Example: with the default 2 it ends once Used_Time passes 120, after about
                    // 60 rounds of 2 s.
                    if(app.Get_Position || app.Used_Time > (app.Immed_Return_Count*60) || app.Error_Occ )
                    {
                        finish = true;
                        System.out.println("NoGPRSTrace:" + "End GPS Receive! GetPosition: "+app.Get_Position+",Used_Time: "+app.Used_Time+",Error_Occ: "+app.Error_Occ);
                    }
                
                    try{
                        Thread.sleep(2000);
                    }
                    catch(InterruptedException e)
                    { 
                        System.out.println(e); 
                    }
                
                    app.Used_Time += 2;
                }
            }
            else
            {
                // Tracing: each pass of the do loop is one report cycle, and only mode 1 repeats
                // it.
                do
                {
                    boolean finish = false;
                    // Copy taken before waiting, compared below to see whether GPS_Reader produced
                    // a new position.
                    int sessionCount_old = app.sessionCount;
                    app.utime = 2;

                    // Mode 1: sleep GPRS_InterTime seconds counted in the shared mode1i, which
                    // GPS_Reader resets to 1 after each send and so restarts the count; an error
                    // or update pushes the counter past the end.
                    if (app.GPRS_Report_Mode == 1)
                    {
					    try
                        {
                            int p = app.GPRS_InterTime;
                            for (app.mode1i=1; app.mode1i<=p;app.mode1i++)
                            {
                                System.out.println("intertimecount,i: "+p+","+app.mode1i);
                                if (app.GPRS_Report_Mode != 1) break;

                                try
                                {
                                    Thread.sleep(1000);
                                }
                                catch(InterruptedException e)
                                {
                                    System.out.println(e);
                                }

                                if(app.Error_Occ || app.UPData_GPRS)
                                {
                                    app.mode1i = p+1;
                                }
                            }

                            // After a position, wait until GPS_Reader clears Get_Position at the
                            // end of its own interval wait, or until tracing stops.
                            if(app.Get_Position)          // Position OK
                            {
                                Wait_NoGetPosition = true;
                                do
                                {
                                    if (app.GPRS_Report_Mode != 1) break;
                                    Thread.sleep(1000);
                                    System.out.println("Wait !GPS_Position");

                                } while(!app.NoGPRSTrace && app.Get_Position);
                            }
                        } catch (InterruptedException e)
                        {
                            System.out.println(e);
                        }
                    }
					else
					{
                        // Other modes: wait for a position, error or update, or until utime passes
                        // 180; mode 0 gives up once utime passes 10, after about 5 rounds of 2 s.
                        while(!finish)
                        {
                            if(app.Get_Position || app.utime > 180 || app.Error_Occ || app.UPData_GPRS)
                            {
                                finish = true;
                                System.out.println("Other:" + "GPRS-End GPS Receive! GetPosition: " + app.Get_Position + ",utime: " + app.utime + ",Error_Occ: " + app.Error_Occ);
                            }
                            else
                            {
                                if(app.GPRS_Report_Mode == 0 && app.utime > 10)
                                {
                                    finish = true;
                                    System.out.println("Mode0:" + "GPRS-End GPS Receive! GetPosition: " + app.Get_Position + ",utime: " + app.utime + ",Error_Occ: " + app.Error_Occ);
                                }
                            }

                            try
                            {
                                Thread.sleep(2000);
				            }
                            catch(InterruptedException e)
                            { 
                                System.out.println(e); 
                            }
                            app.utime += 2;
                        }
					}

                    // In mode 1 a cycle that delivered a position was already sent by GPS_Reader.
                    if (Wait_NoGetPosition && app.GPRS_Report_Mode == 1) 
                    {
                        Wait_NoGetPosition = false;
                    }
                    else if (sessionCount_old == app.sessionCount || !app.Get_Position)
                    {
					    int int1;
                        // No new position: resend the last report with its mode and position-type
                        // fields set to the current mode and 1, or send an all-zero report if none
                        // exists. Example: $I,1,3,rest becomes $I,0,1,rest in mode 0;
                        // substring(int1+4) expects both fields to be one character long.
                        int1 = app.GPRSPositionReport.indexOf(",");
                        if (int1 < 0)
                        {
                            app.GPRSPositionReport = "$"+app.imei+","+app.GPRS_Report_Mode+","+1+","+"000000"+","+"000000"+","+"E"+"0"+","+"N"+"0"+","+"0"+","+"0"+","+"0"+","+"0"+"*37!";
                        }
                        else
                        {
                            app.GPRSPositionReport = app.GPRSPositionReport.substring(0,int1+1) + app.GPRS_Report_Mode + "," + 1 + app.GPRSPositionReport.substring(int1+4); 
                        }
                        System.out.println("!Get_Position:End Receive Position-GPRSTest: sending: "+app.GPRSPositionReport);

                        // Mode 2 leaves the loop without sending.
                        if (app.GPRS_Report_Mode == 2) break;
                        G1.send(app.GPRSPositionReport);                        
                    }

                    System.out.println("RCmd,GPRS_Report_Mode,NoGPRSTrace,UPData_GPRS,Error_Occ:"+app.RCmd+app.GPRS_Report_Mode+app.NoGPRSTrace+app.UPData_GPRS+app.Error_Occ);
                    
					// The cycle repeats only in mode 1 with tracing on and no update or error.
					if (app.GPRS_Report_Mode != 1) break;
                    if (app.NoGPRSTrace) break;
					if (app.UPData_GPRS) break;
                    if (app.Error_Occ) break;
                }while(true);
            }
            
            System.out.println("Before gps.close()");
            
            // The GPS port is closed and the reader joined whichever loop was used.
            GR1.stopThread();
            try
            {
                GR1.join();
            } catch ( java.lang.InterruptedException e )
            {
                System.out.println(e);
            }
            
            System.out.println("After gps.close()");

            System.out.println("\nAsc1_Reader run: END\n\n\n");
        } // end run()

    } // end class Asc1_Reader

/////////////////////////////////////////////////////////////////////////////
////////////////////////// GPRS Thread Class ////////////////////////////////  
///////////////////////////////////////////////////////////////////////////// 
 static class GPRS_Thread extends Thread {
       
        String openParm;
        /**
         * Acknowledgement sent back after a server command has been applied.
         */
        String okTxt = "$OK!";
 
		SocketConnection sc = null;
        InputStream is = null;
        OutputStream os = null;
        Asc1_Reader T1 = null;
        
        /**
         * True between a successful connect and the next disconnect; send and receive connect
         * first when it is false.
         */
        boolean connect_flag = false;
        private final tw_jp7 app;

        /**
         * Resets the error flags, sets GTime to 1201 so the first run pass replaces the monitor,
         * and sends a mode 0 all-zero report, which opens the connection on the creating thread.
         */
        public GPRS_Thread (tw_jp7 m){
            app = m;
            openParm = "socket://"+ app.GPRS_Host + ":" + app.GPRS_Port;
			
            runGC();

            System.out.println("GPRS: start");

            m.GPRS_Error_Occ = false;
            m.Error_Occ = false;
            m.GTime = 1201;

            //Send Normal mode command first!
            send("$"+m.imei+","+"0"+","+"1"+","+"000000"+","+"000000"+","+"E"+"0"+","+"N"+"0"+","+"0"+","+"0"+","+"0"+","+"0"+"*37!");
        }

        /**
         * Logs free memory before and after a garbage collection.
         */
        private void runGC()
        {
            System.out.println("Free Memory before GC: "+s_runtime.freeMemory());
            s_runtime.gc();
            System.out.println("Free Memory after GC: "+s_runtime.freeMemory());
        }

        /**
         * Opens the socket and both streams; success clears both error counters and marks GPRS
         * work, failure raises the counters and sets Error_Occ and GPRS_Error_Occ for run's
         * recovery. From the second failure in a row it first sends AT^SWDAC=0 and waits 8 s.
         */
        private void connect () {
            System.out.println("GPRS: Connector open: " + openParm);

            System.out.println("GPRS_Error_Count: " + app.GPRS_Error_Count);

            if (app.GPRS_Error_Count >= 2)
            {
            try
                {
                    app.reboot_count = 0;
                    String ret = app.atcmd.send("AT^SWDAC=0\r");
                    System.out.println(ret);
                    try
                    {
                        Thread.sleep(8000);
                    } catch (java.lang.InterruptedException e) {
                        System.out.println(e);
                    }
                }
                catch (ATCommandFailedException aex)
                {}
            }

            try
            {
                sc = (SocketConnection)Connector.open(openParm);
                is = sc.openInputStream();
                os = sc.openOutputStream();

                connect_flag = true;
                
                if(!app.SMS_WORK && !app.GSM_WORK)
                {
                    app.SetLED("COMMUNI");
                }
                app.GPRS_WORK = true;
                
                app.GPRS_Error_Count = 0;
                app.reboot_count = 0;
            }
            catch (ConnectionNotFoundException e1) 
            {
                // ConnectionNotFoundException also counts toward reboot_count; other IOExceptions
                // do not.
                app.GPRS_Error_Count++;
                app.reboot_count++;
                app.Error_Occ = true;
                app.GPRS_Error_Occ = true;
                System.out.println("reboot_count: "+app.reboot_count);
                e1.printStackTrace();
            } 
            catch (IOException e1)
            {
                app.GPRS_Error_Count++;
                app.Error_Occ = true;
                app.GPRS_Error_Occ = true;
                e1.printStackTrace();
            }
        }
         
        /**
         * Marks GPRS idle, returns to STAND BY if nothing else runs, then closes input, output and
         * socket with 100 ms pauses; the fields keep the closed objects until the next connect.
         */
        private void disconnect () {
            System.out.println("GPRS: Connector Close ");
            try
            {
                connect_flag = false;
                
                if(!app.SMS_WORK && !app.GSM_WORK)
                {
                    app.SetLED("STAND BY");
                }
                app.GPRS_WORK = false;

                if(is != null) 
                {
                    is.close();
                    try
                    {
                        Thread.sleep(100);
                    } catch (java.lang.InterruptedException e) {
                        System.out.println(e);
                    }
                    System.out.println("is not null ");
                }
                
                if(os != null) 
                {
                    os.close(); 
                    try
                    {
                        Thread.sleep(100);
                    } catch (java.lang.InterruptedException e) {
                        System.out.println(e);
                    }
                    System.out.println("os not null ");
                }
                
                if(sc != null)
                {
                    sc.close();

                    try
                    {
                        Thread.sleep(100);
                    } catch (java.lang.InterruptedException e) {
                        System.out.println(e);
                    }
                    System.out.println("sc not null ");
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

         /**
          * Writes one report or reply, connecting first if needed. When the connect failed, a
          * never-opened stream gives NullPointerException and a closed one IOException, and both
          * set the error flags.
          */
         private void send(String value) {
             System.out.println("GPRS: sending: "+value);
             try {
				if(!connect_flag)
					connect();
                System.out.println("@_@0 connect_flag: "+connect_flag);
                try {
                    os.write(value.getBytes()); 
                }catch (IOException e) {
                    app.Error_Occ = true;
                    app.GPRS_Error_Occ = true;
                    e.printStackTrace();             
                }
             }
             catch(NullPointerException e)
             {
                 app.Error_Occ = true;
                 app.GPRS_Error_Occ = true;
                 e.printStackTrace();
             }
         }

         /**
          * Polls for one server command and applies it; returns 0 to 3 for $0, $1, $2 and $3
          * commands and -1 for nothing, unknown text or an error. Only bytes already available are
          * read, so an empty poll returns -1 without blocking.
          */
         private int receive() {
            StringBuffer inbuf = new StringBuffer ();
            int c;
            int returnv = -1;
            String received = null;

			if(!connect_flag)
				connect();
			try
            {
                try
                {
                    if(is.available() != 0)
                    {
                        while(true)
                        {
                            // Reads up to end of stream, a NUL byte or ! (33).
                            c = is.read();
                            if(c == -1) break;
                            inbuf.append((char)c);
                            if( c == 0 ) break;
                            if( c == 33 ) break; // '!' ends a command
                        }
                    }

                    System.out.println("GPRS: received: " + inbuf);

                    // e.g. $1,1,5000*26!
                    received = inbuf.toString();

                    // $1 and $3 carry a new interval as the last field. Example: $1,1,5000*26! has
                    // its last comma at 4 and the * at 9, so characters 5 to 8 give 5000; without
                    // a * the text up to the last ! is used.
                    if (received.indexOf("$1,") >= 0 || received.indexOf("$3,") >= 0)
                    {
                        int intertimeEnd = received.indexOf('*') >= 0 ? received.lastIndexOf('*') : received.lastIndexOf('!');
                        int intertimeStart = received.lastIndexOf(',') + 1;
                        String intertimeStr = received.substring( intertimeStart, intertimeEnd );
                        System.out.println("GPRS:received intertime:["+intertimeStr+"]");
                        Integer intertime = Integer.valueOf(intertimeStr);
                        
                        //Save INI
                        if(app.ModINI("GPRS_INTERTIME",intertime.toString()) == 0)
                        {
                            // Only when tr.ini was updated is the command acknowledged and
                            // applied; UPData_GPRS then ends the reader's current wait.
                            send(okTxt);
                            System.out.println("GPRS:strit: "+intertime);
                            app.GPRS_InterTime = intertime.intValue();
                            app.UPData_GPRS = true;
                        }

                        // The mode is stored in tr.ini as well; the return value becomes RCmd in
                        // run.
                        if (received.indexOf("$3,") >= 0)
                        {
                            returnv = 3;
                            app.ModINI("GPRS_REPORT_MODE","3");
                        }
                        else if (received.indexOf("$1,") >= 0)
                        {
                            returnv = 1;
                            app.ModINI("GPRS_REPORT_MODE","1");
                        }
                        else
                            returnv = -1;
                    } 
                    else if (received.indexOf("$2,") >= 0)
                    {
                        // $2 switches GPRS off; run stops the thread on it.
                        returnv = 2;
                        app.ModINI("GPRS_REPORT_MODE","2");
                        send(okTxt);
                    }
                    else if (received.indexOf("$0,") >= 0)
                    {
                        // $0 asks for single reports; UPData_GPRS ends any reader wait in
                        // progress.
                        returnv = 0;
                        app.ModINI("GPRS_REPORT_MODE","0");
                        send(okTxt);
                        app.UPData_GPRS = true;
                    }
                    else
                        returnv = -1;
                } 
                catch(NullPointerException npe){
                    System.out.println("GPRS: Null PointerException error: "+npe.getMessage());
                    app.Error_Occ = true;
                    app.GPRS_Error_Occ = true;
                    returnv = -1;
                }
            } 
            catch (Exception e) {
                // Any other failure sets the error flags; from the second one the monitor is
                // stopped, the GPS command and AT^SWDAC=0 are sent, 8 s pass and the count
                // restarts.
                System.out.println("GPRS: error: " + e.getMessage());

                app.Error_Occ = true;
                app.GPRS_Error_Occ = true;
                app.reboot_count++;
                String ret = "";
                System.out.println("reboot_count: "+app.reboot_count);
                
                if (app.reboot_count >= 2)
                {
                    if (app.DETECT_BATTERY_AND_GSMSIGNAL)
                    {
                        if (app.D1 != null && app.D1.isAlive())
                        {
                            System.out.println("D1.stop");
                            app.D1.stopThread();
                            System.out.println("DetectRun: false");
                        }
                    }

                    try
                    {
                        app.reboot_count = 0;
                        ret = app.atcmd.send("at^scpin=0,8,1,1\r");
                        System.out.println(ret);
                        app.startanaly = false;
                        ret = app.atcmd.send("AT^SWDAC=0\r");
                        System.out.println(ret);
                        try
                        {
							Thread.sleep(8000);
                        } catch (java.lang.InterruptedException e1) {
                            System.out.println(e1);
                        }
                    }
                    catch (ATCommandFailedException aex)
                    {}      
                }        

                e.printStackTrace();

                returnv = -1;
            }
            return returnv;
         }

         /**
          * Stops tracing and the run loop, stops and joins the current Asc1_Reader, sends the GPS
          * command, closes the socket and collects garbage. The SOS thread and destroyApp call it
          * from their own threads; run's loop ends when it next tests StopGPRSTreadSignal.
          */
         public void stopThread()
         {
            app.NoGPRSTrace = true;
			app.StopGPRSTreadSignal = true;
            T1.stopThread();
            
            try
            {
                T1.join();
            } catch ( java.lang.InterruptedException e )
            {
                System.out.println(e);
            }
            
            String ret = "";
    
            try
            {
                ret = app.atcmd.send("at^scpin=0,8,1,1\r");
                System.out.println(ret);
                app.startanaly = false;

            } catch (ATCommandFailedException e) {
                System.out.println(e);
            }

            disconnect();
            runGC();
            System.out.println("GPRS Stop()");
         }
         
         /**
          * Main loop: RCmd starts as the stored report mode, then each pass acts on the last
          * server command, polls for the next one, recovers from errors and replaces the monitor
          * now and then, with about 2 s between passes. It runs until StopGPRSTreadSignal is set.
          */
         public void run() {

            app.RCmd = app.GPRS_Report_Mode;
            
            while(GPRS_Ena && !app.StopGPRSTreadSignal)
            {
                // Command 0: stop any reader, start a fresh one in mode 0 and wait for it, so one
                // report goes out; the pass then polls for a new command.
                if (app.RCmd == 0)
                {
                    app.NoGPRSTrace = false;
                    app.GPRS_Report_Mode = app.RCmd;
                    
                    if (T1 != null)
                    {
                        T1.stopThread();
                        
                        try{
                            Thread.sleep(3000);
                        } catch (java.lang.InterruptedException e) {
                            System.out.println(e);
                        }
    
                        try
                        {
                            T1.join();
                        } catch (java.lang.InterruptedException e) {
                            System.out.println(e);
                        }
	
                        String ret="";
                
                        try
                        {
                            ret = app.atcmd.send("at^scpin=0,8,1,1\r");
                            System.out.println(ret);
                            app.startanaly = false;

                        } catch (ATCommandFailedException e) {
                            System.out.println(e);
                        }
                    }

                    runGC();
                    // Garbage is collected before each new reader is created.
                    T1 = new Asc1_Reader(app);
                    T1.start();
                    System.out.println("Waiting ... ");

                    try
                    {
                        T1.join();
                    } catch (java.lang.InterruptedException e) {
                        System.out.println(e);
                    }

                }
                // Command 1: replace the reader with one that keeps running and reports every
                // GPRS_InterTime seconds; it is not joined.
                if (app.RCmd == 1)
                {
                    app.NoGPRSTrace = false;
                    app.GPRS_Report_Mode = app.RCmd;
                    
                    if (T1 != null)
                    {
                        T1.stopThread();
                        try
                        {
                            T1.join();
                        } catch (java.lang.InterruptedException e) {
                            System.out.println(e);
                        }

                        String ret="";
                        try
                        {
                            ret = app.atcmd.send("at^scpin=0,8,1,1\r");
                            System.out.println(ret);
                            app.startanaly = false;

                        } catch (ATCommandFailedException e) {
                            System.out.println(e);
                        }
                    }

                    runGC();
                    T1 = new Asc1_Reader(app);
                    T1.start();
                }
                // Command 2: GPRS off. The monitor is replaced when enabled, tracing stops, the
                // stop signal is set so the loop exits after this pass, and the socket is closed.
                if (app.RCmd == 2)
                {
                    if (app.DETECT_BATTERY_AND_GSMSIGNAL)
                    {
                        if (app.D1.isAlive())
                        {
                            app.D1.stopThread();
                        }
						
						try
	                    {
		                    Thread.sleep(2000);
	                    } catch (java.lang.InterruptedException e) {
		                    System.out.println(e);
	                    }

						app.D1 = new Detect_Thread (app);
						app.D1.setPriority(Thread.MIN_PRIORITY);
						app.D1.start();                                                
                    }

                    app.GPRS_Report_Mode = app.RCmd;

                    app.NoGPRSTrace = true;
					app.StopGPRSTreadSignal = true;
                    T1.stopThread();
                    disconnect();

                    try
					{
						String ret = app.atcmd.send("at^scpin=0,8,1,1\r");
						System.out.println(ret);
                        app.startanaly = false;

					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (ATCommandFailedException e) {
						e.printStackTrace();
					}
                    
                }
                // Command 3: stop the reader and switch to mode 3; the block below runs the cycle.
                if (app.RCmd == 3)
                {
                    if (T1 != null)
                    {
                        T1.stopThread();
                        try
                        {
                            T1.join();
                        } catch (java.lang.InterruptedException e) {
                            System.out.println(e);
                        }

                        String ret = "";
                        try
                        {
                            ret = app.atcmd.send("at^scpin=0,8,1,1\r");
                            System.out.println(ret);
                            app.startanaly = false;

                        } catch (ATCommandFailedException e) {
                            System.out.println(e);
                        }
                    }
                    
                    runGC();
                    app.GPRS_Report_Mode = app.RCmd;
                }

                // Mode 3 cycle: take one position and join the reader, read up to two commands
                // while connected, disconnect, then idle up to GPRS_InterTime - 10 seconds unless
                // a command came, immed_connect is set or GPRS stops. Example: an interval of 30
                // idles 19 one-second steps.
                if (app.GPRS_Report_Mode == 3)
                {
				    app.NoGPRSTrace = false;
                    T1 = new Asc1_Reader(app);
                    T1.start();
                    System.out.println("Waiting ... ");
					
					try
                    {
                        T1.join();
                    } catch (java.lang.InterruptedException e) {
                        System.out.println(e);
                    }
					
					if(connect_flag)
                    {
                        System.out.println("@_@1 receive");
					    app.RCmd = receive();
						// A second poll gives the server another chance to answer after the
						// report.
						if (app.RCmd == -1)
                        {
                            System.out.println("@_@2 receive");
							app.RCmd = receive();
                        }
					}
					else
					{
                        app.RCmd = -1;
					}

                    app.NoGPRSTrace = true;
					
					try
                    {
    					String ret = app.atcmd.send("at^scpin=0,8,1,1\r");
                        System.out.println(ret);
                        app.startanaly = false;

					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (IllegalArgumentException e) {
						e.printStackTrace();
					} catch (ATCommandFailedException e) {
						e.printStackTrace();
					}

					disconnect();

                    if (app.RCmd == -1)
					{
						int count = 1;

                        while( (!app.immed_connect) && (count < app.GPRS_InterTime-10) && (!app.StopGPRSTreadSignal) )
						{
							try
                            {
                                Thread.sleep(1000);
                            } catch (java.lang.InterruptedException e) {
                                System.out.println(e);
                            }
							count++;
						}

						System.out.println("GPRS mode3 time out");
                        app.immed_connect = false;
					}
                }
                else if(app.RCmd != 2 && app.GPRS_Report_Mode != 3)
				{
                    // Other modes poll for a command on each pass; -1 matches no branch on the
                    // next pass, so the loop only polls again.
                    app.RCmd = receive();
				}

                    // Recovery: stop the reader, clear the flags, drop a failed socket, take RCmd
                    // back from the stored mode while keeping a pending 2, and send the
                    // normal-mode report, which reconnects.
                    if (app.Error_Occ)
                    {
                        System.out.println("GPRS.run->Error_OCC...");

                        if (T1 != null)
                        {  
                            T1.stopThread();
                            try
                            {
                                T1.join();
                            } catch (java.lang.InterruptedException e) {
                                System.out.println(e);
                            }

                            try
                            {
                                String ret = app.atcmd.send("at^scpin=0,8,1,1\r");
                                System.out.println(ret);
                                app.startanaly = false;
                            } catch (ATCommandFailedException e) {
                                System.out.println(e);
                            }
                        }
                        
                        app.Error_Occ = false;          // recount
                        
                        if(app.GPRS_Error_Occ)
                        {
                            if(connect_flag){
                                disconnect();
                            }
                            app.GPRS_Error_Occ = false; // recount
                        }

                        runGC();

                        if (app.RCmd != 2) 
                        {
                            app.RCmd = app.GPRS_Report_Mode; 
                        } // else use RCmd 2                    

                        //Send Normal mode command if error occurs
                        send("$"+app.imei+","+"0"+","+"1"+","+"000000"+","+"000000"+","+"E"+"0"+","+"N"+"0"+","+"0"+","+"0"+","+"0"+","+"0"+"*37!");
                    }
                    
    	            try {
                        Thread.sleep( 2000 ); } catch ( java.lang.InterruptedException e ) { System.out.println(e); }

                    System.out.println("GTime: " + app.GTime);
                    // Every 1200 passes, or on every pass in mode 3, the monitor thread is
                    // replaced, whatever DETECT_BATTERY_AND_GSMSIGNAL says.
                    if(app.GTime > 1200 || app.GPRS_Report_Mode == 3)
                    {
                        if (app.D1 != null && app.D1.isAlive())
                        {
                            app.D1.stopThread();
                        }
                        System.out.println("D1.start");
                        app.D1 = new Detect_Thread(app);
                        app.D1.setPriority(Thread.MIN_PRIORITY);
                        app.D1.start();

                        app.GTime = 0;
                    }

                    app.GTime++;
            }
         }
 }

/**
 * Monitor thread: every 20 s it reads signal quality, an at^sradc value and battery voltage,
 * drives the indicator, BatteryLow and charge-mode commands, and after Wakeup_Time seconds takes a
 * one-shot GPS position. It keeps looping while DetectRun is set and no GPRS tracing runs.
 */
static class Detect_Thread extends Thread 
{
		/**
		 * Loop condition; run sets it true at start, stopThread clears it and runthread sets it.
		 */
		boolean DetectRun;
		/**
		 * Remembers a low-signal state so STAND BY or COMMUNI is restored once when the signal
		 * recovers.
		 */
		boolean SignalLOW;
		/**
		 * Readings below 3400 in a row in capacity test mode; four in a row log and shut down.
		 */
		int BatteryVeryLow;
		/**
		 * Makes the first readings apply their state even when nothing changed; cleared after each
		 * pass and set again when charge mode ends.
		 */
		boolean FirstDetect;
		/**
		 * True while the at^sradc value is above 1530.
		 */
		boolean ChargeMode;
		/**
		 * Passes since the last charging check; starting at 182 makes the first charging pass
		 * check at once.
		 */
		int DetectCharge;
        private final tw_jp7 app;
        
        public Detect_Thread (tw_jp7 m)
		{
            app = m;
			
            FirstDetect = true;
            DetectCharge = 182;
            
            System.out.println("Detect: start");
		}

        public void runthread(boolean val)
        {
            DetectRun = val;
        }
    
        /**
         * One monitoring pass followed by a 20 s sleep; an AT failure skips the rest of the pass
         * but not the sleep.
         */
        public void detect()
        {
            int int1=0,int2=0;
            String s = "";
            
            try{
                s = "";
				String ret = app.atcmd.send("at+csq\r");
                if (ret.indexOf("OK") >= 0)
				{
                    int1 = ret.indexOf("+CSQ:");
                    int2 = ret.indexOf(",",int1);
					// The signal value is the first number after +CSQ:; 99 (not known) or below 5
					// shows SIGNAL LOW.
					int x = Integer.valueOf(ret.substring(ret.indexOf(" ",int1),int2).trim()).intValue();
					if(x == 99 || x < 5)
					{
						app.SetLED("SIGNAL LOW");
						SignalLOW = true;
					}
					else if(SignalLOW || FirstDetect)
					{
						if(!app.SMS_WORK && !app.GSM_WORK && !app.GPRS_WORK)
						{
							app.SetLED("STAND BY");
						}
						else
						{
							app.SetLED("COMMUNI");                   
						}
						SignalLOW = false;
					}
				}
                
				ret = app.atcmd.send("at^sradc=1\r");                
                if (ret.indexOf("OK") >= 0)
				{
                    int1 = ret.indexOf(",");
                    int2 = ret.indexOf("\r",int1);
					// The value used is the text after the second comma up to the line end.
					int x = Integer.valueOf(ret.substring(ret.indexOf(",", int1+1)+1,int2)).intValue();
                    // Above 1530 enters charge mode once and sends at^scpin=0,7,1,1; dropping to
                    // 1530 or below leaves it and sets FirstDetect so the battery branch applies
                    // its state again.
                    if (x > 1530 && (!ChargeMode || FirstDetect))
					{ 
                        ChargeMode = true;
                        ret = app.atcmd.send("at^scpin=0,7,1,1\r");
					}
                    else if(x <= 1530 && (ChargeMode || FirstDetect))
					{
                        ChargeMode = false;
						FirstDetect = true;
					}
				}

				s = "";
				ret = app.atcmd.send("at^sbv\r");
				if (ret.indexOf("OK") >= 0) 
				{
                    int1 = ret.indexOf("^SBV:");
                    int2 = ret.indexOf("\r",int1);
					// Voltage value from the ^SBV: line, compared below with 4000, 3700 and 3400.
					int x = Integer.valueOf(ret.substring(ret.indexOf(" ",int1), int2).trim()).intValue();

					if (ChargeMode)
					{
                        // While charging, every 181 passes, about an hour at 20 s each, a reading
                        // below 4000 sends the 1,7 and 0,7 commands 200 ms apart.
                        if (DetectCharge > 180)
						{
                            if(x < 4000)
							{                                
                                ret = app.atcmd.send("at^scpin=1,7,1,1\r");
								try
                                {
                                    Thread.sleep(200);
                                } catch (java.lang.InterruptedException e) {
                                }
                                ret = app.atcmd.send("at^scpin=0,7,1,1\r");  //Refresh Watch Dog
							}
                            DetectCharge = 0;
                        }
    
                        DetectCharge ++;
                    }
                    else
					{
                        s = "B=" + x + "\r";
                        System.out.println(s);
                        
                        // On battery: below 3700 sets BatteryLow, once unless FirstDetect, and
                        // sends at^scpin=1,7,1,1; above 3700 clears it and sends 0,7; exactly 3700
                        // changes nothing.
                        if(x < 3700 && (!app.BatteryLow || FirstDetect))
                        {
                            ret = app.atcmd.send("at^scpin=1,7,1,1\r");
                            app.BatteryLow = true;

                            // On battery detecting, it is battery low
                            if (app.CAPACITY_TEST && !app.R_exec)
                            {
                                // Capacity_R.log records the first low reading once per run.
                                app.R_exec = true;

                                OutputStream os = null;

                                System.out.println("Log start");
                                try
                                {
                                    FileConnection con = (FileConnection)Connector.open("file:///a:/Capacity_R.log");
                                    System.out.println("After con.open");
                                    if (!con.exists())
                                    {                               // if doesn't exist, create it
                                        con.create();
                                    }

                                    System.out.println("After creat.open");
                                    os = con.openOutputStream();
                                    System.out.println("After outstream");
                                    os.write(Long.toString(System.currentTimeMillis()).getBytes());
                                    System.out.println("After write");
                                    os.close();

                                    con.close();

                                } catch (IOException ioe) {

                                    System.out.println("Write Log File error: " + ioe.getMessage());
                                }
                            }
                        }
                        else if((x > 3700) && (app.BatteryLow || FirstDetect))
                        {
                            ret = app.atcmd.send("at^scpin=0,7,1,1\r");  //Refresh Watch Dog
                            System.out.println(ret);

                            app.BatteryLow = false;
                        }
                        
                    }
					
                    // Capacity test: four readings below 3400 in a row, about 80 s, write
                    // Capacity_E.log and call ShutDown; a reading at or above 3400 resets the
                    // count.
                    if (app.CAPACITY_TEST)
                    {
                        //  test code for capacity
                        if(x < 3400)
                        {
                            BatteryVeryLow++;
                            if (BatteryVeryLow >= 4)
                            {
                                OutputStream os = null;

                                System.out.println("Log start");
                                try
                                {
                                    FileConnection con = (FileConnection)Connector.open("file:///a:/Capacity_E.log");
                                    System.out.println("After con.open");
                                    if (!con.exists())
                                    {                               // if doesn't exist, create it
                                        con.create();
                                    }

                                    System.out.println("After creat.open");
                                    os = con.openOutputStream();
                                    System.out.println("After outstream");
                                    os.write(Long.toString(System.currentTimeMillis()).getBytes());
                                    System.out.println("After write");
                                    os.close();

                                    con.close();

                                } catch (IOException ioe) {

                                    System.out.println("Write Log File error: " + ioe.getMessage());
                                }

                                app.ShutDown();
                            }
                        }
                        else BatteryVeryLow = 0;
                    }
				}

                if (FirstDetect)
                    FirstDetect = false;
            }   
            catch(ATCommandFailedException e)
            {
            }
            
            try
            {
                Thread.sleep(20000);
            } catch (java.lang.InterruptedException e) {
            }            
        }

        /**
         * Only clears DetectRun; the loop ends after the current pass, up to 20 s later, and
         * callers do not wait for it.
         */
        public void stopThread()
       {
            DetectRun = false;
            System.out.println("Deteted_stop");
       }

        /**
         * Sets BatteryLow true and loops detect(). Example: with Wakeup_Time 1800 a GPS run starts
         * when i reaches 91, since 20 * 91 > 1800, roughly every 30 minutes plus AT time.
         */
        public void run()
        {
            int i = 1;

            BatteryVeryLow = 0;
            app.BatteryLow = true;
            DetectRun = true;
            SignalLOW = false;

            do
            {
                detect();

                if (20*i > app.Wakeup_Time)
                {
                    // Wake-up position: flags and Used_Time are reset as for an SMS request and a
                    // one-shot reader is joined, so monitoring pauses meanwhile.
                    app.Error_Occ = false;          // recount
                    app.Used_Time = 2;
                    i=1;
					System.out.println("GPS V0.01 - sA: START");
					Asc1_Reader T1 = new Asc1_Reader(app);
					T1.start();
					System.out.println("Waiting ... ");

					try
					{
						T1.join();
					} catch (java.lang.InterruptedException e) {
						System.out.println(e);
					}

					// As at boot, GPS_TEST leaves the GPS command unsent after wake-up runs.
					if (!app.GPS_TEST)
					{
						try
						{
							String ret = app.atcmd.send("at^scpin=0,8,1,1\r");
							System.out.println(ret);
                            app.startanaly = false;

						} catch (ATCommandFailedException e) {
							System.out.println(e);
						}
					}

					System.out.println("\nGPS V0.01 - sA: END\n");
                }
                // The loop ends when DetectRun is cleared or GPRS tracing starts and clears
                // NoGPRSTrace.
                i++;
            }
            while(DetectRun && app.NoGPRSTrace);
        }
    }

	
  /**
   * Reads NMEA sentences from the GPS serial port byte by byte, decodes the GSA, GGA and RMC
   * sequence into a position, and publishes it as SMS and GPRS report strings plus the flags
   * Asc1_Reader waits on. While tracing it also sends each report through G1 and, in mode 1, waits
   * out the report interval itself.
   */
  static class GPS_Reader extends Thread {
    /**
     * Sentence being collected; emptied after each line break and after a failed parse.
     */
    private String  buf;
    /**
     * Read loop condition; stopThread clears it.
     */
    private boolean Running =true;
    private final tw_jp7 app;

    
    private CommConnection cc;
    private int baudrate;
    private InputStream is;
    
    /**
     * Comma-separated fields of the last sentence of each type; only the first 10, 3 and 10 fields
     * are split out.
     */
    String GPRMC_str[] = new String[20];
    String GPGSA_str[] = new String[3];
    String GPGGA_str[] = new String[10];
    
	/**
	 * Sentence order gate: a GSA with mode field 2 or 3 enables GGA decoding, a decoded GGA
	 * enables RMC, and a finished RMC clears both, so each position needs a new GSA, GGA, RMC
	 * sequence.
	 */
	private boolean decode_GPGGA = false;
	private boolean decode_GPRMC = false;
    /**
     * Whether the last GSA reported mode 3 rather than 2; it becomes the position type 3 or 2 in
     * both reports.
     */
    private boolean isPosition3D = false;

    private String NumberOfSatellitesUsed = "";
    private float Altitude;
    private float HorizontalVelocity;
    private float Heading;

    private String Latitude;
    private String Longitude;
            
    private Calendar NumDate = Calendar.getInstance();
    private Calendar GMTNumDate;

    /**
     * Opens comm:com0 at 4800 baud and reads the IMEI; any failure sets Error_Occ so the waiting
     * Asc1_Reader ends at once.
     */
    public GPS_Reader(tw_jp7 m)
    {
        app = m;
        try
        {
            System.out.println("Open GPS serial port");
            cc = (CommConnection) Connector.open("comm:com0;baudrate=4800");
            baudrate = cc.getBaudRate();
            is = cc.openInputStream();
            String s = m.atcmd.send("at+gsn\r").toLowerCase();
            System.out.println(s);
            // The reply is lowercased so ok can be found; the number is the trimmed text between
            // the first carriage return and ok.
            m.imei = s.substring(s.indexOf("\r"), s.indexOf("ok")).trim();
        }
        catch (Exception e)
        {
            m.Error_Occ = true;
            System.out.println(e);
        }
    }

    // UTC to local time
    public String UTCToGMT( int pyy, int pmm, int pdd, int phh, int pnn, int pss )
    {
        // Adds the GMT_Time offset to a UTC date and time and formats it as year/month/day h:m:s
        // without zero padding. Minutes carry into hours, hours into days, days into months and
        // months into years, using a month table with February set by the leap-year rule. Example
        // with +8.00: 23:30 on the last day of month 12 becomes 7:30 on day 1 of month 1 of the
        // next year.
        String Return_pdate = "";
        int[] DAY = {31,28,31,30,31,30,31,31,30,31,30,31};			//平年
        int addhh = 0;
        int addnn = 0;
		int n = 0;

        // 判別閏年
        if ((pyy % 400) == 0)
		{
            DAY[1] = 29;		//閏年
        }
		else if ((pyy % 100) == 0)
		{
            DAY[1] = 28;		//平年
        }
		else if ((pyy % 4) == 0)
		{
            DAY[1] = 29;		//閏年
        }
		else 
		{
            DAY[1] = 28;		//平年
        }
        
        // n is the position of the dot; the hours are the text between the sign and the dot, so
        // +8.00 gives 8.
        n = app.GMT_Time.indexOf(".");
        String addtime;

        if ((app.GMT_Time.indexOf("+0.") < 0) || (app.GMT_Time.indexOf("-0.") < 0))
        {
            addtime = app.GMT_Time.substring(1,n);
            System.out.println("addhh " + addtime);
            addhh = Integer.valueOf(addtime).intValue();
        }
        // Minutes are read only when the text does not contain .00; +5.30 gives 30.
        if (app.GMT_Time.indexOf(".00") < 0)
        {
            addtime = app.GMT_Time.substring(n+1);
            System.out.println("addnn " + addtime);
            addnn = Integer.valueOf(addtime).intValue();
        }
            
		// GMT換算
        if (app.GMT_Time.indexOf("+") >= 0)
        {
            // Positive offset: each carry moves one step, so at most one extra day and one extra
            // month are handled.
            pnn += addnn;
            if(pnn >= 60)
            {
                pnn -= 60;
                phh++;
            }
            phh += addhh;
            if(phh >= 24)
            {
                phh -= 24;
                pdd++;
            }
            if(pdd > DAY[pmm-1])
            {
                pdd -= DAY[pmm-1];
                pmm++;
            }
            if(pmm > 12)
            {
                pmm -= 12;
                pyy++;
            }
        }
        else
        {
            // Negative offset: borrows run the other way, and when the day reaches 0 it becomes
            // the last day of the month before, wrapping from month 1 to month 12 of the previous
            // year.
            pnn -= addnn;
            if(pnn < 0)
            {
                pnn += 60;
                phh--;
            }
            phh -= addhh;
            if(phh < 0)
            {
                phh += 24;
                pdd--;
            }
            if(pdd <= 0)
            {
                pmm--;
                if(pmm <= 0)
                {
                    pmm = 12;
                    pyy--;
                }
                pdd = DAY[pmm-1];
            }
        }
        
        // Two-digit NMEA years: values below 10 get a 200 prefix, the rest 20.
        if (pyy >= 10)
            Return_pdate = "20"+pyy+"/"+pmm+"/"+pdd+" "+phh+":"+pnn+":"+pss;
        else
            Return_pdate = "200"+pyy+"/"+pmm+"/"+pdd+" "+phh+":"+pnn+":"+pss;
        System.out.println("Return_pdate: "+Return_pdate);   
                
        return Return_pdate;			//格式：yyyy/m/d h:n:s
    }

    // collects one NMEA sentence and decodes it
    public boolean Process(char c)
    {
        // Appends c to buf until a line break, then handles the whole sentence; returns true only
        // for the character that completed a position. Any exception while parsing sets Error_Occ
        // and discards the sentence, which ends the current wait in Asc1_Reader.
        int n = 0, m = 0;
        boolean get = false;
        try
        {
            if (c != '\n')
            {
                buf += c;
            }
            else
            {
                System.out.println("NEMA:"+buf);

        // Decoding starts after a $PSRFTXT line or after 10 s of waiting (utime while tracing,
        // Used_Time otherwise); startanaly then stays set until the GPS command after the run
        // clears it.
        if (!app.NoGPRSTrace && (buf.startsWith("$PSRFTXT") || app.utime >= 10))
             app.startanaly = true;
        else if (app.NoGPRSTrace && (buf.startsWith("$PSRFTXT") || app.Used_Time >= 10)) 
                    app.startanaly = true;
     
        if (app.startanaly)
        {

                // GPGSA
                if (buf.startsWith("$GPGSA"))
                {
                	  // Splits the first three fields; field 2 is the GSA mode: 1 none, 2 for 2D,
                	  // 3 for 3D.
                	  n = 0;
                    m = buf.indexOf(',');
                    for (int st = 0;st< 3;st++)
                    {
                        GPGSA_str[st]=buf.substring(n,m);
                        n = m+1;
                        m = buf.indexOf(',', n);
                    }

                    if(GPGSA_str[2].equals("2"))
                    {
                        decode_GPGGA=true;
												isPosition3D = false;
                      }
                      else if(GPGSA_str[2].equals("3"))
                      {
                          decode_GPGGA=true;
                          isPosition3D = true;
                      }                      
                      else
                      {
                      	  decode_GPGGA = false;
                      	  decode_GPRMC = false;

                          isPosition3D = false;
                      }
                    System.out.println("decode_GPGGA,isPosition3D: "+decode_GPGGA+isPosition3D);
                }
                // GPGGA and GPRMC
                else if (buf.startsWith("$GPGGA") && decode_GPGGA)
                {
            		    // GGA fields 7 and 9 are the satellites used and the altitude.
            		    n = 0;
                    m = buf.indexOf(',');

                    for (int st = 0;st< 10;st++)
                    {
                        GPGGA_str[st]=buf.substring(n,m);
                        n = m+1;
                        m = buf.indexOf(',', n);
                    }

                    NumberOfSatellitesUsed = GPGGA_str[7];
                    Altitude = Float.valueOf(GPGGA_str[9]).floatValue();

                    System.out.println("NumberOfSatellitesUsed,Altitude:"+NumberOfSatellitesUsed+","+Altitude);
                    // RMC decoding is allowed only after a GGA decoded behind a qualifying GSA.
                    decode_GPRMC = true;
		    System.out.println("decode_GPRMC:"+decode_GPRMC);
                }
                // GPRMC
                else if (buf.startsWith("$GPRMC") && decode_GPGGA && decode_GPRMC)
                {
                	    n = 0;
                    m = buf.indexOf(',');

                    // RMC fields: 1 time hhmmss, 3 and 4 latitude with N or S, 5 and 6 longitude
                    // with E or W, 7 speed in knots, 8 heading, 9 date ddmmyy.
                    for (int st = 0;st< 10;st++)
                    {
                        GPRMC_str[st]=buf.substring(n,m);
                        n = m+1;
                        m = buf.indexOf(',', n);
                    }

                    // An empty speed or heading becomes 0 so the float parse works.
                    if (GPRMC_str[7].length() == 0)
                    {
                        GPRMC_str[7] = "0";
                    }
                    if (GPRMC_str[8].length() == 0)
                    {
                        GPRMC_str[8] = "0";
                    }

                    HorizontalVelocity = Float.valueOf(GPRMC_str[7]).floatValue();
                    Heading = Float.valueOf(GPRMC_str[8]).floatValue();

                    // 緯度、經度
				    String Lat_do;
				    String Lat_fn;
				    String str_fn;

                    // Latitude ddmm.mmmm to decimal degrees with five digits: degrees from the
                    // first two characters, minutes divided by 60 as the fraction. Example:
                    // 2503.1234 gives 3.1234/60 = 0.0520566..., and the text becomes 25.05205.
                    Lat_do = GPRMC_str[3].substring(0,2);
                    Lat_fn = GPRMC_str[3].substring(2);
                    System.out.println("Lat_do,Lat_fn:"+Lat_do+","+Lat_fn);
                    Float fn = Float.valueOf(Lat_fn);
                    str_fn = Double.toString(fn.floatValue()/60);
                    System.out.println("str_fn: "+str_fn);
                    // Double.toString uses E notation below 0.001, so small fractions are rebuilt:
                    // E-4 means three leading zeros then two digits, E-5 four zeros then one
                    // digit, and smaller values give .00000.
                    if(str_fn.indexOf("E-4") >= 0)
                    {
                    str_fn = Double.toString(fn.floatValue()/60*100000);
                    Latitude = Lat_do+".000"+str_fn.substring(0,2);
                    }
                else if(str_fn.indexOf("E-5") >= 0)
                    {
                    str_fn = Double.toString(fn.floatValue()/60*1000000);
                    Latitude = Lat_do+".0000"+str_fn.substring(0,1);
                    }
                else if(str_fn.indexOf("E") >= 0)
                {
                        Latitude = Lat_do+".00000";
                    }
                    else
                    {
                        // Usual case: characters 2 to 6 of 0.xxxxx... are the five decimals.
                        Latitude = Lat_do+"."+str_fn.substring(2,7);
                    }

				    String Lon_do;
				    String Lon_fn;

                    // Longitude works the same way with three degree characters, dddmm.mmmm.
                    Lon_do = GPRMC_str[5].substring(0,3);
                    Lon_fn = GPRMC_str[5].substring(3);
                    System.out.println("Lon_do,Lat_fn:"+Lon_do+","+Lon_fn);
                    Float fn_Lon = Float.valueOf(Lon_fn);
                    str_fn = Double.toString(fn_Lon.floatValue()/60);
                    System.out.println("str_fn: "+str_fn);
                    if(str_fn.indexOf("E-4") >= 0)
                    {
                    str_fn = Double.toString(fn_Lon.floatValue()/60*100000);
                    Longitude = Lon_do+".000"+str_fn.substring(0,2);
                    }
                    else if(str_fn.indexOf("E-5") >= 0)
                   {
                    str_fn = Double.toString(fn_Lon.floatValue()/60*1000000);
                    Longitude = Lon_do+".0000"+str_fn.substring(0,1);
                    }
                   else if(str_fn.indexOf("E") >= 0)
                   {
                        Longitude = Lon_do+".00000";
                    }
                    else
                    {
                        Longitude = Lon_do+"."+str_fn.substring(2,7);
                    }

				    System.out.println("HorizontalVelocity,Heading:"+HorizontalVelocity+","+Heading);
                    String uyy,umm,udd;
                    String uhh,unn,uss;

                    // Time and date digits stay two-character strings for the GPRS report; integer
                    // copies feed UTCToGMT.
                    uhh = GPRMC_str[1].substring(0,2);
                    unn = GPRMC_str[1].substring(2,4);
                    uss = GPRMC_str[1].substring(4,6);

                    // NMEA date is ddmmyy
                    udd = GPRMC_str[9].substring(0,2);
                    umm = GPRMC_str[9].substring(2,4);
                    uyy = GPRMC_str[9].substring(4,6);
                    
                    int ui_uyy = Integer.valueOf( uyy ).intValue();
                    int ui_umm = Integer.valueOf( umm ).intValue();
                    int ui_udd = Integer.valueOf( udd ).intValue();
                    int ui_uhh = Integer.valueOf( uhh ).intValue();
                    int ui_unn = Integer.valueOf( unn ).intValue();
                    int ui_uss = Integer.valueOf( uss ).intValue();

                    System.out.println("uyy,umm,udd,uhh,unn,uss"+uyy+","+umm+","+udd+","+uhh+","+unn+","+uss);

                    get = true;

				      // 300 ms pause inside the reader thread before the reports are built.
				      Thread.sleep(300); 
                      String lat = Latitude;
                      String lon = Longitude;

				      // South and west become a leading minus in the SMS text; the GPRS report
				      // keeps the letters.
				      if(GPRMC_str[4].indexOf("S")>= 0) 
                        lat = "-"+ lat;
				      if(GPRMC_str[6].indexOf("W")>= 0) 
                        lon = "-"+ lon;

                      float alt = Altitude;
                      float speed = HorizontalVelocity;
                      float heading = Heading;
                      String svs = NumberOfSatellitesUsed;

                      // The SMS time is local, with GMT_Time applied; gpstime for the log stays
                      // UTC.
                      String gmtstr = UTCToGMT(ui_uyy,ui_umm,ui_udd,ui_uhh,ui_unn,ui_uss);
                      String gpstime = "20"+uyy + "/" + umm + "/" + udd+ " " + uhh + ":" + unn + ":" + uss;
                      int fixmode;
                      if (isPosition3D) fixmode = 3; else fixmode = 2;          //1->Not Fixed;2->2DFIxed;3->3DFixed
                          
                      // Clears the gate so the next position needs a new GSA, GGA, RMC sequence.
                      decode_GPGGA = false;
                      decode_GPRMC = false;

                      isPosition3D = false;

                      String sendstr = "";

                      sendstr = sendstr + "Position Number(rp): "+app.sessionCount+"\r\n\nLat= "+lat+"\r\nLon= "+lon+"\r\nAlt= "+ alt+" m\r\nSpeed= "+speed+" Knots\r\nHeading= " + heading + " degrees\r\nSVs used: " + svs + " \r\nFixed mode: "+fixmode+"D\r\nTime: " + gpstime;
                      
                      System.out.println(sendstr);

                      // Asc1_Reader detects a new position through this counter.
                      app.sessionCount++;


                      // for SMS string
                      app.PositionReport = ":\r\n" + app.Name;
                      // Lines after the Name: local time, lat,lon and GPS fixed;
                      // SendGPSPosition_SMS looks for the word fixed to mark stale reports.
                      app.PositionReport += "\r\n"+gmtstr;
                      app.PositionReport += "\r\n"+lat+","+lon;
                      app.PositionReport += "\r\n"+"GPS fixed";
                      System.out.println("\r\nPosition report: " + app.PositionReport);
                      
                      // for GPRS string
                      app.GPRSPositionReport = "$"+app.imei+",";
					  // GPRS line: $imei, mode, position type 2 or 3, ddmmyy, hhmmss, E or W with
					  // raw longitude, N or S with raw latitude, altitude, speed, heading,
					  // satellites, then *37!.
					  app.GPRSPositionReport += app.GPRS_Report_Mode+",";
                      app.GPRSPositionReport += fixmode+",";
                      app.GPRSPositionReport += udd+umm+uyy+",";
                      app.GPRSPositionReport += uhh+unn+uss+",";
                      app.GPRSPositionReport += GPRMC_str[6] +GPRMC_str[5]+",";
                      app.GPRSPositionReport += GPRMC_str[4] +GPRMC_str[3]+",";
                      app.GPRSPositionReport += alt+",";
                      app.GPRSPositionReport += speed+",";
                      app.GPRSPositionReport += heading+",";
                      app.GPRSPositionReport += svs+"*37!";
                      // GPSFixed tells SendGPSPosition_SMS that the last run produced a position.
                      app.GPSFixed = true;
                      System.out.println("\r\nGPRS report: " + app.GPRSPositionReport);
                      
					  // Get_Position releases Asc1_Reader's wait; the indicator then shows GPS LED
					  // ON for 1 s.
					  app.Get_Position = true;
                      
					  if (app.Get_Position)
                      {   
                            app.SetLED("GPS LED ON");
                            try
                            {
                                Thread.sleep(1000);
                            } catch (java.lang.InterruptedException e) {
                                System.out.println(e);
                            }

                            if(!app.SMS_WORK && !app.GSM_WORK && !app.GPRS_WORK)
                            {
                                app.SetLED("STAND BY");
                            }
                            else
                            {
                                app.SetLED("COMMUNI");
                            }
                        }
                      try
                      {
                          Thread.sleep(1000);
                      } catch (java.lang.InterruptedException e) {
                          System.out.println(e);
                      }
                
                      // While tracing, the report goes straight to the server and mode1i restarts
                      // Asc1_Reader's interval count.
                      if (!app.NoGPRSTrace)
                      {
                          System.out.println("GPRSTest: sending: "+app.GPRSPositionReport);
                          if (app.Get_Position)
                          {
                              app.mode1i = 1;
                              G1.send(app.GPRSPositionReport);
                          }

                          if (app.GPRS_Report_Mode == 1)
                          {
					          // Mode 1: this thread waits GPRS_InterTime - 8 seconds, 22 s for 30,
					          // ending early when Setmode is set, then updates the indicator and
					          // clears Get_Position, which lets Asc1_Reader start its next cycle.
					          int p = app.GPRS_InterTime - 8;		//扣掉GET的時間8秒左右
					          for (int l=1; l<=p;l++)
                              {
                                  try
                                  {
                                    Thread.sleep(1000);
                                  }
                                  catch(InterruptedException e) 
                                  { 
                                      System.out.println(e); 
                                  }
                                  if (app.Setmode)
                                    l = p+1;
                              }

                              try
                              {
                                  Thread.sleep(1000);
                              } catch (java.lang.InterruptedException e) {
                                  System.out.println(e);
                              }

                              app.SetLED("GPS LED BLINKING");
                              try
                              {
                                  Thread.sleep(1000);
                              } catch (java.lang.InterruptedException e) {
                                  System.out.println(e);
                              }

                              if(!app.SMS_WORK && !app.GSM_WORK && !app.GPRS_WORK)
                              {
                                  app.SetLED("STAND BY");
                              }
                              else
                              {
                                  app.SetLED("COMMUNI");
                              }
                              app.Get_Position = false;
                          }
                      }
                }
            }
                // Sentence handled or skipped; collecting starts over for the next one.
                buf = "";
            }
        } 
        catch (Exception e)
        {
            System.out.println("POSITION RETURNED EXCEPTION: " + e.toString());
			app.Error_Occ = true;
            buf = "";
        }
        return get;
    }

    // closes the GPS serial port
    public void stopThread() {
      // Clears Running and closes the stream and the port with 200 ms pauses; run tests Running
      // only between reads.
      Running = false;

System.out.println("GPS serial port close ");
    try
    {
        if(is != null) 
        {
            is.close();
           try
            {
                Thread.sleep(200);
            } catch (java.lang.InterruptedException e) {
                System.out.println(e);
            }
System.out.println("is not null ");
        }
        if(cc != null) 
        {
            cc.close();
            try
            {
                Thread.sleep(200);
            } catch (java.lang.InterruptedException e) {
                System.out.println(e);
            }
System.out.println("cc not null ");
        }
    } 
    catch (InterruptedIOException e) 
    {
        System.out.println("InterruptIO: " + e);
    }
    catch (java.io.IOException e) {
        System.out.println(e);
    }

    }

    // reads the GPS serial port until stopped
    public void run() {

	  System.out.println("\nGPS receive run: START\n\n\n");

      try
      {
          int c;

        // Reads only when the port opened; a null stream makes run end at once, and an IOException
        // from read also ends it.
        if(is!= null) 
        {
          while (Running)
          {
              c= is.read();
              
              if(c != -1){
                Process((char)c);
              }
          } // while
       } // if
      } // try 
      catch(java.io.IOException e) 
      {
        System.out.println(e);
      }
      
      System.out.println("\nGPS receive run: END\n\n\n");
    } // run()
  } // class GPS_Reader
}
