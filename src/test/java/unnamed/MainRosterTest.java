/*
 * Seeds alice's roster with bob as a mutual friend, carol, and the numbered contacts m10 to m29,
 * then checks presence and the roster keys. '7' jumps to the last row and '1' to the top, while
 * '9' and '3' page down and up. The Collapse menu item folds the group, and key -5 unfolds it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.key;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainRosterTest extends MainSession {

    @Test
    public void presenceSortingCollapsingAndTheScrollingKeys() throws Exception {
        Peer bob = friend("bob", "secret");
        Peer alice = new Peer(gateway.getPort(), "alice", "secret");
        alice.request(Peer.packet(405, 12, "carol"), 402);
        for (int i = 10; i < 30; i++)
            alice.request(Peer.packet(405, 8, "04990000" + i, 3, "m" + i), 402);
        alice.close();
        signedIn();
        waitFor("carol", () -> contact("carol"));
        assertEquals(1, contact("bob").status);
        assertEquals(99, contact("carol").status);
        assertTrue(row("bob") < row("carol") && row("carol") < row("m10"));
        bob.send(Peer.packet(600, 1, (byte) 4));
        waitFor("bob away", () -> contact("bob") != null && contact("bob").status == 4);

        int last = row("m29");
        key('7');
        assertEquals(last, ContactList4.getSelectedIndex());
        key('1');
        assertEquals(0, ContactList4.getSelectedIndex());
        // The first '9' moves past row 1 and the second moves further down; two presses of '3'
        // then return to row 0.
        key('9');
        int bottom = ContactList4.getSelectedIndex();
        assertTrue(bottom > 1);
        key('9');
        assertTrue(ContactList4.getSelectedIndex() > bottom);
        key('3');
        key('3');
        assertEquals(0, ContactList4.getSelectedIndex());
        key(-2);
        assertEquals(1, ContactList4.getSelectedIndex());

        fromMenu("Collapse");
        waitFor("the group collapsed", () -> ContactList4.itemAt(1).asGroup().collapsed && contact("m29").hidden == 1);
        // With every contact hidden, down from the group wraps to row 0, and up from there wraps
        // back to the group.
        key(-2);
        assertEquals(0, ContactList4.getSelectedIndex());
        key(-1);
        assertEquals(1, ContactList4.getSelectedIndex());
        key(-5);
        waitFor("the group expanded", () -> !ContactList4.itemAt(1).asGroup().collapsed && contact("m29").hidden == 0);
        key(-2);
        assertEquals(row("bob"), ContactList4.getSelectedIndex());
        bob.close();
    }
}
