/*
 * Connects by hand, signs in as alice and expects the roster's second item to be the group
 * Contacts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainSignInTest extends MainSession {

    @Test
    public void manualConnectionAndSignInShowTheRoster() throws Exception {
        connectManually();
        signIn("alice", "secret");
        awaitPage(10);
        assertEquals("Contacts", ContactList4.itemAt(1).asGroup().name);
    }
}
