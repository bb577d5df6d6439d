/*
 * A first run stops on page 42, whose title is not Connection Type; once signed in, a restart
 * opens the login page filled with the stored username and password.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class MainStartTest extends MainSession {

    @Test
    public void firstRunChoosesTheConnectionAndAStoredSignInOpensTheLoginForm() throws Exception {
        awaitPage(42);
        assertNotEquals("Connection Type", form().title);
        signedIn();
        startApp();
        awaitPage(15);
        assertEquals("alice", value("Username"));
        assertEquals("secret", value("Password"));
    }
}
