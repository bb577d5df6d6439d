/*
 * Signs alice in, creates a chat room with bob joining over his own connection, and then checks
 * the user list, a private chat opened from it and a kick. Each step waits on canvas state, so the
 * steps must run in the order the screens appear.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.key;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainAppRoomUsersTest extends MainAppSession {

    @Test
    public void listUsersChatPrivatelyAndKick() throws Exception {
        Peer bob = new Peer(gateway.getPort(), "bob", "secret");
        signedIn();
        createAndJoin("den");
        // bob's request names the room, and the entered line that follows shows he is in it before
        // the user list is read.
        bob.request(Peer.packet(703, 1, "den"), 1);
        awaitChat("bob has entered");

        menu("List Users");
        ListMenu users = select("bob");
        assertEquals("List Users", users.title);
        assertEquals("alice", users.getItemText(0));
        soft("Back");
        choose("Private Chat");
        choose("bob");
        waitFor("a chat with bob", () -> MainCanvas3.screenState == 6 && "bob".equals(canvas.chatView.getChat(canvas.chatView.selected).getUsername()));
        key(-3);
        waitFor("the room tab", () -> "den".equals(canvas.chatView.getChat(canvas.chatView.selected).label));
        menu("Kick User");
        choose("bob");
        // Reads bob's incoming packets until one carries the kick text, skipping any that reach
        // him first.
        while (!"You have been kicked from den by alice".equals(bob.await(500).getString(8)))
            ;
        awaitChat("den: bob has been kicked by alice");
    }
}
