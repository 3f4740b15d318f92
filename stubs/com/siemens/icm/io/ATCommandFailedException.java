/*
 * STAND-IN for the module's com.siemens.icm.io.ATCommandFailedException; not the module's code.
 */
package com.siemens.icm.io;

public class ATCommandFailedException extends Exception
{
    public ATCommandFailedException(String message)
    {
        super(message);
    }
}
