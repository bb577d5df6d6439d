/*
 * Opens the Help page of four forms and checks that each page's text starts with its heading and
 * that Close returns to the form. The forms are Create Room, Search Room, Voucher and Credit Card.
 */
package unnamed;

import static org.junit.Assert.assertTrue;
import static unnamed.Phone.soft;

import org.junit.Test;

public class MainAppHelpTest extends MainAppSession {

    @Test
    public void helpPagesOpenFromTheirFormsAndClose() throws Exception {
        signedIn();
        menu("Open Chat Rooms");
        choose("Create Room");
        help(11, 12, "Create Room:");
        soft("Back");
        choose("Search");
        help(34, 35, "Search Room:");
        soft("Back");
        // Two more Backs climb out of the room menus before My Account is opened.
        soft("Back");
        soft("Back");
        menu("My Account");
        choose("Recharge");
        press("Voucher/Prepaid Card");
        help(27, 28, "Voucher:");
        soft("Back");
        press("Credit Card");
        // Credit Card is form 29 and opens help page 26.
        help(29, 26, "Credit Card:");
    }

    /**
     * Waits for the form's screen, presses Help?, and checks the first label of the popup page. It
     * then closes the page and waits to be back on the form.
     */
    private void help(int form, int page, String text) throws Exception {
        awaitScreen(form);
        press("Help?");
        awaitScreen(page);
        assertTrue(canvas.popupScreen.getItemLabel(0).startsWith(text));
        soft("Close");
        awaitScreen(form);
    }
}
