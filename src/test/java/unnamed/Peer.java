/*
 * Acts as a second client on its own socket. The constructor starts a reader thread that queues
 * every packet received, then signs in by login, challenge proof and contact list request. request
 * sends, and await then takes the first queued packet of the wanted type, so pushed packets of
 * other types stay queued for later calls.
 */
package unnamed;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Vector;

/** Another user's client on the wire: signs in to the gateway, sends requests and keeps what it receives. */
public final class Peer implements Runnable {
    private final Socket socket;
    /**
     * Packets queued by run in arrival order; its monitor guards it and is what await waits on.
     */
    private final Vector received = new Vector();
    private short sequence;

    public Peer(int port, String username, String password) throws Exception {
        socket = new Socket("127.0.0.1", port);
        new Thread(this).start();
        Packet2 login = new Packet2((short) 200);
        login.addField(new PacketField(5, username));
        String challenge = request(login, 201).getString(1);
        Packet2 proof = new Packet2((short) 202);
        // The proof is the hash of the challenge followed by the lowercased password, the value
        // the gateway recomputes and compares.
        proof.addField(new PacketField(1, (challenge + password.toLowerCase()).hashCode()));
        request(proof, 203);
        // Waits for 403, which the gateway sends after the last group and contact of the roster.
        request(new Packet2((short) 400), 403);
    }

    /** A request of this type with string fields, given as key, value, key, value. */
    public static Packet2 packet(int type, Object... fields) {
        Packet2 packet = new Packet2((short) type);
        // Keys must be Integer; a Byte or Integer value gives a byte or int field and anything
        // else is cast to String, so packet(405, 14, "bob") holds one string field 14.
        for (int i = 0; i < fields.length; i += 2) {
            Object value = fields[i + 1];
            int key = ((Integer) fields[i]).intValue();
            if (value instanceof Byte)
                packet.addField(new PacketField(key, ((Byte) value).byteValue()));
            else if (value instanceof Integer)
                packet.addField(new PacketField(key, ((Integer) value).intValue()));
            else
                packet.addField(new PacketField(key, (String) value));
        }
        return packet;
    }

    /** Alice gets zed@msn, a contact known only on MSN and offline there, and stores her MSN details. */
    public static void aliceWithAnMsnContact(int port) throws Exception {
        Peer alice = new Peer(port, "alice", "secret");
        // 405 adds zed@msn under key 14 and is answered by its 402 contact packet; 907 saves the
        // MSN username and password under keys 15 and 16 and is answered by type 1.
        alice.request(packet(405, 14, "zed@msn"), 402);
        alice.request(packet(907, 15, "alice@msn", 16, "pw"), 1);
        alice.close();
    }

    public synchronized void send(Packet2 packet) throws IOException {
        packet.sequence = ++sequence;
        OutputStream out = socket.getOutputStream();
        out.write(packet.toBytes());
        out.flush();
    }

    public Packet2 request(Packet2 packet, int replyType) throws Exception {
        send(packet);
        return await(replyType);
    }

    /** Takes the first packet of this type received, waiting up to ten seconds for one. */
    public Packet2 await(int type) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            synchronized (received) {
                for (int i = 0; i < received.size(); i++) {
                    Packet2 packet = (Packet2) received.elementAt(i);
                    if (packet.command == type) {
                        received.removeElementAt(i);
                        return packet;
                    }
                }
                received.wait(100);
            }
        }
        fail("no packet " + type + " received");
        return null;
    }

    public void run() {
        try {
            InputStream in = socket.getInputStream();
            while (true) {
                Packet2 packet = new Packet2();
                packet.read(in);
                synchronized (received) {
                    received.addElement(packet);
                    received.notifyAll();
                }
            }
        } catch (IOException closed) {
        }
    }

    public void close() throws IOException {
        socket.close();
    }
}
