/*
 * Runs one group chat across four accounts. fourUsers swaps in a gateway that knows alice, bob,
 * carol and dave. The test opens carol's private chat and invites bob, which turns the tab into a
 * group chat named alice's chat. It then invites dave, writes to everyone, adds bob from the
 * members list, and closes the chat, which carol sees as alice leaving.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.enter;
import static unnamed.Phone.key;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Before;
import org.junit.Test;

import gateway.Gateway;

public class ClientGroupChatTest extends ClientSession {

    @Before
    public void fourUsers() throws Exception {
        // The gateway the base class set up is closed before its replacement starts. Port 0 binds
        // any free port, which Peers read through gateway.getPort().
        gateway.close();
        // Each entry is colon-separated username and password; alice's also carries the mobile
        // number and balance seen in other tests.
        gateway = Gateway.start(0, "alice:secret:0411000111:12.34", "bob:secret", "carol:pw", "dave:pw");
    }

    @Test
    public void inviteTalkListAddAndClose() throws Exception {
        Peer bob = friend("bob", "secret");
        Peer carol = friend("carol", "pw");
        Peer dave = friend("dave", "pw");
        signedIn();
        focusRow("carol");
        // Key -5 on carol's focused row opens her chat on screen 6.
        key(-5);
        awaitScreen(6);
        menu("Invite User");
        choose("bob");
        // Inviting bob turns the current tab into chat type 2.
        waitFor("a group chat", () -> canvas.chatController.getChat(canvas.chatController.currentIndex).chatType == 2 && canvas.screenState == 0);
        String name = canvas.chatController.getChat(canvas.chatController.currentIndex).roomName;
        assertEquals("alice's chat", name);
        // carol is sent a 750 packet whose field 1 names the new room.
        assertEquals(name, carol.await(750).getString(1));
        awaitMessage(bob, "has invited you");
        menu("Invite User");
        choose("dave");
        awaitMessage(dave, "has invited you");
        soft("Write");
        enter("hello all");
        awaitMessage(bob, "hello all");
        awaitMessage(dave, "hello all");
        menu("Add to Contact List");
        // waitFor returns the lambda's non-null result, here the shown member menu once it lists
        // dave.
        MenuScreen members = waitFor("the members", () -> shown() != null && row(shown(), "dave") >= 0 ? shown() : null);
        // The signed-in user, alice, is not offered in her own member list.
        assertEquals(-1, row(members, "alice"));
        choose("bob");
        awaitScreen(4);
        // Choosing bob opens form screen 4 with his username in the first field.
        assertEquals("bob", canvas.currentForm.getValue(0));
        soft("Back");
        awaitScreen(6);
        menu("Close Chat");
        waitFor("the roster", () -> MainCanvas.screenId == 10 && canvas.screenState == 0);
        awaitMessage(carol, "alice has left");
    }
}
