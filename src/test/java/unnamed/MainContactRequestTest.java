/*
 * bob and carol each send alice the add request that friend uses. alice allows bob and adds him
 * back, then rejects carol.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainContactRequestTest extends MainSession {

    @Test
    public void allowWithAddBackThenReject() throws Exception {
        Peer bob = new Peer(gateway.getPort(), "bob", "secret");
        Peer carol = new Peer(gateway.getPort(), "carol", "pw");
        signedIn();
        bob.request(Peer.packet(405, 12, "alice"), 402);
        awaitPage(8);
        assertEquals("bob would like to add you to the contact list.", form().getLabel(0));
        press("Allow");
        awaitPage(10);
        assertEquals(1, waitFor("bob added back", () -> contact("bob")).status);
        // Allowing the request sends bob alice's mobile number, which he gets in field 8.
        assertEquals("0411000111", bob.await(402).getString(8));

        carol.request(Peer.packet(405, 12, "alice"), 402);
        awaitPage(8);
        assertTrue(form().getLabel(0).startsWith("carol "));
        press("Reject");
        awaitPage(10);
        // Rejecting leaves no pending request and no row for carol.
        assertTrue(canvas.contactRequests.isEmpty());
        assertNull(contact("carol"));
        bob.close();
        carol.close();
    }
}
