package com.projectgoth.Roshan;

import javax.microedition.midlet.MIDlet;

import unnamed.MainCanvas2;

/**
 * The MIDlet. connectionMode is the transport in use; setting 10 keeps the chosen one, and -1
 * there means none was chosen yet.
 */
public final class Main extends MIDlet
{
  public static final int MODE_SOCKET = 1;
  public static final int MODE_HTTP = 2;
  public static int connectionMode = MODE_SOCKET;
  public static String version = "1.0";
  private MainCanvas2 canvas;

  /**
   * The canvas is built on the first call only; a resume shows it again.
   */
  protected void startApp()
  {
    if (this.canvas == null) {
      int mode = MainCanvas2.readSetting(10);
      connectionMode = mode != -1 ? mode : MODE_SOCKET;
      // showOffline is on only when setting 6 is exactly 1; unset (-1) or any other value turns it
      // off.
      MainCanvas2.showOffline = MainCanvas2.readSetting(6) == 1;
      this.canvas = new MainCanvas2(this);
    }
    // This runs on every start, resume included, so the canvas is shown again after a pause.
    this.canvas.display.setCurrent(this.canvas);
  }

  protected void pauseApp() {}

  protected void destroyApp(boolean unconditional) {}

  public final void quit()
  {
    // notifyDestroyed does not call destroyApp, so quit calls it first.
    destroyApp(true);
    notifyDestroyed();
  }
}
