/*
 * Tries Forgot Details on screen 14 from a manual connection. An unknown number, 0400, gets an
 * error dialog, and Back returns to the form. The registered number 0411000111 leads back to login
 * page 15.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class ClientForgotDetailsTest extends ClientSession {

    @Test
    public void aKnownMobileNumberGoesBackToLogin() throws Exception {
        connectManually();
        press("Forgot Details");
        awaitScreen(14);
        fill("Mobile Number", "0400");
        press("Submit");
        assertEquals("No account is registered with that mobile number.", dialog("Error"));
        soft("Back");
        fill("Mobile Number", "0411000111");
        press("Submit");
        waitFor("the login page", () -> MainCanvas.screenId == 15 && canvas.screenState == 0);
    }
}
