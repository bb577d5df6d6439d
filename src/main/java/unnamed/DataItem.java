/*
 * Holds one keyed, typed value for the packet wire format: a short key, a type code, a byte length
 * and the value object. Each constructor fixes the type code from the Java type: 1 for raw bytes,
 * 2 for byte, 3 for int and 4 for short. Text is stored as raw bytes of type 1. The typed getters
 * return the value directly when the type matches, decode it big-endian when the type is 1, and
 * otherwise give null. toBytes emits only the value bytes; Packet writes the 6-byte key and length
 * header that getSize counts.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import multime.MultiME;

public final class DataItem
{
    public DataItem(int i, byte b)
    {
        key = (short)i;
        type = 2;
        length = 1;
        value = new Byte(b);
    }

    /**
     * The 4-byte length matches the width DataOutputStream.writeInt produces in toBytes.
     */
    public DataItem(int i, int j)
    {
        key = (short)i;
        type = 3;
        length = 4;
        value = new Integer(j);
    }

    public DataItem(int i, short s)
    {
        key = (short)i;
        type = 4;
        length = 2;
        value = new Short(s);
    }

    /**
     * Text becomes type 1 raw bytes, so length counts encoded bytes, not characters; in UTF-8 "é"
     * takes 2 bytes. If UTF-8 encoding throws, the platform default charset is used instead.
     */
    public DataItem(int i, String s)
    {
        key = (short)i;
        try
        {
            setBytes(s.getBytes("UTF-8"));
        }
        catch(Exception e)
        {
            setBytes(s.getBytes());
        }
    }

    public DataItem(int i, byte bytes[])
    {
        key = (short)i;
        setBytes(bytes);
    }

    /**
     * Adds the 6-byte per-item header, a 2-byte key plus a 4-byte length, so an int item reports 4
     * + 6 = 10.
     */
    public final int getSize()
    {
        return length + 6;
    }

    /**
     * Raw bytes yield their first byte only.
     */
    public final Byte getByte()
    {
        if(type == 2)
            return (Byte)value;
        if(type == 1)
        {
            return new Byte(((byte[])value)[0]);
        } else
        {
            return null;
        }
    }

    /**
     * Raw bytes are read as a big-endian int from the first four bytes, so {0,0,1,0} gives 256.
     * Fewer than four bytes raise EOFException, an IOException, which gives null. Any extra bytes
     * are ignored.
     */
    public final Integer getInt()
    {
        if(type == 3)
            return (Integer)value;
        if(type == 1)
        {
            try
            {
                DataInputStream datainputstream;
                return new Integer((datainputstream = new DataInputStream(new ByteArrayInputStream((byte[])value))).readInt());
            }
            catch(IOException e)
            {
                return null;
            }
        } else
        {
            return null;
        }
    }

    /**
     * Same decoding as getInt, but it reads eight raw bytes.
     */
    private Long getLong()
    {
        if(type == 5)
            return (Long)value;
        if(type == 1)
        {
            try
            {
                DataInputStream datainputstream;
                return new Long((datainputstream = new DataInputStream(new ByteArrayInputStream((byte[])value))).readLong());
            }
            catch(IOException e)
            {
                return null;
            }
        } else
        {
            return null;
        }
    }

    /**
     * Same decoding as getInt, but it reads two raw bytes.
     */
    private Short getShort()
    {
        if(type == 4)
            return (Short)value;
        if(type == 1)
        {
            try
            {
                DataInputStream datainputstream;
                return new Short((datainputstream = new DataInputStream(new ByteArrayInputStream((byte[])value))).readShort());
            }
            catch(IOException e)
            {
                return null;
            }
        } else
        {
            return null;
        }
    }

    /**
     * Raw bytes are decoded as UTF-8, falling back to the platform charset, which mirrors the
     * String constructor.
     */
    public final String getString()
    {
        if(type == 7)
            return (String)value;
        if(type == 1)
            try
            {
                return new String((byte[])value, "UTF-8");
            }
            catch(Exception e)
            {
                return new String((byte[])value);
            }
        else
            return null;
    }

    /**
     * Types 2 to 5 go back through the typed getters. A type with no case writes nothing and
     * returns an empty array.
     */
    public final byte[] toBytes()
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(length);
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        try
        {
            switch(type)
            {
            case 1: // '\001'
                byte raw[] = (byte[])value;
                dataoutputstream.write(raw, 0, raw.length);
                break;

            case 2: // '\002'
                dataoutputstream.writeByte(getByte().byteValue());
                break;

            case 3: // '\003'
                dataoutputstream.writeInt(getInt().intValue());
                break;

            case 4: // '\004'
                dataoutputstream.writeShort(getShort().shortValue());
                break;

            case 5: // '\005'
                dataoutputstream.writeLong(getLong().longValue());
                break;

            case 7: // '\007'
                byte encoded[] = getString().getBytes("UTF-8");
                dataoutputstream.write(encoded, 0, encoded.length);
                break;
            }
        }
        catch(IOException e)
        {
            return null;
        }
        return bytearrayoutputstream.toByteArray();
    }

    /**
     * Copies the array so later changes to the caller's buffer cannot alter the stored item or its
     * length.
     */
    private void setBytes(byte bytes[])
    {
        type = 1;
        byte copy[] = new byte[bytes.length];
        System.arraycopy(bytes, 0, copy, 0, bytes.length);
        length = copy.length;
        value = copy;
    }

    /**
     * The type code selects the branch that every getter and toBytes takes.
     */
    private byte type;
    public short key;
    /**
     * Packet writes this byte count of the value as the item's length field.
     */
    public int length;
    private Object value;

    /**
     * Reports this class to MultiME.classLoaded when it is first initialised.
     */
    static 
    {
        MultiME.classLoaded("bg");
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bg");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
