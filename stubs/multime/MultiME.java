/*
 * Stand-in for the MultiME multitasking wrapper, which is outside code and can't be had here.
 * Only the members the client calls: record stores and images go to MIDP's own RecordStore and
 * Image (a store's name is kept apart per owner, so that bundled applications don't share one),
 * keys are handed to the canvas, and no command is taken by the wrapper.
 */
package multime;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import multime.misc.PublicKeys;

public final class MultiME {

    public static void classLoaded(String name) {
    }

    public static RecordStore openRecordStore(String name, boolean create, String owner)
            throws RecordStoreException {
        return RecordStore.openRecordStore(owner + "/" + name, create);
    }

    public static void deleteRecordStore(String name, String owner) throws RecordStoreException {
        RecordStore.deleteRecordStore(owner + "/" + name);
    }

    public static Image createImage(String path, String owner) throws IOException {
        return Image.createImage(path);
    }

    public static boolean previewCommandAction(Canvas canvas, Command command, Displayable displayable) {
        return false;
    }

    public static void globalKeyPressed(Canvas canvas, int keyCode) {
        ((PublicKeys) canvas).__keyPressed(keyCode);
    }

    public static void globalKeyReleased(Canvas canvas, int keyCode) {
        ((PublicKeys) canvas).__keyReleased(keyCode);
    }

    public static void globalKeyRepeated(Canvas canvas, int keyCode) {
        ((PublicKeys) canvas).__keyRepeated(keyCode);
    }
}
