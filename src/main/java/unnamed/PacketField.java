/*
 * Holds one typed field value and converts it to and from the big-endian bytes that Packet2 writes
 * and reads. A type code set by the constructor records whether value is a boxed number or a
 * copied byte array. Each getter either returns the boxed value or decodes the raw bytes with
 * DataInputStream, and toBytes encodes the value according to the same code.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import multime.MultiME;

public final class PacketField {
    /**
     * Field id as sent on the wire; Packet2 keys its table by this id.
     */
    public short id; 
    /**
     * Payload size in bytes, written in the field header; getSize adds the 6 header bytes.
     */
    public int length; 
    /**
     * 1 for raw bytes, 2 byte, 3 int, 4 short, 5 long, 7 string; this decides how value is cast
     * and encoded.
     */
    private byte type; 
    private Object value; 

    static {
        MultiME.classLoaded("q");
    }

    public PacketField(int id, byte value) { // id, 1 byte value.
        this.id     = (short) id;
        this.type   = 2;
        this.length = 1;
        this.value  = new Byte(value);
    }

    public PacketField(int id, short value) { // id, 2-byte short value.
        this.id     = (short) id;
        this.type   = 4;
        this.length = 2;
        this.value  = new Short(value);
    }

    public PacketField(int id, int value) { // id, 4-byte integer value.
        this.id     = (short) id;
        this.type   = 3;
        this.length = 4;
        this.value  = new Integer(value);
    }

    /**
     * Stores the text as UTF-8 bytes, so the field has type 1 and length counts bytes, not
     * characters. If UTF-8 is unsupported, the platform default encoding is used.
     */
    public PacketField(int id, String value) {
            this.id = (short) id;
            try {
                byte[] temp = value.getBytes("UTF-8");
                this.setBytes(temp);
            }
            catch (Exception ignored) {
                byte[] temp = value.getBytes();
                this.setBytes(temp);
            }
    }

    public PacketField(int id, byte[] value) {
        this.id = (short) id;
        this.setBytes(value);
    }

    public final int getSize() {
        return length + 6;
    }

    /**
     * A raw field yields its first byte.
     */
    public final Byte getByte() {
        if (type == 2)
            return (Byte) value;
        else if (type == 1) {
            byte[] ret = (byte[]) value;
            return new Byte(ret[0]);
        }
        return null;
    }

    /**
     * A raw field is read as a big-endian int from its first four bytes, so 00 00 01 02 gives 258.
     * Fewer than four bytes raise EOFException, which is caught here, and the result is null.
     */
    public final Integer getInt() {
        if (this.type == 3)
            return (Integer) this.value;
        else if (this.type == 1) {
            try {
                DataInputStream dis = 
                        new DataInputStream(new ByteArrayInputStream((byte[])this.value));
                return new Integer(dis.readInt());
            } catch (IOException e) {}
        }
        return null;
    }

    /**
     * Same decoding as getInt, using eight bytes.
     */
    private Long getLong() {
        if (type == 5)
            return (Long)value;
        else if (type == 1) {
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte [])value));
                return new Long(dis.readLong());
            }
            catch (IOException e){}
        }
        return null;

    }

    /**
     * Same decoding as getInt, using two bytes.
     */
    private Short getShort() {
        if (type == 4)
            return (Short) value;
        else if (type == 1) {
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream((byte [])value));
                return new Short(dis.readShort());
            }
            catch (IOException e){}
        }
        return null;
    }

    /**
     * Raw bytes are decoded as UTF-8, falling back to the default encoding.
     */
    public final String getString() {
        if (type == 7) {
            return (String)value;
        }
        else if (type == 1) {
            try {
                return new String((byte[])value, "UTF-8");
            }
            catch (Exception ignored) {
                return new String((byte[])value);
            }
        }
        else return null;
    }

    /**
     * Returns the payload as big-endian bytes. A type not listed in the switch yields an empty
     * array, and an IOException yields null.
     */
    public final byte[] toBytes() {

        byte[] dat;
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(length);
        DataOutputStream      dos = new DataOutputStream(byteStream);

        try {
            switch (type) {
                case 1: dat = (byte []) value;
                        dos.write(dat, 0, dat.length);
                        break;
                case 2: dos.writeByte(getByte().byteValue());
                        break;
                case 3: dos.writeInt( getInt().intValue());
                        break;
                case 4: dos.writeShort(getShort().shortValue());
                        break;
                case 5: dos.writeLong(getLong().longValue());
                        break;
                case 7: dat = getString().getBytes("UTF-8");
                        dos.write(dat, 0, dat.length);
                        break;
            }
        }
        catch (IOException e) { return null; }

        return byteStream.toByteArray();
    }

    /**
     * Copies the array, so later changes to the caller's bytes do not reach the field, and sets
     * length to the array's size.
     */
    private void setBytes(byte[] dat) {
        type = 1;
        byte[] cp = new byte[dat.length];
        System.arraycopy(dat, 0, cp, 0, dat.length);

        length = cp.length;
        this.value = cp;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("q");
    }
    
    public static void staticSuperCleaningRoutine() {}
}
