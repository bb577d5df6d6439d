/*
 * Takes the MSN entry of the Other IM menu through its whole life: saving details, signing in and
 * out, editing, and removing them. MainCanvas2.msnSaved follows the saved details, and msnEnabled
 * follows the signed-in state, which becomes true only after the server's 207 push.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainOtherImTest extends MainSession {

    @Test
    public void addSignInAndOutEditAndRemoveTheMsnDetails() throws Exception {
        signedIn();
        fromMenu("Other IM");
        choose("MSN");
        // The null label is the separator row between the sign-in items and the edit items.
        assertEquals("Sign In|Sign Out|null|Add/Edit IM|Remove IM", items(awaitMenu(24)));
        choose("Add/Edit IM");
        awaitPage(22);
        fill("Username", "alice@msn.example");
        fill("Password", "msnpw");
        press("Save");
        awaitMenu(24);
        assertTrue(MainCanvas2.msnSaved);

        choose("Sign In");
        awaitPage(10);
        waitFor("the 207 push", () -> MainCanvas2.msnEnabled);
        fromMenu("Other IM");
        choose("MSN");
        choose("Sign Out");
        assertEquals("Signed out of MSN", awaitBox(21));
        assertFalse(MainCanvas2.msnEnabled);
        soft("Back");

        fromMenu("Other IM");
        choose("MSN");
        choose("Add/Edit IM");
        awaitPage(22);
        // Reopening the form shows the saved username, so an edit starts from the stored values.
        assertEquals("alice@msn.example", value("Username"));
        fill("Username", "alice2@msn.example");
        press("Save");
        awaitMenu(24);
        choose("Remove IM");
        assertTrue(awaitBox(22).startsWith("Removing MSN IM will remove all MSN contacts"));
        soft("Continue");
        waitFor("MSN removed", () -> canvas.screenState == 24 && !MainCanvas2.msnSaved);
    }
}
