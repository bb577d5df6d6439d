/*
 * Opens a friend's details from the roster on screen 9 and edits them. The display name starts as
 * bob; after the display name becomes Bobby and the MSN username bob@msn, Update returns to the
 * roster with a Bobby row instead of a bob row. The contact keeps bob as its username.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class ClientContactDetailsTest extends ClientSession {

    @Test
    public void theDetailsAreShownAndAnEditIsSaved() throws Exception {
        friend("bob", "secret");
        signedIn();
        focusRow("bob");
        menu("View Details");
        awaitScreen(9);
        focus("Display Name");
        // The value of the focused Display Name field is the contact's current name.
        assertEquals("bob", canvas.currentForm.getValue(canvas.currentForm.selectedIndex));
        fill("Display Name", "Bobby");
        fill("MSN Username", "bob@msn");
        press("Update");
        waitFor("Bobby in the roster", () -> rosterRow("Bobby") > 0 && MainCanvas.screenId == 10 && canvas.screenState == 0);
        assertEquals(-1, rosterRow("bob"));
        assertEquals("bob@msn", ContactList3.getEntry(rosterRow("Bobby")).getContact().msnUsername);
        assertEquals("bob", ContactList3.getEntry(rosterRow("Bobby")).getContact().username);
    }
}
