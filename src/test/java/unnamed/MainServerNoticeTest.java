/*
 * Shows a server notice of money received from bob, then signs alice in again over a second
 * connection, which ends the phone's session: the error box leads back to the login form and the
 * roster is emptied.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.soft;

import org.junit.Test;

public class MainServerNoticeTest extends MainSession {

    protected String[] accounts() {
        return new String[] { "alice:secret:0411000111:12.34", "bob:secret:0422000222:5" };
    }

    @Test
    public void aNoticeIsShownAndALostSessionReturnsToTheLoginForm() throws Exception {
        Peer bob = new Peer(gateway.getPort(), "bob", "secret");
        signedIn();
        // An amount of 100 is shown as AUD$1.00.
        bob.request(Peer.packet(909, 1, "alice", 2, 100, 3, (byte) 2), 1);
        assertEquals("You received AUD$1.00 from bob.", awaitBox(20));
        soft("Continue");
        awaitPage(10);
        Peer alice = new Peer(gateway.getPort(), "alice", "secret");
        assertEquals("You have signed in from another location.", awaitBox(21));
        soft("Back");
        awaitPage(15);
        // After the session ends, row 0 is of kind 3 and the Contacts group row disappears.
        assertEquals(3, ContactList4.itemAt(0).getKind());
        Phone.waitFor("the roster cleared", () -> row("Contacts") == -1);
        alice.close();
        bob.close();
    }
}
