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
        MainCanvas first = canvas;
        Phone.start("com.projectgoth.Roshan.Client");
        canvas = waitFor("a new canvas", () -> Phone.current() instanceof MainCanvas && Phone.current() != first ? (MainCanvas) Phone.current() : null);
        signedIn();
        waitFor("signed in to MSN", () -> MainCanvas.msnEnabled);
        menu("My Account");
        choose("My Balance");
        awaitScreen(20);
        assertTrue(rosterRow("zed@msn") >= 0);
    }
}
