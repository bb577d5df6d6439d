/*
 * Blocks bob from his chat and unblocks him from the Blocked Users list. It waits for bob's
 * presence to reach 99 after the block and 1 after the unblock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.key;
import static unnamed.Phone.soft;

import org.junit.Test;

public class MainBlockTest extends MainSession {

    @Test
    public void blockFromTheChatThenUnblockFromTheList() throws Exception {
        Peer bob = friend("bob", "secret");
        signedIn();
        openChat("bob");
        fromMenu("Block User");
        assertEquals("Are you sure you would like to block bob ?", awaitBox(22));
        soft("Continue");
        awaitPage(6);
        awaitPresence(bob, 99);
        key(-3);
        fromMenu("Settings");
        choose("Blocked Users");
        // The blocked list holds bob alone.
        assertEquals("bob", items(awaitMenu(34)));
        soft("Unblock");
        awaitPage(10);
        awaitPresence(bob, 1);
        bob.close();
    }
}
