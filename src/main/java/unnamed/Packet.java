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
 * A wire message made of a marker byte 2, a short kind, a short sequence number, an int payload length, and
 * then the items. Items are keyed by short, so a later item with the same key replaces the earlier
 * one.
 */
public final class Packet
{
    public Packet()
    {
        items = new Hashtable();
    }

    public Packet(short s)
    {
        items = new Hashtable();
        kind = s;
    }

    private DataItem getItem(int i)
    {
        return (DataItem)items.get(new Short((short)i));
    }

    public final void addItem(DataItem dataitem)
    {
        items.put(new Short(dataitem.key), dataitem);
    }

    public final Byte getByte(int i)
    {
        DataItem dataitem;
        if((dataitem = getItem(i)) == null)
            return null;
        else
            return dataitem.getByte();
    }

    public final Integer getInt(int i)
    {
        DataItem dataitem;
        if((dataitem = getItem(i)) == null)
            return null;
        else
            return dataitem.getInt();
    }

    public final String getString(int i)
    {
        DataItem dataitem;
        if((dataitem = getItem(i)) == null)
            return null;
        else
            return dataitem.getString();
    }

    private int getItemsSize()
    {
        int i = 0;
        Enumeration enumeration = items.elements();
        while(enumeration.hasMoreElements()) 
            i += ((DataItem)enumeration.nextElement()).getSize();
        return i;
    }

    /**
     * 9 is the header size: 1 marker byte, 2 + 2 shorts and a 4-byte length.
     */
    private int getSize()
    {
        return getItemsSize() + 9;
    }

    // layout: id byte (2), kind, sequence, payload length, then key/length/data per item
    public final void read(InputStream inputstream)
        throws IOException
    {
        DataInputStream datainputstream;
        if((datainputstream = new DataInputStream(inputstream)).readByte() != 2)
            throw new IOException("Invalid packet id:2");
        kind = datainputstream.readShort();
        sequence = datainputstream.readShort();
        items = new Hashtable();
        for(int i = datainputstream.readInt(); i > 0;)
        {
            short key = datainputstream.readShort();
            int size = datainputstream.readInt();
            // Each item has to fit in what remains of the declared payload length, counting its
            // 6-byte header, so a corrupt length cannot cause a read past the packet. The data is
            // kept as it arrives, so a false length allocates no more than was sent.
            if(size < 0 || size > i - 6)
                throw new IOException("Invalid item length");
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            for(int n = 0; n < size; n++)
                value.write(datainputstream.readUnsignedByte());
            byte data[] = value.toByteArray();
            addItem(new DataItem(key, data));
            i -= data.length + 6;
        }

    }

    public final void write2(OutputStream outputstream)
        throws IOException
    {
        byte data[] = toBytes();
        outputstream.write(data);
        outputstream.flush();
    }

    /**
     * Reads packets back to back until the buffer is used up. Empty input returns null rather than
     * an empty array, and a truncated trailing packet throws.
     */
    public static Packet[] parseAll(byte data[])
        throws IOException
    {
        ByteArrayInputStream bytearrayinputstream = new ByteArrayInputStream(data);
        Vector vector = new Vector();
        while(bytearrayinputstream.available() > 0)
        {
            Packet packet;
            (packet = new Packet()).read(bytearrayinputstream);
            vector.addElement(packet);
        }
        if(vector.size() == 0)
            return null;
        Packet packets[] = new Packet[vector.size()];
        vector.copyInto(packets);
        return packets;
    }

    public final byte[] toBytes()
        throws IOException
    {
        ByteArrayOutputStream bytearrayoutputstream = new ByteArrayOutputStream(getSize());
        DataOutputStream dataoutputstream = new DataOutputStream(bytearrayoutputstream);
        dataoutputstream.write(2);
        dataoutputstream.writeShort(kind);
        dataoutputstream.writeShort(sequence);
        dataoutputstream.writeInt(getItemsSize());
        // Items are written in Hashtable order, so the order of items on the wire is not defined.
        Enumeration enumeration = items.elements();
        while(enumeration.hasMoreElements()) 
        {
            DataItem dataitem = (DataItem)enumeration.nextElement();
            dataoutputstream.writeShort(dataitem.key);
            dataoutputstream.writeInt(dataitem.length);
            byte itemBytes[] = dataitem.toBytes();
            dataoutputstream.write(itemBytes, 0, itemBytes.length);
        }
        return bytearrayoutputstream.toByteArray();
    }

    public short kind;
    public short sequence;
    public Hashtable items;

    static 
    {
        MultiME.classLoaded("bh");
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bh");
    }

    public static void staticSuperCleaningRoutine()
    {
    }
}
