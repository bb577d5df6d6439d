/*
 * Calls ProtocolThread.handleResponses directly with hand-built batches after planting the pending
 * request by reflection, so each reply path runs without a socket. Whether a reply was taken shows
 * in the wait popup (state 23) and in MainCanvas2.currentPage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** How ProtocolThread takes the replies its connection hands it: matched to the pending request by sequence, and a kind-0 reply on each path. */
public class MainReplyRulesTest extends MainSession {
    private ProtocolThread protocol;

    /** Makes this the pending request, as the run loop does, with the progress box open over the page. */
    private void pending(PropertyMessage request, int sequence, int returnScreen) throws Exception {
        // The sequence is what replies are compared against; returnScreen is where an error box
        // goes back to.
        request.sequence = (short) sequence;
        Field current = ProtocolThread.class.getDeclaredField("currentRequest");
        current.setAccessible(true);
        current.set(protocol, request);
        // Opens the wait popup as the app does while a request is out, so a taken reply shows as
        // that popup closing.
        canvas.waitMenu = new Menu(canvas, 23, "Wait", returnScreen);
        canvas.screenState = 23;
    }

    private static PropertyMessage message(int type, int sequence, int key, String text) {
        PropertyMessage message = new PropertyMessage((short) type);
        message.sequence = (short) sequence;
        if (text != null)
            message.addProperty(new Property(key, text));
        return message;
    }

    private void reply(PropertyMessage message) throws Exception {
        protocol.handleResponses(new PropertyMessage[] { message });
    }

    @Test
    public void repliesMatchByFlagsAndAKindZeroReplyEndsEachPath() throws Exception {
        awaitPage(42);
        protocol = (ProtocolThread) MainRosterRulesTest.get(canvas, "connection");

        pending(new PropertyMessage((short) 901), 5, 0);
        // A 902 carrying sequence 6 while 5 is pending is ignored, and the popup and page 42 stay;
        // the one carrying 5 closes the popup and moves to page 20.
        reply(message(902, 6, 1, "Your balance is AUD$ 1.00"));
        assertEquals(23, canvas.screenState);
        assertEquals(42, MainCanvas2.currentPage);
        reply(message(902, 5, 1, "Your balance is AUD$ 1.00"));
        assertEquals(0, canvas.screenState);
        assertEquals(20, MainCanvas2.currentPage);
        pending(new PropertyMessage((short) 904), 7, 0);
        // A type-1 reply with sequence 0 still ends the pending 904 and leads to the login form,
        // page 15.
        reply(message(1, 0, 1, null));
        assertEquals(0, canvas.screenState);
        assertEquals(15, MainCanvas2.currentPage);

        pending(new PropertyMessage((short) 200), 8, 0);
        // A type-0 reply to request 200 becomes an error box showing its property 2 text and
        // returning to screen 0.
        reply(message(0, 8, 2, "Invalid username"));
        assertEquals(21, canvas.screenState);
        assertEquals("Invalid username", text(canvas.errorMenu));
        assertEquals(0, canvas.errorMenu.returnScreen);

        PropertyMessage chat = message(500, 0, 4, "bob");
        chat.addProperty(new Property(1, (byte) 1));
        chat.addProperty(new Property(3, (byte) 1));
        pending(chat, 9, 0);
        // For a private chat request (type 500, properties 1 and 3 both 1), the same kind of reply
        // instead opens a tab for the recipient in property 4 and adds a colour-2 line.
        reply(message(0, 9, 2, "The user bob does not exist."));
        ChatPanel tab = canvas.chatTabs.getItem(0);
        assertEquals("bob", tab.getMigName());
        assertEquals("\nbob: The user bob does not exist.", lines(tab));
        assertEquals(2, ((ChatLine2) ((java.util.Vector) MainRosterRulesTest.get(tab, "lines")).elementAt(0)).colour);

        PropertyMessage sms = message(500, 0, 4, "0499000111");
        sms.addProperty(new Property(1, (byte) 2));
        pending(sms, 10, 0);
        // With property 1 set to 2 and no property 3, the failure goes to an error box instead of
        // a tab.
        reply(message(0, 10, 2, "Your balance is too low to send an SMS."));
        assertEquals(21, canvas.screenState);
        assertEquals("Your balance is too low to send an SMS.", text(canvas.errorMenu));

        pending(message(705, 0, 1, "Lobby"), 11, 7);
        reply(message(0, 11, 2, "A chat room called Lobby already exists."));
        assertEquals(21, canvas.screenState);
        assertEquals(7, canvas.errorMenu.returnScreen);

        pending(new PropertyMessage((short) 901), 12, 0);
        // A null batch counts as a lost connection and is reported in the error box.
        protocol.handleResponses(null);
        assertTrue(text(canvas.errorMenu).startsWith("Connection Error."));

        // an IM network that is not signed in has no offline notice
        MainCanvas2.msnEnabled = false;
        pending(new PropertyMessage((short) 901), 13, 0);
        PropertyMessage offline = message(207, 0, 3, "Signed out of MSN");
        offline.addProperty(new Property(1, (byte) 2));
        offline.addProperty(new Property(2, (byte) 0));
        reply(offline);
        assertEquals(23, canvas.screenState);
    }
}
