/*
 * Drives the client through a chat room's users. Two Peers prepare the room lounge on the gateway,
 * and alice's client joins it and lists its users. It then opens a private tab with carol, returns
 * to the room tab and kicks carol, whose Peer must then get a message containing "kicked".
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class ClientRoomUsersTest extends ClientSession {

    @Test
    public void listPrivateChatAndKick() throws Exception {
        Peer alice = new Peer(gateway.getPort(), "alice", "secret");
        alice.request(Peer.packet(705, 1, "lounge"), 1);
        alice.close();
        Peer carol = new Peer(gateway.getPort(), "carol", "pw");
        carol.request(Peer.packet(703, 1, "lounge"), 1);
        signedIn();
        joinRoom("lounge");
        menu("List Users");
        MenuScreen users = waitFor("the users", () -> shown() != null && row(shown(), "carol") >= 0 ? shown() : null);
        assertEquals("List Users", users.title);
        // Two rows are expected, and the wait above already required carol to be one of them.
        assertEquals(2, users.getItemCount());
        soft("Back");
        choose("Private Chat");
        choose("carol");
        waitFor("a tab with carol", () -> MainCanvas.screenId == 6 && "carol".equals(canvas.chatController.getChat(canvas.chatController.currentIndex).getUsername()));
        // Key -3 leaves carol's tab, and the next wait requires the current tab to be lounge.
        Phone.key(-3);
        waitFor("the room tab", () -> "lounge".equals(canvas.chatController.getChat(canvas.chatController.currentIndex).roomName));
        menu("Kick User");
        choose("carol");
        waitFor("the room", () -> canvas.screenState == 0);
        awaitMessage(carol, "kicked");
    }
}
