/*
 * Carries protocol messages to the server either as one HTTP request per message or over a
 * persistent stream connection, chosen by Main.connectionMode. In HTTP mode, exchange posts the
 * serialised message and parses the reply body into messages. In socket mode, exchange only writes
 * the message, and the thread started by the constructor reads incoming messages and passes each
 * one to the ProtocolThread handler. open supplies the streams and wakes that reader, and close
 * tears them down. exchange reports failures as type-0 PropertyMessages carrying an error text in
 * property 2, rather than throwing.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;

import multime.MultiME;

public final class GatewayConnection extends Thread
{
    /**
     * Base for HTTP requests; path is appended to it for most message types.
     */
    private static String BASE_URL;
    public static String HOST;
    public static String PORT;
    public static String path;
    /**
     * input, output and connection are set together by open and cleared together by close; run
     * waits while input is null.
     */
    private InputStream input;
    private OutputStream output;
    private StreamConnection connection;
    private ProtocolThread handler;
	static {
		MultiME.classLoaded("k");
		GatewayConnection.BASE_URL = "http://gateway.chatservice.example/";
		GatewayConnection.HOST = "gateway.chatservice.example";
		GatewayConnection.PORT = "25";
	}
    
    /**
     * The reader thread starts immediately. run checks Main.connectionMode only once, so outside
     * socket mode the thread ends at once.
     */
    public GatewayConnection(final ProtocolThread handler) {
        this.input = null;
        this.output = null;
        this.handler = handler;
        this.start();
    }
    
    public final synchronized boolean isConnected() {
        return Main.connectionMode == Main.MODE_SOCKET && this.connection != null;
    }
    
    public final synchronized PropertyMessage[] exchange(final PropertyMessage propertyMessage) {
        // HTTP mode, and credit card payments in any mode, go through an HTTP request
        if (Main.connectionMode == Main.MODE_HTTP || (propertyMessage.type == 903 && propertyMessage.getByte(2).byteValue() == 3)) {
            HttpConnection httpConnection = null;
            InputStream openInputStream = null;
            ByteArrayOutputStream byteArrayOutputStream = null;
            OutputStream openOutputStream = null;
            try {
                // Message types 200, 100, 2 and 904 post to BASE_URL itself, payment messages go
                // to the fixed HTTPS servlet (mode 3 is Connector.READ_WRITE), and everything else
                // goes to BASE_URL plus path.
                if (propertyMessage != null && (propertyMessage.type == 200 || propertyMessage.type == 100 || propertyMessage.type == 2 || propertyMessage.type == 904)) {
                    httpConnection = (HttpConnection)Connector.open(GatewayConnection.BASE_URL, Connector.READ_WRITE);
                }
                else if (propertyMessage != null && propertyMessage.type == 903 && propertyMessage.getByte(2).byteValue() == 3) {
                    httpConnection = (HttpConnection)Connector.open("https://www.chatservice.example/servlet/CreditCardPaymentServlet/", 3);
                }
                else {
                    httpConnection = (HttpConnection)Connector.open(GatewayConnection.BASE_URL + GatewayConnection.path, Connector.READ_WRITE);
                }
                httpConnection.setRequestProperty("Connection", "keep-alive");
                // A null message sends a GET with an empty body.
                if (propertyMessage == null) {
                    httpConnection.setRequestMethod("GET");
                    openOutputStream = httpConnection.openOutputStream();
                    openOutputStream.flush();
                }
                else {
                    // The body is the message's byte form, sent with an explicit Content-Length.
                    httpConnection.setRequestProperty("Content-Type", "image/gif");
                    httpConnection.setRequestMethod("POST");
                    final byte[] bytes = propertyMessage.toBytes();
                    httpConnection.setRequestProperty("Content-Length", Integer.toString(bytes.length));
                    openOutputStream = httpConnection.openOutputStream();
                    openOutputStream.write(bytes);
                }
                // A non-200 status is thrown so the generic handler below turns it into an error
                // message.
                if (httpConnection.getResponseCode() != 200) {
                    throw new Exception("Response Code: " + httpConnection.getResponseCode());
                }
                final String headerField = httpConnection.getHeaderField("Content-Length");
                // A missing or zero Content-Length means the reply carries no messages, and null
                // is returned.
                if (headerField == null || headerField.equals("0")) {
                    return null;
                }
                openInputStream = httpConnection.openInputStream();
                byteArrayOutputStream = new ByteArrayOutputStream();
                int read;
                // The whole body is buffered one byte at a time until end of stream, then parsed
                // into an array of messages.
                while ((read = openInputStream.read()) != -1) {
                    byteArrayOutputStream.write(read);
                }
                return PropertyMessage.parse(byteArrayOutputStream.toByteArray());
            }
            catch (ConnectionNotFoundException ex5) {
                final PropertyMessage propertyMessage2 = new PropertyMessage((short)0);
                if (propertyMessage != null && propertyMessage.type == 903) {
                    propertyMessage2.addProperty(new Property(2, "Your mobile does not support credit card payment. Please go to the website for credit card payment."));
                    return new PropertyMessage[] { propertyMessage2 };
                }
                propertyMessage2.addProperty(new Property(2, "Connection Error. Please go to http://wap.chatservice.example to resolve the problem Please try again later."));
                return new PropertyMessage[] { propertyMessage2 };
            }
            catch (Exception ex6) {
                final PropertyMessage propertyMessage3 = new PropertyMessage((short)0);
                if (propertyMessage != null && propertyMessage.type == 903) {
                    propertyMessage3.addProperty(new Property(2, "We are unable to establish a secure connection to process the payment. Please go to the website for credit card payment."));
                    return new PropertyMessage[] { propertyMessage3 };
                }
                propertyMessage3.addProperty(new Property(2, "Connection Error. Please go to http://wap.chatservice.example to resolve the problem :" + ex6.toString()));
                return new PropertyMessage[] { propertyMessage3 };
            }
            finally {
                // Each resource is closed in its own try, so a failure closing one does not skip
                // the rest.
                try {
                    if (httpConnection != null) {
                        httpConnection.close();
                    }
                }
                catch (Exception ex11) {}
                try {
                    if (openInputStream != null) {
                        openInputStream.close();
                    }
                }
                catch (Exception ex12) {}
                try {
                    if (byteArrayOutputStream != null) {
                        byteArrayOutputStream.close();
                    }
                }
                catch (Exception ex13) {}
                try {
                    if (openOutputStream != null) {
                        openOutputStream.close();
                    }
                }
                catch (Exception ex14) {}
            }
        }
        // In socket mode, replies arrive through run, so a successful write returns null here.
        // Null is also returned in any other mode.
        if (Main.connectionMode == Main.MODE_SOCKET) {
            try {
                propertyMessage.writeTo(this.output);
            }
            catch (Exception ex15) {
                PropertyMessage propertyMessage4 = null;
                propertyMessage4 = new PropertyMessage((short)0);
                propertyMessage4.addProperty(new Property(2, "Connection Error. Please go to http://wap.chatservice.example to resolve the problem"));
                return new PropertyMessage[] { propertyMessage4 };
            }
        }
        return null;
    }
    
    /**
     * Opens the stream connection without timeout exceptions, then its output and input streams,
     * and finally notifies the reader thread waiting in run.
     */
    public final synchronized void open(final String s) throws ConnectionNotFoundException, Exception {
        this.connection = (StreamConnection)Connector.open(s, Connector.READ_WRITE, false);
        this.output = this.connection.openOutputStream();
        this.input = this.connection.openInputStream();
        this.notify();
    }
    
    /**
     * Closes each stream and the connection, ignoring errors, then clears all three fields so run
     * goes back to waiting.
     */
    public final synchronized void close() {
        try {
            if (this.input != null) {
                this.input.close();
            }
        }
        catch (Exception ex) {}
        try {
            if (this.output != null) {
                this.output.close();
            }
        }
        catch (Exception ex2) {}
        try {
            if (this.connection != null) {
                this.connection.close();
            }
        }
        catch (Exception ex3) {}
        this.input = null;
        this.output = null;
        this.connection = null;
    }
    
    /**
     * Endless reader loop for socket mode. While input is null, it waits up to one second or until
     * open notifies; otherwise it reads one message and hands it to the handler. A read failure
     * becomes a type-301 message with a lost-connection text, so the handler is still called. If
     * the handler throws, handleDisconnect receives the exception text.
     */
    public final void run() {
        if (Main.connectionMode == Main.MODE_SOCKET) {
            while (true) {
                if (this.input == null) {
                    synchronized (this) {
                        try {
                            this.wait(1000L);
                        }
                        catch (Exception ex2) {}
                        continue;
                    }
                }
                PropertyMessage propertyMessage = null;
                propertyMessage = new PropertyMessage();
                try {
                    propertyMessage.readFrom(this.input);
                }
                catch (Exception ex) {
                    propertyMessage = new PropertyMessage((short)301);
                    propertyMessage.addProperty(new Property(1, "Connection to server is lost. Please reconnect."));
                }
                try {
                    this.handler.handleResponses(new PropertyMessage[] { propertyMessage });
                }
                catch (Exception ex3) {
                    this.handler.handleDisconnect(ex3.toString());
                }
            }
        }
    }
    
    /**
     * Repeats the static initialiser's assignments.
     */
    public static void staticClinitSuperClone() {
		MultiME.classLoaded("k");
		GatewayConnection.BASE_URL = "http://gateway.chatservice.example/";
		GatewayConnection.HOST = "gateway.chatservice.example";
		GatewayConnection.PORT = "25";
	}
    
    public static void staticSuperCleaningRoutine() {
		GatewayConnection.BASE_URL = null;
		GatewayConnection.HOST = null;
		GatewayConnection.PORT = null;
		GatewayConnection.path = null;
	}
}
