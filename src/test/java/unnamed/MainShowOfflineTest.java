/*
 * Saves MSN details with Show offline contacts switched on, then signs in to MSN. It checks that a
 * contact known only on MSN, and offline there, still appears in the roster with status 99, the
 * gateway's offline value.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainShowOfflineTest extends MainSession {

    @Test
    public void anOfflineImContactStaysWhenOfflineContactsAreShown() throws Exception {
        // Alice's own connection adds the contact and closes before the app signs in as her, so
        // the contact is on her list when the roster loads.
        Peer alice = new Peer(gateway.getPort(), "alice", "secret");
        alice.request(Peer.packet(405, 14, "bob@msn.example"), 402);
        alice.close();
        signedIn();
        fromMenu("Other IM");
        choose("MSN");
        choose("Add/Edit IM");
        awaitPage(22);
        fill("Username", "alice@msn.example");
        fill("Password", "msnpw");
        focus("Show offline contacts");
        soft("Edit");
        press("Save");
        awaitMenu(24);
        assertEquals(1, MainCanvas2.readSetting(6));
        assertTrue(MainCanvas2.showOffline);
        choose("Sign In");
        awaitPage(10);
        waitFor("MSN signed in", () -> MainCanvas2.msnEnabled);
        fromMenu("My Account");
        choose("My Balance");
        awaitPage(20);
        assertNotNull(contact("bob@msn.example"));
        assertEquals(99, contact("bob@msn.example").msnStatus);
    }
}
