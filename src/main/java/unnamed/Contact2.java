package unnamed;

import multime.MultiME;

/**
 * A contact of the roster, filled by numeric attribute keys. id starts at -1 until key 53 sets it.
 * The presence fields hold 1 online, 3 busy, 4 away or 99 offline.
 */
public final class Contact2
{
  public String mobileNumber;
  public String name;
  public int id;
  public int groupId;
  public String migName;
  public byte migStatus;
  public String msnName;
  public byte msnStatus;
  public byte status;
  public byte hidden;
  public String yahooName;
  public byte yahooStatus;
  public String aimName;
  public byte aimStatus;

  static
  {
		MultiME.classLoaded("d");
  }

  public Contact2(String name, int status, int groupId, int hidden)
  {
    this.id = -1;
    this.name = name;
    // Only the low 8 bits are kept, so a status of 300 is stored as 44.
    this.status = (byte)status;
    this.groupId = groupId;
    this.hidden = (byte)hidden;
  }

  /**
   * The numeric keys parse value with Integer.parseInt; byte fields keep the low 8 bits. Unknown
   * keys are ignored.
   */
  public final void setField(int key, String value)
  {
    switch (key) {
      case 1:
        this.mobileNumber = value;
        return;
      case 4:
        this.name = value;
        return;
      case 53:
        // parseInt throws NumberFormatException on a null or non-numeric value, and the field then
        // keeps its old value.
        this.id = Integer.parseInt(value);
        return;
      case 54:
        this.groupId = Integer.parseInt(value);
        return;
      case 57:
        this.migName = value;
        return;
      case 58:
        // The cast to byte wraps, so "255" is stored as -1.
        this.migStatus = (byte)Integer.parseInt(value);
        return;
      case 59:
        this.msnName = value;
        return;
      case 60:
        this.msnStatus = (byte)Integer.parseInt(value);
        return;
      case 69:
        this.status = (byte)Integer.parseInt(value);
        return;
      case 70:
        this.hidden = (byte)Integer.parseInt(value);
        return;
      case 75:
        this.yahooName = value;
        return;
      case 76:
        this.yahooStatus = (byte)Integer.parseInt(value);
        return;
      case 77:
        this.aimName = value;
        return;
      case 78:
        this.aimStatus = (byte)Integer.parseInt(value);
        return;
      default:
        return;
    }
  }

  /**
   * True when the contact has an id on at least one network.
   */
  public final boolean isOnline()
  {
    // Only the names are checked, so a contact whose presence fields say 99 still counts.
    return this.migName != null || this.msnName != null || this.yahooName != null || this.aimName != null;
  }

  public static void staticClinitSuperClone() {
		MultiME.classLoaded("d");
  }

  public static void staticSuperCleaningRoutine() {
	}
}
