/*
 * Signs in over HTTP instead of the default TCP. The JVM's http proxy properties point at the
 * gateway, so HTTP requests reach it locally. Choosing HTTP on screen 42 stores Client.HTTP as
 * setting 10 before the login page, screen 15.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.projectgoth.Roshan.Client;

public class ClientHttpConnectionTest extends ClientSession {

    @Test
    public void httpThroughTheProxySignsIn() throws Exception {
        // The proxy must be set before the first HTTP connection is opened.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(gateway.getPort()));
        awaitScreen(42);
        press("HTTP");
        awaitScreen(15);
        assertEquals(Client.HTTP, MainCanvas.readSetting(10));
        signIn("alice", "secret");
        awaitScreen(10);
        Phone.waitFor("the roster", () -> rosterRow("Contacts") == 1);
    }
}
