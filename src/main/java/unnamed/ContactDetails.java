/*
 * Plain holder for one contact's details: name, group, mobile number and up to four messaging
 * handles, each with its own status byte. The constructor fills name, group, status and folded.
 * setAttribute fills the other fields one numbered key at a time, parsing numeric keys from their
 * string form.
 */
package unnamed;

import multime.MultiME;

public final class ContactDetails {
    /**
     * Stays -1 until key 53 sets it.
     */
    public int    id = -1; 
    public int    group; 
    public String name; 
    public String mobileNumber; 
    public String username; 
    public byte   usernameStatus; 
    public String msn; 
    public String yahoo; 
    public String aim; 
    public byte   msnStatus; 
    public byte   yahooStatus; 
    public byte   aimStatus; 
    public byte   status; 
    public byte   folded; 

    static {
        MultiME.classLoaded("t");
    }

    /**
     * status and folded are cast to byte, so only their low 8 bits are kept.
     */
    public ContactDetails(String name, int status, int group, int folded) {
        this.name     = name;
        this.group    = group;
        this.status   = (byte) status;
        this.folded   = (byte) folded;
    }

    /**
     * Keys 53, 54, 58, 60, 69, 70, 76 and 78 go through Integer.parseInt, so a non-numeric value
     * throws NumberFormatException and leaves the field unchanged. Byte fields keep only the low 8
     * bits, so "300" stores 44. Any other key is ignored.
     */
    public final void setAttribute(int key, String value) {
        switch (key) {
            case  1: this.mobileNumber = value;                       break;
            case  4: this.name     = value;                           break;
            case 53: this.id       = Integer.parseInt(value);         break;
            case 54: this.group    = Integer.parseInt(value);         break;
            case 57: this.username = value;                           break;
            case 58: this.usernameStatus = (byte)Integer.parseInt(value); break;
            case 59: this.msn      = value;                           break;
            case 60: this.msnStatus = (byte)Integer.parseInt(value);  break;
            case 69: this.status   = (byte)Integer.parseInt(value);   break;
            case 70: this.folded   = (byte)Integer.parseInt(value);   break;
            case 75: this.yahoo    = value;                           break;
            case 76: this.yahooStatus = (byte)Integer.parseInt(value); break;
            case 77: this.aim      = value;                           break;
            case 78: this.aimStatus = (byte)Integer.parseInt(value);  break;
        }
    }

    /**
     * True when at least one contact channel (username, msn, yahoo or aim) is set. Name and
     * mobile number do not count.
     */
    public final boolean hasContactInfo() {
        if (username != null) return true;
        if (msn     != null) return true;
        if (yahoo   != null) return true;
        if (aim     != null) return true;
        return false;
    }

    /**
     * Repeats the static initializer's MultiME registration; the class has no static state to
     * restore.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("t");
    }
    
    public static void staticSuperCleaningRoutine() {}
}
