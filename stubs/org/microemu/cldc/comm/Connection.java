/*
 * STAND-IN for the module's GPS serial port: the "comm" protocol handler that MicroEmulator's
 * Connector finds by name. Not the module's code.
 * comm:com0;baudrate=N reads the NMEA file named by the system property "module.com0";
 * at the file's end it waits a second and reads it again from the start, until closed.
 */
package org.microemu.cldc.comm;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.CommConnection;

import org.microemu.cldc.ClosedConnection;

public class Connection implements ClosedConnection, CommConnection
{
    private int baudRate;
    private volatile boolean closed;

    /**
     * Only the baudrate option is read, and a name without it leaves the rate 0; the port name is
     * ignored, so every name reads the same NMEA file.
     */
    public javax.microedition.io.Connection open(String name) throws IOException
    {
        Connection con = new Connection();
        int n = name.indexOf("baudrate=");
        if (n >= 0)
        {
            int end = name.indexOf(';', n);
            con.baudRate = Integer.parseInt(name.substring(n + 9, end < 0 ? name.length() : end));
        }
        return con;
    }

    public int getBaudRate()
    {
        return baudRate;
    }

    public int setBaudRate(int baudrate)
    {
        int old = baudRate;
        baudRate = baudrate;
        return old;
    }

    public InputStream openInputStream() throws IOException
    {
        return new InputStream()
        {
            private InputStream nmea = new FileInputStream(System.getProperty("module.com0"));

            public int read() throws IOException
            {
                while (!closed)
                {
                    int c = nmea.read();
                    if (c != -1)
                    {
                        return c;
                    }
                    nmea.close();
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        throw new IOException("interrupted");
                    }
                    if (!closed)
                    {
                        nmea = new FileInputStream(System.getProperty("module.com0"));
                    }
                }
                return -1;
            }

            public void close() throws IOException
            {
                closed = true;
                nmea.close();
            }
        };
    }

    public DataInputStream openDataInputStream() throws IOException
    {
        return new DataInputStream(openInputStream());
    }

    public OutputStream openOutputStream() throws IOException
    {
        // A real CommConnection can also be written, but this stub refuses output.
        throw new IOException("the GPS stand-in only reads");
    }

    public DataOutputStream openDataOutputStream() throws IOException
    {
        throw new IOException("the GPS stand-in only reads");
    }

    public void close()
    {
        closed = true;
    }
}
