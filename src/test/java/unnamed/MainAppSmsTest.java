/*
 * Sends one SMS from the menu, typing the text and then the number, and checks the balance page.
 * Alice's gateway balance of 12.34 drops to 12.24, so the SMS costs 0.10.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.enter;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainAppSmsTest extends MainAppSession {

    @Test
    public void theSmsIsSentAndCharged() throws Exception {
        signedIn();
        menu("Send SMS");
        enter("see you at eight");
        enter("0499000999");
        waitFor("the roster", () -> canvas.menuState == 0 && MainCanvas3.screenState == 10);
        menu("My Account");
        choose("My Balance");
        awaitScreen(20);
        assertEquals("Your balance is AUD$ 12.24", canvas.screen.getItemLabel(0));
    }
}
