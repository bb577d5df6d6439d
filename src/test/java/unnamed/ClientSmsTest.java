/*
 * Sends an SMS from the roster menu, typing the text first and then the number, and checks the
 * charge on the balance page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.enter;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class ClientSmsTest extends ClientSession {

    @Test
    public void theSmsIsSentAndCharged() throws Exception {
        signedIn();
        menu("Send SMS");
        enter("see you at eight");
        enter("0499000999");
        waitFor("the roster", () -> canvas.screenState == 0 && MainCanvas.screenId == 10 && Phone.current() == canvas);
        menu("My Account");
        choose("My Balance");
        awaitScreen(20);
        // The gateway starts alice at 12.34, so the send cost 0.10.
        assertEquals("Your balance is AUD$ 12.24", canvas.currentForm.getLabel(0));
    }
}
