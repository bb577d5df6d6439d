package unnamed;

import multime.MultiME;

public final class ContactGroup3 {
    public boolean expanded;
    public int childCount;
    public String title;
    public int id;

    static {
        MultiME.classLoaded("bd");
    }

    public ContactGroup3(String t, int lvl, boolean isActive, int bal) {
        title = t;
        expanded = isActive;
        id = lvl;
        childCount = bal;
    }

    public final void adjustChildCount(int type, int amount) {
        if (type == 0)
            childCount += amount;
        else
            childCount -= amount;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bd");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
