/*
 * A wrong password shows the gateway's text in an Error dialog and leaves the client on the login
 * page (15).
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClientWrongPasswordTest extends ClientSession {

    @Test
    public void theServersTextIsShown() throws Exception {
        connectManually();
        signIn("alice", "wrong");
        assertEquals("Incorrect password", dialog("Error"));
        assertEquals(15, MainCanvas.screenId);
    }
}
