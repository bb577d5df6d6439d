/*
 * A fresh phone opens on page 42. After one sign-in, a restart that keeps the phone's memory opens
 * on the login page (15) with alice already in Username.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ClientStartTest extends ClientSession {

    @Test
    public void firstRunShowsTheConnectionPageAndAStoredSignInTheLoginPage() throws Exception {
        awaitScreen(42);
        connectManually();
        signIn("alice", "secret");
        awaitScreen(10);
        restart();
        awaitScreen(15);
        focus("Username");
        assertEquals("alice", canvas.currentForm.getValue(canvas.currentForm.selectedIndex));
    }
}
