package unnamed;

import multime.MultiME;

/**
 * Record whose fields are filled by numeric attribute codes. index starts at -1 until it is set.
 */
public final class Profile
{
    public Profile(String s, int i, int j, int k)
    {
        index = -1;
        name = s;
        rank = j;
        kind = (byte)i;
        role = (byte)k;
    }

    /**
     * The numeric codes parse s with Integer.parseInt, so non-numeric text throws
     * NumberFormatException. Byte fields keep only the low 8 bits. Unknown codes are ignored.
     */
    public final void setField(int i, String s)
    {
        switch(i)
        {
        case 1:
            title = s;
            return;

        case 4:
            name = s;
            return;

        case 53:
            index = Integer.parseInt(s);
            return;

        case 54:
            rank = Integer.parseInt(s);
            return;

        case 57:
            status = s;
            return;

        case 58:
            priority = (byte)Integer.parseInt(s);
            return;

        case 59:
            group = s;
            return;

        case 60:
            level = (byte)Integer.parseInt(s);
            return;

        case 69:
            kind = (byte)Integer.parseInt(s);
            return;

        case 70:
            role = (byte)Integer.parseInt(s);
            return;

        case 75:
            note = s;
            return;

        case 76:
            mode = (byte)Integer.parseInt(s);
            return;

        case 77:
            subject = s;
            return;

        case 78:
            weight = (byte)Integer.parseInt(s);
            return;

        default:
            return;
        }
    }

    /**
     * True when at least one of the optional text fields (status, group, note, subject) is set.
     */
    public final boolean hasContent()
    {
        return status != null || group != null || note != null || subject != null;
    }

    public String title;
    public String name;
    public int rank;
    public String status;
    public byte kind;
    public byte role;
    public byte priority;
    public byte level;
    public String group;
    public String note;
    public byte mode;
    public String subject;
    public byte weight;
    public int index;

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
