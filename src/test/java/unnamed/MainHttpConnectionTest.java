/*
 * Signs in over HTTP instead of a socket: the JVM's HTTP proxy properties send the requests to the
 * local gateway, and the choice made on page 42 is stored as setting 10 and later read back as the
 * connection mode.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.projectgoth.Roshan.Main;

public class MainHttpConnectionTest extends MainSession {

    @Test
    public void httpThroughTheProxySignsIn() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(gateway.getPort()));
        awaitPage(42);
        press("HTTP");
        awaitPage(15);
        assertEquals(Main.MODE_HTTP, MainCanvas2.readSetting(10));
        signIn("alice", "secret");
        awaitPage(10);
        assertEquals(Main.MODE_HTTP, Main.connectionMode);
        assertEquals("Contacts", ContactList4.itemAt(1).asGroup().name);
    }
}
