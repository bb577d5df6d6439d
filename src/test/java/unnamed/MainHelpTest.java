/*
 * Opens the help page from each form that has one and comes back to that form: room creation, room
 * search, voucher and credit-card recharge.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.key;
import static unnamed.Phone.soft;

import org.junit.Test;

public class MainHelpTest extends MainSession {

    /** Presses Help? on the page, checks the help page's text, and closes it. */
    private void help(int page, int helpPage, String text) throws Exception {
        awaitPage(page);
        press("Help?");
        awaitPage(helpPage);
        assertTrue(form().getLabel(0).startsWith(text));
        // Records the focus so it can be shown that the up key (-1) leaves it unchanged while the
        // help page is open.
        int focus = canvas.currentForm.focusIndex;
        key(-1);
        assertEquals(focus, canvas.currentForm.focusIndex);
        soft("Close");
        awaitPage(page);
    }

    @Test
    public void helpPagesOfRoomsVoucherAndCard() throws Exception {
        signedIn();
        key(-5);
        choose("Create Room");
        help(11, 12, "Create Room: enter a name");
        soft("Back");
        choose("Search");
        help(34, 35, "Search Room: enter part");
        soft("Back");
        soft("Back");
        choose("My Account");
        choose("Recharge");
        awaitPage(25);
        press("Voucher/Prepaid Card");
        help(27, 28, "Voucher: enter the number");
        soft("Back");
        press("Credit Card");
        // The credit-card form's help is page 26 rather than the next number, as with the other
        // pairs, and Close still returns to page 29.
        help(29, 26, "Credit Card: enter the card number");
    }
}
