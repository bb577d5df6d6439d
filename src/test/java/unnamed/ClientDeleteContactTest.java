/*
 * Deletes a friend from the roster through the confirm dialog. The dialog quotes the contact's
 * name, and Continue removes the row and takes the group's contact count down to zero.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class ClientDeleteContactTest extends ClientSession {

    @Test
    public void aConfirmedDeleteTakesTheRowAway() throws Exception {
        friend("bob", "secret");
        signedIn();
        focusRow("bob");
        menu("Delete Contact");
        assertTrue(dialog("Delete Contact?").contains("\"bob\""));
        soft("Continue");
        waitFor("bob gone", () -> rosterRow("bob") == -1 && canvas.screenState == 0);
        // Row 1 is the Contacts group row that bob sat under.
        assertEquals(0, ContactList3.getEntry(1).getGroup().contactCount);
    }
}
