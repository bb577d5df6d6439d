package unnamed;

import static unnamed.Phone.enter;
import static unnamed.Phone.key;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import org.junit.After;
import org.junit.Before;

import com.projectgoth.Roshan.MainApp;

import gateway.Gateway;

/** Variant C's MIDlet on a phone, against the stand-in gateway on this machine. */
public abstract class MainAppSession {
    protected Gateway gateway;
    protected MainApp app;
    protected MainCanvas3 canvas;

    @Before
    public void startPhone() throws Exception {
        gateway = Gateway.start(0, "alice:secret:0411000111:12.34", "bob:secret:0422000222", "carol:pw");
        Phone.wipe();
        app = (MainApp) Phone.start("com.projectgoth.Roshan.MainApp");
        canvas = waitFor("the canvas", () -> Phone.current() instanceof MainCanvas3 ? (MainCanvas3) Phone.current() : null);
    }

    @After
    public void stopGateway() {
        gateway.close();
    }

    protected void awaitScreen(int screenState) throws Exception {
        waitFor("screen " + screenState + " (now " + MainCanvas3.screenState + ")", () -> MainCanvas3.screenState == screenState);
    }

    /** Moves the focus on the form to the item with this label. */
    protected void focus(String label) throws Exception {
        waitFor("the form of screen " + MainCanvas3.screenState,
                () -> Phone.current() == canvas && canvas.screen.screenType == MainCanvas3.screenState);
        for (int i = 0; i < canvas.screen.getItemCount() && !label.equals(canvas.screen.getItemLabel(canvas.screen.focusIndex)); i++)
            key(canvas.screen.focusIndex < indexOf(label) ? -2 : -1);
        waitFor("focus on " + label, () -> label.equals(canvas.screen.getItemLabel(canvas.screen.focusIndex)));
    }

    private int indexOf(String label) {
        for (int i = 0; i < canvas.screen.getItemCount(); i++)
            if (label.equals(canvas.screen.getItemLabel(i)))
                return i;
        return -1;
    }

    protected void fill(String label, String text) throws Exception {
        focus(label);
        soft("Edit");
        enter(text);
    }

    protected void press(String button) throws Exception {
        focus(button);
        soft("Continue");
    }

    /** Page 42, Manual: page 13 with this machine's gateway, pinged, then the login form. */
    protected void connectManually() throws Exception {
        awaitScreen(42);
        press("Manual");
        awaitScreen(13);
        fill("Server", "127.0.0.1");
        fill("Port", String.valueOf(gateway.getPort()));
        press("Connect");
        awaitScreen(15);
    }

    protected void signIn(String username, String password) throws Exception {
        fill("Username", username);
        fill("Password", password);
        press("Login");
    }
}
