/*
 * Shows a server notice as an Info dialog, with bob's 100 sent to alice displayed as AUD$1.00. A
 * second sign-in as alice then ends the client's session with an error; Back goes to the login
 * page, and the roster is cleared.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class ClientNoticeAndLostSessionTest extends ClientSession {

    @Test
    public void aNoticeIsShownAndASecondSignInEndsTheSession() throws Exception {
        signedIn();
        Peer bob = new Peer(gateway.getPort(), "bob", "secret");
        bob.request(Peer.packet(909, 1, "alice", 2, 100, 3, (byte) 2), 1);
        assertEquals("You received AUD$1.00 from bob.", dialog("Info"));
        soft("Continue");
        waitFor("the roster", () -> canvas.screenState == 0);
        // A second sign-in as alice is what ends the client's session.
        new Peer(gateway.getPort(), "alice", "secret");
        assertEquals("You have signed in from another location.", dialog("Error"));
        soft("Back");
        awaitScreen(15);
        // After the session ends, entry 0 has type 3 and the Contacts row is gone.
        assertEquals(3, ContactList3.getEntry(0).getType());
        assertEquals(-1, rosterRow("Contacts"));
    }
}
