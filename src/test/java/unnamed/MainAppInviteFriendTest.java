/*
 * Sends a friend invitation from screen 23 and checks that the Success dialog quotes the name and
 * mobile number entered.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainAppInviteFriendTest extends MainAppSession {

    @Test
    public void theInvitationIsSent() throws Exception {
        signedIn();
        menu("Invite Friend");
        awaitScreen(23);
        fill("Mobile Number", "0466000666");
        fill("Your name", "Alice");
        press("Invite");
        assertEquals("Invitation sent to Alice (0466000666).", dialog("Success"));
    }
}
