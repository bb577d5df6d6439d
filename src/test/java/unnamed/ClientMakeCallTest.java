/*
 * Places a call from screen 17. The gateway's quote names the destination, alice's number and the
 * rate, and Continue brings a callback notice. Help? on the same form opens help page 18, which
 * closes back to 17.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.soft;

import org.junit.Test;

public class ClientMakeCallTest extends ClientSession {

    @Test
    public void quoteConfirmAndHelp() throws Exception {
        signedIn();
        menu("Make Call");
        awaitScreen(17);
        fill("Destination Number", "0422000222");
        press("Call");
        assertEquals("Call 0422000222 from 0411000111 at AUD$0.25/min. Continue?", dialog("Confirm"));
        soft("Continue");
        assertEquals("You will be called back shortly.", dialog("Success"));
        soft("Continue");
        menu("Make Call");
        press("Help?");
        awaitScreen(18);
        assertTrue(canvas.requestForm.getLabel(0).startsWith("Make Call:"));
        soft("Close");
        awaitScreen(17);
    }
}
