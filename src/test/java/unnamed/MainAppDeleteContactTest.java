/*
 * Deletes bob from the roster through Delete Contact. It checks that the confirmation quotes his
 * name and that his row is gone after Continue.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainAppDeleteContactTest extends MainAppSession {

    @Test
    public void theContactIsRemovedAfterConfirming() throws Exception {
        friend("bob", "secret");
        signedIn();
        focusRow("bob");
        menu("Delete Contact");
        assertTrue(dialog("Delete Contact?").contains("\"bob\""));
        soft("Continue");
        waitFor("bob gone", () -> rosterRow("bob") == -1 && canvas.menuState == 0);
    }
}
