/*
 * Creates the group "Friends" from a separate alice connection, then moves bob into it from the
 * roster.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainAppMoveToGroupTest extends MainAppSession {

    @Test
    public void theContactMovesUnderTheChosenGroup() throws Exception {
        friend("bob", "secret");
        Peer alice = new Peer(gateway.getPort(), "alice", "secret");
        // A type-408 request creates the group; the loop waits for a type-401 packet naming it.
        // The connection is then closed before the app signs in as alice.
        alice.send(Peer.packet(408, 2, "Friends"));
        while (!"Friends".equals(alice.await(401).getString(2)))
            ;
        alice.close();
        signedIn();
        // The group's id is read from its roster row, to be compared with bob's group after the
        // move.
        int friends = ContactList.itemAt(rosterRow("Friends")).getGroup().id;
        focusRow("bob");
        menu("Move to Group");
        select("Friends");
        soft("Finish");
        waitFor("bob in Friends", () -> ContactList.itemAt(rosterRow("bob")).getContactDetails().group == friends && canvas.menuState == 0);
        // bob's row must sit directly under the Friends row.
        assertEquals(rosterRow("Friends") + 1, rosterRow("bob"));
    }
}
