/*
 * Checks the chat's rules directly on ChatController, MessageRenderer and MainCanvas, with no
 * gateway traffic. One client is started for the whole class so that MainCanvas has its measuring
 * font and view width. Each test builds a fresh ChatController over a new ContactList3, so tab
 * indices count from that test's own first tab. Wrapped lines are read from the renderer's private
 * lines field by reflection. screenId and the recent-name store are static on MainCanvas, so each
 * screenId assertion depends only on the calls made just before it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The chat's rules: line wrapping in MessageRenderer and tab routing in ChatController. */
public class ClientChatRulesTest {
    /**
     * Static because the client is started once in startPhone and shared by every test.
     */
    private static MainCanvas canvas;
    private ChatController tabs;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = ClientSession.startClient();
    }

    @Before
    public void noTabs() {
        // A new controller has no tabs and currentIndex -1, so getChat(0) is the first tab this
        // test opens.
        tabs = new ChatController(canvas, new ContactList3(canvas));
    }

    private static Vector<?> lines(MessageRenderer chat) throws Exception {
        // The returned Vector is the renderer's own list. The hundred-line test fetches it once
        // and still sees later messages through the same reference.
        return (Vector<?>) ClientSession.field(chat, "lines");
    }

    private static MessageRenderer chat(String username) {
        // The contact also has the name stored under field 57, and the renderer is given the fixed
        // numbers 1 and 1.
        Profile profile = new Profile(username, 1, 1, 0);
        profile.setField(57, username);
        return new MessageRenderer(profile, 1, null, 1);
    }

    @Test
    public void longTextWrapsWithinTheViewAndOnlyTheFirstLineHasTheSender() throws Exception {
        MessageRenderer chat = chat("bob");
        String text = "the quick brown fox jumps over the lazy dog and keeps on running until the end of the line";
        chat.addMessage(1, "bob", text);
        Vector<?> lines = lines(chat);
        assertTrue(lines.size() > 1);
        // The first line takes its colour index from the 1 passed to addMessage.
        assertEquals(1, ((ChatLine) lines.elementAt(0)).colorIndex);
        Font font = MainCanvas.measureGraphics.getFont();
        StringBuilder joined = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            ChatLine line = (ChatLine) lines.elementAt(i);
            // Only the first wrapped line carries the sender as its prefix; continuation lines
            // have a null prefix.
            assertEquals(i == 0 ? "bob" : null, line.prefix);
            // Each line, text plus prefix width, must fit in viewWidth - 17 pixels.
            assertTrue(font.stringWidth(line.text) + line.prefixWidth <= MessageRenderer.viewWidth - 17);
            // The first line's text starts with ': ', as the Info line below shows. substring(1)
            // drops the colon, and each break point's space is put back between continuation
            // lines.
            joined.append(i == 0 ? line.text.substring(1) : " " + line.text);
        }
        // trim removes the space left in front after the colon was dropped, so the rebuilt string
        // must equal the original text.
        assertEquals(text, joined.toString().trim());
    }

    @Test
    public void aWordWiderThanTheViewIsBrokenAndAtMostAHundredLinesAreKept() throws Exception {
        MessageRenderer chat = chat("bob");
        StringBuilder word = new StringBuilder();
        // Eighty w's with no space cannot fit on one line, so the renderer must split inside the
        // word.
        for (int i = 0; i < 80; i++)
            word.append("w");
        chat.addMessage(0, "me", word.toString());
        Vector<?> lines = lines(chat);
        assertTrue(lines.size() > 1);
        StringBuilder joined = new StringBuilder();
        for (Object line : lines) {
            joined.append(((ChatLine) line).text);
            assertTrue(MainCanvas.measureGraphics.getFont().stringWidth(((ChatLine) line).text) + ((ChatLine) line).prefixWidth <= MessageRenderer.viewWidth - 17);
        }
        // Removing every space undoes both the ': ' lead and any spaces at the split points. What
        // remains is the colon plus the 80 unbroken w's.
        assertEquals(":" + word, joined.toString().replace(" ", ""));
        for (int i = 0; i < 120; i++)
            chat.addMessage(0, "me", "line " + i);
        assertEquals(100, lines.size());
        assertTrue(((ChatLine) lines.lastElement()).text.endsWith("line 119"));
    }

    @Test
    public void messagesFindTheirTabByHandleOrRoomAndNewTabsWaitUnseen() throws Exception {
        // The first two messages, both from bob, share one tab (two lines). The third, from
        // zed@msn with type 4, opens a second tab.
        tabs.deliverMessage(1, -1, "hi", 1, "bob", "bob", 1, null);
        tabs.deliverMessage(1, -1, "again", 1, "bob", "bob", 1, null);
        tabs.deliverMessage(1, -1, "msn hi", 4, "zed@msn", "zed@msn", 1, null);
        assertEquals(2, lines(tabs.getChat(0)).size());
        assertEquals("bob", tabs.getChat(0).getUsername());
        // A tab opened by an incoming private message is marked pending and does not become
        // current, so currentIndex stays -1.
        assertTrue(tabs.getChat(0).pending);
        assertEquals(-1, tabs.currentIndex);
        // Field 59 of the MSN tab's contact is set to the handle. The next message from zed@msn
        // then lands in that same tab, giving it two lines.
        tabs.getChat(1).contact.setField(59, "zed@msn");
        tabs.deliverMessage(1, -1, "msn again", 4, "zed@msn", "zed@msn", 1, null);
        assertEquals(2, lines(tabs.getChat(1)).size());

        // A room message (type 3 with room lounge) opens tab 2 and, unlike a private one, makes it
        // current on screen 6. Its welcome line has colour 3.
        tabs.deliverMessage(1, -1, "Welcome to lounge", 1, null, "lounge", 3, "lounge");
        assertEquals(2, tabs.currentIndex);
        assertEquals(6, MainCanvas.screenId);
        assertEquals(3, ((ChatLine) lines(tabs.getChat(2)).elementAt(0)).colorIndex);
        // A member's line in the room shows the member, carol, as prefix, with colour 1.
        tabs.deliverMessage(1, -1, "hello", 1, null, "carol", 3, "lounge");
        ChatLine said = (ChatLine) lines(tabs.getChat(2)).elementAt(1);
        assertEquals("carol", said.prefix);
        assertEquals(1, said.colorIndex);

        // Type 2 messages open group-chat tabs. The join notice in alice's chat is prefixed Group
        // Chat, while dan's message in dan's chat opens tab 4 prefixed dan.
        tabs.deliverMessage(1, -1, "bob has joined", 1, null, "alice's chat", 2, "alice's chat");
        assertEquals("Group Chat", ((ChatLine) lines(tabs.getChat(3)).elementAt(0)).prefix);
        tabs.deliverMessage(1, -1, "hi all", 1, null, "dan", 2, "dan's chat");
        assertEquals("dan", ((ChatLine) lines(tabs.getChat(4)).elementAt(0)).prefix);
        // The room tab, opened as current, is not pending.
        assertFalse(tabs.getChat(2).pending);
    }

    @Test
    public void tabsSwitchWithinTheirBoundsCloseAndTurnIntoAGroupChat() throws Exception {
        // Two openChat calls leave the second, carol's tab (index 1), current.
        tabs.openChat(chat("bob").contact, 1, 1);
        tabs.openChat(chat("carol").contact, 1, 1);
        assertEquals(1, tabs.currentIndex);
        // Argument 2 steps forward and 1 steps back, bounded by -1 and the last tab. From 1:
        // forward stays 1, back gives 0, back gives -1 on screen 10, back stays -1, forward gives
        // 0.
        tabs.switchChat(2);
        assertEquals(1, tabs.currentIndex);
        tabs.switchChat(1);
        tabs.switchChat(1);
        assertEquals(-1, tabs.currentIndex);
        assertEquals(10, MainCanvas.screenId);
        tabs.switchChat(1);
        assertEquals(-1, tabs.currentIndex);
        tabs.switchChat(2);
        // Converting the current tab, bob's at index 0, makes it chat type 2 and clears its
        // username.
        tabs.convertToGroupChat("bob's chat", "bob");
        assertEquals(2, tabs.getChat(0).chatType);
        assertNull(tabs.getChat(0).getUsername());
        // Closing tab 0 moves carol's tab down to index 0 and keeps screen 6. Closing that last
        // tab returns to -1 and screen 10.
        tabs.closeChat();
        assertEquals(0, tabs.currentIndex);
        assertEquals(6, MainCanvas.screenId);
        assertEquals("carol", tabs.getChat(0).getUsername());
        tabs.closeChat();
        assertEquals(-1, tabs.currentIndex);
        assertEquals(10, MainCanvas.screenId);
    }

    @Test
    public void aPresenceChangeWritesAnInfoLineOnlyWhenItDiffers() throws Exception {
        Profile bob = chat("bob").contact;
        // The tab is matched by the id 7 kept in field 53. Presence 1 adds no line, while presence
        // 4 adds an Info line, colour 3, saying bob is away.
        bob.setField(53, "7");
        tabs.openChat(bob, 1, 1);
        tabs.showPresenceChange(7, 1);
        assertEquals(0, lines(tabs.getChat(0)).size());
        tabs.showPresenceChange(7, 4);
        ChatLine info = (ChatLine) lines(tabs.getChat(0)).elementAt(0);
        assertEquals("Info", info.prefix);
        assertEquals(": bob is away", info.text);
        assertEquals(3, info.colorIndex);
    }

    @Test
    public void pastFiveRecentRoomsTheOldestIsDropped() throws Exception {
        // Six names go into the static recent-name store, one more than it keeps.
        for (int i = 1; i <= 6; i++)
            MainCanvas.addRecentName("r" + i);
        // loadRecentNames is private and static, so it is called through reflection with a null
        // receiver.
        Method load = MainCanvas.class.getDeclaredMethod("loadRecentNames");
        load.setAccessible(true);
        // The added ';' closes the last entry, so each name is matched whole as ';rN;'. This way
        // r1 cannot match inside another entry.
        String recent = load.invoke(null) + ";";
        for (int i = 2; i <= 6; i++)
            assertTrue(recent, recent.contains(";r" + i + ";"));
        // r1, the oldest of the six, is the one dropped.
        assertFalse(recent, recent.contains(";r1;"));
    }
}
