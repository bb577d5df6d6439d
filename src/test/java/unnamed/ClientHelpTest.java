/*
 * Walks every Help? button the client has, for room search, room creation, voucher, credit card
 * and credit transfer. Each help page shows its text on the page's first label and closes back to
 * its form. The help helper holds that pattern, and the test threads the menus and Back presses
 * between forms.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class ClientHelpTest extends ClientSession {

    /** Help? on the form of this screen shows that help page, and Close goes back to the form. */
    private void help(int form, int page, String start) throws Exception {
        // Waiting for the form first keeps press from acting on a screen still being drawn.
        awaitScreen(form);
        press("Help?");
        awaitScreen(page);
        assertTrue(canvas.requestForm.getLabel(0).startsWith(start));
        soft("Close");
        awaitScreen(form);
    }

    @Test
    public void eachHelpButtonShowsTheServersText() throws Exception {
        signedIn();
        menu("Open Chat Rooms");
        choose("Search");
        help(34, 35, "Search Room:");
        soft("Back");
        choose("Create Room");
        help(11, 12, "Create Room:");
        soft("Back");
        // Three Backs in all lead from the room menus to the roster.
        soft("Back");
        soft("Back");
        waitFor("the roster", () -> canvas.screenState == 0 && MainCanvas.screenId == 10);
        menu("My Account");
        choose("Recharge");
        press("Voucher/Prepaid Card");
        help(27, 28, "Voucher:");
        soft("Back");
        press("Credit Card");
        // The credit card form, screen 29, pairs with help page 26.
        help(29, 26, "Credit Card:");
        soft("Back");
        soft("Back");
        choose("My Balance");
        awaitScreen(20);
        // Transfer credit is reached from the balance screen, 20.
        press("Transfer credit");
        help(38, 39, "Transfer Credit:");
    }
}
