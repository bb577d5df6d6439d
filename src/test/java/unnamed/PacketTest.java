/*
 * Puts three packet classes, Packet, PropertyMessage and Packet2, through the same checks. A
 * packet with a byte, an int and a non-ASCII string field must survive writing and parsing, and a
 * fixed 201 reply must parse. No bytes must parse to null, and a field longer than the payload
 * left must be refused.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.junit.Test;

/** The packet format of each variant: fields written and read back, and a bad length refused. */
public class PacketTest {

    /** Reply 201 with key 1 = "1234", key 2 = "s/ab", sequence 1. */
    private static final byte[] REPLY_201 = {2, 0, (byte) 0xC9, 0, 1, 0, 0, 0, 0x14,
        0, 1, 0, 0, 0, 4, '1', '2', '3', '4', 0, 2, 0, 0, 0, 4, 's', '/', 'a', 'b'};

    /** A packet whose only field claims 5 bytes where the payload leaves 4. */
    private static final byte[] OVERRUN = {2, 0, 1, 0, 1, 0, 0, 0, 10, 0, 1, 0, 0, 0, 5, 1, 2, 3, 4};

    /**
     * Two copies back to back make each parser split the input at the first packet's payload
     * length and return both packets.
     */
    private static byte[] twice(byte[] packet) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(packet, 0, packet.length);
        out.write(packet, 0, packet.length);
        return out.toByteArray();
    }

    @Test
    public void variantAPacketRoundTrip() throws IOException {
        Packet p = new Packet((short) 500);
        p.sequence = 7;
        p.addItem(new DataItem(1, (byte) 3));
        p.addItem(new DataItem(5, 123456));
        p.addItem(new DataItem(8, "h\u00e9llo"));
        // The second copy is the one checked, so its fields prove that parsing resumed at the
        // right offset after the first.
        Packet[] read = Packet.parseAll(twice(p.toBytes()));
        assertEquals(2, read.length);
        assertEquals(500, read[1].kind);
        assertEquals(7, read[1].sequence);
        assertEquals(3, read[1].getByte(1).byteValue());
        assertEquals(123456, read[1].getInt(5).intValue());
        assertEquals("h\u00e9llo", read[1].getString(8));
        // REPLY_201 declares 0x14, that is 20 payload bytes: two fields of 6 header bytes and 4
        // value bytes each.
        assertEquals("s/ab", Packet.parseAll(REPLY_201)[0].getString(2));
        // Empty input must give null, not an empty array.
        assertNull(Packet.parseAll(new byte[0]));
        // OVERRUN declares 10 payload bytes, and after the field's 6-byte header only 4 remain for
        // its claimed 5. Only an IOException passes: a normal return fails the test, and any other
        // exception errors it.
        try {
            Packet.parseAll(OVERRUN);
            fail("field length past the packet accepted");
        } catch (IOException expected) {
        }
    }

    /**
     * The same checks for PropertyMessage, whose type field is named type and whose int getter is
     * getInteger.
     */
    @Test
    public void variantBPacketRoundTrip() throws IOException {
        PropertyMessage p = new PropertyMessage((short) 500);
        p.sequence = 7;
        p.addProperty(new Property(1, (byte) 3));
        p.addProperty(new Property(5, 123456));
        p.addProperty(new Property(8, "h\u00e9llo"));
        PropertyMessage[] read = PropertyMessage.parse(twice(p.toBytes()));
        assertEquals(2, read.length);
        assertEquals(500, read[1].type);
        assertEquals(7, read[1].sequence);
        assertEquals(3, read[1].getByte(1).byteValue());
        assertEquals(123456, read[1].getInteger(5).intValue());
        assertEquals("h\u00e9llo", read[1].getString(8));
        assertEquals("s/ab", PropertyMessage.parse(REPLY_201)[0].getString(2));
        assertNull(PropertyMessage.parse(new byte[0]));
        try {
            PropertyMessage.parse(OVERRUN);
            fail("field length past the packet accepted");
        } catch (IOException expected) {
        }
    }

    /**
     * The same checks for Packet2, the class Peer uses to talk to the gateway.
     */
    @Test
    public void variantCPacketRoundTrip() throws IOException {
        Packet2 p = new Packet2((short) 500);
        p.sequence = 7;
        p.addField(new PacketField(1, (byte) 3));
        p.addField(new PacketField(5, 123456));
        p.addField(new PacketField(8, "h\u00e9llo"));
        Packet2[] read = Packet2.parse(twice(p.toBytes()));
        assertEquals(2, read.length);
        assertEquals(500, read[1].command);
        assertEquals(7, read[1].sequence);
        assertEquals(3, read[1].getByte(1).byteValue());
        assertEquals(123456, read[1].getInt(5).intValue());
        assertEquals("h\u00e9llo", read[1].getString(8));
        assertEquals("s/ab", Packet2.parse(REPLY_201)[0].getString(2));
        assertNull(Packet2.parse(new byte[0]));
        try {
            Packet2.parse(OVERRUN);
            fail("field length past the packet accepted");
        } catch (IOException expected) {
        }
    }
}
