/*
 * Tries each recharge path from page 25. Send Money only shows help text, and the server refuses a
 * voucher with an error box. A credit-card recharge asks for confirmation and then ends in an
 * error box whose closing text comes from the client.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.soft;

import org.junit.Test;

public class MainRechargeTest extends MainSession {

    @Test
    public void sendMoneyHelpVoucherRefusedAndCreditCardEndsInTheClientsText() throws Exception {
        // The card payment goes over HTTPS to the shop's host: through this machine's gateway, which refuses it.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(gateway.getPort()));
        signedIn();
        fromMenu("My Account");
        choose("Recharge");
        awaitPage(25);
        press("Send Money");
        awaitPage(37);
        assertTrue(form().getLabel(0).startsWith("Send Money: recharge with a voucher"));
        soft("Close");
        awaitPage(25);

        press("Voucher/Prepaid Card");
        awaitPage(27);
        fill("Number", "123456");
        press("Submit");
        assertEquals("Your payment could not be processed. Your account has not been charged.", awaitBox(21));
        // The first Back only closes the error box over the voucher form; the second leaves the
        // form for page 25.
        soft("Back");
        awaitPage(27);
        soft("Back");
        awaitPage(25);

        press("Credit Card");
        awaitPage(29);
        fill("Name on Card", "Alice");
        fill("Credit Card Number", "4111111111111111");
        fill("Expiry Date (MMYY)", "1230");
        fill("Verification N0. (CVN)", "123");
        press("Recharge AUD$10");
        assertEquals("You are about to recharge AUD$10 through credit card.", awaitBox(22));
        soft("Continue");
        // Only the ending is checked: the last sentence is the client's own, whatever comes before
        // it.
        assertTrue(awaitBox(21).endsWith("Please go to the website for credit card payment."));
    }
}
