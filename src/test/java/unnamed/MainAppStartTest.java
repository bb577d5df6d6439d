/*
 * Checks that the first run opens on page 42. It also checks that after a sign-in, a restart that
 * keeps the phone's memory opens the login page with alice filled in.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainAppStartTest extends MainAppSession {

    @Test
    public void firstRunShowsTheConnectionPageAndAStoredSignInTheLoginPage() throws Exception {
        awaitScreen(42);
        connectManually();
        signIn("alice", "secret");
        awaitScreen(10);
        restart();
        awaitScreen(15);
        focus("Username");
        assertEquals("alice", canvas.screen.getItemValue(canvas.screen.focusIndex));
    }
}
