/*
 * Runs one MSN account through add, sign-in, sign-out, edit and removal from the Other IM menu,
 * checking the static MSN flags on MainCanvas3. Remove IM is enabled while an account is saved and
 * disabled after removal.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainAppOtherImTest extends MainAppSession {

    @Test
    public void addSignInOutEditAndRemoveAnImAccount() throws Exception {
        signedIn();
        menu("Other IM");
        choose("MSN");
        choose("Add/Edit IM");
        awaitScreen(22);
        fill("Username", "Alice@MSN");
        fill("Password", "pw");
        focus("Show offline contacts");
        // Edit ticks the focused Show offline contacts box, which is saved as setting 6 set to 1.
        soft("Edit");
        press("Save");
        // Saving leads to the account menu, where Sign In is selected before the checks.
        select("Sign In");
        assertTrue(MainCanvas3.msnSaved);
        assertTrue(MainCanvas3.showOffline);
        assertEquals(1, MainCanvas3.loadSetting(6));
        soft("Select");
        waitFor("signed in to MSN", () -> MainCanvas3.msnEnabled && canvas.menuState == 0);

        menu("Other IM");
        choose("MSN");
        choose("Sign Out");
        // Signing out shows an MSN dialog and clears msnEnabled.
        assertEquals("Signed out of MSN", dialog("MSN"));
        assertFalse(MainCanvas3.msnEnabled);
        soft("Back");

        menu("Other IM");
        choose("MSN");
        choose("Add/Edit IM");
        awaitScreen(22);
        focus("Username");
        // The stored username reads in lower case, although "Alice@MSN" was typed.
        assertEquals("alice@msn", canvas.screen.getItemValue(canvas.screen.focusIndex));
        fill("Username", "alice2@msn");
        press("Save");
        ListMenu im = select("Remove IM");
        // With an account saved, Remove IM is enabled.
        assertFalse(im.isDisabled(im.selectedIndex));
        soft("Select");
        dialog("Remove IM");
        soft("Continue");
        // Removal clears msnSaved, and the shown menu then has Remove IM disabled.
        waitFor("MSN removed", () -> !MainCanvas3.msnSaved && shown() != null && shown().isDisabled(row(shown(), "Remove IM")));
    }
}
