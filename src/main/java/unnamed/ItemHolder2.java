/*
 * Wraps a Contact2, a ContactGroup2 or nothing so that one list can hold all three; getKind tells
 * which, and the caller then uses the matching cast accessor.
 */
package unnamed;

import multime.MultiME;

public final class ItemHolder2
{
  private Object value;
  
  static
  {
		MultiME.classLoaded("j");
  }
  
  public ItemHolder2(Contact2 contact)
  {
    this.value = contact;
  }
  
  public ItemHolder2(ContactGroup2 group)
  {
    this.value = group;
  }
  
  public ItemHolder2() {}
  
  /**
   * Returns 3 when empty, 1 for a Contact2, and 0 for anything else, which the constructors limit
   * to a ContactGroup2.
   */
  public final int getKind()
  {
    if (this.value == null) {
      return 3;
    }
    if ((this.value instanceof Contact2)) {
      return 1;
    }
    return 0;
  }
  
  public final Contact2 asContact()
  {
    return (Contact2)this.value;
  }
  
  public final ContactGroup2 asGroup()
  {
    return (ContactGroup2)this.value;
  }
  
  public static void staticClinitSuperClone() {
		MultiME.classLoaded("j");
	}
  
  public static void staticSuperCleaningRoutine() {
	}
}
