/*
 * STAND-IN for the GSM/GPS module's AT command interface (com.siemens.icm.io.ATCommand),
 * which only exists on the module. It is not the module's code.
 *
 * Each command is answered from the answers file named by the system property
 * "module.answers": a line a command, <command prefix><TAB><answer>, with \r and \n
 * written as escapes; the prefix is matched case-insensitively against the command
 * without its surrounding CR/LF/space, the first match wins, no match answers OK.
 * Lines without a TAB are ignored. The file is read at each command, so answers may change
 * while the program runs.
 * Each command and answer is printed ("AT> " and "AT< ").
 * Each line read from standard input is one unsolicited result code (same escapes),
 * handed to every listener's ATEvent.
 */
package com.siemens.icm.io;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class ATCommand
{
    private static final Vector listeners = new Vector();
    private static final Object channel = new Object();
    private static Thread urcReader;

    public ATCommand(boolean csdSupport) throws ATCommandFailedException
    {
        synchronized (listeners)
        {
            if (urcReader == null)
            {
                urcReader = new Thread("URC reader")
                {
                    public void run()
                    {
                        readURCs();
                    }
                };
                urcReader.setDaemon(true);
                urcReader.start();
            }
        }
    }

    public void addListener(ATCommandListener listener)
    {
        listeners.addElement(listener);
    }

    public String send(String command) throws ATCommandFailedException
    {
        String cmd = command.trim();
        String answer = "\r\nOK\r\n";
        String file = System.getProperty("module.answers");
        if (file != null)
        {
            try
            {
                BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
                String line;
                while ((line = in.readLine()) != null)
                {
                    int tab = line.indexOf('\t');
                    if (tab > 0 && cmd.toLowerCase().startsWith(unescape(line.substring(0, tab)).toLowerCase()))
                    {
                        answer = unescape(line.substring(tab + 1));
                        break;
                    }
                }
                in.close();
            }
            catch (IOException e)
            {
                throw new ATCommandFailedException("answers file: " + e.getMessage());
            }
        }
        synchronized (channel)
        {
            System.out.println("AT> " + escape(cmd));
            System.out.println("AT< " + escape(answer));
        }
        return answer;
    }

    private static void readURCs()
    {
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            String line;
            while ((line = in.readLine()) != null)
            {
                String event = unescape(line);
                Object[] all = listeners.toArray();
                for (int i = 0; i < all.length; i++)
                {
                    ((ATCommandListener) all[i]).ATEvent(event);
                }
            }
        }
        catch (IOException e)
        {
            System.out.println("URC reader: " + e);
        }
    }

    private static String unescape(String s)
    {
        return s.replace("\\r", "\r").replace("\\n", "\n");
    }

    private static String escape(String s)
    {
        return s.replace("\r", "\\r").replace("\n", "\\n");
    }
}
