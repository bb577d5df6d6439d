/*
 * Walks the MSN account from menu state 24. First the menu is added with show-offline on, signed
 * into, and signed out of. Then the username is edited and the account removed. Before any of
 * this, an alice connection puts zed@msn in the roster so there is an MSN contact to check.
 * msnMenu reopens the menu each time, and Remove IM is disabled whenever no account is stored.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class ClientOtherImTest extends ClientSession {

    /** Other IM, then MSN: the account menu of that network. */
    private void msnMenu() throws Exception {
        menu("Other IM");
        choose("MSN");
        waitFor("the MSN menu", () -> shown() != null && "MSN".equals(shown().title) && canvas.screenState == 24);
    }

    @Test
    public void addSignInOutPushEditAndRemoveShowingOfflineContacts() throws Exception {
        // The request, field 14 naming zed@msn, is sent and closed before the client signs in, so
        // the client's roster holds zed@msn.
        Peer alice = new Peer(gateway.getPort(), "alice", "secret");
        alice.request(Peer.packet(405, 14, "zed@msn"), 402);
        alice.close();
        signedIn();
        msnMenu();
        assertTrue(shown().isDisabled(row(shown(), "Remove IM")));
        choose("Add/Edit IM");
        awaitScreen(22);
        fill("Username", "Alice@msn");
        fill("Password", "pw");
        focus("MSN");
        // Focus then Edit toggles the MSN choice, and the same pair below turns on Show offline
        // contacts.
        soft("Edit");
        focus("Show offline contacts");
        soft("Edit");
        press("Save");
        waitFor("the MSN menu", () -> canvas.screenState == 24 && MainCanvas.msnConnected);
        // Saving stores 1 as setting 6 and sets showOffline.
        assertEquals(1, MainCanvas.readSetting(6));
        assertTrue(MainCanvas.showOffline);

        // The entry object is kept so a later wait can tell when sign-in has put a new entry in
        // its row.
        ItemHolder zed = ContactList3.getEntry(rosterRow("zed@msn"));
        choose("Sign In");
        waitFor("the roster signed in to MSN", () -> MainCanvas.msnEnabled && canvas.screenState == 0 && MainCanvas.screenId == 10);
        waitFor("the offline MSN contact placed again", () -> ContactList3.getEntry(rosterRow("zed@msn")) != zed);
        // The offline contact is placed again with MSN presence 99.
        assertEquals(99, ContactList3.getEntry(rosterRow("zed@msn")).getContact().msnPresence);

        msnMenu();
        choose("Sign Out");
        assertEquals("Signed out of MSN", dialog("MSN"));
        assertFalse(MainCanvas.msnEnabled);
        soft("Back");

        msnMenu();
        choose("Add/Edit IM");
        awaitScreen(22);
        focus("Username");
        // The username typed as Alice@msn comes back lower-cased.
        assertEquals("alice@msn", canvas.currentForm.getValue(0));
        fill("Username", "alice2@msn");
        press("Save");
        waitFor("the MSN menu", () -> canvas.screenState == 24);
        // The saved username is field 15 of imAccount.
        assertEquals("alice2@msn", canvas.imAccount.getString(15));

        choose("Remove IM");
        assertTrue(dialog("Remove IM").startsWith("Removing MSN IM"));
        soft("Continue");
        // Removing the account clears msnConnected and disables Remove IM again.
        waitFor("the MSN menu without MSN", () -> canvas.screenState == 24 && !MainCanvas.msnConnected);
        assertTrue(shown().isDisabled(row(shown(), "Remove IM")));
    }
}
