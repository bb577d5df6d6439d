/*
 * Carries protocol packets to and from the server, either over a persistent socket or as one HTTP
 * exchange per packet, as chosen by MainApp.connectionMode. In socket mode, connect opens the
 * streams and wakes the thread, send writes each packet to the output stream, and run reads
 * incoming packets in an endless loop and hands each one to the ProtocolClient listener. In HTTP
 * mode, send posts the packet, parses the reply body into packets and returns them to the caller.
 * The instance lock guards the connection fields and serializes send, connect and disconnect.
 * Network failures inside send come back as a one-packet array carrying an error message.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import com.projectgoth.Roshan.MainApp;

import multime.MultiME;

public final class ConnectionThread extends Thread {
    private StreamConnection connection;
    /**
     * run polls this field; it stays null until connect opens the stream, and disconnect sets it
     * back to null.
     */
    private InputStream input = null;
    private OutputStream output = null;
    private ProtocolClient listener;
    private static String baseUrl;
    public static String host;
    public static String port;
    /**
     * Has no default; staticSuperCleaningRoutine clears it, while staticClinitSuperClone leaves it
     * alone.
     */
    public static String path;

    static {
        MultiME.classLoaded("ba");
        baseUrl = "http://relay.example/";
        host = "relay.example";
        port = "25";
    }

    /**
     * The listener is assigned before start() so run never sees it unset; the thread starts at
     * once even outside socket mode, where run then returns immediately.
     */
    public ConnectionThread(ProtocolClient l) {
        listener = l;
        start();
    }

    public synchronized boolean isConnected() {
        return MainApp.connectionMode == MainApp.socketMode && connection != null;
    }

    /**
     * Returns null when the packet went to the socket or the HTTP reply had no body; otherwise it
     * returns the packets parsed from the reply or a single error packet.
     */
    public synchronized Packet2[] send(Packet2 packet) {
        HttpConnection conn = null;
        InputStream is = null;
        OutputStream os = null;
        ByteArrayOutputStream bos = null;
        // Only HTTP mode and credit card payments go over HTTP; otherwise the socket is used
        if (MainApp.connectionMode != MainApp.httpMode && (packet.command != 903 || packet.getByte(2).byteValue() != 3)) {
            if (MainApp.connectionMode == MainApp.socketMode) {
                try {
                    // Any reply arrives later through run, so nothing is returned here.
                    packet.write3(output);
                    return null;
                } catch (Exception e) {
                    // Error replies are built from (short) 0 with the message in field 2, the same
                    // shape the HTTP catch blocks use.
                    Packet2 pkt = new Packet2((short) 0);
                    pkt.addField(new PacketField(2, "Connection Error. Please go to http://portal.example to resolve the problem"));
                    Packet2 arrPkt[] = new Packet2[1];
                    arrPkt[0] = pkt;
                    return arrPkt;
                }
            }
            // Any mode other than HTTP or socket sends nothing for ordinary packets.
            return null;
        }

        try {
            // Commands 200, 100, 2 and 904 post to baseUrl itself; every other packet except the
            // card payment goes to baseUrl plus path, and a null packet also takes that last
            // branch.
            if (packet != null && (packet.command == 200 || packet.command == 100 || packet.command == 2 || packet.command == 904)) {
                conn = (HttpConnection) Connector.open(baseUrl, Connector.READ_WRITE);
            } else if (packet != null && packet.command == 903 && packet.getByte(2).byteValue() == 3) {//credit card payment
                conn = (HttpConnection) Connector.open("https://shop.example/servlet/CreditCardPaymentServlet/", Connector.READ_WRITE);
            } else
                conn = (HttpConnection) Connector.open(baseUrl + path, Connector.READ_WRITE);
            conn.setRequestProperty("Connection", "keep-alive");
            // A null packet makes a GET with an empty, flushed output stream.
            if (packet == null) {
                conn.setRequestMethod(HttpConnection.GET);
                os = conn.openOutputStream();
                os.flush();
            } else {
                conn.setRequestProperty("Content-Type", "image/gif");
                conn.setRequestMethod(HttpConnection.POST);
                byte[] bytes = packet.toBytes();
                // Request headers have to be set before openOutputStream, so Content-Length is
                // taken from the serialized bytes first.
                conn.setRequestProperty("Content-Length", java.lang.Integer.toString(bytes.length));
                os = conn.openOutputStream();
                os.write(bytes);
            }
            // Any status other than 200 is handled by the generic catch below, which puts the
            // exception text into the error message.
            if (conn.getResponseCode() != HttpConnection.HTTP_OK) {
                throw new Exception("Response Code: " + conn.getResponseCode());
            }

            String contentLen = conn.getHeaderField("Content-Length");
            // A missing or zero Content-Length is treated as an empty reply, and the body is not
            // read.
            if (contentLen == null || contentLen.equals("0")) {
                return null;
            }
            is = conn.openInputStream();
            bos = new ByteArrayOutputStream();
            int ch;
            // Reads one byte at a time until end of stream, so the body read does not depend on
            // the header value.
            while ((ch = is.read()) != -1) {
                bos.write(ch);
            }
            return Packet2.parse(bos.toByteArray());
        } catch (ConnectionNotFoundException e) {
            Packet2 pkt = new Packet2((short) 0);
            if (packet != null && packet.command == 903)
                pkt.addField(new PacketField(2, "Your mobile does not support credit card payment. Please go to the website for credit card payment."));
            else pkt.addField(new PacketField(2, "Connection Error. Please go to http://portal.example to resolve the problem Please try again later."));
            Packet2 arrPkt[] = new Packet2[1];
            arrPkt[0] = pkt;
            return arrPkt;
        } catch (Exception e) {
            Packet2 pkt = new Packet2((short) 0);
            if (packet != null && packet.command == 903)//for credit card only
                pkt.addField(new PacketField(2, "We are unable to establish a secure connection to process the payment. Please go to the website for credit card payment."));
            else pkt.addField(new PacketField(2, "Connection Error. Please go to http://portal.example to resolve the problem :" + e.toString()));
            Packet2 arrPkt[] = new Packet2[1];
            arrPkt[0] = pkt;
            return arrPkt;
        } finally {
            // Each close has its own try, so one failure does not skip the rest; the connection is
            // closed before its streams.
            try {
                if (null != conn)
                    conn.close();
            } catch (Exception e) {
            }
            try {
                if (null != is)
                    is.close();
            } catch (Exception e) {
            }
            try {
                if (null != bos)
                    bos.close();
            } catch (Exception e) {
            }
            try {
                if (null != os)
                    os.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Opens the connection and both streams, and only then notifies, so the waiting run loop finds
     * input already set.
     */
    public synchronized void connect(String uri) throws ConnectionNotFoundException, Exception {
        connection = (StreamConnection) Connector.open(uri, Connector.READ_WRITE, false);
        output = connection.openOutputStream();
        input = connection.openInputStream();
        notify();
    }

    /**
     * Closes input, output and then the connection, ignoring errors, and nulls all three so
     * isConnected turns false and the reader waits again on its next pass.
     */
    public synchronized void disconnect() {
        try {
            if (null != input)
                input.close();
        } catch (Exception e) {
        }
        try {
            if (null != output)
                output.close();
        } catch (Exception e) {
        }
        try {
            if (null != connection)
                connection.close();
        } catch (Exception e) {
        }
        input = null;
        output = null;
        connection = null;
    }

    public void run() {
        // Only socket mode reads in the background; in any other mode the thread ends immediately.
        if (MainApp.connectionMode == MainApp.socketMode) {
            Packet2 pArr[];
            while (true) {
                // Polls with a one-second timeout; the notify in connect ends the wait early.
                while (input == null) {
                    synchronized (this) {
                        try {
                            wait(1000);
                        } catch (Exception e) {
                        }
                    }
                }
                pArr = new Packet2[1];
                pArr[0] = new Packet2();
                try {
                    // A read failure, such as the socket closing, is passed to the listener as
                    // packet 301 with a message in field 1, and the loop keeps running.
                    pArr[0].read(input);
                } catch (Exception e) {
                    pArr[0] = new Packet2((short) 301);
                    pArr[0].addField(new PacketField(1, "Connection to server is lost. Please reconnect."));
                }
                try {
                    // If the listener throws, it is told of a disconnect with the exception text,
                    // and the loop carries on.
                    listener.handleResponses(pArr);
                } catch (Exception e) {
                    listener.onDisconnect(e.toString());
                }
            }
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ba");
        baseUrl = "http://relay.example/";
        host = "relay.example";
        port = "25";
    }

    /**
     * Clears all four static strings; staticClinitSuperClone restores baseUrl, host and port but
     * not path.
     */
    public static void staticSuperCleaningRoutine() {
        baseUrl = null;
        host = null;
        port = null;
        path = null;
    }

}
