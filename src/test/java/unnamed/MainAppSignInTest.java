/*
 * Connects by hand, signs alice in and checks that the roster opens with the Contacts group on row
 * 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainAppSignInTest extends MainAppSession {

    @Test
    public void manualConnectionAndSignInShowTheRoster() throws Exception {
        connectManually();
        signIn("alice", "secret");
        awaitScreen(10);
        assertEquals("Contacts", ContactList.itemAt(1).getGroup().title);
    }
}
