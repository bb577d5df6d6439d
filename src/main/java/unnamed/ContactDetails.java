package unnamed;

import multime.MultiME;

/**
 * Contact record filled by numeric attribute keys from server data. id stays -1 until key 53 is
 * set.
 */
public final class ContactDetails {
    public int    id = -1; 
    public int    group; 
    public String name; 
    public String title; 
    public String email; 
    public byte   type; 
    public String phone; 
    public String mobile; 
    public String address; 
    public byte   gender; 
    public byte   region; 
    public byte   language; 
    public byte   protocol; 
    public byte   version; 

    static {
        MultiME.classLoaded("t");
    }

    public ContactDetails(String name, int protocol, int groupID, int version) {
        this.name     = name;
        this.group    = groupID;
        this.protocol = (byte) protocol;
        this.version  = (byte) version;
    }

    /**
     * Numeric keys go through Integer.parseInt, so a non-numeric value throws
     * NumberFormatException. The byte fields keep only the low 8 bits. Unknown keys are ignored.
     */
    public final void setAttribute(int key, String value) {
        switch (key) {
            case  1: this.title    = value;                           break;
            case  4: this.name     = value;                           break;
            case 53: this.id       = Integer.parseInt(value);         break;
            case 54: this.group    = Integer.parseInt(value);         break;
            case 57: this.email    = value;                           break;
            case 58: this.type     = (byte)Integer.parseInt(value);   break;
            case 59: this.phone    = value;                           break;
            case 60: this.gender   = (byte)Integer.parseInt(value);   break;
            case 69: this.protocol = (byte)Integer.parseInt(value);   break;
            case 70: this.version  = (byte)Integer.parseInt(value);   break;
            case 75: this.mobile   = value;                           break;
            case 76: this.region   = (byte)Integer.parseInt(value);   break;
            case 77: this.address  = value;                           break;
            case 78: this.language = (byte)Integer.parseInt(value);   break;
        }
    }

    /**
     * True when at least one contact channel (email, phone, mobile or address) is set. Name and
     * title do not count.
     */
    public final boolean hasContactInfo() {
        if (email   != null) return true;
        if (phone   != null) return true;
        if (mobile  != null) return true;
        if (address != null) return true;
        return false;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("t");
    }
    
    public static void staticSuperCleaningRoutine() {}
}
