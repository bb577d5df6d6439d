/*
 * Toggles two settings from the signed-in Settings menu and checks both the shown ON or OFF text
 * and the stored value. It then opens the fifth row by position and closes it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainAppSettingsTest extends MainAppSession {

    @Test
    public void savePasswordSoundConnectionAndAbout() throws Exception {
        signedIn();
        menu("Settings");
        ListMenu settings = select("Save Password");
        assertEquals("ON", right(settings, "Save Password"));
        soft("Select");
        waitFor("Save Password off", () -> "OFF".equals(right(settings, "Save Password")));
        // Save Password set to off is stored as 0 under setting 1.
        assertEquals(0, MainCanvas3.loadSetting(1));
        choose("Sound");
        waitFor("Sound off", () -> "OFF".equals(right(settings, "Sound")));
        assertEquals(2, MainCanvas3.loadSetting(2));
        assertTrue(settings.isDisabled(row(settings, "Current Conn.")));
        assertEquals("TCP", right(settings, "Current Conn."));
        choose(settings.getItemText(4));
        awaitScreen(1);
        assertEquals("Version 1.0", canvas.popupScreen.getItemLabel(0));
        soft("Close");
        awaitScreen(10);
        // A menuState other than 0 means a menu still covers the roster after Close.
        assertEquals(3, canvas.menuState);
    }
}
