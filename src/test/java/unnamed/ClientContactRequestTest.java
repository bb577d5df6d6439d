/*
 * Plays two incoming contact requests through request screen 8. Allowing bob's puts bob in the
 * roster and answers him with alice's mobile number. Rejecting carol's empties the request queue
 * and leaves carol out of the roster.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class ClientContactRequestTest extends ClientSession {

    @Test
    public void allowWithAddBackThenReject() throws Exception {
        signedIn();
        Peer bob = new Peer(gateway.getPort(), "bob", "secret");
        bob.request(Peer.packet(405, 12, "alice"), 402);
        awaitScreen(8);
        assertTrue(canvas.requestForm.getLabel(0).startsWith("bob "));
        press("Allow");
        waitFor("bob in the roster", () -> rosterRow("bob") > 0 && MainCanvas.screenId == 10 && canvas.screenState == 0);
        // bob's awaited 402 reply carries the number in field 8.
        assertEquals("0411000111", bob.await(402).getString(8));

        Peer carol = new Peer(gateway.getPort(), "carol", "pw");
        carol.request(Peer.packet(405, 12, "alice"), 402);
        awaitScreen(8);
        press("Reject");
        waitFor("the roster", () -> MainCanvas.screenId == 10 && canvas.screenState == 0);
        // Rejecting the only pending request leaves requestQueue empty.
        assertTrue(canvas.requestQueue.isEmpty());
        assertEquals(-1, rosterRow("carol"));
    }
}
