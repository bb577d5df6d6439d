/*
 * Sends an SMS by filling two text boxes, text then number, and expects the balance to fall by the
 * gateway's ten-cent SMS cost to AUD$ 12.24.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.enter;

import org.junit.Test;

public class MainSmsTest extends MainSession {

    @Test
    public void anSmsIsSentAndCharged() throws Exception {
        signedIn();
        fromMenu("Send SMS");
        enter("See you at six");
        enter("0499000111");
        awaitPage(10);
        fromMenu("My Account");
        choose("My Balance");
        awaitPage(20);
        assertEquals("Your balance is AUD$ 12.24", form().getLabel(0));
    }
}
