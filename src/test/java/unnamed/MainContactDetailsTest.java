/*
 * Opens bob's details from the roster and checks both names, then changes the display name and
 * adds a mobile number.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainContactDetailsTest extends MainSession {

    @Test
    public void viewAndEditTheDetails() throws Exception {
        Peer bob = friend("bob", "secret");
        signedIn();
        select("bob");
        fromMenu("View Details");
        awaitPage(9);
        assertEquals("bob", value("Display Name"));
        assertEquals("bob", value("Username"));
        fill("Display Name", "Bobby");
        fill("Mobile Number", "0422000222");
        press("Update");
        awaitPage(10);
        // The contact is then found under its new name, holding the new number.
        assertEquals("0422000222", waitFor("Bobby", () -> contact("Bobby")).mobileNumber);
        bob.close();
    }
}
