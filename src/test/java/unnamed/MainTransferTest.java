/*
 * Opens Transfer credit from the balance page, views and closes its help, then sends AUD$2.00 to
 * bob. A quote comes first, and after Continue the confirmation shows alice left with AUD$10.34.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.soft;

import org.junit.Test;

public class MainTransferTest extends MainSession {

    @Test
    public void quoteConfirmAndTheRecipientIsTold() throws Exception {
        // Bob is online before the transfer, so its notice reaches his socket as type 5 with the
        // text in field 2.
        Peer bob = new Peer(gateway.getPort(), "bob", "secret");
        signedIn();
        fromMenu("My Account");
        choose("My Balance");
        awaitPage(20);
        press("Transfer credit");
        awaitPage(38);
        press("Help?");
        awaitPage(39);
        assertTrue(form().getLabel(0).startsWith("Transfer Credit: enter the username"));
        soft("Close");
        awaitPage(38);
        fill("Recipient username", "bob");
        fill("Amount (AUD$)", "2");
        press("Transfer");
        assertEquals("Transfer AUD$2.00 to bob?", awaitBox(22));
        soft("Continue");
        assertEquals("Transferred AUD$2.00 to bob. Your balance is AUD$10.34.", awaitBox(20));
        assertEquals("You received AUD$2.00 from alice.", bob.await(5).getString(2));
        bob.close();
    }
}
