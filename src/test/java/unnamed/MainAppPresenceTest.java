/*
 * Sets alice's presence to Busy and waits until bob receives a type-404 packet with byte 3 in
 * field 2.
 */
package unnamed;

import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainAppPresenceTest extends MainAppSession {

    @Test
    public void theOtherUserSeesBusy() throws Exception {
        Peer bob = friend("bob", "secret");
        signedIn();
        menu("Set Presence");
        choose("Busy");
        while (bob.await(404).getByte(2).byteValue() != 3)
            ;
        waitFor("the roster", () -> canvas.menuState == 0);
    }
}
