/*
 * Drives a signed-in client through a chat room against the running gateway, with a second
 * connection, carol, on the other side. carol's two requests about lounge go out before the client
 * signs in and joins. Each side then sees the other's arrival, a message each way, and the
 * client's departure, using the ClientSession helpers and the inherited canvas and gateway.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.enter;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class ClientChatRoomTest extends ClientSession {

    @Test
    public void joinTalkBothWaysAndLeave() throws Exception {
        Peer carol = new Peer(gateway.getPort(), "carol", "pw");
        carol.request(Peer.packet(705, 1, "lounge"), 1);
        carol.request(Peer.packet(703, 1, "lounge"), 1);
        signedIn();
        joinRoom("lounge");
        assertEquals("lounge", canvas.chatController.getChat(canvas.chatController.currentIndex).roomName);
        awaitMessage(carol, "alice has entered");
        carol.send(Peer.packet(500, 1, (byte) 1, 2, "carol", 3, (byte) 3, 4, "lounge", 8, "hi room"));
        awaitChat("hi room");
        soft("Write");
        enter("hello room");
        awaitMessage(carol, "hello room");
        menu("Leave Room");
        // Leave Room ends on screen 10 with screenState 0, the state every test here waits on as
        // the roster.
        waitFor("the roster", () -> MainCanvas.screenId == 10 && canvas.screenState == 0);
        awaitMessage(carol, "alice has left");
    }
}
