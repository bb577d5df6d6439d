/*
 * On the MainSession client, shows alice's balance, then changes her password. It checks both the
 * client's stored credentials and that the gateway accepts a new sign-in with the new password.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.soft;

import org.junit.Test;

public class MainAccountTest extends MainSession {

    @Test
    public void balanceThenChangePassword() throws Exception {
        signedIn();
        fromMenu("My Account");
        choose("My Balance");
        awaitPage(20);
        assertEquals("Your balance is AUD$ 12.34", form().getLabel(0));
        soft("Back");
        choose("Change Password");
        awaitPage(5);
        fill("Password", "secret");
        fill("New Password", "newpw");
        press("Change");
        assertEquals("Your password has been changed.", awaitBox(20));
        soft("Continue");
        awaitMenu(26);
        assertEquals("newpw", ProtocolThread.credentials[1]);
        // Opens and closes a Peer signed in as alice with the new password, against the gateway
        // itself.
        new Peer(gateway.getPort(), "alice", "newpw").close();
    }
}
