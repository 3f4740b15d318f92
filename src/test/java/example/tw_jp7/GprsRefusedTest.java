/*
 * Closes the server socket before boot, so each GPRS connection to its port is refused. The error
 * count must then climb from 0 to 2 before AT^SWDAC=0 is sent.
 */
package example.tw_jp7;

import org.junit.Test;

/** J13: a refused connection is counted and tried again. */
public class GprsRefusedTest
{
    @Test
    public void refusedConnectionIsCountedAndRetried() throws Exception
    {
        Server server = new Server();
        Module module = new Module(server.setup());
        // setup() has already read the port, so the setup message points at a port that is no
        // longer listening.
        server.socket.close();
        module.start();
        int at = module.await("GPRS_Error_Count: 0", 0, 30);
        at = module.await("GPRS_Error_Count: 1", at, 30);
        at = module.await("GPRS_Error_Count: 2", at, 30);
        module.await("AT> AT^SWDAC=0\n", at, 30);
    }
}
