/*
 * Sends an invitation to a mobile number from screen 23. The Success dialog repeats that number,
 * and Continue returns to the roster.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Phone.soft;

import org.junit.Test;

public class ClientInviteFriendTest extends ClientSession {

    @Test
    public void theInvitationIsSent() throws Exception {
        signedIn();
        menu("Invite Friend");
        awaitScreen(23);
        fill("Mobile Number", "0466000666");
        fill("Your name", "Alice");
        press("Invite");
        assertTrue(dialog("Success").contains("0466000666"));
        soft("Continue");
        Phone.waitFor("the roster", () -> canvas.screenState == 0 && MainCanvas.screenId == 10);
    }
}
