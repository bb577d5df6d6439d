/*
 * Connects manually and checks that the server address, port and socket mode were saved to
 * storage: fields 1 and 2 and setting 10.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.projectgoth.Roshan.MainApp;

public class MainAppManualConnectionTest extends MainAppSession {

    @Test
    public void serverAndPortArePingedAndSaved() throws Exception {
        connectManually();
        assertEquals("127.0.0.1", MainCanvas3.loadConnectionField(1));
        assertEquals(String.valueOf(gateway.getPort()), MainCanvas3.loadConnectionField(2));
        assertEquals(MainApp.socketMode, MainCanvas3.loadSetting(10));
    }
}
