/*
 * Sends an invitation from the roster menu and checks that the info box (state 20) repeats the
 * name and number before the app returns to the roster.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.soft;

import org.junit.Test;

public class MainInviteFriendTest extends MainSession {

    @Test
    public void anInvitationIsSent() throws Exception {
        signedIn();
        fromMenu("Invite Friend");
        awaitPage(23);
        fill("Mobile Number", "0499000111");
        fill("Your name", "Alice");
        press("Invite");
        assertEquals("Invitation sent to Alice (0499000111).", awaitBox(20));
        soft("Continue");
        awaitPage(10);
    }
}
