/*
 * Sets the presence to Busy and checks that friend bob sees the change. The presence byte bob
 * receives goes from 1 at sign-in to 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class ClientPresenceTest extends ClientSession {

    @Test
    public void theOtherUserSeesTheNewPresence() throws Exception {
        Peer bob = friend("bob", "secret");
        signedIn();
        assertEquals(1, bob.await(404).getByte(2).byteValue());
        menu("Set Presence");
        choose("Busy");
        waitFor("the roster", () -> canvas.screenState == 0 && MainCanvas.screenId == 10);
        assertEquals(3, bob.await(404).getByte(2).byteValue());
    }
}
