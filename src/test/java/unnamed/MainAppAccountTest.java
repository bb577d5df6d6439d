/*
 * Repeats the balance check and password change on the MainAppSession client. There the balance
 * label is read from canvas.screen and the stored password from ProtocolClient.loginData.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.soft;

import org.junit.Test;

public class MainAppAccountTest extends MainAppSession {

    @Test
    public void balanceThenANewPassword() throws Exception {
        signedIn();
        menu("My Account");
        choose("My Balance");
        awaitScreen(20);
        assertEquals("Your balance is AUD$ 12.34", canvas.screen.getItemLabel(0));
        soft("Back");
        choose("Change Password");
        awaitScreen(5);
        fill("Password", "secret");
        fill("New Password", "newpw");
        press("Change");
        assertEquals("Your password has been changed.", dialog("Success"));
        assertEquals("newpw", ProtocolClient.loginData[1]);
        // A Peer signing in with newpw shows that the gateway itself took the change.
        new Peer(gateway.getPort(), "alice", "newpw").close();
    }
}
