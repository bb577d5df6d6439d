/*
 * Signs alice in with bob as a friend and fifteen more contacts, then checks the focus keys,
 * folding of the Contacts group and a presence change. The extra contacts are sent from alice's
 * own peer session before the phone connects, so the roster is long enough to scroll.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.key;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainAppRosterTest extends MainAppSession {

    @Test
    public void groupsFoldTheKeysScrollAndPresenceIsShown() throws Exception {
        Peer bob = friend("bob", "secret");
        Peer alice = new Peer(gateway.getPort(), "alice", "secret");
        // Adds m10 to m24, each with the number "04" followed by its index.
        for (int i = 10; i < 25; i++)
            alice.request(Peer.packet(405, 3, "m" + i, 8, "04" + i), 402);
        alice.close();
        signedIn();
        // m24 at 99 is the last row, while bob at 1 comes first under Contacts on row 2.
        int last = rosterRow("m24");
        assertEquals(2, rosterRow("bob"));
        assertEquals(1, ContactList.itemAt(2).getContactDetails().status);
        assertEquals(99, ContactList.itemAt(last).getContactDetails().status);

        key('7');
        assertEquals(last, ContactList.getFocusIndex());
        key('1');
        assertEquals(0, ContactList.getFocusIndex());
        key('9');
        int page = ContactList.getFocusIndex();
        // Key 9 pages down to a row strictly between bob and the last row.
        assertTrue(page > 2 && page < last);
        key('3');
        assertEquals(ContactList.topIndex, ContactList.getFocusIndex());

        focusRow("Contacts");
        menu("Collapse");
        waitFor("the group folded", () -> ContactList.itemAt(1).getGroup().collapsed);
        assertEquals(1, ContactList.itemAt(2).getContactDetails().folded);
        // Down from the folded group lands on row 0, not on one of its folded contacts.
        key(-2);
        assertEquals(0, ContactList.getFocusIndex());
        focusRow("Contacts");
        menu("Expand");
        waitFor("the group open", () -> ContactList.itemAt(2).getContactDetails().folded == 0);
        key(-2);
        assertEquals(2, ContactList.getFocusIndex());

        bob.send(Peer.packet(600, 1, (byte) 4));
        waitFor("bob away", () -> ContactList.itemAt(rosterRow("bob")).getContactDetails().status == 4);
    }
}
