/*
 * Adds contacts from the roster menu in five ways, waiting for each in the roster: bob by username
 * with alice's mobile shared, Dan by mobile number, and one contact each by MSN, Yahoo! and AIM
 * id.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.enter;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainAddContactTest extends MainSession {

    @Test
    public void byUsernameSharingTheMobileByNumberAndByImIds() throws Exception {
        Peer bob = new Peer(gateway.getPort(), "bob", "secret");
        signedIn();
        fromMenu("Add Contact");
        awaitPage(3);
        soft("Continue");
        awaitPage(4);
        fill("Username", "bob");
        focus("Share Mobile");
        // Edit on Share Mobile changes it before Add is pressed, and bob's reply below must then
        // carry alice's number 0411000111.
        soft("Edit");
        press("Add");
        awaitPage(10);
        waitFor("bob in the roster", () -> contact("bob"));
        // Bob gets 412 naming alice and answers with 413 allowing her, and field 8 of the 402
        // reply must hold her mobile.
        assertEquals("alice", bob.await(412).getString(1));
        Packet2 alice = bob.request(Peer.packet(413, 1, "alice", 2, (byte) 1), 402);
        assertEquals("0411000111", alice.getString(8));

        fromMenu("Add Contact");
        press("Mobile Number");
        // The number is typed first, then the name.
        enter("0499000111");
        enter("Dan");
        awaitPage(10);
        assertEquals("0499000111", waitFor("Dan in the roster", () -> contact("Dan")).mobileNumber);

        String[] networks = { "MSN", "Yahoo!", "AIM" };
        for (int i = 0; i < networks.length; i++) {
            String id = "dan" + i + "@im.example";
            fromMenu("Add Contact");
            press(networks[i]);
            enter(id);
            awaitPage(10);
            Contact2 dan = waitFor(id + " in the roster", () -> contact(id));
            assertEquals(id, i == 0 ? dan.msnName : i == 1 ? dan.yahooName : dan.aimName);
        }
        bob.close();
    }
}
