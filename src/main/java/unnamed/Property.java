/*
 * Holds one keyed value of a property message with a type code and its encoded length, and
 * converts between typed values and the big-endian bytes sent on the wire. The byte, int and short
 * constructors keep a boxed value, while the string and byte-array constructors, and so every
 * property PropertyMessage parses, hold a copied raw byte array of type 1. The as* accessors
 * return the stored value when the type matches or decode it from the raw bytes, and toBytes
 * writes it back in the same DataOutputStream layout.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import multime.MultiME;

public final class Property {
    /**
     * Type codes: 1 raw bytes, 2 byte, 3 int, 4 short, 5 long, 7 string; the accessors and toBytes
     * branch on this value.
     */
    private byte type;
    public short key;
    /**
     * PropertyMessage writes this as the value's length prefix, so it has to match the size
     * toBytes produces.
     */
    public int length;
    private Object value;

    static {
        MultiME.classLoaded("a");
    }

    public Property(int key, byte value) {
        this.key = (short) key;
        this.type = (byte) 2;
        this.length = 1;
        this.value = new Byte(value);
    }

    public Property(int key, int value) {
        this.key = (short) key;
        this.type = (byte) 3;
        this.length = 4;
        this.value = new Integer(value);
    }

    public Property(int key, short value) {
        this.key = (short) key;
        this.type = (byte) 4;
        this.length = 2;
        this.value = new Short(value);
    }

    /**
     * Length is the encoded byte count, not the character count, so a single non-ASCII character
     * can take two or more bytes; if UTF-8 is unavailable, the platform default encoding is used.
     */
    public Property(int key, String value) {
        this.key = (short) key;
        try {
            setBytes(value.getBytes("UTF-8"));
        } catch (Exception exception) {
            setBytes(value.getBytes());
        }
    }

    public Property(int key, byte[] buf) {
        this.key = (short) key;
        setBytes(buf);
    }

    /**
     * Size on the wire: key (2), length (4) and the value bytes.
     */
    public final int encodedSize() {
        // For example, a 4-byte int value takes 10 bytes.
        return 2 + 4 + length;
    }

    /**
     * Raw bytes yield their first byte, and an empty raw array throws
     * ArrayIndexOutOfBoundsException; other types give null.
     */
    public final Byte asByte() {
        if (type == 2) {
            return (Byte) value;
        } else if (type == 1) {
            byte temp[] = (byte[]) value;
            return new Byte(temp[0]);
        }
        return null;
    }

    /**
     * Raw bytes are read as a big-endian int from the first four, so {0,0,1,2} gives 258; fewer
     * than four bytes raise an EOFException, and null is returned.
     */
    public final Integer asInteger() {
        if (type == 3) {
            return (Integer) value;
        } else if (type == 1) {
            DataInputStream dis;
            try {
                dis = new DataInputStream(new ByteArrayInputStream((byte[]) value));
                return new Integer(dis.readInt());
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Decodes like asInteger, but reads 8 bytes for a long.
     */
    private Long asLong() {
        if (type == 5) {
            return (Long) value;
        } else if (type == 1) {
            DataInputStream dis;
            try {
                dis = new DataInputStream(new ByteArrayInputStream((byte[]) value));
                return new Long(dis.readLong());
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Decodes like asInteger, but reads 2 bytes for a short.
     */
    private Short asShort() {
        if (type == 4) {
            return (Short) value;
        } else if (type == 1) {
            DataInputStream dis;
            try {
                dis = new DataInputStream(new ByteArrayInputStream((byte[]) value));
                return new Short(dis.readShort());
            } catch (IOException e) {
                return null;
            }
        }
        return null;
    }

    /**
     * Raw bytes are decoded as UTF-8, falling back to the platform default encoding.
     */
    public final String asString() {
        if (type == 7) {
            return (String) value;
        } else if (type == 1) {
            try {
                return new String((byte[]) value, "UTF-8");
            } catch (Exception exception) {
                return new String((byte[]) value);
            }
        }
        return null;
    }

    /**
     * Writes only the value, big-endian, with no key or length; an unlisted type code gives an
     * empty array, and an IOException gives null.
     */
    public final byte[] toBytes() {
        ByteArrayOutputStream bos = new ByteArrayOutputStream(length);
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            switch (type) {
                case 1:
                    byte temp[] = (byte[]) value;
                    dos.write(temp, 0, temp.length);
                    break;
                case 2:
                    dos.writeByte(asByte().byteValue());
                    break;
                case 3:
                    dos.writeInt(asInteger().intValue());
                    break;
                case 4:
                    dos.writeShort(asShort().shortValue());
                    break;
                case 5:
                    dos.writeLong(asLong().longValue());
                    break;
                case 7:
                    temp = asString().getBytes("UTF-8");
                    dos.write(temp, 0, temp.length);
                    break;
            }
        } catch (IOException e) {
            return null;
        }
        return bos.toByteArray();
    }

    /**
     * Stores a copy, so later changes to the caller's array do not reach this property; length
     * follows the copy.
     */
    private void setBytes(byte[] readBytes) {
        this.type = 1;
        byte tempBytes[] = new byte[readBytes.length];
        System.arraycopy(readBytes, 0, tempBytes, 0, readBytes.length);
        this.length = tempBytes.length;
        this.value = tempBytes;

    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("a");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
