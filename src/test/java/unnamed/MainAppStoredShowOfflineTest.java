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
        MainCanvas3 first = canvas;
        Phone.start("com.projectgoth.Roshan.MainApp");
        canvas = waitFor("a new canvas", () -> Phone.current() instanceof MainCanvas3 && Phone.current() != first ? (MainCanvas3) Phone.current() : null);
        signedIn();
        waitFor("signed in to MSN", () -> MainCanvas3.msnEnabled);
        menu("My Account");
        choose("My Balance");
        awaitScreen(20);
        assertTrue(rosterRow("zed@msn") >= 0);
    }
}
