package unnamed;

import multime.MultiME;

public final class ContactGroup {
    public String label;
    public boolean visible;
    public int base;
    public int value;

    static {
        MultiME.classLoaded("bt");
    }

    public ContactGroup(String label, int base, boolean selected, int value) {
        this.label = label;
        this.visible = selected;
        this.base = base;
        this.value = value;
    }

    public final void adjust(int i, int dif) {
        if (i == 0) {
            this.value += dif;
        } else {
            this.value -= dif;
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bt");

    }

    public static void staticSuperCleaningRoutine() {

    }
}
