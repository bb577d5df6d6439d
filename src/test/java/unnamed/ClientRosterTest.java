/*
 * Signs alice in with bob as a mutual friend and fifteen more contacts. It then checks the
 * roster's number keys, the folding of the Contacts group and a live presence change sent by bob.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.key;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class ClientRosterTest extends ClientSession {

    @Test
    public void groupsFoldTheKeysScrollAndPresenceIsShown() throws Exception {
        Peer bob = friend("bob", "secret");
        Peer alice = new Peer(gateway.getPort(), "alice", "secret");
        for (int i = 10; i < 25; i++)
            alice.request(Peer.packet(405, 3, "m" + i, 8, "04" + i), 402);
        alice.close();
        signedIn();
        int last = rosterRow("m24");
        assertEquals(2, rosterRow("bob"));
        assertEquals(1, ContactList3.getEntry(2).getContact().status);
        assertEquals(99, ContactList3.getEntry(last).getContact().status);

        // '7' jumps to the last row and '1' to row 0. '9' pages to a row strictly between bob's
        // and the last, and '3' moves the selection to the current top row.
        key('7');
        assertEquals(last, ContactList3.getSelectedIndex());
        key('1');
        assertEquals(0, ContactList3.getSelectedIndex());
        key('9');
        int page = ContactList3.getSelectedIndex();
        assertTrue(page > 2 && page < last);
        key('3');
        assertEquals(ContactList3.topIndex, ContactList3.getSelectedIndex());

        focusRow("Contacts");
        menu("Collapse");
        waitFor("the group folded", () -> ContactList3.getEntry(1).getGroup().collapsed);
        assertEquals(1, ContactList3.getEntry(2).getContact().folded);
        // With every contact folded, moving down from the group row lands on row 0.
        key(-2);
        assertEquals(0, ContactList3.getSelectedIndex());
        focusRow("Contacts");
        menu("Expand");
        waitFor("the group open", () -> ContactList3.getEntry(2).getContact().folded == 0);
        key(-2);
        assertEquals(2, ContactList3.getSelectedIndex());

        // Bob's packet 600 carries byte 4 in field 1, and the roster must show that value as his
        // status.
        bob.send(Peer.packet(600, 1, (byte) 4));
        waitFor("bob away", () -> ContactList3.getEntry(rosterRow("bob")).getContact().status == 4);
    }
}
