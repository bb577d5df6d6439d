/*
 * Has alice create and join Lobby and waits for bob to enter it. The room menu is then used to
 * list the users, open a private chat with bob and kick him.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.key;
import static unnamed.Phone.soft;

import org.junit.Test;

public class MainRoomUsersTest extends MainSession {

    @Test
    public void listUsersChatPrivatelyAndKick() throws Exception {
        Peer bob = new Peer(gateway.getPort(), "bob", "secret");
        signedIn();
        ChatPanel room = joinNewRoom("Lobby");
        bob.request(Peer.packet(703, 1, "Lobby"), 1);
        awaitLine(room, "bob has entered");
        fromMenu("List Users");
        assertEquals("alice|bob", items(awaitMenu(33)));
        soft("Back");
        choose("Private Chat");
        // The private-chat picker starts with a manual entry and a separator, followed by the
        // room's users.
        assertEquals("Enter Username|null|alice|bob", items(awaitMenu(31)));
        choose("bob");
        awaitPage(6);
        assertEquals("bob", tab().getMigName());
        // Key -3 steps back to the previous tab, which here is the room.
        key(-3);
        assertEquals(room, tab());
        fromMenu("Kick User");
        awaitMenu(30);
        choose("bob");
        awaitPage(6);
        awaitMessage(bob, "You have been kicked from Lobby by alice");
        bob.close();
    }
}
