/*
 * Routes HTTP through the test gateway as a proxy, picks HTTP on screen 42, and signs alice in. It
 * checks that setting 10 saves HTTP mode and that the roster fills in.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.projectgoth.Roshan.MainApp;

public class MainAppHttpConnectionTest extends MainAppSession {

    @Test
    public void httpThroughTheProxySignsIn() throws Exception {
        // The proxy properties point HTTP traffic at the gateway's own port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(gateway.getPort()));
        awaitScreen(42);
        press("HTTP");
        awaitScreen(15);
        assertEquals(MainApp.httpMode, MainCanvas3.loadSetting(10));
        signIn("alice", "secret");
        awaitScreen(10);
        // The "Contacts" row at index 1 marks a loaded roster.
        Phone.waitFor("the roster", () -> rosterRow("Contacts") == 1);
    }
}
