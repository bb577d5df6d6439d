/*
 * Holds one contact group: its name, id, collapsed flag and a contact count that adjust changes by
 * a given amount.
 */
package unnamed;

import multime.MultiME;

public final class ContactGroup2
{
  public String name;
  public boolean collapsed;
  public int id;
  public int contactCount;
  
  
  static
  {
		MultiME.classLoaded("n");
  }
  
  public ContactGroup2(String name, int id, boolean collapsed, int contactCount)
  {
    this.name = name;
    this.collapsed = collapsed;
    this.id = id;
    this.contactCount = contactCount;
  }
  
  /**
   * Type 0 adds amount to contactCount and any other type subtracts it, so 0 with 3 turns 5 into
   * 8.
   */
  public final void adjust(int type, int amount)
  {
    if (type == 0) {
      this.contactCount += amount;
    } else {
      this.contactCount -= amount;
    }
  }
  
  public static void staticClinitSuperClone() {
		MultiME.classLoaded("n");
  }
  
  public static void staticSuperCleaningRoutine() {
	}
}
