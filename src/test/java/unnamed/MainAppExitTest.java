package unnamed;

import static unnamed.Phone.waitFor;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MainAppExitTest extends MainAppSession {

    @Test
    public void exitSignsOutAndQuits() throws Exception {
        signedIn();
        menu("Exit");
        waitFor("the MIDlet ended", () -> MIDletBridge.getCurrentMIDlet() != app);
    }
}
