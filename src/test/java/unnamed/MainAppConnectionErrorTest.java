/*
 * Points a manual connection at a port with nothing listening. It checks that a "Connection
 * Error." dialog appears and that the app stays on the server form, screen 13.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;

import org.junit.Test;

public class MainAppConnectionErrorTest extends MainAppSession {

    @Test
    public void aServerThatDoesNotAnswerShowsAConnectionError() throws Exception {
        // The socket binds a free port and is closed at once, so connecting to that port fails.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        awaitScreen(42);
        press("Manual");
        awaitScreen(13);
        // Screen 13 is reached from screen 42 by the Manual button.
        fill("Server", "127.0.0.1");
        fill("Port", String.valueOf(closed.getLocalPort()));
        press("Connect");
        assertTrue(dialog("Error").startsWith("Connection Error."));
        assertTrue(MainCanvas3.screenState == 13);
    }
}
