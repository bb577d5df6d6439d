/*
 * Stand-in for the MultiME wrapper's display, which is outside code and can't be had here.
 * It wraps the real Display of the MIDlet.
 */
package multime;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

public final class FakeDisplay {
    private final Display display;

    private FakeDisplay(Display display) {
        this.display = display;
    }

    public static FakeDisplay getDisplay(MIDlet midlet) {
        return new FakeDisplay(Display.getDisplay(midlet));
    }

    public Display getDisplay() {
        return display;
    }

    public Displayable getCurrent() {
        return display.getCurrent();
    }

    public void setCurrent(Displayable displayable) {
        display.setCurrent(displayable);
    }
}
