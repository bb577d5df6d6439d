/*
 * Walks through a call from the menu: the form opens with alice's origin number, then the help
 * page, a confirm quote and a callback notice, each dismissed with Continue.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.soft;

import org.junit.Test;

public class MainCallTest extends MainSession {

    @Test
    public void helpThenQuoteThenConfirmTheCall() throws Exception {
        signedIn();
        fromMenu("Make Call");
        awaitPage(17);
        assertEquals("0411000111", value("Origin Number"));
        press("Help?");
        awaitPage(18);
        assertTrue(form().getLabel(0).startsWith("Make Call: enter the number to call."));
        soft("Close");
        awaitPage(17);
        fill("Destination Number", "0299998888");
        press("Call");
        // The quote combines the destination number, the origin number and a per-minute rate.
        assertEquals("Call 0299998888 from 0411000111 at AUD$0.25/min. Continue?", awaitBox(22));
        soft("Continue");
        assertEquals("You will be called back shortly.", awaitBox(20));
        soft("Continue");
        awaitPage(10);
    }
}
