/*
 * Checks that a notice bob sends to a signed-in alice opens as an Info dialog, and that the 500 in
 * the packet shows as AUD$5.00.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainAppServerNoticeTest extends MainAppSession {

    @Test
    public void aNoticeShowsAsInfo() throws Exception {
        signedIn();
        Peer bob = new Peer(gateway.getPort(), "bob", "secret");
        bob.request(Peer.packet(909, 1, "alice", 2, 500, 3, (byte) 2), 1);
        assertEquals("You received AUD$5.00 from bob.", dialog("Info"));
    }
}
