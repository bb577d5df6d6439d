/*
 * Creates, renames and deletes a contact group from the roster menu, waiting on roster rows
 * because each change appears only after the server replies.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.enter;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainGroupsTest extends MainSession {

    @Test
    public void addRenameAndDeleteAGroup() throws Exception {
        signedIn();
        fromMenu("Add Group");
        enter("Work");
        awaitPage(10);
        waitFor("Work", () -> row("Work") != -1);
        select("Work");
        fromMenu("Rename Group");
        enter("Office");
        awaitPage(10);
        // Both conditions are needed: the rename must bring in Office and also drop Work, not add
        // a second group.
        waitFor("Office", () -> row("Office") != -1 && row("Work") == -1);
        select("Office");
        fromMenu("Delete Group");
        assertEquals("You are about to delete the group \"Office\" from your contact list.", awaitBox(22));
        soft("Continue");
        awaitPage(10);
        waitFor("Office gone", () -> row("Office") == -1);
    }
}
