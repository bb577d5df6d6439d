/*
 * Holds a contact group's title, id, collapsed flag and child count, with a single method that
 * changes the count.
 */
package unnamed;

import multime.MultiME;

public final class ContactGroup3 {
    public boolean collapsed;
    public int childCount;
    public String title;
    public int id;

    static {
        MultiME.classLoaded("bd");
    }

    public ContactGroup3(String title, int id, boolean collapsed, int childCount) {
        this.title = title;
        this.collapsed = collapsed;
        this.id = id;
        this.childCount = childCount;
    }

    /**
     * A type of 0 adds amount and any other type subtracts it, with no bound: childCount 5 with
     * (1, 2) becomes 3, and with (1, 9) becomes -4.
     */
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
