/*
 * A wrong password shows the gateway's refusal text in a box, and Back returns to the login page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainWrongPasswordTest extends MainSession {

    @Test
    public void aWrongPasswordShowsTheServersText() throws Exception {
        connectManually();
        signIn("alice", "wrong");
        assertEquals("Incorrect password", awaitBox(21));
        Phone.soft("Back");
        awaitPage(15);
    }
}
