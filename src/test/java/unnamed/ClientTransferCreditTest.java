/*
 * Transfers credit from alice to bob through the balance page, checking the confirm text, the
 * success text and the notice bob's Peer receives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.soft;

import org.junit.Test;

public class ClientTransferCreditTest extends ClientSession {

    @Test
    public void quoteConfirmAndTheRecipientIsTold() throws Exception {
        // Bob connects first, so his Peer is online to receive packet 5 after the transfer.
        Peer bob = new Peer(gateway.getPort(), "bob", "secret");
        signedIn();
        menu("My Account");
        choose("My Balance");
        awaitScreen(20);
        press("Transfer credit");
        awaitScreen(38);
        fill("Recipient username", "bob");
        fill("Amount (AUD$)", "5");
        press("Transfer");
        assertEquals("Transfer AUD$5.00 to bob?", dialog("Confirm"));
        soft("Continue");
        // 12.34 minus 5.00 leaves 7.34, and the typed "5" is shown as 5.00.
        assertEquals("Transferred AUD$5.00 to bob. Your balance is AUD$7.34.", dialog("Success"));
        assertEquals("You received AUD$5.00 from alice.", bob.await(5).getString(2));
    }
}
