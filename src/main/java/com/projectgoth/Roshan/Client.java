package com.projectgoth.Roshan;

import javax.microedition.midlet.MIDlet;

import multime.FakeDisplay;

import unnamed.MainCanvas;

/**
 * The MIDlet: it loads the saved connection mode, builds the canvas once and shows it.
 */
public class Client extends MIDlet {
    // connection modes, stored as text in setting 10 ("TCP"), where -1 means unset
    public static final int TCP = 1;
    public static final int HTTP = 2;
    // current connection mode
    public static int connectionMode = TCP;
    // client version, "major.minor"
    public static String version = "1.0";
    private MainCanvas canvas;

    protected void startApp() {
        // The canvas is built and settings are read on the first start only; a resume after
        // pauseApp just shows the same canvas again.
        if (canvas == null) {
            // readSetting(10) gives -1 when no mode was ever stored, which falls back to TCP
            // below.
            connectionMode = MainCanvas.readSetting(10);
            if (connectionMode == -1) {
                connectionMode = TCP;
            }
            // Only a stored 1 turns showOffline on; -1 (unset) or any other value leaves it off.
            MainCanvas.showOffline = MainCanvas.readSetting(6) == 1;
            canvas = new MainCanvas(this);
        }
        FakeDisplay.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }

    public void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
