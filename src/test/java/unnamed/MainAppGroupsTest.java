/*
 * Adds the group "Work", renames it to "Office", and deletes it after confirming. Each step waits
 * on the roster rows and on no open menu.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Phone.enter;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainAppGroupsTest extends MainAppSession {

    @Test
    public void addRenameAndDeleteAGroup() throws Exception {
        signedIn();
        menu("Add Group");
        enter("Work");
        waitFor("the group Work", () -> rosterRow("Work") > 0 && canvas.menuState == 0);
        focusRow("Work");
        menu("Rename Group");
        enter("Office");
        // Renaming must both add the new row and remove the old one.
        waitFor("the group Office", () -> rosterRow("Office") > 0 && rosterRow("Work") == -1 && canvas.menuState == 0);
        focusRow("Office");
        menu("Delete Group");
        // The delete confirmation quotes the group's name.
        assertTrue(dialog("Delete Group?").contains("\"Office\""));
        soft("Continue");
        waitFor("Office gone", () -> rosterRow("Office") == -1 && canvas.menuState == 0);
    }
}
