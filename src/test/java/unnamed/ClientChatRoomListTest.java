/*
 * Checks the chat room menu: carol's rooms page through More Rooms, Next and Previous, a search
 * for room2 lists room21 but not room10, and a created room is saved among the recent names and
 * listed first when the menu reopens.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import java.lang.reflect.Method;

import org.junit.Test;

public class ClientChatRoomListTest extends ClientSession {

    @Test
    public void recentMoreRoomsPagesSearchAndCreate() throws Exception {
        Peer carol = new Peer(gateway.getPort(), "carol", "pw");
        // Twelve rooms, room10 to room21, so the list needs a second page, which starts at room20.
        for (int i = 10; i < 22; i++)
            carol.request(Peer.packet(705, 1, "room" + i), 1);
        signedIn();
        menu("Open Chat Rooms");
        // With no room remembered yet, the cursor starts on More Rooms.
        MenuScreen rooms = waitFor("the room list", () -> shown() != null && row(shown(), "More Rooms") > 0 ? shown() : null);
        assertEquals("More Rooms", rooms.getLabel(rooms.selectedIndex));
        choose("More Rooms");
        waitFor("page 1", () -> "Chat Rooms (1/2)".equals(shown().title) && row(shown(), "Next") > 0);
        assertEquals(0, row(shown(), "room10"));
        choose("Next");
        waitFor("page 2", () -> "Chat Rooms (2/2)".equals(shown().title) && row(shown(), "Previous") > 0);
        assertEquals(0, row(shown(), "room20"));
        choose("Previous");
        waitFor("page 1 again", () -> "Chat Rooms (1/2)".equals(shown().title));
        soft("Back");
        choose("Search");
        awaitScreen(34);
        fill("Room Name", "room2");
        press("Search");
        waitFor("the rooms found", () -> shown() != null && row(shown(), "room21") >= 0);
        assertEquals(-1, row(shown(), "room10"));
        soft("Back");
        choose("Create Room");
        awaitScreen(11);
        fill("Room Name", "lounge");
        press("Create");
        // loadRecentNames is reached by reflection and invoked with a null target, as a static
        // method.
        Method recentNames = MainCanvas.class.getDeclaredMethod("loadRecentNames");
        recentNames.setAccessible(true);
        waitFor("lounge remembered", () -> String.valueOf(recentNames.invoke(null)).contains("lounge"));
        waitFor("the roster", () -> MainCanvas.screenId == 10 && canvas.screenState == 0);
        menu("Open Chat Rooms");
        MenuScreen recent = waitFor("the recent rooms", () -> shown() != null && row(shown(), "More Rooms") > 0 ? shown() : null);
        assertEquals(0, row(recent, "lounge"));
        // Carol's 703 request for lounge must get a reply.
        assertTrue(carol.request(Peer.packet(703, 1, "lounge"), 1) != null);
    }
}
