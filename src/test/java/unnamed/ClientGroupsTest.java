/*
 * Adds a group named Work through Add Group, renames it Friends, then deletes it after the confirm
 * dialog. After each step the test waits for the roster to settle, and at the end Contacts is
 * again the only group, at row 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.enter;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class ClientGroupsTest extends ClientSession {

    @Test
    public void addRenameAndDeleteAGroup() throws Exception {
        signedIn();
        menu("Add Group");
        enter("Work");
        // Phone.current() being the canvas again shows the text entry has closed.
        waitFor("Work in the roster", () -> rosterRow("Work") > 0 && canvas.screenState == 0 && Phone.current() == canvas);
        focusRow("Work");
        menu("Rename Group");
        enter("Friends");
        waitFor("Friends in the roster", () -> rosterRow("Friends") > 0 && canvas.screenState == 0 && Phone.current() == canvas);
        assertEquals(-1, rosterRow("Work"));
        focusRow("Friends");
        menu("Delete Group");
        // Only waits for the confirm dialog; its text is not checked.
        dialog("Delete Group?");
        soft("Continue");
        waitFor("Friends gone", () -> rosterRow("Friends") == -1 && canvas.screenState == 0);
        assertEquals(1, rosterRow("Contacts"));
    }
}
