/*
 * Signs in, picks Exit, and has Phone.awaitEndedOnce check that the app ended once.
 */
package unnamed;

import org.junit.Test;

public class MainAppExitTest extends MainAppSession {

    @Test
    public void exitSignsOutAndQuitsOnce() throws Exception {
        signedIn();
        menu("Exit");
        Phone.awaitEndedOnce(app);
    }
}
