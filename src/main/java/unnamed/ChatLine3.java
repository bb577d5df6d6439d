package unnamed;

import multime.MultiME;

public final class ChatLine3 {
    public String label;
    public int rank;
    public String name;
    public int score;

    static {
        MultiME.classLoaded("bc");
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bc");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
