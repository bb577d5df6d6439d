/*
 * Checks that Exit reports a presence change to the server and that the MIDlet then ends exactly
 * once. Friend bob sees presence 1 at sign-in and 99 after Exit.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClientExitTest extends ClientSession {

    @Test
    public void exitSignsOutAndEndsTheMidletOnce() throws Exception {
        Peer bob = friend("bob", "secret");
        signedIn();
        assertEquals(1, bob.await(404).getByte(2).byteValue());
        menu("Exit");
        assertEquals(99, bob.await(404).getByte(2).byteValue());
        Phone.awaitEndedOnce(client);
    }
}
