/*
 * Checks ContactList3's ordering, folding and presence rules directly, without signing in. One
 * client is started for the whole class. Each test builds a new ContactList3 on its canvas and
 * inserts groups and contacts through add(). It then reads the static roster back through rows(),
 * rosterRow and the selection index.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import static unnamed.ClientSession.rosterRow;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The roster's rules, on variant A's own ContactList3 beside a started Client. */
public class ClientRosterRulesTest {
    private static MainCanvas canvas;
    private ContactList3 roster;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = ClientSession.startClient();
    }

    @Before
    public void emptyRoster() {
        roster = new ContactList3(canvas);
        // Reset before each test because the presence test turns showOffline on.
        MainCanvas.showOffline = false;
    }

    /**
     * Passes name, presence and group to the constructor and also stores id, name and presence as
     * text in fields 53, 57 and 58.
     */
    private static Profile contact(int id, String name, int group, int presence) {
        Profile profile = new Profile(name, presence, group, 0);
        profile.setField(53, "" + id);
        profile.setField(57, name);
        profile.setField(58, "" + presence);
        return profile;
    }

    private void add(Object entry) {
        // Anything that is not a Profile is cast to ContactGroup, so any other type fails with
        // ClassCastException.
        roster.insertEntry(entry instanceof Profile ? new ItemHolder((Profile) entry) : new ItemHolder((ContactGroup) entry), false, false);
    }

    private static String rows() {
        StringBuilder text = new StringBuilder();
        try {
            // Starts at row 1, leaving row 0 out, and stops when getEntry throws past the last
            // row. Groups print in brackets and contacts by name, separated by spaces.
            for (int i = 1; ; i++) {
                ItemHolder item = ContactList3.getEntry(i);
                text.append(item.getType() == 0 ? "[" + item.getGroup().name + "]" : item.getContact().name).append(' ');
            }
        } catch (ArrayIndexOutOfBoundsException end) {
            return text.toString().trim();
        }
    }

    @Test
    public void groupsSortByLabelAndContactsOnlineFirstThenByName() {
        add(new ContactGroup("work", 2, false, 0));
        add(new ContactGroup("Family", 1, false, 0));
        add(contact(1, "zoe", 1, 1));
        add(contact(2, "adam", 1, 99));
        add(contact(3, "Bea", 1, 4));
        add(contact(4, "carl", 2, 99));
        add(contact(5, "Ann", 1, 99));
        // Worked order: Family sorts before work. Within Family, Bea (4) and zoe (1) come first by
        // name, then the presence-99 contacts adam before Ann. That shows names compare without
        // case, since plain ordering would put "Ann" first.
        assertEquals("[Family] Bea zoe adam Ann [work] carl", rows());
        assertEquals(4, ContactList3.getEntry(1).getGroup().contactCount);
        roster.computeVisibleRange();
        ItemHolder last = ContactList3.getEntry(ContactList3.getSelectedIndex());
        roster.removeEntry(ContactList3.getEntry(rosterRow("zoe")));
        assertEquals(3, ContactList3.getEntry(1).getGroup().contactCount);
        // Removing zoe lowers Family's count from 4 to 3, while the selection stays on the very
        // same holder.
        assertSame(last, ContactList3.getEntry(ContactList3.getSelectedIndex()));
    }

    @Test
    public void aCollapsedGroupHidesItsContactsFromTheCursor() {
        add(new ContactGroup("Family", 1, false, 0));
        add(contact(1, "ann", 1, 1));
        add(contact(2, "bea", 1, 1));
        add(new ContactGroup("work", 2, false, 0));
        roster.setTopIndex(1);
        roster.setCollapsed(true, 1);
        assertTrue(ContactList3.getEntry(1).getGroup().collapsed);
        // The folded contact keeps its row and only the cursor skips it, so selectNext from Family
        // lands on work.
        assertEquals(1, ContactList3.getEntry(2).getContact().folded);
        roster.selectNext();
        assertEquals(rosterRow("work"), ContactList3.getSelectedIndex());
        roster.selectPrevious();
        assertEquals(1, ContactList3.getSelectedIndex());
        roster.setCollapsed(false, 1);
        roster.selectNext();
        assertEquals(rosterRow("ann"), ContactList3.getSelectedIndex());
    }

    @Test
    public void presenceReSortsAndAnOfflineImOnlyContactShowsOnlyWithShowOffline() {
        add(new ContactGroup("Contacts", 1, false, 0));
        add(contact(1, "ann", 1, 99));
        add(contact(2, "bea", 1, 99));
        // Gives bea (id 2) presence 1, which moves her ahead of ann, who is still at 99.
        roster.updateStatusIcons(2, 1, -1, -1, -1);
        assertEquals("[Contacts] bea ann", rows());
        assertEquals(1, ContactList3.getEntry(rosterRow("bea")).getContact().status);

        Profile msn = new Profile("zed@msn", 1, 1, 0);
        msn.setField(53, "3");
        msn.setField(59, "zed@msn");
        msn.setField(60, "1");
        add(msn);
        // Setting zed's presence to 99 while showOffline is false drops the row entirely, so zed
        // is added again before showOffline is turned on.
        roster.updateStatusIcons(3, -1, 99, -1, -1);
        assertEquals(-1, rosterRow("zed@msn"));
        add(msn);
        MainCanvas.showOffline = true;
        roster.updateStatusIcons(3, -1, 99, -1, -1);
        assertEquals(99, ContactList3.getEntry(rosterRow("zed@msn")).getContact().status);
        // Filtering by network 1 removes zed's row again, even with showOffline on.
        roster.filterByNetwork(1);
        assertEquals(-1, rosterRow("zed@msn"));
    }
}
