/*
 * A contact group with name, id, collapsed flag and member count, where adjust moves the count up
 * or down.
 */
package unnamed;

import multime.MultiME;

public final class ContactGroup {
    public String name;
    public boolean collapsed;
    public int id;
    public int contactCount;

    static {
        MultiME.classLoaded("bt");
    }

    public ContactGroup(String name, int id, boolean collapsed, int contactCount) {
        this.name = name;
        this.collapsed = collapsed;
        this.id = id;
        this.contactCount = contactCount;
    }

    /**
     * An i of 0 adds dif to contactCount and any other i subtracts it, so adjust(0, 2) followed by
     * adjust(1, 2) leaves the count unchanged.
     */
    public final void adjust(int i, int dif) {
        if (i == 0) {
            this.contactCount += dif;
        } else {
            this.contactCount -= dif;
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bt");

    }

    public static void staticSuperCleaningRoutine() {

    }
}
