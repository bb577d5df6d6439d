/*
 * Opens bob's details from the roster, checks the fields, and changes his display name and mobile
 * number. It then checks that the roster row is renamed and the number saved.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainAppContactDetailsTest extends MainAppSession {

    @Test
    public void detailsAreShownAndEdited() throws Exception {
        friend("bob", "secret");
        signedIn();
        focusRow("bob");
        menu("View Details");
        awaitScreen(9);
        focus("Display Name");
        // Before the edit, the focused Display Name field and item 1 both read "bob".
        assertEquals("bob", canvas.screen.getItemValue(canvas.screen.focusIndex));
        assertEquals("bob", canvas.screen.getItemValue(1));
        fill("Display Name", "Bobby");
        fill("Mobile Number", "0422000222");
        press("Update");
        waitFor("Bobby in the roster", () -> rosterRow("Bobby") > 0 && canvas.menuState == 0);
        // The old name no longer has a row once the new one shows.
        assertEquals(-1, rosterRow("bob"));
        assertEquals("0422000222", ContactList.itemAt(rosterRow("Bobby")).getContactDetails().mobileNumber);
    }
}
