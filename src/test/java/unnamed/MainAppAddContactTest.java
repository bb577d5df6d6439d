/*
 * Signs alice in and adds contacts four ways through the Add Contact menu, checking each new
 * roster row's details. The ways are by username with Share Mobile ticked, by mobile number, and
 * by each of three IM networks. Every add waits for the new row and for no open menu (menuState 0)
 * before the next menu call, so each step starts from the plain roster.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.enter;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainAppAddContactTest extends MainAppSession {

    @Test
    public void byUsernameMobileAndEachImNetwork() throws Exception {
        // bob's connection is opened on the gateway's port before alice signs in, so it is there
        // to receive her add request.
        Peer bob = new Peer(gateway.getPort(), "bob", "secret");
        signedIn();
        menu("Add Contact");
        awaitScreen(3);
        // The first item of screen 3 leads to screen 4, the username form.
        press(canvas.screen.getItemLabel(0));
        awaitScreen(4);
        fill(canvas.screen.getItemLabel(0), "Bob");
        focus("Share Mobile");
        soft("Edit");
        // The Edit soft key must have ticked the focused Share Mobile box.
        assertTrue(canvas.screen.isChecked(canvas.screen.focusIndex));
        press("Add");
        // The first type-412 packet bob receives must name alice in field 1.
        assertEquals("alice", bob.await(412).getString(1));
        waitFor("bob in the roster", () -> rosterRow("bob") > 0 && canvas.menuState == 0);
        assertEquals("bob", ContactList.itemAt(rosterRow("bob")).getContactDetails().username);

        menu("Add Contact");
        press("Mobile Number");
        enter("0455000555");
        enter("Dan");
        waitFor("Dan in the roster", () -> rosterRow("Dan") > 0 && canvas.menuState == 0);
        assertEquals("0455000555", ContactList.itemAt(rosterRow("Dan")).getContactDetails().mobileNumber);
        // Each network's name doubles as the address suffix, so the row label and the stored field
        // both read "dan@" plus the network name.
        String[] networks = { "MSN", "Yahoo!", "AIM" };
        for (String network : networks) {
            menu("Add Contact");
            press(network);
            enter("dan@" + network);
            waitFor("dan@" + network + " in the roster", () -> rosterRow("dan@" + network) > 0 && canvas.menuState == 0);
        }
        ContactDetails yahoo = ContactList.itemAt(rosterRow("dan@Yahoo!")).getContactDetails();
        assertEquals("dan@Yahoo!", yahoo.yahoo);
        assertEquals("dan@AIM", ContactList.itemAt(rosterRow("dan@AIM")).getContactDetails().aim);
        assertEquals("dan@MSN", ContactList.itemAt(rosterRow("dan@MSN")).getContactDetails().msn);
    }
}
