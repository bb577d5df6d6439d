/*
 * Has alice create and join the room "lounge", then checks that bob's entry and message appear in
 * it and that her own message reaches bob. Leaving the room returns her to the roster and sends
 * bob a notice that she has left. The loops skip bob's type-500 packets until one has the expected
 * text in field 8.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.enter;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainAppChatRoomTest extends MainAppSession {

    @Test
    public void createJoinTalkAndLeave() throws Exception {
        Peer bob = new Peer(gateway.getPort(), "bob", "secret");
        signedIn();
        createAndJoin("lounge");
        // A room tab has level 3.
        assertEquals(3, canvas.chatView.getChat(canvas.chatView.selected).level);
        bob.request(Peer.packet(703, 1, "lounge"), 1);
        awaitChat("bob has entered");
        // A type-500 packet with 3 in field 3 and "lounge" in field 4 goes to the room, and its
        // text shows after the sender's name.
        bob.send(Peer.packet(500, 1, (byte) 1, 2, "bob", 3, (byte) 3, 4, "lounge", 8, "hi room"));
        awaitChat("bob: hi room");
        soft("Write");
        enter("hello room");
        while (!"hello room".equals(bob.await(500).getString(8)))
            ;
        menu("Leave Room");
        // Leaving must land on the roster, screen 10, with no menu open.
        waitFor("the roster", () -> MainCanvas3.screenState == 10 && canvas.menuState == 0);
        while (!"alice has left".equals(bob.await(500).getString(8)))
            ;
    }
}
