/*
 * Creates and joins a room, sees bob enter, and checks messages both ways and the leave notice bob
 * receives. Each is awaited on alice's room panel or on bob's connection.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.enter;
import static unnamed.Phone.soft;

import org.junit.Test;

public class MainChatRoomTest extends MainSession {

    @Test
    public void createJoinTalkAndLeave() throws Exception {
        Peer bob = new Peer(gateway.getPort(), "bob", "secret");
        signedIn();
        ChatPanel room = joinNewRoom("Lobby");
        assertEquals("Lobby", room.title);
        awaitLine(room, "Lobby: Welcome to Lobby");
        bob.request(Peer.packet(703, 1, "Lobby"), 1);
        awaitLine(room, "Lobby: bob has entered");
        soft("Write");
        enter("hi room");
        // The message bob receives carries alice in field 2.
        assertEquals("alice", awaitMessage(bob, "hi room").getString(2));
        bob.send(Peer.packet(500, 1, (byte) 1, 2, "bob", 3, (byte) 3, 4, "Lobby", 8, "hello alice"));
        awaitLine(room, "bob: hello alice");
        fromMenu("Leave Room");
        awaitPage(10);
        awaitMessage(bob, "alice has left");
        bob.close();
    }
}
