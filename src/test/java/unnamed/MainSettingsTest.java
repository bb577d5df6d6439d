/*
 * Signs in, opens Settings and checks three things. Choosing Save Password and Sound shows OFF and
 * stores 0 and 2 in settings 1 and 2, the locked connection row reads TCP, and About's page closes
 * back to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.soft;

import org.junit.Test;

public class MainSettingsTest extends MainSession {

    @Test
    public void savePasswordSoundCurrentConnectionAndAbout() throws Exception {
        signedIn();
        fromMenu("Settings");
        Menu settings = awaitMenu(3);
        assertEquals("ON", info(settings, 0));
        choose("Save Password");
        assertEquals("OFF", info(settings, 0));
        assertEquals(0, MainCanvas2.readSetting(1));
        choose("Sound");
        assertEquals("OFF", info(settings, 1));
        assertEquals(2, MainCanvas2.readSetting(2));
        assertEquals("TCP", info(settings, 3));
        assertEquals(true, settings.isLocked(3));
        choose("About");
        awaitPage(1);
        assertEquals("Version 1.0", form().getLabel(0));
        soft("Close");
        awaitMenu(3);
    }
}
