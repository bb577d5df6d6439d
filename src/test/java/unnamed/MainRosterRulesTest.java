/*
 * Builds a roster by hand on the canvas's ContactList4 while holding its lock, and checks
 * ordering, group counts, status updates, collapsing and removal. It then feeds ChatController2
 * incoming messages to see which tab each one lands in and how the tab selection moves.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Test;

/** The rules the roster and the chat tabs rest on, on the phone's own canvas. */
public class MainRosterRulesTest extends MainSession {

    /**
     * Reads a private field by reflection; only fields declared on the object's own class are
     * found. Other tests reuse it.
     */
    static Object get(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /**
     * Inserts a contact whose status and migStatus both equal status, with the given id and group,
     * and returns it for later checks.
     */
    private static Contact2 person(ContactList4 roster, String name, int status, int id, int group) {
        Contact2 contact = new Contact2(name, status, group, 0);
        contact.id = id;
        contact.migName = name;
        contact.migStatus = (byte) status;
        roster.insertItem(new ItemHolder2(contact), false, false);
        return contact;
    }

    private static String rows() {
        StringBuffer rows = new StringBuffer();
        // Walks the rows from 1 until itemAt throws, writing the group's name for kind 0 and the
        // contact's name otherwise.
        for (int i = 1; row(i) != null; i++)
            rows.append(i > 1 ? "|" : "").append(row(i).getKind() == 0 ? row(i).asGroup().name : row(i).asContact().name);
        return rows.toString();
    }

    private static ItemHolder2 row(int i) {
        try {
            return ContactList4.itemAt(i);
        } catch (ArrayIndexOutOfBoundsException end) {
            return null;
        }
    }

    @Test
    public void rosterSortingCollapsingPresenceAndTabs() throws Exception {
        ContactList4 roster = (ContactList4) get(canvas, "roster");
        ContactGroup2 friends = new ContactGroup2("Friends", 1, false, 0);
        synchronized (roster) {
            roster.insertItem(new ItemHolder2(new ContactGroup2("Work", 2, false, 0)), false, false);
            roster.insertItem(new ItemHolder2(friends), false, false);
            roster.insertItem(new ItemHolder2(new ContactGroup2("album", 3, false, 0)), false, false);
            person(roster, "zoe", 1, 1, 1);
            Contact2 bob = person(roster, "Bob", 99, 2, 1);
            person(roster, "amy", 99, 3, 1);
            person(roster, "carl", 4, 4, 1);
            person(roster, "dan", 1, 5, 2);
            // online and away first, each part by name whatever the case; groups by name too
            assertEquals("album|Friends|carl|zoe|amy|Bob|Work|dan", rows());
            assertEquals(4, friends.contactCount);

            // Bob (id 2) takes status 1, so he moves up among the present contacts: Bob, carl,
            // zoe.
            roster.updateStatus(2, 1, -1, -1, -1);
            assertEquals("album|Friends|Bob|carl|zoe|amy|Work|dan", rows());
            assertEquals(1, bob.status);

            // collapsing marks the group's contacts, and the keys pass over them
            roster.selectIndex(2);
            // With Friends at row 2 collapsed and selected, one step down skips its four contacts
            // and lands on Work at row 7, and one step up returns to it.
            roster.setGroupCollapsed(true, 2);
            assertTrue(friends.collapsed);
            assertEquals(1, ContactList4.itemAt(6).asContact().hidden);
            roster.moveDown();
            assertEquals(7, ContactList4.getSelectedIndex());
            roster.moveUp();
            assertEquals(2, ContactList4.getSelectedIndex());
            roster.setGroupCollapsed(false, 2);
            roster.moveDown();
            assertEquals(3, ContactList4.getSelectedIndex());

            // an IM-only contact going offline leaves the roster unless offline contacts are shown
            Contact2 im = new Contact2("eve@msn", 1, 2, 0);
            im.id = 6;
            im.msnName = "eve@msn";
            im.msnStatus = 1;
            roster.insertItem(new ItemHolder2(im), false, false);
            MainCanvas2.showOffline = true;
            // With showOffline on, eve (id 6) stays at status 99; with it off, going to 1 and then
            // to 99 removes her row.
            roster.updateStatus(6, -1, 99, -1, -1);
            assertEquals(99, contact("eve@msn").status);
            MainCanvas2.showOffline = false;
            roster.updateStatus(6, -1, 1, -1, -1);
            roster.updateStatus(6, -1, 99, -1, -1);
            assertNull(contact("eve@msn"));

            roster.removeItem(new ItemHolder2(bob));
            // Removing Bob drops Friends' count from 4 to 3; substring(6) cuts the leading
            // "album|".
            assertEquals(3, friends.contactCount);
            assertEquals("Friends|Work", names(roster.getGroups()).substring(6));
        }

        // incoming messages: a private one by its sender, a room one by its title, which takes the focus
        ChatController2 tabs = canvas.chatTabs;
        // Both messages from bob go to the first tab, which stays pending until it is selected.
        tabs.addMessage(1, -1, "hi", 1, "bob", "bob", 1, null);
        tabs.addMessage(1, -1, "again", 1, "bob", "bob", 1, null);
        assertEquals("\nbob: hi\nbob: again", lines(tabs.getItem(0)));
        assertTrue(tabs.getItem(0).pending);
        // A room message (type 3) opens a tab titled Lobby and selects it at index 1.
        tabs.addMessage(1, -1, "Welcome", 1, null, "Lobby", 3, "Lobby");
        assertEquals(1, tabs.selected);
        assertEquals("Lobby", tabs.getItem(1).title);
        tabs.addMessage(1, -1, "hi all", 1, null, "dan", 2, "dan's chat");
        assertEquals("\ndan: hi all", lines(tabs.getItem(2)));
        // From tab 1 this goes to tab 0 and clears its pending mark; two more calls end with no
        // tab selected (-1) and the roster page 10 showing.
        tabs.moveSelection(1);
        assertEquals(0, tabs.selected);
        assertFalse(tabs.getItem(0).pending);
        tabs.moveSelection(1);
        tabs.moveSelection(1);
        assertEquals(-1, tabs.selected);
        assertEquals(10, MainCanvas2.currentPage);
    }

    private static String names(Vector groups) {
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < groups.size(); i++)
            names.append(i > 0 ? "|" : "").append(((ContactGroup2) groups.elementAt(i)).name);
        return names.toString();
    }

}
