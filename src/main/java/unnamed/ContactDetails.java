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
    public byte   emailType; 
    public String msn; 
    public String yahoo; 
    public String aim; 
    public byte   msnType; 
    public byte   yahooType; 
    public byte   aimType; 
    public byte   status; 
    public byte   flag; 

    static {
        MultiME.classLoaded("t");
    }

    public ContactDetails(String name, int protocol, int groupID, int version) {
        this.name     = name;
        this.group    = groupID;
        this.status   = (byte) protocol;
        this.flag     = (byte) version;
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
            case 58: this.emailType = (byte)Integer.parseInt(value);  break;
            case 59: this.msn      = value;                           break;
            case 60: this.msnType  = (byte)Integer.parseInt(value);   break;
            case 69: this.status   = (byte)Integer.parseInt(value);   break;
            case 70: this.flag     = (byte)Integer.parseInt(value);   break;
            case 75: this.yahoo    = value;                           break;
            case 76: this.yahooType = (byte)Integer.parseInt(value);  break;
            case 77: this.aim      = value;                           break;
            case 78: this.aimType  = (byte)Integer.parseInt(value);   break;
        }
    }

    /**
     * True when at least one contact channel (email, msn, yahoo or aim) is set. Name and
     * title do not count.
     */
    public final boolean hasContactInfo() {
        if (email   != null) return true;
        if (msn     != null) return true;
        if (yahoo   != null) return true;
        if (aim     != null) return true;
        return false;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("t");
    }
    
    public static void staticSuperCleaningRoutine() {}
}
