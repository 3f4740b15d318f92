package example.tw_jp7;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.microemu.app.Headless;

/**
 * Test helper: the module around tw_jp7 as the stand-ins of stubs/ make it, in this JVM.
 * Answer lines given to the constructor come before the example answers (the first match wins),
 * the drive folder holds a copy of the default tr.ini, the GPS reads stubs/gps.nmea.
 * The MIDlet is started by the host, org.microemu.app.Headless; URCs go in through standard input,
 * which the AT stand-in reads from its first use on: only the first Module of a JVM takes URCs.
 */
class Module
{
    final File dir;
    final File answers;
    final File drive;
    File nmea;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private PipedOutputStream urcs;

    Module(String... answerLines) throws IOException
    {
        dir = Files.createTempDirectory("module").toFile();
        drive = new File(dir, "drive");
        drive.mkdir();
        Files.copy(new File("src/main/drive/tr.ini").toPath(), new File(drive, "tr.ini").toPath());
        answers = new File(dir, "answers.txt");
        nmea = new File("stubs/gps.nmea");
        setAnswers(answerLines);
    }

    /** Replaces the answers given before, keeping the example answers behind them. */
    void setAnswers(String... answerLines) throws IOException
    {
        List<String> lines = new ArrayList<String>(Arrays.asList(answerLines));
        lines.addAll(Files.readAllLines(new File("stubs/answers.txt").toPath(), StandardCharsets.UTF_8));
        Files.write(answers.toPath(), lines, StandardCharsets.UTF_8);
    }

    /** The example answer line for a command prefix, as stubs/answers.txt has it. */
    static String example(String prefix) throws IOException
    {
        for (String line : Files.readAllLines(new File("stubs/answers.txt").toPath(), StandardCharsets.UTF_8))
        {
            if (line.startsWith(prefix + "\t"))
            {
                return line;
            }
        }
        throw new IOException("no example answer for " + prefix);
    }

    /** Lets the GPS read these sentences, CR LF ended, after an empty line. */
    void writeNmea(String... sentences) throws IOException
    {
        StringBuilder text = new StringBuilder("\r\n");
        for (String sentence : sentences)
        {
            text.append(sentence).append("\r\n");
        }
        nmea = new File(dir, "gps.nmea");
        Files.write(nmea.toPath(), text.toString().getBytes(StandardCharsets.ISO_8859_1));
    }

    void writeIni(String content) throws IOException
    {
        Files.write(new File(drive, "tr.ini").toPath(), content.getBytes(StandardCharsets.ISO_8859_1));
    }

    String driveFile(String name) throws IOException
    {
        return new String(Files.readAllBytes(new File(drive, name).toPath()), StandardCharsets.ISO_8859_1);
    }

    void start() throws IOException
    {
        capture();
        Headless.main(new String[] {"--appclassloader", "system", "example.tw_jp7.tw_jp7"});
    }

    /** Points the stand-ins at this module's files, takes standard input and copies standard output. */
    void capture() throws IOException
    {
        System.setProperty("module.answers", answers.getPath());
        System.setProperty("module.drive", drive.getPath());
        System.setProperty("module.com0", nmea.getPath());
        System.setProperty("java.awt.headless", "true");
        PipedInputStream in = new PipedInputStream();
        urcs = new PipedOutputStream(in);
        System.setIn(in);
        final PrintStream console = System.out;
        System.setOut(new PrintStream(new OutputStream()
        {
            public void write(int b)
            {
                synchronized (out)
                {
                    out.write(b);
                }
                console.write(b);
            }
        }, true));
    }

    /** Hands one unsolicited result code to the AT stand-in, as a line typed on standard input. */
    void urc(String line) throws IOException
    {
        urcs.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        urcs.flush();
    }

    String output()
    {
        synchronized (out)
        {
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /** Waits until the output holds text at or after position from; returns the position after it. */
    int await(String text, int from, int seconds) throws InterruptedException
    {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end)
        {
            int n = output().indexOf(text, from);
            if (n >= 0)
            {
                return n + text.length();
            }
            Thread.sleep(100);
        }
        fail("not seen in " + seconds + " s after position " + from + ": " + text);
        return -1;
    }

    /** Waits the given time and checks that the output holds no text at or after position from. */
    void absent(String text, int from, int seconds) throws InterruptedException
    {
        Thread.sleep(seconds * 1000L);
        assertFalse("seen: " + text, output().indexOf(text, from) >= 0);
    }
}
