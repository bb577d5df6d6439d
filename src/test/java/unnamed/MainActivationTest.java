/*
 * Signs in an inactive account, which lands on the activation page (41). The code is resent to a
 * new number, read back from the gateway and entered, ending on the roster page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainActivationTest extends MainSession {

    protected String[] accounts() {
        // One account, dave with password pw, flagged inactive.
        return new String[] { "dave:pw:0433000333:0:inactive" };
    }

    @Test
    public void resendTheCodeToANewNumberThenEnterIt() throws Exception {
        connectManually();
        signIn("dave", "pw");
        awaitPage(41);
        press("Resend Code");
        awaitPage(40);
        fill("Mobile Number", "0433999999");
        press("Submit");
        awaitPage(41);
        // originNumber must now hold the number typed on page 40.
        assertEquals("0433999999", MainCanvas2.originNumber);
        press("Enter Code");
        Phone.enter(gateway.getActivationCode("dave"));
        assertEquals("Your account has been activated.", awaitBox(20));
        Phone.soft("Continue");
        awaitPage(10);
    }
}
