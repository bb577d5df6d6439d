/*
 * Replaces the session's gateway with one serving only an inactive account for dave, then resends
 * the activation code to a new number, enters the code the gateway issued and reaches the roster,
 * checking the stored origin number, the success dialog and the activated flag along the way.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.enter;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Before;
import org.junit.Test;

import gateway.Gateway;

public class ClientActivationTest extends ClientSession {

    @Before
    public void inactiveAccount() throws Exception {
        // The gateway from the base session is closed before the new one starts.
        gateway.close();
        gateway = Gateway.start(0, "dave:pw:0433000333:5:inactive");
    }

    @Test
    public void aCodeResentToANewNumberActivatesTheAccount() throws Exception {
        connectManually();
        signIn("dave", "pw");
        awaitScreen(41);
        press("Resend Code");
        awaitScreen(40);
        fill("Mobile Number", "0433999999");
        press("Submit");
        waitFor("the activation page", () -> MainCanvas.screenId == 41 && canvas.screenState == 0);
        assertEquals("0433999999", MainCanvas.originNumber);
        press("Enter Code");
        enter(gateway.getActivationCode("dave"));
        assertEquals("Your account has been activated.", dialog("Success"));
        assertTrue(MainCanvas.accountActivated);
        soft("Continue");
        waitFor("the roster", () -> MainCanvas.screenId == 10 && canvas.screenState == 0);
    }
}
