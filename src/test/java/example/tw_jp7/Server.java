package example.tw_jp7;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** Test helper: the tracking server of a test, on loopback, one tracker connection at a time. */
class Server
{
    final ServerSocket socket;
    private Socket tracker;

    Server() throws IOException
    {
        socket = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
    }

    /** The example setup with return type GPRS (field 1 = 0) and this server's port (field 31). */
    String setup() throws IOException
    {
        return Module.example("at^smgl").replace("\\r\\n1,0,0,2,", "\\r\\n0,0,0,2,")
            .replace("\\r\\n5000,", "\\r\\n" + socket.getLocalPort() + ",");
    }

    void accept(int seconds) throws IOException
    {
        socket.setSoTimeout(seconds * 1000);
        tracker = socket.accept();
        tracker.setSoTimeout(60000);
    }

    /** The next text the tracker sends, up to its '!'; null when the tracker disconnects. */
    String report() throws IOException
    {
        InputStream in = tracker.getInputStream();
        StringBuilder text = new StringBuilder();
        int c;
        while ((c = in.read()) != -1)
        {
            text.append((char) c);
            if (c == '!')
            {
                return text.toString();
            }
        }
        return null;
    }

    /** Reads what the tracker sends until a text that starts with prefix; returns it. */
    String reportStartingWith(String prefix) throws IOException
    {
        String text;
        do
        {
            text = report();
            if (text == null)
            {
                throw new IOException("tracker disconnected before " + prefix);
            }
        } while (!text.startsWith(prefix));
        return text;
    }

    /** Reads what the tracker sends until it disconnects. */
    void awaitDisconnect() throws IOException
    {
        while (report() != null)
        {
        }
    }

    void send(String command) throws IOException
    {
        tracker.getOutputStream().write(command.getBytes(StandardCharsets.US_ASCII));
        tracker.getOutputStream().flush();
    }
}
