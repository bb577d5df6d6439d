/*
 * Blocks bob from his chat screen and unblocks him from the Blocked Users list, checking the byte
 * at index 2 of each 404 packet bob receives: 1 after sign-in, 99 after the block and 1 again
 * after the unblock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.key;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class ClientBlockTest extends ClientSession {

    @Test
    public void blockListAndUnblock() throws Exception {
        Peer bob = friend("bob", "secret");
        signedIn();
        assertEquals(1, bob.await(404).getByte(2).byteValue());
        focusRow("bob");
        key(-5);
        awaitScreen(6);
        menu("Block User");
        assertTrue(dialog("Block User").contains("block bob"));
        soft("Continue");
        assertEquals(99, bob.await(404).getByte(2).byteValue());
        waitFor("the chat", () -> canvas.screenState == 0);
        key(-3);
        awaitScreen(10);
        menu("Settings");
        choose("Blocked Users");
        // waitFor hands back the non-null value its lambda yields, here the shown list once it has
        // a row.
        MenuScreen blocked = waitFor("the blocked list", () -> shown() != null && "Blocked Users".equals(shown().title) && shown().getItemCount() > 0 ? shown() : null);
        assertEquals("bob", blocked.getLabel(0));
        soft("Unblock");
        assertEquals(1, bob.await(404).getByte(2).byteValue());
        waitFor("no menu", () -> canvas.screenState == 0);
    }
}
