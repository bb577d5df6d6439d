/*
 * Sends one message each way in a private chat, leaves the tab for the roster and comes back, then
 * sees a presence change from bob turn into an info line.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.enter;
import static unnamed.Phone.key;
import static unnamed.Phone.soft;

import org.junit.Test;

public class MainPrivateChatTest extends MainSession {

    @Test
    public void writeReceiveSwitchTabsAndSeePresenceLines() throws Exception {
        Peer bob = friend("bob", "secret");
        signedIn();
        ChatPanel chat = openChat("bob");
        soft("Write");
        enter("hello bob");
        Packet2 message = bob.await(500);
        assertEquals("alice", message.getString(2));
        assertEquals("hello bob", message.getString(8));
        awaitLine(chat, "alice: hello bob");
        bob.send(Peer.packet(500, 1, (byte) 1, 2, "bob", 3, (byte) 1, 4, "alice", 8, "hi alice"));
        awaitLine(chat, "bob: hi alice");
        // Key -3 leaves the chat for the roster, and -4 returns to page 6 with the same tab
        // selected.
        key(-3);
        awaitPage(10);
        key(-4);
        awaitPage(6);
        assertEquals(chat, tab());
        bob.send(Peer.packet(600, 1, (byte) 4));
        awaitLine(chat, "Info: bob is away");
        bob.close();
    }
}
