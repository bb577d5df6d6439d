/*
 * Writes to friend bob from chat screen 6 and reads his reply in the same tab. Key -3 leaves for
 * the roster, screen 10, and key -4 returns to the chat. bob's presence 3 then shows as busy in
 * the tab, matching Busy's value in the presence test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.enter;
import static unnamed.Phone.key;
import static unnamed.Phone.soft;

import org.junit.Test;

public class ClientPrivateChatTest extends ClientSession {

    @Test
    public void twoUsersWriteSwitchTabsAndSeePresence() throws Exception {
        Peer bob = friend("bob", "secret");
        signedIn();
        focusRow("bob");
        key(-5);
        awaitScreen(6);
        soft("Write");
        enter("hello bob");
        // bob's 500 packet carries the written text in field 8.
        assertEquals("hello bob", bob.await(500).getString(8));
        assertTrue(chat().contains("hello bob"));
        bob.send(Peer.packet(500, 1, (byte) 1, 2, "bob", 3, (byte) 1, 4, "alice", 8, "hi alice"));
        awaitChat("hi alice");
        key(-3);
        awaitScreen(10);
        key(-4);
        awaitScreen(6);
        bob.send(Peer.packet(600, 1, (byte) 3));
        awaitChat("bob is busy");
    }
}
