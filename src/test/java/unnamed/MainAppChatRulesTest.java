/*
 * Tests the chat window's line rules directly on ChatSession and the shared canvas, without a
 * server. Each case adds messages, then reads the session's private "lines" vector by reflection
 * and checks each line's prefix, text and width. The canvas is started once for the class, so tabs
 * and contacts added by one test stay for the rest. The last test reads the saved recent-room list
 * through a private static loader.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The chat window's rules: wrapping lines, keeping the history, and presence lines. */
public class MainAppChatRulesTest {
    /**
     * Shared by every test; startPhone sets it once before any test runs.
     */
    private static MainCanvas3 canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = MainAppSession.startMainApp();
    }

    /**
     * Builds a fresh session for the sender and adds each message in order. It then returns the
     * session's own line vector, so later changes to the session show in it.
     */
    private static Vector<ChatLine3> lines(String sender, String... messages) throws Exception {
        ChatSession chat = new ChatSession(new ContactDetails(sender, 1, 1, 0), 1, null, 1);
        for (String message : messages)
            chat.addMessage(1, sender, message);
        return (Vector<ChatLine3>) MainAppSession.field(chat, "lines");
    }

    /**
     * Joins line texts with no separator, so pieces of a word cut across lines join back exactly.
     */
    private static String text(Vector<ChatLine3> lines) {
        StringBuilder text = new StringBuilder();
        for (ChatLine3 line : lines)
            text.append(line.text);
        return text.toString();
    }

    @Test
    public void aShortMessageIsOneLineAfterItsSender() throws Exception {
        // Leading and trailing spaces are dropped, and the text starts with ": " after the sender.
        // The sender name is kept apart as the prefix, and width holds the name's pixel width in
        // the measuring font.
        Vector<ChatLine3> lines = lines("bob", "  hi there ");
        assertEquals(1, lines.size());
        assertEquals("bob", lines.get(0).prefix);
        assertEquals(": hi there", lines.get(0).text);
        assertEquals(MainCanvas3.measureGraphics.getFont().stringWidth("bob"), lines.get(0).width);
    }

    @Test
    public void aLongMessageWrapsAtSpacesWithinTheWidth() throws Exception {
        String message = "the quick brown fox jumps over the lazy dog and then runs all the way back home again";
        Vector<ChatLine3> lines = lines("bob", message);
        assertTrue(lines.size() > 2);
        Font font = MainCanvas3.measureGraphics.getFont();
        for (int i = 0; i < lines.size(); i++) {
            assertEquals(i == 0 ? "bob" : null, lines.get(i).prefix);
            // Each line must fit innerWidth minus 17 pixels. Only the first line adds the prefix
            // width, since later lines have no prefix.
            assertTrue(font.stringWidth(lines.get(i).text) + (i == 0 ? lines.get(i).width : 0) <= ChatSession.innerWidth - 17);
        }
        // The lines are joined with a single space because wrapping drops the space at each break.
        // The joined text must equal ": " plus the message.
        StringBuilder joined = new StringBuilder(lines.get(0).text);
        for (int i = 1; i < lines.size(); i++)
            joined.append(' ').append(lines.get(i).text);
        assertEquals(": " + message, joined.toString());
    }

    @Test
    public void aWordLongerThanALineIsCutIntoPieces() throws Exception {
        String word = "abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789";
        Vector<ChatLine3> lines = lines("bob", word);
        assertTrue(lines.size() > 1);
        // A word with no spaces is cut mid-word, so the pieces join with nothing between them.
        assertEquals(": " + word, text(lines));
        for (ChatLine3 line : lines)
            assertTrue(MainCanvas3.measureGraphics.getFont().stringWidth(line.text) + line.width <= ChatSession.innerWidth - 17);
    }

    @Test
    public void theFirstMessageOfANewGroupChatIsCreditedToItsSender() throws Exception {
        // A message for a group chat that has no tab yet opens one with the given label. The loop
        // below finds that tab by label.
        canvas.chatView.receiveMessage(1, -1, "hi all", 1, null, "dan", 2, "dan's chat");
        ChatSession chat = canvas.chatView.getChat(0);
        for (int i = 1; !"dan's chat".equals(chat.label); i++)
            chat = canvas.chatView.getChat(i);
        assertEquals("dan", ((Vector<ChatLine3>) MainAppSession.field(chat, "lines")).get(0).prefix);
    }

    @Test
    public void theHistoryKeepsTheLastHundredLines() throws Exception {
        String[] messages = new String[120];
        for (int i = 0; i < messages.length; i++)
            messages[i] = "line " + i;
        Vector<ChatLine3> lines = lines("bob", messages);
        assertEquals(100, lines.size());
        assertEquals(": line 20", lines.get(0).text);
        assertEquals(": line 119", lines.get(99).text);
    }

    @Test
    public void aPresenceLineOnlyWhenThePresenceChanges() throws Exception {
        ContactDetails bob = new ContactDetails("bob", 1, 1, 0);
        bob.setAttribute(53, "5");
        bob.setAttribute(57, "bob");
        canvas.chatView.upsertContact(bob, 1, 1);
        // The first status set for the contact adds no line.
        canvas.setContactStatus(5, 1);
        ChatSession chat = canvas.chatView.getChat(canvas.chatView.selected);
        Vector<ChatLine3> lines = (Vector<ChatLine3>) MainAppSession.field(chat, "lines");
        assertEquals(0, lines.size());
        // A change to status 4 adds an "Info" line saying bob is away.
        canvas.setContactStatus(5, 4);
        assertEquals("Info", lines.get(0).prefix);
        assertEquals(": bob is away", lines.get(0).text);
        // A status for 6 adds nothing to bob's chat, so the count stays at 1.
        canvas.setContactStatus(6, 3);
        assertEquals(1, lines.size());
    }

    @Test
    public void pastFiveRecentRoomsTheOldestIsDropped() throws Exception {
        // Six rooms are remembered in turn, one more than the five kept, so r1, the oldest, must
        // be gone.
        for (int i = 1; i <= 6; i++)
            MainCanvas3.rememberRecentRoom("r" + i);
        Method load = MainCanvas3.class.getDeclaredMethod("loadRecentRooms");
        load.setAccessible(true);
        // Appending ";" lets the last name also match the ";rN;" pattern.
        String recent = load.invoke(null) + ";";
        for (int i = 2; i <= 6; i++)
            assertTrue(recent, recent.contains(";r" + i + ";"));
        assertFalse(recent, recent.contains(";r1;"));
    }
}
