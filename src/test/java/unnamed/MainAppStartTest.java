package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class MainAppStartTest extends MainAppSession {

    @Test
    public void firstRunShowsTheConnectionPageAndAStoredSignInTheLoginPage() throws Exception {
        awaitScreen(42);
        connectManually();
        signIn("alice", "secret");
        awaitScreen(10);
        MainCanvas3 first = canvas;
        Phone.start("com.projectgoth.Roshan.MainApp");
        canvas = waitFor("a new canvas", () -> Phone.current() instanceof MainCanvas3 && Phone.current() != first ? (MainCanvas3) Phone.current() : null);
        awaitScreen(15);
        focus("Username");
        assertEquals("alice", canvas.screen.getItemValue(canvas.screen.focusIndex));
    }
}
