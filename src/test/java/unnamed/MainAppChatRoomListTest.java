/*
 * Has bob create twelve chat rooms, then checks how alice's app lists them. It pages through them,
 * goes back, and searches by name. Each wait reads the shown list menu through a lambda that
 * yields it once its title or rows match, or null until then.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainAppChatRoomListTest extends MainAppSession {

    @Test
    public void moreRoomsPageByPageAndASearch() throws Exception {
        Peer bob = new Peer(gateway.getPort(), "bob", "secret");
        // Twelve rooms are created, room10 through room21, each by a type-705 request with the
        // name in field 1.
        for (int i = 10; i < 22; i++)
            bob.request(Peer.packet(705, 1, "room" + i), 1);
        signedIn();
        menu("Open Chat Rooms");
        ListMenu recent = waitFor("the room list", () -> shown() != null && row(shown(), "More Rooms") >= 0 ? shown() : null);
        // The first list has four rows and puts the selection on More Rooms.
        assertEquals(4, recent.getItemCount());
        assertEquals("More Rooms", recent.getItemText(recent.selectedIndex));
        soft("Select");
        // Twelve rooms fill two pages, and the title gives the page as "(1/2)".
        ListMenu first = waitFor("page 1", () -> shown() != null && "Chat Rooms (1/2)".equals(shown().title) ? shown() : null);
        assertEquals("room10", first.getItemText(0));
        choose("Next");
        ListMenu second = waitFor("page 2", () -> shown() != null && "Chat Rooms (2/2)".equals(shown().title) ? shown() : null);
        // room20 heads the second page, so the first page ends before it.
        assertEquals("room20", second.getItemText(0));
        // The right-hand column of a room row reads "(0/25)" here.
        assertEquals("(0/25)", right(second, "room20"));
        choose("Previous");
        waitFor("page 1 again", () -> shown() != null && "Chat Rooms (1/2)".equals(shown().title));
        soft("Back");
        choose("Search");
        awaitScreen(34);
        // The search text "room2" matches room20 and room21 but not room10, so the results fit one
        // page.
        fill("Room Name", "room2");
        press("Search");
        ListMenu found = waitFor("the search", () -> shown() != null && "Chat Rooms (1/1)".equals(shown().title) ? shown() : null);
        assertEquals("room20", found.getItemText(0));
        assertEquals("room21", found.getItemText(1));
        assertTrue(row(found, "room10") == -1);
    }
}
