/*
 * Adds contacts through each path of the Add Contact menu (username, mobile number and the three
 * IM networks) and checks that each new roster row holds the value entered. The username path also
 * checks that bob's 412 packet carries alice at index 1 and that Share Mobile is checked after
 * Edit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.enter;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class ClientAddContactTest extends ClientSession {

    @Test
    public void byUsernameMobileAndEachImNetwork() throws Exception {
        Peer bob = new Peer(gateway.getPort(), "bob", "secret");
        signedIn();
        menu("Add Contact");
        awaitScreen(3);
        // The form's first option is pressed by whatever its label reads.
        press(canvas.currentForm.getLabel(0));
        awaitScreen(4);
        fill(canvas.currentForm.getLabel(0), "Bob");
        focus("Share Mobile");
        soft("Edit");
        assertTrue(canvas.currentForm.isChecked(canvas.currentForm.selectedIndex));
        press("Add");
        assertEquals("alice", bob.await(412).getString(1));
        waitFor("bob in the roster", () -> rosterRow("bob") > 0 && canvas.screenState == 0);
        assertEquals("bob", ContactList3.getEntry(rosterRow("bob")).getContact().username);

        menu("Add Contact");
        press("Mobile Number");
        enter("0455000555");
        enter("Dan");
        waitFor("Dan in the roster", () -> rosterRow("Dan") > 0 && canvas.screenState == 0);
        assertEquals("0455000555", ContactList3.getEntry(rosterRow("Dan")).getContact().mobileNumber);
        String[] networks = { "MSN", "Yahoo!", "AIM" };
        for (String network : networks) {
            menu("Add Contact");
            press(network);
            enter("dan@" + network);
            // The lambda can use network because an enhanced-for variable is effectively final.
            waitFor("dan@" + network + " in the roster", () -> rosterRow("dan@" + network) > 0 && canvas.screenState == 0);
        }
        assertEquals("dan@MSN", ContactList3.getEntry(rosterRow("dan@MSN")).getContact().msnUsername);
        assertEquals("dan@Yahoo!", ContactList3.getEntry(rosterRow("dan@Yahoo!")).getContact().yahooId);
        assertEquals("dan@AIM", ContactList3.getEntry(rosterRow("dan@AIM")).getContact().aimUsername);
    }
}
