package com.projectgoth.Roshan;

import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas3;

/**
 * The MIDlet: holds the connection mode and the client version, and builds the canvas once.
 */
public class MainApp extends MIDlet {

    public static final int socketMode = 1;
    public static final int httpMode = 2;
    /** socketMode or httpMode; setting 10 stores it, with -1 while unset. */
    public static int connectionMode = socketMode;
    /** "major.minor"; the login request sends it as major * 100 + minor. */
    public static String clientVersion = "1.0";
    private MainCanvas3 canvas;

    protected void startApp() {
        // Settings are read and the canvas is built on the first start only; later starts just
        // show it again.
        if (canvas == null) {
            int mode = MainCanvas3.loadSetting(10);
            // A stored -1 means no mode was chosen yet, so socketMode is used.
            connectionMode = mode == -1 ? socketMode : mode;
            // showOffline is set only by a stored 1; -1 or any other value clears it.
            MainCanvas3.showOffline = MainCanvas3.loadSetting(6) == 1;
            canvas = new MainCanvas3(this);
        }
        canvas.display.setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void exit() {
        // notifyDestroyed does not call destroyApp, so it is called here before the MIDlet ends.
        destroyApp(true);
        notifyDestroyed();
    }

    /** The reply to logout (300) has come: the session is over, so the application quits. */
    public void onSessionExpired() {
        exit();
    }
}
