/*
 * Connects by hand and checks that the server and port were stored as record texts 1 and 2. It
 * then signs alice in and expects the Contacts group at row 1 with no contacts.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClientSignInTest extends ClientSession {

    @Test
    public void manualConnectionAndSignInShowTheRoster() throws Exception {
        connectManually();
        assertEquals("127.0.0.1", MainCanvas.readRecordText(1));
        assertEquals(String.valueOf(gateway.getPort()), MainCanvas.readRecordText(2));
        signIn("alice", "secret");
        awaitScreen(10);
        Phone.waitFor("the roster", () -> rosterRow("Contacts") == 1);
        assertEquals(0, ContactList3.getEntry(1).getGroup().contactCount);
    }
}
