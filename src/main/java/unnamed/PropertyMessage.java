/*
 * Represents one protocol message: a type, a sequence number and a table of Property values keyed
 * by their short key, with one property per key. readFrom and parse decode the wire layout into
 * raw-byte properties, and toBytes and writeTo encode it: tag byte 2, short type, short sequence,
 * int payload length, then key, length and value for each property, all big-endian. The getters
 * look up a key and convert the property, returning null when it is absent or cannot be read as
 * the requested type.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import multime.MultiME;

public final class PropertyMessage {
    public short sequence;
    public short type;
    /**
     * Keys are Short objects, and Hashtable enumeration order decides the order in which
     * properties are written.
     */
    public Hashtable properties;

    static {
        MultiME.classLoaded("b");
    }

    public PropertyMessage() {
        properties = new Hashtable();
    }

    public PropertyMessage(short type) {
        properties = new Hashtable();
        this.type = type;
    }

    private Property findProperty(int key) {
        Short k = new Short((short) key);
        return (Property) properties.get(k);
    }

    /**
     * A property whose key is already present replaces the old one.
     */
    public final void addProperty(Property p) {
        Short k = new Short(p.key);
        properties.put(k, p);
    }

    public final Byte getByte(int key) {
        Property p = findProperty(key);
        if (p == null)
            return null;
        else
            return p.asByte();
    }

    public final Integer getInteger(int key) {
        Property p = findProperty(key);
        if (p == null)
            return null;
        else
            return p.asInteger();
    }

    public final String getString(int key) {
        Property p = findProperty(key);
        if (p == null)
            return null;
        else
            return p.asString();
    }

    private int payloadSize() {
        int result = 0;
        Enumeration en = properties.elements();
        while (en.hasMoreElements()) {
            Property p = (Property) en.nextElement();
            result += p.encodedSize();
        }
        return result;
    }

    /**
     * Header size (tag, type, sequence, payload length) plus the payload.
     */
    private int totalSize() {
        // For example, one int property gives 3 + 10 + 6 = 19; the result only sizes the output
        // buffer.
        return 3 + payloadSize() + 6;
    }

    public final void readFrom(InputStream is)
            throws IOException {
        DataInputStream dis = new DataInputStream(is);
        byte tag = dis.readByte();
        if (tag != 2) {
            throw new IOException("Invalid packet id:2");
        }
        // Type and sequence are set before the payload is checked, so a later failure leaves them
        // changed and properties partly filled.
        type = dis.readShort();
        sequence = dis.readShort();
        properties = new Hashtable();
        int l = dis.readInt();
        while (l > 0) {
            short key = dis.readShort();
            int len = dis.readInt();
            // Each property needs its 6-byte key and length header plus len bytes within the
            // remaining payload; with l = 10, a length of 4 fits and leaves l at 0, while any
            // leftover l below 6 makes every length fail.
            if (len < 0 || len > l - 2 - 4) {
                throw new IOException("Invalid property length:" + len);
            }
            // The value is kept as it arrives, so a false length allocates no more than was sent.
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            for (int i = 0; i < len; i++) {
                value.write(dis.readUnsignedByte());
            }
            byte buf[] = value.toByteArray();
            // Parsed values are kept as type 1 raw bytes, and the getters decode them on demand.
            Property p = new Property(key, buf);
            addProperty(p);
            l -= 2 + 4 + buf.length;
        }
    }

    public final void writeTo(OutputStream os)
            throws IOException {
        byte buf[] = toBytes();
        os.write(buf);
        os.flush();
    }

    public static PropertyMessage[] parse(byte buf[])
            throws IOException {
        ByteArrayInputStream bint = new ByteArrayInputStream(buf);
        Vector vec = new Vector();
        InputStream in = bint;
        // ByteArrayInputStream reports exactly the unread bytes, so messages are read back to back
        // until the buffer is used up; a truncated final message throws EOFException.
        while (in.available() > 0) {
            PropertyMessage pm = new PropertyMessage();
            pm.readFrom(in);
            vec.addElement(pm);
        }
        // An empty buffer yields null rather than an empty array.
        if (vec.size() == 0)
            return null;
        PropertyMessage result[] = new PropertyMessage[vec.size()];
        vec.copyInto(result);
        return result;
    }

    public final byte[] toBytes()
            throws IOException {
        ByteArrayOutputStream bout = new ByteArrayOutputStream(totalSize());
        DataOutputStream out = new DataOutputStream(bout);
        out.write(2);
        out.writeShort(type);
        out.writeShort(sequence);
        // The payload length counts each property's length field, so it matches the bytes written
        // only while every length equals its toBytes size.
        out.writeInt(payloadSize());
        Enumeration en = properties.elements();
        while (en.hasMoreElements()) {
            Property p = (Property) en.nextElement();
            out.writeShort(p.key);
            out.writeInt(p.length);
            byte buf[] = p.toBytes();
            out.write(buf, 0, buf.length);
        }
        byte out2[] = bout.toByteArray();
        return out2;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("b");
    }

    public static void staticSuperCleaningRoutine() {
    }

}
