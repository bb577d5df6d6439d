package unnamed;

import org.junit.Test;

public class MainPresenceTest extends MainSession {

    @Test
    public void busyIsSeenByTheOtherUser() throws Exception {
        Peer bob = friend("bob", "secret");
        signedIn();
        fromMenu("Set Presence");
        choose("Busy");
        awaitPage(10);
        while (bob.await(404).getByte(2).intValue() != 3)
            ;
        bob.close();
    }
}
