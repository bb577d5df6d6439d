/*
 * Moves friend bob into a group named Family. A separate alice connection creates Family on the
 * server and is closed before the client signs in. Choosing Family and Finish places bob's row
 * directly under Family's, with his groupId equal to Family's id and Contacts left with no
 * contacts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class ClientMoveToGroupTest extends ClientSession {

    @Test
    public void theContactMovesUnderTheChosenGroup() throws Exception {
        friend("bob", "secret");
        Peer alice = new Peer(gateway.getPort(), "alice", "secret");
        // The 401 packet is awaited before the group request is sent.
        alice.await(401);
        alice.request(Peer.packet(408, 2, "Family"), 401);
        alice.close();
        signedIn();
        focusRow("bob");
        menu("Move to Group");
        select("Family");
        soft("Finish");
        // rosterRow counts rows in order, so bob under Family is Family's row plus one.
        waitFor("bob under Family", () -> rosterRow("bob") == rosterRow("Family") + 1 && canvas.screenState == 0);
        assertEquals(ContactList3.getEntry(rosterRow("Family")).getGroup().id, ContactList3.getEntry(rosterRow("bob")).getContact().groupId);
        assertEquals(0, ContactList3.getEntry(rosterRow("Contacts")).getGroup().contactCount);
    }
}
