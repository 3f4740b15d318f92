/*
 * STAND-IN for the module's flash drive: the "file" protocol handler that MicroEmulator's
 * Connector finds by name. Not the module's code.
 * file:///a:/NAME is the file NAME in the folder named by the system property "module.drive".
 * An output stream writes from the start of the file without cutting it, as the module's does.
 */
package org.microemu.cldc.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;

import org.microemu.cldc.ClosedConnection;

import com.siemens.icm.io.file.FileConnection;

public class Connection implements ClosedConnection, FileConnection
{
    private File file;

    public javax.microedition.io.Connection open(String name) throws IOException
    {
        Connection con = new Connection();
        con.file = new File(System.getProperty("module.drive", "."), name.substring(name.indexOf("a:/") + 3));
        return con;
    }

    public boolean exists()
    {
        return file.exists();
    }

    public void create() throws IOException
    {
        if (!file.createNewFile())
        {
            throw new IOException("file exists: " + file);
        }
    }

    public InputStream openInputStream() throws IOException
    {
        return new FileInputStream(file);
    }

    public OutputStream openOutputStream() throws IOException
    {
        return Channels.newOutputStream(new RandomAccessFile(file, "rw").getChannel());
    }

    public void close()
    {
    }
}
