/*
 * Saves settings 4 and 6 before a restart, so the restarted MIDlet reads them from the phone's
 * memory. It then signs alice in with her MSN contact and checks that zed@msn still has a roster
 * row.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainAppStoredShowOfflineTest extends MainAppSession {

    @Test
    public void afterARestartTheStoredSettingKeepsAnOfflineImContact() throws Exception {
        Peer.aliceWithAnMsnContact(gateway.getPort());
        MainCanvas3.saveSetting(4, 1);
        MainCanvas3.saveSetting(6, 1);
        restart();
        signedIn();
        waitFor("signed in to MSN", () -> MainCanvas3.msnEnabled);
        menu("My Account");
        choose("My Balance");
        awaitScreen(20);
        assertTrue(rosterRow("zed@msn") >= 0);
    }
}
