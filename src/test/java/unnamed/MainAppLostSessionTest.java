/*
 * Drives two ways of losing a session back to the login page, screen 15. The first is a second
 * sign-in as alice from another connection, after which the roster is cleared; she then signs in
 * again. The second is the gateway closing, which brings a lost-connection error.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainAppLostSessionTest extends MainAppSession {

    @Test
    public void aSignInElsewhereThenALostConnectionGoBackToLogin() throws Exception {
        signedIn();
        // A second connection signing in as alice makes the server end the app's session.
        new Peer(gateway.getPort(), "alice", "secret");
        assertEquals("You have signed in from another location.", dialog("Error"));
        soft("Back");
        waitFor("the login page", () -> MainCanvas3.screenState == 15 && canvas.menuState == 0);
        assertEquals(-1, rosterRow("Contacts"));
        signIn("alice", "secret");
        awaitScreen(10);
        waitFor("the roster", () -> canvas.menuState == 0);
        // Closing the gateway cuts the app's connection.
        gateway.close();
        assertEquals("Connection to server is lost. Please reconnect.", dialog("Error"));
        soft("Back");
        awaitScreen(15);
    }
}
