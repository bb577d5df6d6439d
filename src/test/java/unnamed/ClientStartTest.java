package unnamed;

import static org.junit.Assert.assertEquals;
import static unnamed.Phone.waitFor;

import org.junit.Test;

public class ClientStartTest extends ClientSession {

    @Test
    public void firstRunShowsTheConnectionPageAndAStoredSignInTheLoginPage() throws Exception {
        awaitScreen(42);
        connectManually();
        signIn("alice", "secret");
        awaitScreen(10);
        MainCanvas first = canvas;
        Phone.start("com.projectgoth.Roshan.Client");
        canvas = waitFor("a new canvas", () -> Phone.current() instanceof MainCanvas && Phone.current() != first ? (MainCanvas) Phone.current() : null);
        awaitScreen(15);
        focus("Username");
        assertEquals("alice", canvas.currentForm.getValue(canvas.currentForm.selectedIndex));
    }
}
