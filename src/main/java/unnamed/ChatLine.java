/*
 * One wrapped line of a chat message: its text, plus an optional prefix drawn first in a color
 * picked by colorIndex.
 */
package unnamed;

import multime.MultiME;

public final class ChatLine {
    public String text;
    public String prefix;
    public int prefixWidth;
    public int colorIndex;

    static {
        MultiME.classLoaded("bs");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bs");

    }

    public static void staticSuperCleaningRoutine() {

    }
}
