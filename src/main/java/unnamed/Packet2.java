/*
 * Builds and decodes protocol messages whose body is a table of PacketField values keyed by field
 * id. Callers fill a packet with addField and turn it into bytes with toBytes or write3. Incoming
 * bytes go through parse, which calls read once per packet until the buffer is used up. The typed
 * getters look a field up by id and let PacketField convert what it stores.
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

/**
 * Wire packet: marker byte 2, command short, sequence short, int byte count of fields, then the
 * fields. Fields are keyed by id, so a repeated id keeps only the last one.
 */
public final class Packet2 {
    /**
     * sequence and command are written as set by the caller and are overwritten by read.
     */
    public short    sequence;
    public short    command;
    /**
     * Maps a Short field id to its PacketField; each read replaces it with a fresh table.
     */
    public Hashtable     fields;

    static {
        MultiME.classLoaded("r");
    }

    public Packet2() {
        fields = new Hashtable();
    }

    public Packet2(short cmd) {
        this();
        command = cmd;
    }

    /**
     * Short compares by value, so a new key finds a field stored under an equal id.
     */
    private PacketField getField(int id) {
            Short sid = new Short((short) id);
                PacketField f = (PacketField) fields.get(sid);
                return f;
    }

    /**
     * Adding a field whose id is already present replaces the old field.
     */
    public final void addField(PacketField field) {
        fields.put(new Short(field.id), field);
    }

    /**
     * The typed getters return null when the id is absent, or when the field holds a type that
     * PacketField cannot convert.
     */
    public final Byte getByte(int id) {
        PacketField field = getField(id);
        if (field == null) return null;
        return field.getByte();
    }

    public final Integer getInt(int id) {
        PacketField field = getField(id);
        if (field == null) return null;
        return field.getInt();
    }

    public final String getString(int id) {
        PacketField field = getField(id);
        if (field == null) return null;
        return field.getString();
    }

    /**
     * Sum of getSize over all fields, which is each payload plus its 6-byte header; this is the
     * length word written after the header.
     */
    private int getDataSize() {
        int size = 0;
        for (Enumeration e = fields.elements(); e.hasMoreElements();) {
            PacketField t = (PacketField) e.nextElement();
            size += t.getSize();
        }
        return size;
    }

    private int getTotalSize() {
        // The 9 header bytes are 1 marker, 2 command, 2 sequence and 4 length.
        return getDataSize() + 9;
    }

    /**
     * Reads one packet from the stream's current position and leaves the stream at the next
     * packet; a stream that ends early throws EOFException from DataInputStream.
     */
    public final void read(InputStream inputStream) throws IOException {

        DataInputStream dataInputStream = new DataInputStream(inputStream);
        byte typ = dataInputStream.readByte();
        if (typ != 2) {
            throw new IOException("Invalid packet id:" + 2);
        }

        command = dataInputStream.readShort();

        sequence = dataInputStream.readShort();

            fields = new Hashtable();
            int len = dataInputStream.readInt();

            // Each pass removes one 6-byte field header and its payload from len. For example, len
            // 11 with one 5-byte field passes the check (5 is not above 11 - 6) and ends the loop
            // at 0. With 1 to 5 bytes left, len - 6 is negative, so the check throws.
            while (len > 0) {
            short type = dataInputStream.readShort();
            int fieldLength = dataInputStream.readInt();
            // A field must fit in what remains after its 6-byte header, so a bad length can't
            // overrun the declared size. The field is kept as it arrives, so a false length
            // allocates no more than was sent.
            if (fieldLength < 0 || fieldLength > len - 6) {
                throw new IOException("Invalid field length:" + fieldLength);
            }
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            for (int n = 0; n < fieldLength; n++) {
                value.write(dataInputStream.readUnsignedByte());
            }
            byte[] buf = value.toByteArray();
            // Incoming payloads are kept as raw bytes (type 1), and the getters decode them on
            // request.
            addField(new PacketField(type, buf));
            len -= 6;
            len -= buf.length;
        }
    }

    public final void write3(OutputStream outputStream) throws IOException {
        outputStream.write(toBytes());
        outputStream.flush();
    }

    public final byte[] toBytes() throws IOException {
        // The buffer is sized in advance to the exact total.
        ByteArrayOutputStream byteStream = new ByteArrayOutputStream(getTotalSize());
        DataOutputStream dos = new DataOutputStream(byteStream);

        dos.write(2);

        dos.writeShort(command);
        dos.writeShort(sequence);


            dos.writeInt(getDataSize());
            // Fields are written in Hashtable enumeration order, which need not match the order
            // they were added.
            for (Enumeration e = fields.elements(); e.hasMoreElements();) {
                PacketField field = (PacketField) e.nextElement();
                dos.writeShort(field.id);
                dos.writeInt(field.length);
                byte[] data = field.toBytes();
                dos.write(data, 0, data.length);
            }

        return byteStream.toByteArray();
    }

    /**
     * Splits a buffer that holds packets back to back. It returns null for an empty buffer and
     * throws if the last packet is cut short.
     */
    public final static Packet2[] parse(byte[] data) throws IOException {

        InputStream is = new ByteArrayInputStream(data);
        Vector v = new Vector();
        while (is.available() > 0) {
            Packet2 p = new Packet2();
            p.read(is);
            v.addElement(p);
        }

        if (v.size() == 0) return null;
        Packet2[] packets = new Packet2[v.size()];
        v.copyInto(packets);
        return packets;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("r");
    }

    public static void staticSuperCleaningRoutine() {}
}
