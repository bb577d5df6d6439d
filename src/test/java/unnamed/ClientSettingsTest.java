/*
 * Walks the Settings menu after sign-in: two toggles whose new values must reach the stored
 * settings, a disabled connection row, and the About page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.key;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import java.util.Vector;

import org.junit.Test;

public class ClientSettingsTest extends ClientSession {

    /** The text on the right of a menu row, such as ON or OFF. */
    private static String extra(MenuScreen menu, String item) throws Exception {
        // Each entry of the menu's private rows Vector is an Object array whose element 3 holds
        // the right-hand text. An item not in the menu gives row -1, so the lookup throws.
        return (String) ((Object[]) ((Vector<?>) field(menu, "rows")).elementAt(row(menu, item)))[3];
    }

    @Test
    public void savePasswordSoundCurrentConnectionAndAbout() throws Exception {
        signedIn();
        menu("Settings");
        MenuScreen settings = select("Save Password");
        assertEquals("ON", extra(settings, "Save Password"));
        soft("Select");
        waitFor("Save Password off", () -> "OFF".equals(extra(settings, "Save Password")));
        assertEquals(0, MainCanvas.readSetting(1));
        choose("Sound");
        waitFor("Sound off", () -> "OFF".equals(extra(settings, "Sound")));
        // Sound off is stored as 2, while Save Password off is stored as 0.
        assertEquals(2, MainCanvas.readSetting(2));
        assertEquals("TCP", extra(settings, "Current Conn."));
        assertEquals(true, settings.isDisabled(row(settings, "Current Conn.")));
        // Presses -2 until the selected label starts with About, at most once per item.
        for (int i = 0; i < settings.getItemCount() && !settings.getLabel(settings.selectedIndex).startsWith("About"); i++)
            key(-2);
        waitFor("About selected", () -> settings.getLabel(settings.selectedIndex).startsWith("About"));
        soft("Select");
        awaitScreen(1);
        assertEquals("Version 1.0", canvas.requestForm.getLabel(0));
        soft("Close");
        // Closing About returns to screen 10 with screenState 3, the state this wait treats as the
        // settings being shown again.
        waitFor("the settings again", () -> MainCanvas.screenId == 10 && canvas.screenState == 3);
    }
}
