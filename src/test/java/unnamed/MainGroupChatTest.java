/*
 * Drives alice from a private chat with bob into a group chat. Inviting dave renames the tab
 * "alice's chat" and sets its type to 2, and a second invite brings carol in with different
 * wording. The contact-list picker then lists participants in the order they joined, and closing
 * the chat returns to the roster while bob is told that alice left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.soft;

import org.junit.Test;

public class MainGroupChatTest extends MainSession {

    /**
     * Adds dave to the usual accounts so that alice has three other users to invite.
     */
    protected String[] accounts() {
        return new String[] { "alice:secret:0411000111:12.34", "bob:secret:0422000222", "carol:pw", "dave:pw" };
    }

    @Test
    public void inviteIntoAGroupChatListAndAddItsUsersThenClose() throws Exception {
        Peer bob = friend("bob", "secret");
        Peer carol = friend("carol", "pw");
        Peer dave = friend("dave", "pw");
        signedIn();
        ChatPanel chat = openChat("bob");
        fromMenu("Invite User");
        assertEquals("bob|carol|dave", items(awaitMenu(32)));
        choose("dave");
        awaitPage(6);
        assertEquals("alice's chat", chat.title);
        assertEquals(2, chat.chatType);
        assertEquals("alice's chat", bob.await(750).getString(1));
        awaitMessage(dave, "alice has invited you to a group chat with bob");

        fromMenu("Invite User");
        choose("carol");
        awaitPage(6);
        awaitMessage(carol, "alice has invited you to alice's chat");

        fromMenu("Add to Contact List");
        assertEquals("bob|dave|carol", items(awaitMenu(35)));
        choose("carol");
        awaitPage(4);
        assertEquals("carol", value("Username"));
        soft("Back");
        awaitPage(6);

        fromMenu("Close Chat");
        awaitPage(10);
        awaitMessage(bob, "alice has left");
        bob.close();
        carol.close();
        dave.close();
    }
}
