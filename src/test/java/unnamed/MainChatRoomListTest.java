/*
 * Checks the chat room lists: the first level, the paged list of every room bob created, a name
 * search, and how many recent rooms are kept. Lists are read through rooms, which waits for page 7
 * with the given title.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.key;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import java.lang.reflect.Method;

import org.junit.Test;

public class MainChatRoomListTest extends MainSession {

    /** Waits for the room list with this title and returns its items. */
    private String rooms(String title) throws Exception {
        return items(waitFor(title, () -> canvas.screenState == 7 && title.equals(menu().title) ? menu() : null));
    }

    @Test
    public void recentListMoreRoomsPagesAndSearch() throws Exception {
        Peer bob = new Peer(gateway.getPort(), "bob", "secret");
        // bob creates twelve rooms, so the full list needs a second page.
        for (int i = 1; i <= 12; i++)
            bob.request(Peer.packet(705, 1, "Room" + i), 1);
        signedIn();
        key(-5);
        assertEquals("null|More Rooms|Search|Create Room", rooms("Chat Rooms"));
        assertEquals("More Rooms", menu().getLabel(menu().selectedIndex));
        choose("More Rooms");
        // With ten rooms per page, this page holds Room1 to Room10, and Room11 and Room12 go on
        // page 2.
        assertEquals("Room1|Room2|Room3|Room4|Room5|Room6|Room7|Room8|Room9|Room10|null|Next", rooms("Chat Rooms (1/2)"));
        choose("Next");
        assertEquals("Room11|Room12|null|Previous", rooms("Chat Rooms (2/2)"));
        choose("Previous");
        rooms("Chat Rooms (1/2)");
        soft("Back");
        rooms("Chat Rooms");
        choose("Search");
        awaitPage(34);
        fill("Room Name", "room1");
        press("Search");
        // room1 finds Room1 and Room10 to Room12 despite the difference in case, and none of Room2
        // to Room9.
        assertEquals("Room1|Room10|Room11|Room12", rooms("Chat Rooms (1/1)"));
        bob.close();

        // past five remembered rooms, the oldest is dropped
        for (int i = 1; i <= 6; i++)
            MainCanvas2.rememberRecent("r" + i);
        Method load = MainCanvas2.class.getDeclaredMethod("loadRecents");
        load.setAccessible(true);
        // The added semicolon lets the last entry match the ;rN; pattern like the others.
        String recent = load.invoke(null) + ";";
        for (int i = 2; i <= 6; i++)
            assertTrue(recent, recent.contains(";r" + i + ";"));
        assertFalse(recent, recent.contains(";r1;"));
    }
}
