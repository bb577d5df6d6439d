/*
 * Adds a contact named Dan by mobile number from alice's own peer session, then signs in and
 * deletes Dan after confirming.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainDeleteContactTest extends MainSession {

    @Test
    public void deleteAfterConfirming() throws Exception {
        Peer alice = new Peer(gateway.getPort(), "alice", "secret");
        alice.request(Peer.packet(405, 8, "0499000111", 3, "Dan"), 402);
        alice.close();
        signedIn();
        select("Dan");
        fromMenu("Delete Contact");
        assertEquals("You are about to delete \"Dan\" from your contact list.", awaitBox(22));
        soft("Continue");
        awaitPage(10);
        waitFor("Dan gone", () -> contact("Dan") == null);
    }
}
