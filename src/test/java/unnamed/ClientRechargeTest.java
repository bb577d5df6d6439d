/*
 * Walks the recharge screens. The voucher is refused with an error, and a confirmed credit card
 * recharge ends in an error whose text ends with the client's own advice. Send Money shows help
 * page 37, and Close returns to recharge page 25.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class ClientRechargeTest extends ClientSession {

    @Test
    public void voucherRefusedCardEndsInTheClientsTextAndSendMoneyHelp() throws Exception {
        // The card payment goes over HTTPS to the shop's host: through this machine's gateway, which refuses it.
        System.setProperty("https.proxyHost", "127.0.0.1");
        // The proxy must be in place before the card payment opens its connection.
        System.setProperty("https.proxyPort", String.valueOf(gateway.getPort()));
        signedIn();
        menu("My Account");
        choose("Recharge");
        awaitScreen(25);
        press("Voucher/Prepaid Card");
        awaitScreen(27);
        fill("Number", "123456789");
        press("Submit");
        assertEquals("Your payment could not be processed. Your account has not been charged.", dialog("Error"));
        soft("Back");
        // The first Back dismisses the error and the second leaves the voucher form, back to
        // screen 25.
        soft("Back");
        awaitScreen(25);
        press("Credit Card");
        awaitScreen(29);
        fill("Name on Card", "Alice Smith");
        fill("Credit Card Number", "4111111111111111");
        fill("Expiry Date (MMYY)", "1230");
        fill("Verification N0. (CVN)", "123");
        // The button label names the fixed AUD$10 amount the confirm dialog repeats.
        press("Recharge AUD$10");
        assertEquals("You are about to recharge AUD$10 through credit card.", dialog("Confirm"));
        soft("Continue");
        assertTrue(dialog("Error").endsWith("Please go to the website for credit card payment."));
        soft("Back");
        soft("Back");
        awaitScreen(25);
        press("Send Money");
        awaitScreen(37);
        assertTrue(canvas.requestForm.getLabel(0).startsWith("Send Money:"));
        soft("Close");
        waitFor("the recharge page", () -> MainCanvas.screenId == 25);
    }
}
