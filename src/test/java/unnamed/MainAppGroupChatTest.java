/*
 * Has alice invite carol into her private chat with bob, which turns it into a group chat named
 * "alice's chat". It then checks messages, carol leaving, a second invite, the Add to Contact List
 * picker and closing the chat. Packets from bob and carol go to the group by its label in field 4.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainAppGroupChatTest extends MainAppSession {

    @Test
    public void inviteListAddAndClose() throws Exception {
        Peer bob = friend("bob", "secret");
        Peer carol = friend("carol", "pw");
        signedIn();
        chatWith("bob");
        menu("Invite User");
        choose("carol");
        // Inviting a third user raises the selected tab to level 2 and labels it after alice.
        waitFor("a group chat", () -> canvas.chatView.getChat(canvas.chatView.selected).level == 2 && canvas.menuState == 0);
        assertEquals("alice's chat", canvas.chatView.getChat(canvas.chatView.selected).label);
        // bob must receive a type-750 packet naming alice in field 2.
        assertEquals("alice", bob.await(750).getString(2));
        carol.send(Peer.packet(500, 1, (byte) 1, 2, "carol", 3, (byte) 2, 4, "alice's chat", 8, "hi all"));
        awaitChat("carol: hi all");
        // carol's type-753 request on the chat name makes a "carol has left" line appear.
        carol.request(Peer.packet(753, 1, "alice's chat"), 1);
        awaitChat("carol has left");
        menu("Invite User");
        choose("carol");
        // Inviting again sends carol an invitation text, which the loop waits for among her
        // type-500 packets.
        while (!"alice has invited you to alice's chat".equals(carol.await(500).getString(8)))
            ;

        menu("Add to Contact List");
        ListMenu users = select("carol");
        // The picker lists the chat's users but not alice.
        assertEquals(-1, row(users, "alice"));
        soft("Select");
        awaitScreen(4);
        // Picking carol opens the add form, screen 4, with her name already in its first field.
        assertEquals("carol", canvas.screen.getItemValue(0));
        soft("Back");
        awaitScreen(6);
        menu("Close Chat");
        waitFor("the roster", () -> MainCanvas3.screenState == 10 && canvas.menuState == 0);
        // Closing the group chat tells bob that alice has left.
        while (!"alice has left".equals(bob.await(500).getString(8)))
            ;
    }
}
