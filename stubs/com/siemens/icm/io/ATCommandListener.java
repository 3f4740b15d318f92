/*
 * STAND-IN for the module's com.siemens.icm.io.ATCommandListener; not the module's code.
 * The AT stand-in (ATCommand) hands each unsolicited result code to ATEvent.
 */
package com.siemens.icm.io;

public interface ATCommandListener
{
    void ATEvent(String event);
}
