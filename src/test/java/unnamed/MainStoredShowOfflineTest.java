/*
 * Stores alice's MSN contact and MSN details on the gateway and sets settings 4 and 6 to 1 before
 * starting, then expects zed@msn in the roster after the automatic MSN sign-in.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainStoredShowOfflineTest extends MainSession {

    @Test
    public void afterARestartTheStoredSettingKeepsAnOfflineImContact() throws Exception {
        Peer.aliceWithAnMsnContact(gateway.getPort());
        MainCanvas2.writeSetting(4, 1);
        MainCanvas2.writeSetting(6, 1);
        startApp();
        signedIn();
        waitFor("signed in to MSN", () -> MainCanvas2.msnEnabled);
        fromMenu("My Account");
        choose("My Balance");
        awaitPage(20);
        assertTrue(row("zed@msn") >= 0);
    }
}
