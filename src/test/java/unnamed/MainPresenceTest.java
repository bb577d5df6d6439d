/*
 * Sets alice's presence to Busy and waits until bob receives a presence update (404) carrying
 * value 3.
 */
package unnamed;

import org.junit.Test;

public class MainPresenceTest extends MainSession {

    @Test
    public void busyIsSeenByTheOtherUser() throws Exception {
        Peer bob = friend("bob", "secret");
        signedIn();
        fromMenu("Set Presence");
        choose("Busy");
        awaitPage(10);
        awaitPresence(bob, 3);
        bob.close();
    }
}
