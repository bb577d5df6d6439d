/*
 * From the login page, submits an unknown mobile number, which is refused in a box, and then a
 * registered one, which leads back to login page 15.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainForgotDetailsTest extends MainSession {

    @Test
    public void aKnownMobileNumberGetsTheDetailsAndAnUnknownOneIsRefused() throws Exception {
        connectManually();
        press("Forgot Details");
        awaitPage(14);
        fill("Mobile Number", "0499999999");
        press("Submit");
        assertEquals("No account is registered with that mobile number.", awaitBox(21));
        Phone.soft("Back");
        awaitPage(14);
        fill("Mobile Number", "0411000111");
        press("Submit");
        awaitPage(15);
    }
}
