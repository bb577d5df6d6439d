/*
 * Has alice block bob from his chat and then unblock him from the Blocked Users list in Settings.
 * bob's side is checked through the type-404 packets he receives.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.key;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainAppBlockTest extends MainAppSession {

    @Test
    public void blockThenUnblockFromTheBlockedList() throws Exception {
        Peer bob = friend("bob", "secret");
        signedIn();
        chatWith("bob");
        menu("Block User");
        assertEquals("Are you sure you would like to block bob ?", dialog("Block User"));
        soft("Continue");
        // Skips bob's type-404 packets until one carries byte 99 in field 2, which follows the
        // confirmed block.
        while (bob.await(404).getByte(2).byteValue() != 99)
            ;
        waitFor("no menu", () -> canvas.menuState == 0);
        // Key -3 leaves the chat for the roster, screen 10, where the Settings menu is opened.
        key(-3);
        awaitScreen(10);
        menu("Settings");
        choose("Blocked Users");
        select("bob");
        soft("Unblock");
        // After Unblock, the loop waits instead for byte 1 in field 2.
        while (bob.await(404).getByte(2).byteValue() != 1)
            ;
        waitFor("no menu", () -> canvas.menuState == 0);
    }
}
