package unnamed;


import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainExitTest extends MainSession {

    @Test
    public void exitSignsOutAndEndsTheMidlet() throws Exception {
        Peer bob = friend("bob", "secret");
        signedIn();
        fromMenu("Exit");
        Phone.waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != app);
        awaitPresence(bob, 99);
        bob.close();
    }
}
