/*
 * Holds a contact record. The constructor sets its name, status, group and folded state, and
 * setField fills other fields later from numeric attribute codes paired with string values. For
 * numeric fields the string is parsed as an int, and byte fields keep only its low eight bits.
 * hasContent reports whether any per-network username is present.
 */
package unnamed;

import multime.MultiME;

/**
 * Record whose fields are filled by numeric attribute codes. id starts at -1 until it is set.
 */
public final class Profile
{
    /**
     * status and folded are narrowed to byte, so 300 becomes 44.
     */
    public Profile(String name, int status, int groupId, int folded)
    {
        id = -1;
        this.name = name;
        this.groupId = groupId;
        this.status = (byte)status;
        this.folded = (byte)folded;
    }

    /**
     * Codes not listed are ignored silently. If a numeric code gets non-numeric text,
     * Integer.parseInt throws NumberFormatException and the field stays unchanged. For byte fields
     * "257" is stored as 1.
     */
    public final void setField(int i, String s)
    {
        switch(i)
        {
        case 1:
            mobileNumber = s;
            return;

        case 4:
            name = s;
            return;

        case 53:
            id = Integer.parseInt(s);
            return;

        case 54:
            groupId = Integer.parseInt(s);
            return;

        case 57:
            username = s;
            return;

        case 58:
            presence = (byte)Integer.parseInt(s);
            return;

        case 59:
            msnUsername = s;
            return;

        case 60:
            msnPresence = (byte)Integer.parseInt(s);
            return;

        case 69:
            status = (byte)Integer.parseInt(s);
            return;

        case 70:
            folded = (byte)Integer.parseInt(s);
            return;

        case 75:
            yahooId = s;
            return;

        case 76:
            yahooPresence = (byte)Integer.parseInt(s);
            return;

        case 77:
            aimUsername = s;
            return;

        case 78:
            aimPresence = (byte)Integer.parseInt(s);
            return;

        default:
            return;
        }
    }

    /**
     * True when at least one of the optional text fields (username, msnUsername, yahooId, aimUsername) is set.
     */
    public final boolean hasContent()
    {
        // mobileNumber and name are not checked, so a profile holding only those fields returns
        // false.
        return username != null || msnUsername != null || yahooId != null || aimUsername != null;
    }

    public String mobileNumber;
    public String name;
    public int groupId;
    public String username;
    public byte status;
    public byte folded;
    public byte presence;
    public byte msnPresence;
    public String msnUsername;
    public String yahooId;
    public byte yahooPresence;
    public String aimUsername;
    public byte aimPresence;
    public int id;

    /**
     * Reports this class to MultiME.classLoaded when it is first initialised.
     */
    static 
    {
        MultiME.classLoaded("bj");
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bj");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
