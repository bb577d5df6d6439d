/*
 * Calls ProtocolClient.handleResponses directly with hand-built replies. It sets the request that
 * the session thread waits on by reflection, without a socket. Before each test, a progress menu
 * (state 23) is put up on screen 14, so each check reads where the reply moved the screen or menu.
 * The canvas and client are started once and shared by all tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** How the session thread takes replies: matched by sequence, and an error reply on each path. */
public class MainAppReplyRulesTest {
    /**
     * The shared canvas, started once before any test.
     */
    private static MainCanvas3 canvas;
    /**
     * The canvas's private networkClient, read once by reflection.
     */
    private static ProtocolClient client;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = MainAppSession.startMainApp();
        client = (ProtocolClient) MainAppSession.field(canvas, "networkClient");
    }

    @Before
    public void waiting() {
        canvas.progressMenu = new ListMenu(canvas, 23, "Wait", 0);
        canvas.menuState = 23;
        MainCanvas3.screenState = 14;
    }

    /** The request the session thread has sent and waits on. */
    private static void sent(Packet2 request, int sequence) throws Exception {
        // Sets the sequence first, then stores the request in the client's private currentRequest
        // field.
        request.sequence = (short) sequence;
        Field field = ProtocolClient.class.getDeclaredField("currentRequest");
        field.setAccessible(true);
        field.set(client, request);
    }

    private static void reply(int type, int sequence, Object... fields) throws Exception {
        // The reply is given a sequence and handed to handleResponses as a one-element batch.
        Packet2 reply = Peer.packet(type, fields);
        reply.sequence = (short) sequence;
        client.handleResponses(new Packet2[] { reply });
    }

    /** The chat tab with this username or room name, and its text. */
    private static ChatSession tab(String name) {
        // Returns the first tab, counting from 0, whose username or label equals the name.
        for (int i = 0; ; i++)
            if (name.equals(canvas.chatView.getChat(i).getUsername()) || name.equals(canvas.chatView.getChat(i).label))
                return canvas.chatView.getChat(i);
    }

    private static String text(ChatSession chat) throws Exception {
        StringBuilder text = new StringBuilder();
        for (Object line : (Vector<?>) MainAppSession.field(chat, "lines"))
            text.append(((ChatLine3) line).text).append(' ');
        // Line texts are joined with spaces and trimmed.
        return text.toString().trim();
    }

    private static String error() throws Exception {
        // The error menu must be the open one (state 21); its private textLines are joined with
        // spaces.
        assertEquals(21, canvas.menuState);
        return String.join(" ", (Vector<String>) MainAppSession.field(canvas.errorMenu, "textLines"));
    }

    @Test
    public void aReplyCountsWithTheRequestsFlagsOrWithNone() throws Exception {
        // The request carries sequence 5. A reply with 6 leaves screen 14, a reply with 5 moves on
        // to 15, and a reply with 0 is also taken.
        sent(Peer.packet(904, 2, "0411"), 5);
        reply(1, 6);
        assertEquals(14, MainCanvas3.screenState);
        reply(1, 5);
        assertEquals(15, MainCanvas3.screenState);
        waiting();
        reply(1, 0);
        assertEquals(15, MainCanvas3.screenState);
    }

    @Test
    public void anImNetworkThatIsNotSignedInShowsNoOfflineNotice() throws Exception {
        MainCanvas3.msnEnabled = false;
        // With MSN not signed in, a type-207 reply with byte 2 in field 1 leaves the progress menu
        // (23) open.
        reply(207, 0, 1, (byte) 2, 2, (byte) 0, 3, "Signed out of MSN");
        assertEquals(23, canvas.menuState);
    }

    @Test
    public void aRefusedSignInShowsTheServersText() throws Exception {
        sent(Peer.packet(200, 5, "alice"), 1);
        // A type-0 reply puts its field-2 text in the error menu.
        reply(0, 1, 2, "Invalid username");
        assertEquals("Invalid username", error());
    }

    @Test
    public void aRefusedMessageIsAnErrorLineInItsChat() throws Exception {
        // A refused private message becomes a line in zed's tab, with prefix zed and colour 2.
        sent(Peer.packet(500, 1, (byte) 1, 3, (byte) 1, 4, "zed", 8, "hi"), 1);
        reply(0, 1, 2, "The user zed does not exist.");
        ChatSession chat = tab("zed");
        ChatLine3 line = (ChatLine3) ((Vector<?>) MainAppSession.field(chat, "lines")).get(0);
        assertEquals("zed", line.prefix);
        assertEquals(2, line.colour);
        assertEquals(": The user zed does not exist.", text(chat));
    }

    @Test
    public void aRefusedRoomMessageIsALineInTheRoom() throws Exception {
        // For a room message (3 in field 3), the error shows as a line in the room "den", and the
        // screen goes to 6.
        sent(Peer.packet(500, 1, (byte) 1, 3, (byte) 3, 4, "den", 8, "hi"), 1);
        reply(0, 1, 2, "You are not in the chat room den.");
        assertEquals(": You are not in the chat room den.", text(tab("den")));
        assertEquals(6, MainCanvas3.screenState);
    }

    @Test
    public void aRefusedSmsOrOtherRequestIsAnErrorDialog() throws Exception {
        // The same type-500 request with 2 in field 1 instead of 1 gets an error dialog rather
        // than a chat line.
        sent(Peer.packet(500, 1, (byte) 2, 3, (byte) 1, 4, "0499", 8, "hi"), 1);
        reply(0, 1, 2, "Your balance is too low to send an SMS.");
        assertEquals("Your balance is too low to send an SMS.", error());
        waiting();
        // A type-908 request with sequence 2 is refused the same way.
        sent(Peer.packet(908, 1, "x", 2, "y"), 2);
        reply(0, 2, 2, "Your old password is not correct.");
        assertEquals("Your old password is not correct.", error());
        // The error menu's returnState equals the progress menu's, so Back leads to where the
        // progress menu would have.
        assertTrue(canvas.errorMenu.returnState == canvas.progressMenu.returnState);
    }
}
