/*
 * Sends Packets to the chat server and receives replies over one of two transports chosen by
 * Client.connectionMode. In HTTP mode, and for the payment request, sendRequest opens a new
 * HttpConnection per call, POSTs the packet bytes and parses the whole body into packets, turning
 * any failure into a kind-0 packet carrying an error text. In TCP mode, connect opens a persistent
 * stream and wakes the thread started by the constructor. run then reads packets in a loop and
 * hands each to the ServerSession, while sendRequest only writes and returns null. Most methods
 * synchronize on the instance.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import com.projectgoth.Roshan.Client;

import multime.MultiME;

public final class ServerConnection extends Thread {
    /**
     * HTTP endpoint: packet kinds 200, 100, 2 and 904 post to it directly, and other requests go
     * to baseUrl + path.
     */
    private static String baseUrl;
    public static String host;
    public static String port;
    public static String path;
    /**
     * Streams of the TCP connection; run polls input and waits while it is null.
     */
    private InputStream input = null;
    private OutputStream output = null;
    private StreamConnection connection;
    private ServerSession listener;

    static {
        MultiME.classLoaded("bq");
        baseUrl = "http://gateway.chat.example/";
        host = "gateway.chat.example";
        port = "25";
    }

    /**
     * Starts the reader thread at once, so run checks Client.connectionMode only at this moment;
     * if the mode is not TCP then, the thread simply ends.
     */
    public ServerConnection(ServerSession listener) {
        this.listener = listener;

        start();
    }

    /**
     * True only in TCP mode with an open stream; in HTTP mode it always returns false.
     */
    public final synchronized boolean isConnected() {
        if (Client.connectionMode == Client.TCP) {
            if (this.connection != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the parsed reply packets, null when the reply body is empty or in TCP mode after a
     * successful write, or a one-element array holding a kind-0 error packet whose item 2 is the
     * message.
     */
    public final synchronized Packet[] sendRequest(Packet packet) {
        // HTTP is used in HTTP mode, and in any mode for kind 903 when getByte(2) is 3. Both tests
        // dereference packet, so a null packet reaches this branch only in HTTP mode.
        if ((Client.connectionMode == Client.HTTP)
                || (((packet.kind == 903) && (packet.getByte(2).byteValue() == 3)))) {
            HttpConnection connection = null;
            InputStream input = null;
            ByteArrayOutputStream stream = null;
            OutputStream output = null;
            Packet[] reply = null;
            Packet errorPacket = null;
            byte[] buffer = null;
            String property = null;
            try {

                if ((packet != null) && ((packet.kind == 200) || (packet.kind == 100) || (packet.kind == 2) || (packet.kind == 904))) {
                    connection = (HttpConnection) Connector.open(baseUrl, Connector.READ_WRITE);
                } else if ((packet != null) && (packet.kind == 903) && (packet.getByte(2).byteValue() == 3)) {
                    // The mode argument 3 is the value of Connector.READ_WRITE.
                    connection = (HttpConnection) Connector.open("https://www.chat.example/servlet/CreditCardPaymentServlet/", 3);
                } else {
                    connection = (HttpConnection) Connector.open(baseUrl + path, Connector.READ_WRITE);
                }
                connection.setRequestProperty("Connection", "keep-alive");
                // A null packet is sent as a GET with an empty, flushed body.
                if (packet == null) {
                    connection.setRequestMethod("GET");
                    output = connection.openOutputStream();
                    output.flush();
                } else {
                    // The body is packet.toBytes(), and Content-Length is set to its exact size.
                    connection.setRequestProperty("Content-Type", "image/gif");
                    connection.setRequestMethod("POST");
                    buffer = packet.toBytes();
                    connection.setRequestProperty("Content-Length", Integer.toString(buffer.length));
                    output = connection.openOutputStream();
                    output.write(buffer);
                }
                // Any status other than 200 is thrown and becomes an error packet in the catch
                // below.
                int responseCode = connection.getResponseCode();
                if (responseCode != 200) {
                    throw new Exception("Response Code: " + connection.getResponseCode());
                }
                property = connection.getHeaderField("Content-Length");

                // The body is read only when a Content-Length header is present and not "0";
                // otherwise reply stays null.
                if ((property != null) && (!property.equals("0"))) {

                    input = connection.openInputStream();
                    stream = new ByteArrayOutputStream();

                    int b;

                    // Reads byte by byte to end of stream, then Packet.parseAll splits the buffer
                    // into packets.
                    while ((b = input.read()) != -1) {
                        stream.write(b);
                    }
                    reply = Packet.parseAll(stream.toByteArray());
                }
            } catch (ConnectionNotFoundException ex) {
                // ConnectionNotFoundException is caught before the generic Exception so it gets
                // its own message; for kind 903 both handlers use a payment-specific text.
                errorPacket = new Packet((short) 0);
                if (packet != null && packet.kind == 903) {
                    errorPacket.addItem(new DataItem(2, "Your mobile does not support credit card payment. Please go to the website for credit card payment."));
                } else {
                    errorPacket.addItem(new DataItem(2, "Connection Error. Please go to http://wap.chat.example to resolve the problem Please try again later."));
                }
                reply = new Packet[]{errorPacket};
            } catch (Exception ex) {
                errorPacket = new Packet((short) 0);
                if (packet != null && packet.kind == 903) {
                    errorPacket.addItem(new DataItem(2, "We are unable to establish a secure connection to process the payment. Please go to the website for credit card payment."));
                } else {
                    errorPacket.addItem(new DataItem(2, "Connection Error. Please go to http://wap.chat.example to resolve the problem :" + ex.toString()));
                }
                reply = new Packet[]{errorPacket};
            } finally {
                // Each resource is closed in its own try so that one failing close does not skip
                // the rest; close errors are ignored.
                try {
                    if (connection != null) {
                        connection.close();
                    }
                } catch (Exception exC) {
                }
                try {
                    if (input != null) {
                        input.close();
                    }
                } catch (Exception exI) {
                }
                try {
                    if (stream != null) {
                        stream.close();
                    }
                } catch (Exception exS) {
                }
                try {
                    if (output != null) {
                        output.close();
                    }
                } catch (Exception exO) {
                }
            }
            return reply;
        } else if (Client.connectionMode == Client.TCP) {
            try {
                // Replies to TCP writes arrive through run and the ServerSession, so success
                // returns null; a write failure returns one error packet.
                packet.write2(this.output);
            } catch (Exception ex) {
                Packet errorPacket = new Packet((short) 0);
                errorPacket.addItem(new DataItem(2, "Connection Error. Please go to http://wap.chat.example to resolve the problem"));
                return new Packet[]{errorPacket};
            }
            return null;
        } else {
            // Any other connection mode sends nothing.
            return null;
        }
    }

    /**
     * Opens the stream connection without timeouts, then its output and input. Exceptions reach
     * the caller, and fields assigned before the failure stay set.
     */
    public final synchronized void connect(String address) throws ConnectionNotFoundException, Exception {
        this.connection = (StreamConnection) Connector.open(address, Connector.READ_WRITE, false);
        this.output = this.connection.openOutputStream();
        this.input = this.connection.openInputStream();
        // Wakes run from its one-second wait so reading starts at once.
        notify();
    }

    /**
     * Closes input, output and connection, ignoring errors, then nulls them so isConnected returns
     * false and run goes back to waiting.
     */
    public final synchronized void disconnect() {
        try {
            if (this.input != null) {
                this.input.close();
            }
        } catch (Exception exI) {
        }
        try {
            if (this.output != null) {
                this.output.close();
            }
        } catch (Exception exO) {
        }
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        } catch (Exception exC) {
        }
        this.input = null;
        this.output = null;
        this.connection = null;
    }

    /**
     * Loops for the thread's lifetime in TCP mode and returns at once otherwise.
     */
    public final void run() {
        if (Client.connectionMode == Client.TCP) {
            while (true) {
                if (this.input != null) {
                    Packet packet = new Packet();
                    try {
                        // A read failure becomes a kind-301 packet with a lost-connection text,
                        // which is still delivered to the ServerSession.
                        packet.read(this.input);
                    } catch (Exception ex) {
                        packet = new Packet((short) 301);
                        packet.addItem(new DataItem(1, "Connection to server is lost. Please reconnect."));
                    }
                    try {
                        // An exception from the ServerSession while handling packets is passed to
                        // handleDisconnect as text.
                        this.listener.handleResponses(new Packet[]{packet});
                    } catch (Exception ex) {
                        this.listener.handleDisconnect(ex.toString());
                    }
                } else {
                    synchronized (this) {
                        try {
                            // With no input it waits up to 1000 ms, or until connect calls notify,
                            // before checking again.
                            wait(1000L);
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }
    }

    /**
     * Restores the static values set by the static initializer; path is not set here.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bq");

        baseUrl = "http://gateway.chat.example/";
        host = "gateway.chat.example";
        port = "25";
    }

    /**
     * Clears all four statics, including path.
     */
    public static void staticSuperCleaningRoutine() {
        baseUrl = null;
        host = null;
        port = null;
        path = null;

    }

}
