/*
 * Holds one chat line's prefix, width, text and colour in public fields; loading the class, or
 * calling staticClinitSuperClone, reports it through MultiME.classLoaded.
 */
package unnamed;

import multime.MultiME;

public final class ChatLine3 {
    public String prefix;
    public int width;
    public String text;
    public int colour;

    static {
        MultiME.classLoaded("bc");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bc");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
