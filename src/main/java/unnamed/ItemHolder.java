/*
 * Holds either a Profile, a ContactGroup or nothing, so one list can carry both kinds of entry.
 * Callers read getType before choosing getContact or getGroup.
 */
package unnamed;

import multime.MultiME;

public final class ItemHolder {
    private Object value;

    static {
        MultiME.classLoaded("bp");
    }

    public ItemHolder(Profile value) {
        this.value = value;
    }

    public ItemHolder(ContactGroup value) {
        this.value = value;
    }

    public ItemHolder() {

    }

    /**
     * Returns 3 when empty, 1 for a Profile and 0 for anything else, which with these constructors
     * means a ContactGroup.
     */
    public final int getType() {
        if (this.value == null)
            return 3;
        if (this.value instanceof Profile)
            return 1;
        return 0;
    }

    /**
     * The cast throws ClassCastException when a group is held; an empty holder yields null.
     */
    public final Profile getContact() {
        return (Profile) this.value;
    }

    public final ContactGroup getGroup() {
        return (ContactGroup) this.value;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bp");

    }

    public static void staticSuperCleaningRoutine() {

    }
}
