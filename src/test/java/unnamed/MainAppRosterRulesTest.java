/*
 * Checks the roster's sort and fold rules directly on the ContactList of one running canvas, with
 * no gateway. Each test starts from three empty groups and inserts contacts directly. It changes
 * presence through updateStatus by contact id and reads rows back through the static itemAt.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The roster's rules: sorting, folding and presence, on the canvas's own roster. */
public class MainAppRosterRulesTest {
    /**
     * Started once for the class, so every test shares this canvas and its roster, which
     * emptyRoster resets.
     */
    private static MainCanvas3 canvas;
    private static ContactList roster;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = MainAppSession.startMainApp();
        roster = (ContactList) MainAppSession.field(canvas, "contactList");
    }

    @Before
    public void emptyRoster() {
        // ContactList keeps its rows statically, so clearing it and resetting showOffline keeps
        // one test's roster out of the next.
        ContactList.clearItems();
        MainCanvas3.showOffline = false;
        group(1, "family");
        group(2, "Work");
        group(3, "Contacts");
    }

    private static void group(int id, String title) {
        roster.insertItem(new ContactItem(new ContactGroup3(title, id, false, 0)), false, false);
    }

    private static ContactDetails contact(int id, int group, String name, int presence) {
        ContactDetails contact = new ContactDetails(name, presence, group, 0);
        // Attribute 53 holds the id that updateStatus finds the contact by.
        contact.setAttribute(53, String.valueOf(id));
        contact.setAttribute(57, name);
        contact.setAttribute(58, String.valueOf(presence));
        roster.insertItem(new ContactItem(contact), false, false);
        return contact;
    }

    /**
     * Gives the titles and names from row 1 on, stopping at the first index itemAt rejects or
     * after row 19.
     */
    private static String rows() {
        StringBuilder rows = new StringBuilder();
        for (int i = 1; i < 20; i++) {
            try {
                ContactItem item = ContactList.itemAt(i);
                rows.append(item.getKind() == 0 ? item.getGroup().title : item.getContactDetails().name).append(' ');
            } catch (ArrayIndexOutOfBoundsException end) {
                break;
            }
        }
        return rows.toString().trim();
    }

    @Test
    public void groupsSortByTitleAndContactsOnlineFirstThenByName() {
        contact(1, 3, "zed", 1);
        contact(2, 3, "Amy", 99);
        contact(3, 3, "bob", 4);
        contact(4, 3, "al", 1);
        contact(5, 2, "boss", 3);
        assertEquals(3, ContactList.itemAt(0).getKind());
        // Groups compare without case, giving Contacts, family, Work, where plain character codes
        // would put Work before family. Within Contacts, al, bob and zed at presence 1 and 4 come
        // first by name, and Amy at 99 comes last.
        assertEquals("Contacts al bob zed Amy family Work boss", rows());
    }

    @Test
    public void aFoldedGroupStaysFoldedOnPresenceAndOpensForANewContact() {
        contact(1, 3, "bob", 1);
        contact(2, 3, "cat", 1);
        roster.setTopIndex(1);
        // Folds Contacts on row 1, and its contacts stay in the rows, marked as folded.
        roster.setCollapsed(true, 1);
        assertEquals(1, ContactList.itemAt(2).getContactDetails().folded);
        assertEquals(1, ContactList.itemAt(3).getContactDetails().folded);
        // bob going to 99 moves him below cat, yet the group stays folded.
        roster.updateStatus(1, 99, -1, -1, -1);
        assertEquals(true, ContactList.itemAt(1).getGroup().collapsed);
        assertEquals("Contacts cat bob family Work", rows());
        assertEquals(1, ContactList.itemAt(3).getContactDetails().folded);
        // A new contact opens the folded group, and all three of its children come out unfolded.
        contact(3, 3, "amy", 1);
        assertEquals(false, ContactList.itemAt(1).getGroup().collapsed);
        assertEquals(3, ContactList.itemAt(1).getGroup().childCount);
        assertEquals("Contacts amy cat bob family Work", rows());
        for (int i = 2; i < 5; i++)
            assertEquals(0, ContactList.itemAt(i).getContactDetails().folded);
    }

    @Test
    public void presenceResortsTheContact() {
        contact(1, 3, "amy", 99);
        contact(2, 3, "bob", 1);
        assertEquals("Contacts bob amy family Work", rows());
        roster.updateStatus(1, 1, -1, -1, -1);
        assertEquals("Contacts amy bob family Work", rows());
        assertEquals(1, ContactList.itemAt(2).getContactDetails().status);
    }

    @Test
    public void anImContactGoingOfflineStaysOnlyWhenOfflineContactsAreShown() {
        ContactDetails msn = new ContactDetails("dan@msn", 1, 3, 0);
        msn.setAttribute(53, "7");
        msn.setAttribute(59, "dan@msn");
        msn.setAttribute(60, "1");
        roster.insertItem(new ContactItem(msn), false, false);
        MainCanvas3.showOffline = true;
        // With offline contacts shown, the IM contact stays at 99. Its presence goes in the third
        // argument, with the second left at -1.
        roster.updateStatus(7, -1, 99, -1, -1);
        assertEquals(99, ContactList.itemAt(MainAppSession.rosterRow("dan@msn")).getContactDetails().status);
        MainCanvas3.showOffline = false;
        // With showOffline off, going online and then back to 99 removes the contact's row.
        roster.updateStatus(7, -1, 1, -1, -1);
        roster.updateStatus(7, -1, 99, -1, -1);
        assertEquals(-1, MainAppSession.rosterRow("dan@msn"));
    }
}
