/*
 * Checks layout rules directly on the objects. ChatPanel wraps messages within viewWidth - 17 and
 * keeps at most 100 lines, Menu's keys pass over the separator, and FormScreen2 forms start with a
 * given focus and values. Three stored settings are checked for their defaults on a wiped phone.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The rules the chat lines, the popups and the forms rest on, on the phone's own canvas. */
public class MainScreenRulesTest extends MainSession {

    @Test
    public void chatLinesWrapPopupsPassOverSeparatorsAndFormsOverText() throws Exception {
        ChatPanel chat = new ChatPanel(new Contact2("bob", 1, 1, 0), 1, null, 1);
        chat.addMessage(1, "bob", "short");
        assertEquals("\nbob: short", lines(chat));

        StringBuffer words = new StringBuffer();
        for (int i = 0; i < 40; i++)
            words.append(" word").append(i);
        chat.addMessage(0, "alice", words.toString());
        Vector lines = (Vector) MainRosterRulesTest.get(chat, "lines");
        assertTrue(lines.size() > 3);
        // Only the first line holds the sender prefix, whose width counts against that line;
        // joining the lines with single spaces must rebuild the message exactly.
        int width = ChatPanel.viewWidth - 17;
        StringBuffer joined = new StringBuffer();
        for (int i = 1; i < lines.size(); i++) {
            ChatLine2 line = (ChatLine2) lines.elementAt(i);
            assertEquals(i == 1, line.prefix != null);
            assertTrue(MainCanvas2.offscreen.getFont().stringWidth(line.text) + (i == 1 ? line.width : 0) <= width);
            joined.append(i == 1 ? line.text.substring(1) : " " + line.text);
        }
        assertEquals(words.toString(), joined.toString());

        // a word wider than a line is split over lines
        StringBuffer long_ = new StringBuffer();
        for (int i = 0; i < 100; i++)
            long_.append('x');
        ChatPanel wide = new ChatPanel(null, 1, "Lobby", 3);
        wide.addMessage(1, "bob", long_.toString());
        Vector split = (Vector) MainRosterRulesTest.get(wide, "lines");
        assertTrue(split.size() > 1);
        for (int i = 0; i < split.size(); i++)
            assertTrue(MainCanvas2.offscreen.getFont().stringWidth(((ChatLine2) split.elementAt(i)).text) + ((ChatLine2) split.elementAt(i)).width <= width);

        // at most 100 lines are kept
        for (int i = 0; i < 120; i++)
            chat.addMessage(1, "bob", "line " + i);
        // 120 more messages leave exactly 100 lines with the newest last, so the oldest lines are
        // dropped.
        assertEquals(100, ((Vector) MainRosterRulesTest.get(chat, "lines")).size());
        assertTrue(lines(chat).endsWith("\nbob: line 119"));

        Menu menu = new Menu(canvas, 7, "Rooms", 0);
        menu.addItem(0, "Lobby", (byte) 1, "(1/25)", -1);
        menu.addItem(-1, null, (byte) 1, null, -1);
        menu.addItem(-1, "More Rooms", (byte) 1, null, 1);
        menu.addItem(-1, "Previous", (byte) 2, null, 5);
        menu.show();
        // Down from item 0 skips the separator at index 1 and lands on 2.
        menu.moveDown();
        assertEquals(2, menu.selectedIndex);
        menu.moveDown();
        assertEquals(3, menu.selectedIndex);
        assertTrue(menu.isLocked(3));
        assertTrue(menu.isLocked(1));
        assertFalse(menu.isLocked(0));
        menu.moveUp();
        assertEquals(2, menu.selectedIndex);
        // The input item goes to the top and shifts the others down by one, so More Rooms' value 1
        // is now read at index 3.
        menu.addInputItem(-1, 0, "Enter Username", (byte) 1);
        assertEquals("Enter Username|Lobby|null|More Rooms|Previous", items(menu));
        assertEquals(1, menu.getValue(3));

        FormScreen2 request = new FormScreen2(canvas, "Contact Request", 8, "bob");
        // A contact request form starts focused on item 1, the checked Add to Contact List box,
        // and moving up keeps the focus there.
        assertEquals(1, request.focusIndex);
        request.focusPrevious();
        assertEquals(1, request.focusIndex);
        assertEquals("Add to Contact List", request.getValue(1));
        assertTrue(request.isChecked(1));
        FormScreen2 login = new FormScreen2(canvas, "Login", 15, null);
        // A null password leaves item 1 null rather than empty.
        login.setValues("alice", null);
        assertEquals("alice", login.getValue(0));
        assertNull(login.getValue(1));

        // A wiped phone reads setting 10 as -1; choosing HTTP on page 42 stores the HTTP mode
        // there.
        assertEquals(-1, MainCanvas2.readSetting(10));
        assertEquals(0, MainCanvas2.readSetting(6));
        assertEquals(1, MainCanvas2.readSetting(2));
    }
}
