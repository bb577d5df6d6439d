/*
 * Shows the balance on screen 20, reading the 12.34 held by the gateway, and changes the password
 * on screen 5. After the change, ServerSession keeps the new password, and a fresh connection
 * signs in with it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class ClientMyAccountTest extends ClientSession {

    @Test
    public void balanceAndChangePassword() throws Exception {
        signedIn();
        menu("My Account");
        choose("My Balance");
        awaitScreen(20);
        assertEquals("Your balance is AUD$ 12.34", canvas.currentForm.getLabel(0));
        soft("Back");
        choose("Change Password");
        awaitScreen(5);
        fill("Password", "secret");
        fill("New Password", "better");
        press("Change");
        assertEquals("Your password has been changed.", dialog("Success"));
        // creds[1] is where ServerSession keeps the password it signs in with.
        assertEquals("better", ServerSession.creds[1]);
        soft("Continue");
        waitFor("the account menu", () -> shown() != null && "My Account".equals(shown().title));
        // Opening a Peer with the new password shows the gateway accepted the change; it is closed
        // straight away.
        new Peer(gateway.getPort(), "alice", "better").close();
    }
}
