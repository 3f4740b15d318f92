/*
 * STAND-IN for the tracking server that the tracker reports to over GPRS; not the real server.
 * Listens on 127.0.0.1 at the port given as its argument, prints each report a tracker sends
 * (a report ends with '!'), and sends each line typed on its standard input to the connected
 * tracker. Trackers disconnect and connect again (report mode 3), so it keeps listening.
 */
package server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TrackingServer
{
    private static volatile OutputStream tracker;

    public static void main(String[] args) throws IOException
    {
        int port = Integer.parseInt(args[0]);
        ServerSocket server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
        System.out.println("Tracking server listening on 127.0.0.1:" + port);
        Thread console = new Thread()
        {
            public void run()
            {
                forwardCommands();
            }
        };
        console.setDaemon(true);
        console.start();
        while (true)
        {
            Socket socket = server.accept();
            System.out.println("tracker connected");
            tracker = socket.getOutputStream();
            InputStream in = socket.getInputStream();
            StringBuffer report = new StringBuffer();
            int c;
            while ((c = in.read()) != -1)
            {
                report.append((char) c);
                if (c == '!')
                {
                    System.out.println("received: " + report);
                    report.setLength(0);
                }
            }
            tracker = null;
            socket.close();
            System.out.println("tracker disconnected" + (report.length() > 0 ? ", last text: " + report : ""));
        }
    }

    private static void forwardCommands()
    {
        try
        {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
            String line;
            while ((line = in.readLine()) != null)
            {
                OutputStream out = tracker;
                if (out == null)
                {
                    System.out.println("no tracker connected: " + line);
                    continue;
                }
                out.write(line.getBytes("UTF-8"));
                out.flush();
                System.out.println("sent: " + line);
            }
        }
        catch (IOException e)
        {
            System.out.println("console: " + e);
        }
    }
}
