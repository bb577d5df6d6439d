package unnamed;

import multime.MultiME;

public final class ContactItem {

	private Object value;

	static {
		MultiME.classLoaded("z");
	}

	public ContactItem(ChatInfo message) {
		this.value = message;
	}

	public ContactItem(ContactGroup embed) {
		this.value = embed;
	}

	public ContactItem() {
	}

	/**
	 * 3 when empty, 1 for a ChatInfo, 0 for any other value such as a ContactGroup.
	 */
	public final int getKind() {
		if (value == null) {
			return 3;
		} else if (value instanceof ChatInfo) {
			return 1;
		} else {
			return 0;
		}
	}

	/**
	 * Callers should check getKind first; a wrong kind makes this cast throw.
	 */
	public final ChatInfo getMessage() {
		return (ChatInfo) value;
	}

	public final ContactGroup getEmbed() {
		return (ContactGroup) value;
	}

	public static void staticClinitSuperClone() {
		MultiME.classLoaded("z");
	}

	public static void staticSuperCleaningRoutine() {
	}

}
