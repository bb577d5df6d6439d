/*
 * Seeds alice's account over a raw peer connection with a Work group and a contact Dan, then moves
 * Dan into Work from the client's menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainMoveToGroupTest extends MainSession {

    @Test
    public void moveIntoAnotherGroup() throws Exception {
        Peer alice = new Peer(gateway.getPort(), "alice", "secret");
        alice.send(Peer.packet(408, 2, "Work"));
        alice.request(Peer.packet(405, 8, "0499000111", 3, "Dan"), 402);
        alice.close();
        signedIn();
        select("Dan");
        fromMenu("Move to Group");
        assertEquals("Contacts|Work", items(awaitMenu(8)));
        choose("Work", "Finish");
        awaitPage(10);
        // Dan must carry Work's id and sit on the row right after Work's.
        waitFor("Dan under Work", () -> contact("Dan").groupId == ContactList4.itemAt(row("Work")).asGroup().id && row("Dan") == row("Work") + 1);
    }
}
