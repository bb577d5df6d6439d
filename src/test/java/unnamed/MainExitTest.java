/*
 * Checks that Exit ends the MIDlet exactly once and that the presence awaited for bob then reaches
 * 99.
 */
package unnamed;


import org.junit.Test;

public class MainExitTest extends MainSession {

    @Test
    public void exitSignsOutAndEndsTheMidletOnce() throws Exception {
        Peer bob = friend("bob", "secret");
        signedIn();
        fromMenu("Exit");
        Phone.awaitEndedOnce(app);
        awaitPresence(bob, 99);
        bob.close();
    }
}
