/*
 * Tests ServerSession's reply handling without a gateway. Each test starts as if a request were
 * out behind a Wait dialog, plants the request ServerSession waits on, and feeds replies through
 * handleResponses after a round trip through bytes. A reply counts as the answer when its sequence
 * matches the request's fixed 5. The tests also cover sequence 0, kind-0 replies in each case, a
 * null reply, an IM notice while signed out, a lost session, and an HTTP error turned into a
 * kind-0 packet. The session's private fields are read and written by reflection, and static
 * client state is restored in finally where a test changes it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.soft;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.projectgoth.Roshan.Client;
import com.sun.net.httpserver.HttpServer;

/** The rules replies rest on: matching by sequence, a kind-0 reply on each path, a lost session, transport errors. */
public class ClientReplyRulesTest {
    private static MainCanvas canvas;
    private static ServerSession session;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = ClientSession.startClient();
        // The session is the canvas's private connection field, so replies fed to it act on this
        // same canvas.
        session = (ServerSession) ClientSession.field(canvas, "connection");
    }

    @Before
    public void waitingForAReply() throws Exception {
        // The Wait dialog, screenState 23 and screenId 42 are the baseline each test compares
        // against to see whether a reply changed anything.
        canvas.progressDialog = new MenuScreen(canvas, 23, "Wait", 26);
        canvas.screenState = 23;
        MainCanvas.screenId = 42;
        set("currentRequest", null);
        set("responseReceived", Boolean.FALSE);
    }

    private static void set(String name, Object value) throws Exception {
        // The fields are private to ServerSession, so reflection opens them for each write.
        Field field = ServerSession.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(session, value);
    }

    private static Packet packet(int kind, int sequence, Object... fields) {
        Packet packet = new Packet((short) kind);
        packet.sequence = (short) sequence;
        // Fields alternate key and value: a Byte becomes a byte item, an Integer an int item,
        // anything else a String item. For example, packet(902, 0, 1, "x") builds kind 902 with
        // sequence 0 and item 1 holding "x". An odd count or a non-Integer key throws.
        for (int i = 0; i < fields.length; i += 2) {
            int key = ((Integer) fields[i]).intValue();
            Object value = fields[i + 1];
            packet.addItem(value instanceof Byte ? new DataItem(key, ((Byte) value).byteValue())
                    : value instanceof Integer ? new DataItem(key, ((Integer) value).intValue()) : new DataItem(key, (String) value));
        }
        return packet;
    }

    /** The request now waiting for its reply, sent with sequence 5. */
    private static void request(int kind, Object... fields) throws Exception {
        set("currentRequest", packet(kind, 5, fields));
    }

    /** Hands these packets to the session as they come off the wire. */
    private static void receive(int kind, int sequence, Object... fields) throws Exception {
        // The packet goes through toBytes and parseAll, so the session gets it exactly as it would
        // be decoded off the wire.
        session.handleResponses(Packet.parseAll(packet(kind, sequence, fields).toBytes()));
    }

    private static boolean answered() throws Exception {
        return (Boolean) ClientSession.field(session, "responseReceived");
    }

    private static String text(MenuScreen dialog) throws Exception {
        // A dialog keeps its message as wrapped lines; joining them with spaces gives back one
        // string to compare.
        return String.join(" ", (Vector<String>) ClientSession.field(dialog, "textLines"));
    }

    /** The last message of the open tab: its colour, sender and text, its wrapped lines joined. */
    private static String lastMessage() throws Exception {
        String text = "";
        // Each prefixed line starts a new message as colour, prefix and text; unprefixed lines are
        // appended with a space. For example, colour 2, prefix bob and text ': bob is offline'
        // give '2 bob: bob is offline'.
        for (Object line : (Vector<?>) ClientSession.field(canvas.chatController.getChat(canvas.chatController.currentIndex), "lines"))
            text = ((ChatLine) line).prefix != null ? ((ChatLine) line).colorIndex + " " + ((ChatLine) line).prefix + ((ChatLine) line).text
                    : text + " " + ((ChatLine) line).text;
        return text;
    }

    @Test
    public void aReplyAppliesWithTheRequestsFlagsOrFlagsOfZero() throws Exception {
        request(904);
        // Sequence 6 does not match the request's 5. Screen 42 stays and nothing counts as
        // answered until the kind-1 reply with sequence 5 moves to screen 15.
        receive(1, 6);
        assertEquals(42, MainCanvas.screenId);
        assertFalse(answered());
        receive(1, 5);
        assertEquals(15, MainCanvas.screenId);
        assertTrue(answered());

        request(901);
        // A balance reply with sequence 7 is dropped, but one with sequence 0 is applied and opens
        // balance screen 20.
        receive(902, 7, 1, "not mine");
        assertEquals(15, MainCanvas.screenId);
        receive(902, 0, 1, "Your balance is AUD$ 1.00");
        assertEquals(20, MainCanvas.screenId);
        assertEquals("Your balance is AUD$ 1.00", canvas.currentForm.getLabel(0));

        request(405, 3, "dan");
        set("responseReceived", Boolean.FALSE);
        // The contact reply with sequence 9 does not answer the request or leave screen 20. The
        // one with sequence 5 does, landing on roster screen 10. Both contacts end up in the
        // roster.
        receive(402, 9, 1, 21, 2, 1, 3, "dan", 8, "0455");
        assertFalse(answered());
        assertEquals(20, MainCanvas.screenId);
        receive(402, 5, 1, 22, 2, 1, 3, "eve", 8, "0466");
        assertTrue(answered());
        assertEquals(10, MainCanvas.screenId);
        assertTrue(ClientSession.rosterRow("dan") > 0 && ClientSession.rosterRow("eve") > 0);
    }

    @Test
    public void aKindZeroReplyShowsTheServersTextOnEachPath() throws Exception {
        // With no request waiting, a kind-0 reply shows nothing, and screenState stays 23.
        receive(0, 3, 2, "nobody asked");
        assertEquals(23, canvas.screenState);

        request(901);
        // With a request out, a kind-0 reply shows its field 2 in the error dialog, returning to
        // state 26, and counts as the answer even though its sequence is 3.
        receive(0, 3, 2, "Not now");
        assertEquals(21, canvas.screenState);
        assertEquals("Not now", text(canvas.errorDialog));
        assertEquals(26, canvas.errorDialog.returnState);
        assertTrue(answered());

        request(500, 1, (byte) 2, 3, (byte) 1, 4, "0499", 8, "sms");
        // A failed message with type byte 2 in field 1 shows its text as an error dialog.
        receive(0, 5, 2, "Your balance is too low to send an SMS.");
        assertEquals("Your balance is too low to send an SMS.", text(canvas.errorDialog));

        request(500, 1, (byte) 1, 3, (byte) 1, 4, "bob", 8, "hi");
        // A failed private message is written into bob's tab as a colour-2 line instead.
        // switchChat(2) steps forward onto that tab to read it.
        receive(0, 5, 2, "bob is offline");
        canvas.chatController.switchChat(2);
        assertEquals("bob", canvas.chatController.getChat(canvas.chatController.currentIndex).getUsername());
        assertEquals("2 bob: bob is offline", lastMessage());

        request(500, 1, (byte) 1, 3, (byte) 3, 4, "lounge", 8, "hi room");
        // For a room message the failure text goes into the room's tab under the prefix Error.
        receive(0, 5, 2, "You are not in the chat room lounge.");
        canvas.chatController.switchChat(2);
        assertEquals("lounge", canvas.chatController.getChat(canvas.chatController.currentIndex).roomName);
        assertEquals("2 Error: You are not in the chat room lounge.", lastMessage());

        set("loggedIn", Boolean.TRUE);
        request(200, 5, "alice");
        // A failed sign-in shows the server's text and clears the loggedIn flag set just before.
        receive(0, 5, 2, "Incorrect password");
        assertEquals("Incorrect password", text(canvas.errorDialog));
        assertFalse((Boolean) ClientSession.field(session, "loggedIn"));

        request(904);
        // A null batch, as from a failed read, ends in an error dialog whose text ends with
        // Unexpected response.
        session.handleResponses(null);
        assertTrue(text(canvas.errorDialog).endsWith("Unexpected response."));
    }

    @Test
    public void anImNetworkThatIsNotSignedInShowsNoOfflineNotice() throws Exception {
        MainCanvas.msnEnabled = false;
        // Field 1 byte 2 sends the notice to MSN; with msnEnabled false, nothing is shown and
        // screenState stays 23.
        receive(207, 0, 1, (byte) 2, 2, (byte) 0, 3, "Signed out of MSN");
        assertEquals(23, canvas.screenState);
    }

    @Test
    public void aLostSessionGoesBackToLoginAndEmptiesTheRoster() throws Exception {
        MainCanvas.screenId = 10;
        // ContactList3's entries are static, so inserting a Contacts group here gives rosterRow
        // something to lose when the session ends.
        new ContactList3(canvas).insertEntry(new ItemHolder(new ContactGroup("Contacts", 1, false, 0)), false, false);
        receive(301, 3, 1, "You have signed in from another location.");
        // A lost-session dialog has return state -1, and its Back goes to login page 15 with the
        // roster emptied.
        assertEquals(-1, canvas.errorDialog.returnState);
        assertEquals(21, canvas.screenState);
        soft("Back");
        Phone.waitFor("the login page", () -> MainCanvas.screenId == 15);
        assertEquals(-1, ClientSession.rosterRow("Contacts"));
    }

    @Test
    public void aTransportFailureBecomesAKindZeroReply() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Every request gets status 503; length -1 tells HttpServer there is no body.
            exchange.sendResponseHeaders(503, -1);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        // Proxy and connection mode are static settings, so the finally block puts TCP back and
        // stops the server for later tests.
        Client.connectionMode = Client.HTTP;
        try {
            ServerConnection connection = new ServerConnection(session);
            Packet[] reply = connection.sendRequest(packet(904, 5, 2, "0411"));
            // The HTTP failure comes back as a kind-0 packet whose text starts with Connection
            // Error. and ends with the response code.
            assertEquals(0, reply[0].kind);
            assertTrue(reply[0].getString(2).startsWith("Connection Error."));
            assertTrue(reply[0].getString(2).endsWith("Response Code: 503"));
            // A 903 payment request that fails gets a fixed secure-connection message instead of
            // the response code.
            reply = connection.sendRequest(packet(903, 5, 1, "alice", 2, (byte) 5, 9, "123"));
            assertEquals("We are unable to establish a secure connection to process the payment. Please go to the website for credit card payment.",
                    reply[0].getString(2));
        } finally {
            Client.connectionMode = Client.TCP;
            server.stop(0);
        }
    }
}
