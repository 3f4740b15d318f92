/*
 * STAND-IN for the module's flash drive connection (com.siemens.icm.io.file.FileConnection);
 * not the module's code. org.microemu.cldc.file.Connection implements it.
 */
package com.siemens.icm.io.file;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connection;

public interface FileConnection extends Connection
{
    boolean exists();

    void create() throws IOException;

    InputStream openInputStream() throws IOException;

    OutputStream openOutputStream() throws IOException;
}
