/*
 * Wraps either a contact or a contact group for one list entry and reports which kind it holds.
 */
package unnamed;

import multime.MultiME;

public final class ContactItem {

	private Object value;

	static {
		MultiME.classLoaded("z");
	}

	public ContactItem(ContactDetails details) {
		this.value = details;
	}

	public ContactItem(ContactGroup3 group) {
		this.value = group;
	}

	public ContactItem() {
	}

	/**
	 * 3 when empty, 1 for a ContactDetails, 0 for any other value such as a ContactGroup3.
	 */
	public final int getKind() {
		if (value == null) {
			return 3;
		} else if (value instanceof ContactDetails) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Returns null when empty; throws ClassCastException if the item holds a group.
	 */
	public final ContactDetails getContactDetails() {
		return (ContactDetails) value;
	}

	public final ContactGroup3 getGroup() {
		return (ContactGroup3) value;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("z");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
