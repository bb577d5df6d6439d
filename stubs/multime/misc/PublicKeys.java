/*
 * Stand-in for the MultiME wrapper's key interface, which is outside code and can't be had here:
 * the canvas's own key handlers, which the wrapper's global key routines call.
 */
package multime.misc;

public interface PublicKeys {
    void __keyPressed(int keyCode);

    void __keyReleased(int keyCode);

    void __keyRepeated(int keyCode);
}
