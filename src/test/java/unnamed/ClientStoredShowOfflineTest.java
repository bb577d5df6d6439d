/*
 * Writes settings 4 and 6 before restarting, so the restarted client reads them from memory. It
 * then signs alice in and, once MSN is on, expects zed@msn in the roster.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class ClientStoredShowOfflineTest extends ClientSession {

    @Test
    public void afterARestartTheStoredSettingKeepsAnOfflineImContact() throws Exception {
        Peer.aliceWithAnMsnContact(gateway.getPort());
        MainCanvas.writeSetting(4, 1);
        MainCanvas.writeSetting(6, 1);
        restart();
        signedIn();
        waitFor("signed in to MSN", () -> MainCanvas.msnEnabled);
        menu("My Account");
        choose("My Balance");
        awaitScreen(20);
        assertTrue(rosterRow("zed@msn") >= 0);
    }
}
