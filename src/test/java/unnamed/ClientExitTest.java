package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class ClientExitTest extends ClientSession {

    @Test
    public void exitSignsOutAndEndsTheMidlet() throws Exception {
        Peer bob = friend("bob", "secret");
        signedIn();
        assertEquals(1, bob.await(404).getByte(2).byteValue());
        menu("Exit");
        assertEquals(99, bob.await(404).getByte(2).byteValue());
        waitFor("the MIDlet ended", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != client);
    }
}
