/*
 * Runs the client side of a request/response protocol. UI code calls the send methods; each builds
 * a PropertyMessage of numbered properties and appends it to a queue. run() on this thread takes
 * one message at a time, stamps a sequence number, connects if needed and exchanges the message
 * through a GatewayConnection. handleResponses matches each reply to the request in flight and
 * updates the canvas, contact list, chat threads and MainCanvas2 statics. Sign-in is a chain: a
 * 200 request, a 201 challenge answered by a 202 hash, a 203 reply that asks for the contact list
 * with 400, and a 403 reply that turns on keep-alive.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import multime.MultiME;

/**
 * Serializes protocol requests onto a background thread, opens the gateway
 * connection (trying ports 25 and 9119 when no manual override is set) and maps
 * each incoming PropertyMessage response back onto screen state via a large
 * switch on the session id.
 */
public final class ProtocolThread extends Thread {

	/**
	 * Holds the signed-in username at index 0 and the password at index 1. loadCredentials fills
	 * it, and sendPasswordHash, sendChatMessage and sendCardDetails read it; while it is null
	 * those readers throw.
	 */
	public static String[] credentials;
	/**
	 * Vector of PropertyMessage waiting to be sent, in the order they were enqueued. It is guarded
	 * by its own monitor, which is separate from the monitor on this object that run() uses to
	 * wait for replies.
	 */
	private Vector requestQueue;
	/**
	 * Stays null until connect() creates it. Every path that closes it also sets it back to null,
	 * so the next connect() builds a fresh one.
	 */
	private GatewayConnection connection;
	private MainCanvas2 canvas;
	private ChatController2 threadList;
	private Main midlet;
	private ContactList4 buddyList;
	/**
	 * The message run() is currently exchanging. handleResponses compares reply sequences against
	 * it, and its properties tell the handlers what the reply refers to. It is null for an HTTP
	 * keep-alive poll and after cancelPending.
	 */
	private PropertyMessage currentRequest = null;
	/**
	 * Cleared before each exchange and set by whichever handler consumes the reply to
	 * currentRequest. After a socket wait, run() reads it to tell a handled reply from a timeout.
	 */
	private boolean responseReceived = false;
	/**
	 * When true and the queue is idle, run() sends periodic keep-alives. The 403 reply sets it; a
	 * login error (type 0 for request 200), a 301 and a quit clear it.
	 */
	private boolean keepAlive = false;
	/**
	 * Set by the 203 login reply and cleared on a login error, on 301 and in handleDisconnect.
	 * Only while it is true does handleDisconnect close the connection.
	 */
	private boolean loggedIn = false;

	static {
		// The same "i" tag is passed to every record store call in this class.
		MultiME.classLoaded("i");
		credentials = new String[2];
	}

	/**
	 * Does not start the thread or open a connection; the caller must call start(). The connection
	 * is created lazily by the first request that run() takes.
	 */
	public ProtocolThread(MainCanvas2 buddyCanvas, Main midlet, ContactList4 buddyList, ChatController2 threadList) {
		this.requestQueue = new Vector();
		this.canvas = buddyCanvas;
		this.midlet = midlet;
		this.threadList = threadList;
		this.buddyList = buddyList;
	}

	/**
	 * Ensures a connection object exists and, in socket mode, that it is open. The target is
	 * chosen in this order: on page 13 the current GatewayConnection.HOST and PORT; otherwise the
	 * host and port from string settings 1 and 2; otherwise the built-in gateway host on port 25,
	 * then port 9119. The method returns false only when one of the first two opens fails. In HTTP
	 * mode it only creates the object.
	 */
	private boolean connect()
	{
		if (this.connection == null)
			this.connection = new GatewayConnection(this);

		// An already connected socket is reused as is, so only the first request after a close
		// pays for the open.
		if (Main.connectionMode == Main.MODE_SOCKET && !this.connection.isConnected()) {

			if (MainCanvas2.currentPage == 13) {
				try {
					// Page 13 tries whatever HOST and PORT currently hold without touching the
					// settings. The type 3 handler saves them to the settings only after the
					// gateway answers.
					this.connection.open("socket://" + GatewayConnection.HOST + ":" + GatewayConnection.PORT);	//tries to make a connection to the gateway
				} catch (Exception e){
					// A failed open discards the object so the next call starts from scratch, and
					// the false result makes run() report a connection error.
					this.connection.close();
					this.connection = null;
					return false;
				}
			} else {
				if(MainCanvas2.readStringSetting(1) != null) {
					try {
						this.connection.open("socket://" + MainCanvas2.readStringSetting(1) + ":" + MainCanvas2.readStringSetting(2));	//connects to the host and port stored in the settings
					} catch (Exception e) {
						this.connection.close();
						this.connection = null;
						return false;
					}
				} else {

					try{
						this.connection.open("socket://gateway.example:25");
						// HOST and PORT are recorded only after the open succeeds. A type 3 reply
						// on page 42 or 13 can then persist the port that worked.
						GatewayConnection.HOST = "gateway.example";
						GatewayConnection.PORT = "25";
					}
					catch(Exception e){
						this.connection.close();
						this.connection = null;
						// The port 25 attempt leaves the object closed, so a new one is made
						// before trying 9119.
						connection = new GatewayConnection(this);
						try{
							this.connection.open("socket://gateway.example:9119");
							GatewayConnection.HOST = "gateway.example";
							GatewayConnection.PORT = "9119";
						}
						catch(Exception e1){
							// both ports failed: fall back to the other connection mode
							this.connection.close();
							// Switching the global mode means this call still returns true, but
							// with a fresh unopened object. The exchange that follows, and every
							// later connect(), runs in HTTP mode.
							Main.connectionMode = Main.MODE_HTTP;
							connection = new GatewayConnection(this);
						}
					}
				}
			}
		}

		return true;
	}

	/**
	 * Appends under the queue's monitor, then notify wakes run() from its one-second idle wait, so
	 * the message is sent without waiting out the timeout.
	 */
	private void enqueue(PropertyMessage message) {
		synchronized(this.requestQueue) {
			this.requestQueue.addElement(message);
			this.requestQueue.notify();
		}
	}

	/**
	 * Reads record 1 of the "SignIn" store as two writeUTF strings, username then password, into a
	 * freshly allocated credentials array. Any failure, such as a missing store or record, returns
	 * false. In that case the array keeps only the fields read before the failure; the rest stay
	 * null.
	 */
	public static boolean loadCredentials(){

        RecordStore store = null;

        credentials = new String[2];

        try {
            store = MultiME.openRecordStore("SignIn", false, "i");
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            credentials[0] = stream.readUTF();
            credentials[1] = stream.readUTF();
            stream.close();
        } catch (Exception e) {
            return false;
        } finally {
            // Runs on success and failure alike; store may still be null here when opening failed.
            MainCanvas2.closeStore(store);
        }
        
        if(credentials[0] == null || credentials[1] == null) return false;
       
        return true;
    }

	/**
	 * Deleting first guarantees that the store recreated below holds one record, so
	 * loadCredentials finds the pair at record 1. A failed delete, such as when no store exists
	 * yet, is ignored, and so is any failure to write.
	 */
	private static void saveCredentials(String username, String password) {
		RecordStore store = null;

		try {
			MultiME.deleteRecordStore("SignIn", "i");
		} catch (RecordStoreException e) {
		}

		try {
			store = MultiME.openRecordStore("SignIn", true, "i");
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			DataOutputStream dataStream;
			(dataStream = new DataOutputStream(stream)).writeUTF(username);
			dataStream.writeUTF(password);
			dataStream.close();
			byte[] bytes = stream.toByteArray();
			store.addRecord(bytes, 0, bytes.length);
		} catch (Exception e) {
		} finally {
			MainCanvas2.closeStore(store);
		}
	}

	/**
	 * Generic single-string request: the given type with the value as property 1.
	 */
	public final void sendCommand(short type, String value){
		PropertyMessage message;
		(message = new PropertyMessage(type)).addProperty(new Property(1, value));
		this.enqueue(message);
	}

	public final void sendAccountQuery(String value) {
		PropertyMessage message;
		(message = new PropertyMessage((short)904)).addProperty(new Property(2, value));
		this.enqueue(message);
	}

	/**
	 * Request 417 encodes block as byte 2 and unblock as byte 1. The type 1 success handler only
	 * resets the screen for it.
	 */
	public final void sendBlock(String username, boolean block) {
		PropertyMessage message;
		(message = new PropertyMessage((short)417)).addProperty(new Property(1, username));
		message.addProperty(new Property(2, (byte)(block ? 2 : 1)));
		this.enqueue(message);
	}

	public final void sendGroupCommand(String text, String room) {
		PropertyMessage message;
		(message = new PropertyMessage((short)706)).addProperty(new Property(1, room));
		message.addProperty(new Property(2, text));
		this.enqueue(message);
	}

	/**
	 * A known chat id sends 752 to invite into that chat; a null id sends 751 with the user name.
	 * The type 750 reply for a matched 751 then opens the new group chat.
	 */
	public final void sendInvite(String name, String text, String chatId) {
		PropertyMessage message;
		if (chatId != null) {
			(message = new PropertyMessage((short)752)).addProperty(new Property(1, chatId));
		} else {
			(message = new PropertyMessage((short)751)).addProperty(new Property(1, name));
		}

		message.addProperty(new Property(2, text));
		this.enqueue(message);
	}

	/**
	 * Stores and reloads the credentials first, because the 201 challenge handler later reads
	 * credentials[1] to build the password hash. The password itself is never put in this message.
	 */
	public final void sendLogin(String username, String password) {

		saveCredentials(username, password);
		if (!loadCredentials()) {
			// The store could not be written: sign in with the credentials given.
			credentials = new String[] { username, password };
		}
		
		PropertyMessage message;
		(message = new PropertyMessage((short)200)).addProperty(new Property(1, (short)1));
		// Main.version must contain a '.', otherwise substring(0, -1) throws before anything is
		// enqueued.
		message.addProperty(new Property(2, (byte)1));
		// version "major.minor" is sent as major * 100 + minor
		int version = Integer.parseInt(Main.version.substring(0, Main.version.indexOf("."))) * 100 + Integer.parseInt(Main.version.substring(Main.version.indexOf(".") + 1, Main.version.length()));
		message.addProperty(new Property(3, (short)version));
		message.addProperty(new Property(5, username));
		message.addProperty(new Property(7, "J2MEv" + Main.version + " MIDP-1.0"));
		String platform = null;
		try{
			// Some devices may return null for this property and others may throw; both cases fall
			// back to "Unknown".
			platform = System.getProperty("microedition.platform");
		}
		catch(Exception e){}
		
		if(platform == null){
			platform = "Unknown";
		}

		message.addProperty(new Property(8, platform));
		message.addProperty(new Property(9, 1));
		this.enqueue(message);
	}

	public final void sendAmountRequest(short type, String destination, int amount) {
		// placeholder name kept out of use
	}

	public final void sendCallBack(String source, String destination, int mode) {
		PropertyMessage message;
		(message = new PropertyMessage((short)800)).addProperty(new Property(1, source));
		message.addProperty(new Property(2, destination));
		message.addProperty(new Property(4, (byte)mode));
		this.enqueue(message);
	}

	/**
	 * Sends request 907 with only those profile fields of imProfile (the last 906 reply) that are
	 * non-null, keeping each property number. The type 1 handler for 907 reads fields 15, 18 and
	 * 21 back from the request to decide which networks count as saved.
	 */
	public final void sendAccountDetails() {
		PropertyMessage message = new PropertyMessage((short)907);
		if(canvas.imProfile.getString(1) != null)
			message.addProperty(new Property(1, canvas.imProfile.getString(1)));
		if(canvas.imProfile.getString(12) != null)
			message.addProperty(new Property(12, canvas.imProfile.getString(12)));
		if(canvas.imProfile.getString(15) != null)
			message.addProperty(new Property(15, canvas.imProfile.getString(15)));
		if(canvas.imProfile.getString(16) != null)
			message.addProperty(new Property(16, canvas.imProfile.getString(16)));
		if(canvas.imProfile.getString(18) != null)
			message.addProperty(new Property(18, canvas.imProfile.getString(18)));
		if(canvas.imProfile.getString(19) != null)
			message.addProperty(new Property(19, canvas.imProfile.getString(19)));
		if(canvas.imProfile.getString(21) != null)
			message.addProperty(new Property(21, canvas.imProfile.getString(21)));
		if(canvas.imProfile.getString(22) != null)
			message.addProperty(new Property(22, canvas.imProfile.getString(22)));
			
		this.enqueue(message);
	}

	/**
	 * Property 1 carries the network as a byte. Only type 206 adds the status and the flag (1 or
	 * 0); any other type sends the network alone.
	 */
	public final void sendStatusChange(short type, int network, int status, boolean flag) {
		PropertyMessage message;
		(message = new PropertyMessage(type)).addProperty(new Property(1, (byte)network));
		if(type == 206){
			message.addProperty(new Property(2, (byte)status));
			message.addProperty(new Property(3, (byte)(flag ? 1 : 0)));
		}
		this.enqueue(message);
	}

	public final void sendRoomListQuery(String searchPattern, int page, String category) {
		// Clearing the menu makes the 701 handler start a new "Chat Rooms" menu instead of
		// appending to the previous page.
		canvas.currentMenu = null;
		PropertyMessage message = new PropertyMessage((short)700);
		if (searchPattern != null) {
			message.addProperty(new Property(1, searchPattern));
		}
		// A page of -1 leaves the property out. The byte cast means page values must stay within
		// -128..127.
		if (page != -1) {
			message.addProperty(new Property(2, (byte)page));
		}
		// A category switches the 701 and 702 handlers to collecting rooms in canvas.chatRooms and
		// building the menu at the end.
		if (category != null) {
			message.addProperty(new Property(3, category));
		}
		this.enqueue(message);
	}

	/**
	 * Request 413 answers the oldest pending contact request. Its success handlers remove index 0
	 * of canvas.contactRequests, so callers must be answering that head entry.
	 */
	public final void sendAcceptContact(String requester, boolean addBack, boolean shareMobile, int groupId) {
		PropertyMessage message;
		(message = new PropertyMessage((short)413)).addProperty(new Property(1, requester));
		message.addProperty(new Property(2, (byte)(addBack ? 1 : 0)));
		message.addProperty(new Property(3, groupId));
		message.addProperty(new Property(4, (byte)(shareMobile ? 1 : 0)));
		this.enqueue(message);
	}

	/**
	 * Request 7 asks for a help text. The numeric topic returns as property 1 of the request, and
	 * the type 6 handler maps it to a help form.
	 */
	public final void requestHelp(int value) {
		PropertyMessage message;
		(message = new PropertyMessage((short)7)).addProperty(new Property(1, value));
		this.enqueue(message);
	}

	public final void sendEmpty(short type){
		this.enqueue(new PropertyMessage(type));
	}

	/**
	 * The type 1 handler for 908 reads the new password back from property 2 and saves it with the
	 * stored username.
	 */
	public final void sendPasswordChange(String oldPassword, String newPassword) {
		PropertyMessage message;
		(message = new PropertyMessage((short)908)).addProperty(new Property(1, oldPassword));
		message.addProperty(new Property(2, newPassword));
		this.enqueue(message);
	}

	/**
	 * The first property is the signed-in username. Which others follow depends on term: 3 adds
	 * the card fields, 4 the address, 5 the city, and any other term sends just the username and
	 * term.
	 */
	public final void sendCardDetails(int term, String card, String name, String month, String year, String postCode, String address, String city) {
		PropertyMessage message;
		(message = new PropertyMessage((short)903)).addProperty(new Property(1, credentials[0]));
		message.addProperty(new Property(2, (byte)term));
		if (term == 3) {
			message.addProperty(new Property(4, card));
			// A non-numeric year or month throws NumberFormatException to the caller, and nothing
			// is enqueued.
			message.addProperty(new Property(5, Integer.parseInt(year)));
			message.addProperty(new Property(6, name));
			message.addProperty(new Property(7, postCode));
			message.addProperty(new Property(10, Integer.parseInt(month)));
		} else if (term == 4) {
			message.addProperty(new Property(8, address));
		} else if (term == 5) {
			message.addProperty(new Property(9, city));
		}
		this.enqueue(message);
	}

	// answers the login challenge with the hash of challenge + lower-cased password
	private void sendPasswordHash(String password, String challenge) {
		PropertyMessage message;
		(message = new PropertyMessage((short)202)).addProperty(new Property(1, (challenge + password.toLowerCase()).hashCode()));
		this.enqueue(message);
	}

	public final void sendInviteFriend(String account, String value) {
		PropertyMessage message;
		(message = new PropertyMessage((short)900)).addProperty(new Property(1, account));
		message.addProperty(new Property(2, value));
		this.enqueue(message);
	}

	/**
	 * Mode is sent as a byte. The type 1 handler for 909 treats mode 1 as a step that needs
	 * confirmation and any other mode as done.
	 */
	public final void sendCreditTransfer(String account, int amount, int mode) {
		PropertyMessage message;
		(message = new PropertyMessage((short)909)).addProperty(new Property(1, account));
		message.addProperty(new Property(2, amount));
		message.addProperty(new Property(3, (byte)mode));
		this.enqueue(message);
	}

	/**
	 * Request 500 with destination type 1. A type 2 message is sent from MainCanvas2.originNumber
	 * instead of the username. An id of -1 omits property 5, which also steers the error handler
	 * for type 0 replies to a different addMessage call.
	 */
	public final void sendChatMessage(short type, String destination, int id, String text) {
		PropertyMessage message;
		(message = new PropertyMessage((short)500)).addProperty(new Property(1, (byte)type));
		message.addProperty(new Property(2, type == 2 ? MainCanvas2.originNumber : credentials[0]));
		message.addProperty(new Property(3, (byte)1));
		message.addProperty(new Property(4, destination));
		if (id != -1) {
			message.addProperty(new Property(5, id));
		}
		message.addProperty(new Property(6, (short)1));
		message.addProperty(new Property(8, text));
		this.enqueue(message);
	}

	/**
	 * Same layout as sendChatMessage, but the caller picks the destination type. The type 0
	 * handler treats a destination type above 1 as a group error and passes property 4 through as
	 * the thread target.
	 */
	public final void sendChatMessageAlt(short type, String destinations, String text, int destinationType) {
		PropertyMessage message;
		(message = new PropertyMessage((short)500)).addProperty(new Property(1, (byte)type));
		message.addProperty(new Property(2, credentials[0]));
		message.addProperty(new Property(3, (byte)destinationType));
		message.addProperty(new Property(4, destinations));
		message.addProperty(new Property(6, (short)1));
		message.addProperty(new Property(8, text));
		this.enqueue(message);
	}

	/**
	 * Generic request of any type with a single int property 1.
	 */
	public final void sendIdCommand(short type, int id) {
		PropertyMessage message;
		(message = new PropertyMessage(type)).addProperty(new Property(1, id));
		this.enqueue(message);
	}

	/**
	 * Request 408 adds a group. The 401 handler recognises a matching 408 and inserts the new
	 * group into the contact list with the true flag.
	 */
	public final void sendGroupName(String name) {
		PropertyMessage message;
		(message = new PropertyMessage((short)408)).addProperty(new Property(2, name));
		this.enqueue(message);
	}

	/**
	 * The 410 success handler renames using property 2 read back from this request.
	 */
	public final void sendGroupRename(String name, int id) {
		PropertyMessage message;
		(message = new PropertyMessage((short)410)).addProperty(new Property(1, id));
		message.addProperty(new Property(2, name));
		this.enqueue(message);
	}

	public final void sendSetMode(int status) {
		PropertyMessage message;
		(message = new PropertyMessage((short)600)).addProperty(new Property(1, (byte)status));
		this.enqueue(message);
	}

	/**
	 * The 411 success handler re-files canvas.selectedContact under the group id read back from
	 * property 2. That contact must be the one being moved.
	 */
	public final void sendMoveContact(int contactId, int groupId) {
		PropertyMessage message;
		(message = new PropertyMessage((short)411)).addProperty(new Property(1, contactId));
		message.addProperty(new Property(2, groupId));
		this.enqueue(message);
	}

	/**
	 * Property 1 is fixed to byte 2 (list blocked users). The reply arrives as type 416.
	 */
	public final void requestBlockedUsers() {
		PropertyMessage message;
		(message = new PropertyMessage((short)415)).addProperty(new Property(1, (byte)2));
		this.enqueue(message);
	}

	/**
	 * Omitted values are simply left out: a group id of -1 and null strings add no property. The
	 * share-mobile flag (24) is sent only together with a username (12).
	 */
	public final void sendAddContact(String displayName, String mobileNumber, String username, String aimId, String msnId, String yahooId, int groupId, boolean shareMobile) {
		PropertyMessage message = new PropertyMessage((short)405);
		if (groupId != -1) {
			message.addProperty(new Property(2, groupId));
		}

		if (displayName != null) {
			message.addProperty(new Property(3, displayName));
		}

		if (username != null) {
			message.addProperty(new Property(12, username));
			message.addProperty(new Property(24, (byte)(shareMobile ? 1 : 0)));
		}

		if (msnId != null) {
			message.addProperty(new Property(14, msnId));
		}

		if (aimId != null) {
			message.addProperty(new Property(16, aimId));
		}

		if (yahooId != null) {
			message.addProperty(new Property(18, yahooId));
		}

		if (mobileNumber != null) {
			message.addProperty(new Property(8, mobileNumber));
		}

		this.enqueue(message);
	}

	/**
	 * Unlike sendAddContact, the contact id and the group id are always sent, with the group id
	 * appended last.
	 */
	public final void sendContactUpdate(String displayName, String mobileNumber, String username, String msnId, String yahooId, String aimId, int contactId, int groupId) {
		PropertyMessage message;
		(message = new PropertyMessage((short)407)).addProperty(new Property(1, contactId));
		if (displayName != null) {
			message.addProperty(new Property(3, displayName));
		}

		if (mobileNumber != null) {
			message.addProperty(new Property(8, mobileNumber));
		}

		if (username != null) {
			message.addProperty(new Property(12, username));
		}

		if (msnId != null) {
			message.addProperty(new Property(14, msnId));
		}

		if (aimId != null) {
			message.addProperty(new Property(16, aimId));
		}

		if (yahooId != null) {
			message.addProperty(new Property(18, yahooId));
		}

		message.addProperty(new Property(2, groupId));
		this.enqueue(message);
	}

	/**
	 * Lets a waiting run() continue as if a reply had arrived. Because currentRequest becomes
	 * null, later replies that need a matching request are ignored. It is synchronized, so it can
	 * only run while run() is inside wait() or between exchanges.
	 */
	public final synchronized void cancelPending() {
		this.responseReceived = true;
		this.notify();
		this.currentRequest = null;
	}

	/**
	 * Dispatches each message on its type. Most replies count only when currentRequest is set and
	 * the reply sequence equals its sequence or is zero or negative. For example, with request
	 * sequence 5, replies 5 and 0 match and 4 does not. Matched handlers dismiss the wait screen,
	 * update state, set responseReceived and notify run(). Unsolicited types such as 404, 412, 500
	 * and 207 apply whenever they arrive.
	 */
	public final synchronized void handleResponses(PropertyMessage[] messages) throws Exception {

		PropertyMessage requestMessage;
		// A pending quit (300) ends everything no matter what was received. It clears keep-alive,
		// releases run(), closes the connection and quits the midlet.
		if ((requestMessage = this.currentRequest) != null && requestMessage.type == 300) {
			// the session ends with the client: no keep-alive, no second quit, the reader falls idle
			this.keepAlive = false;
			this.cancelPending();
			if (this.connection != null) {
				this.connection.close();
			}
			this.midlet.quit();
			return;
		}

		if (messages != null) {

			for(int index = 0; index < messages.length; index++) {
				switch(messages[index].type) {
				// Type 0 is an error for the request in flight and carries its text in property 2.
				// run() also builds one when an exchange throws, so connection failures arrive
				// here. Its sequence is not checked.
				case 0:
					if (requestMessage != null) {
						this.canvas.waitMenu.dismiss();
						switch(requestMessage.type) {
						case 200:
							// A failed login drops the connection and restores the connection mode
							// saved in setting 10, so the next attempt starts fresh.
							this.keepAlive = false;
							if (this.connection != null) {
								this.connection.close();
								this.connection = null;
								Main.connectionMode = MainCanvas2.readSetting(10);
							}

							this.canvas.showNotice(messages[index].getString(2), MainCanvas2.subAction, "Error", this.canvas.waitMenu.returnScreen, MainCanvas2.currentPage, 21);
							this.loggedIn = false;
							break;
						case 300:
							this.midlet.quit();
							break;
						case 500:
							// For a failed chat message, the request's own properties pick the
							// target thread. A message id (property 5) goes to that id. A
							// destination type above 1 goes to a group thread named by property 4.
							// Anything else goes to a private thread; subtype 2 is only shown as a
							// notice.
							switch((short)requestMessage.getByte(1).byteValue()) {
							case 1:
							case 4:
							case 5:
							case 6:
								if (requestMessage.getInteger(5) != null) {
									this.threadList.addMessage(2, requestMessage.getInteger(5).intValue(), messages[index].getString(2), requestMessage.getByte(1).byteValue(), requestMessage.getString(4).toString(), "Error", 1, null);
									break;
								}

								if (requestMessage.getByte(3) != null && requestMessage.getByte(3).byteValue() > 1) {
									this.threadList.addMessage(2, -1, messages[index].getString(2), requestMessage.getByte(1).byteValue(), null, "Error", requestMessage.getByte(3).byteValue(), requestMessage.getString(4));
									break;
								}

								this.threadList.addMessage(2, -1, messages[index].getString(2), requestMessage.getByte(1).byteValue(), requestMessage.getString(4).toString(), "Error", 1, null);
								break;
							case 2:
								this.canvas.showNotice(messages[index].getString(2), MainCanvas2.subAction, "Error", this.canvas.waitMenu.returnScreen, MainCanvas2.currentPage, 21);
								break;
							default:
								break;
							}
							break;
						default:
							this.canvas.showNotice(messages[index].getString(2), MainCanvas2.subAction, "Error", this.canvas.waitMenu.returnScreen, MainCanvas2.currentPage, 21);
							break;
						}

						this.responseReceived = true;
						this.notify();
					}
					break;
				// Type 1 is a generic success. What it means depends on the type of request it
				// answers.
				case 1:
					if (requestMessage != null && (messages[index].sequence == requestMessage.sequence || messages[index].sequence <= 0)) {

						this.canvas.waitMenu.dismiss();
						switch(requestMessage.type) {
						case 204:
							MainCanvas2.activated = true;
							this.canvas.showNotice(messages[index].getString(1), 18, "Success", 0, 10, 20);
							break;
						case 205:
							this.canvas.screenState = 0;
							MainCanvas2.currentPage = 41;
							MainCanvas2.originNumber = requestMessage.getString(1);
							break;
						case 206:
							// While connectState is 1, services are brought up in a chain. Success
							// for MSN (85) moves to Yahoo (86), then to AIM (87), then to 88, and
							// connectService is called after each step. Outside that chain, only
							// the one service's flag is set.
							if (this.canvas.connectState == 1) {
								if (this.canvas.serviceType == 85) {
									MainCanvas2.msnEnabled = true;
									this.canvas.serviceType = 86;
									this.canvas.connectService();
									break;
								}
								if (this.canvas.serviceType == 86) {
									MainCanvas2.yahooEnabled = true;
									this.canvas.serviceType = 87;
									this.canvas.connectService();
									break;
								}
								if (this.canvas.serviceType == 87) {
									MainCanvas2.aimEnabled = true;
									this.canvas.serviceType = 88;
									this.canvas.connectService();
								}
								break;
							}
							MainCanvas2.currentPage = 10;
							this.canvas.screenState = 0;
							if (this.canvas.serviceType == 85) {
								MainCanvas2.msnEnabled = true;
								break;
							}
							if (this.canvas.serviceType == 86) {
								MainCanvas2.yahooEnabled = true;
								break;
							}
							if (this.canvas.serviceType == 87) {
								MainCanvas2.aimEnabled = true;
							}
							break;
						case 302:
							MainCanvas2.currentPage = 10;
							this.canvas.screenState = 24;
							this.canvas.buildSignInMenu();
							break;
						case 405:
							this.canvas.screenState = 0;
							MainCanvas2.currentPage = 10;
							break;
						case 406:
						case 409:
						case 410:
						case 413:
						case 414:
							// 406 removes the selected contact and 409 the selected group. 410
							// renames with property 2 of the request. 413 and 414 pop the oldest
							// entry from contactRequests, the same head that the 412 handler
							// appends behind.
							if (requestMessage.type == 406) {
								this.buddyList.removeItem(new ItemHolder2(this.canvas.selectedContact));
							} else if (requestMessage.type == 409) {
								this.buddyList.removeItem(new ItemHolder2(this.canvas.selectedGroup));
							} else if (requestMessage.type == 410) {
								this.buddyList.renameGroup(requestMessage.getString(2));
							} else if (requestMessage.type == 413 || requestMessage.type == 414) {
								synchronized(this.canvas.contactRequests) {
									this.canvas.contactRequests.removeElementAt(0);
								}
							}

							MainCanvas2.currentPage = 10;
							this.canvas.screenState = 0;
							break;
						case 411:
							this.buddyList.removeItem(new ItemHolder2(this.canvas.selectedContact));
							// Field 54 holds the group id. Removing and re-inserting places the
							// contact under its new group.
							this.canvas.selectedContact.setField(54, (new StringBuffer()).append(requestMessage.getInteger(2)).toString());
							this.buddyList.insertItem(new ItemHolder2(this.canvas.selectedContact), true, false);
							this.canvas.screenState = 0;
							break;
						case 417:
						case 703:
						case 705:
						case 706:
						case 752:
							this.canvas.screenState = 0;
							// Only joins (703) and 705 switch to page 10 (unless already on page
							// 6) and remember property 1 as a recent room; the other types just
							// reset the screen.
							if (requestMessage.type != 703 && requestMessage.type != 705) {
								break;
							}
							if (MainCanvas2.currentPage != 10 && MainCanvas2.currentPage != 6) {
								MainCanvas2.currentPage = 10;
							}

							MainCanvas2.rememberRecent(requestMessage.getString(1));
							break;
						case 500:
							if ((short)requestMessage.getByte(1).byteValue() == 2) {
								this.canvas.screenState = 0;
							}
							break;
						case 600:
							MainCanvas2.currentPage = 10;
							this.canvas.screenState = this.canvas.waitMenu.returnScreen;
							break;
						case 704:
						case 753:
							this.canvas.screenState = 0;
							this.threadList.removeSelected();
							break;
						case 800:
							// Mode 1 of a callback needs confirmation. The numbers are kept in
							// smsText and callbackNumber, and subAction 29 marks what the confirm
							// menu answers.
							if (requestMessage.getByte(4).byteValue() == 1) {
								MainCanvas2.smsText = requestMessage.getString(1);
								MainCanvas2.callbackNumber = requestMessage.getString(2);
								MainCanvas2.subAction = 29;
								this.canvas.confirmMenu = new Menu(this.canvas, 22, "Confirm", 0);
								this.canvas.confirmMenu.setMessage(messages[index].getString(1));
								this.canvas.screenState = 22;
								break;
							}
							this.canvas.showNotice(messages[index].getString(1), 16, "Success", 0, 10, 20);
							break;
						case 900:
							this.canvas.showNotice(messages[index].getString(1), 16, "Success", 0, 10, 20);
							break;
						case 903:
							this.canvas.showNotice(messages[index].getString(1), 44, "Success", 0, 10, 20);
							break;
						case 904:
							this.canvas.screenState = 0;
							MainCanvas2.currentPage = 15;
							break;
						case 907:
							// connectState 0 records which networks were saved from fields 15, 18
							// and 21 of the request and starts stage 3. In stage 3 the current
							// service's saved flag is cleared and the state moves to 4. Any other
							// state records saved networks, moves to 4 and returns to page 10.
							if (this.canvas.connectState == 0) {
								if (requestMessage.getString(15) != null) {
									MainCanvas2.msnSaved = true;
								}

								if (requestMessage.getString(18) != null) {
									MainCanvas2.yahooSaved = true;
								}

								if (requestMessage.getString(21) != null) {
									MainCanvas2.aimSaved = true;
								}

								this.canvas.startConnect(3);
								break;
							}
							if (this.canvas.connectState == 3) {
								if (this.canvas.serviceType == 85) {
									MainCanvas2.msnSaved = false;
								}

								if (this.canvas.serviceType == 86) {
									MainCanvas2.yahooSaved = false;
								}

								if (this.canvas.serviceType == 87) {
									MainCanvas2.aimSaved = false;
								}

								this.canvas.connectState = 4;
								this.canvas.buildSignInMenu();
								break;
							}
							if (requestMessage.getString(15) != null) {
								MainCanvas2.msnSaved = true;
							}

							if (requestMessage.getString(18) != null) {
								MainCanvas2.yahooSaved = true;
							}

							if (requestMessage.getString(21) != null) {
								MainCanvas2.aimSaved = true;
							}

							this.canvas.connectState = 4;
							MainCanvas2.currentPage = 10;
							this.canvas.buildSignInMenu();
							break;
						case 908:
							this.canvas.showNotice("Your password has been changed.", 34, "Success", 26, 10, 20);
							// Saving and then reloading updates credentials[1], so the next login
							// challenge is answered with the new password.
							saveCredentials(credentials[0], requestMessage.getString(2));
							loadCredentials();
							break;
						case 909:
							// Mode 1 shows the reply text as a confirmation. Other modes set
							// subAction 26 and report success.
							if (requestMessage.getByte(3).byteValue() == 1) {
								this.canvas.confirmMenu = new Menu(this.canvas, 22, "Confirm", 0);
								this.canvas.confirmMenu.setMessage(messages[index].getString(1));
								this.canvas.screenState = 22;
								break;
							}
							MainCanvas2.subAction = 26;
							this.canvas.showNotice(messages[index].getString(1), 26, "Success", 0, 10, 20);
							break;
						default:
							break;
						}

						this.responseReceived = true;
						this.notify();
					}
					break;
				// A type 3 reply on page 42 or 13 saves the current mode, host and port to
				// settings 10, 1 and 2, then closes the connection. Later connect() calls read
				// those settings. Other pages only release the wait.
				case 3:
					if (requestMessage != null && (messages[index].sequence == requestMessage.sequence || messages[index].sequence <= 0)) {

						if (MainCanvas2.currentPage == 42 || MainCanvas2.currentPage == 13) {
							this.canvas.waitMenu.dismiss();
							this.canvas.screenState = 0;
							MainCanvas2.writeSetting(10, Main.connectionMode);
							MainCanvas2.writeStringSetting(1, GatewayConnection.HOST);
							MainCanvas2.writeStringSetting(2, GatewayConnection.PORT);
							MainCanvas2.currentPage = 15;
							this.connection.close();
							this.connection = null;
						}

						this.responseReceived = true;
						this.notify();
					}
					break;
				// Stores an informational text. It neither dismisses the wait screen nor wakes
				// run(), so a pending request keeps waiting.
				case 5:
					MainCanvas2.infoMessage = messages[index].getString(2);
					break;
				case 6:
					if (requestMessage != null && (messages[index].sequence == requestMessage.sequence || messages[index].sequence <= 0)) {
						this.canvas.waitMenu.dismiss();
						// Property 1 of the request is the topic given to requestHelp. Topics 1,
						// 2, 3, 4, 6, 16 and 17 each open a help form on their own page. Any other
						// topic still completes the request but changes no page.
						if (requestMessage.getInteger(1).intValue() == 1) {
							this.canvas.infoForm = new FormScreen2(this.canvas, "Search room Help", 35, messages[index].getString(1));
							MainCanvas2.currentPage = 35;
						} else if (requestMessage.getInteger(1).intValue() == 2) {
							this.canvas.infoForm = new FormScreen2(this.canvas, "Create Room Help?", 12, messages[index].getString(1));
							MainCanvas2.currentPage = 12;
						} else if (requestMessage.getInteger(1).intValue() == 3) {
							this.canvas.infoForm = new FormScreen2(this.canvas, "Credit Card Help?", 26, messages[index].getString(1));
							MainCanvas2.currentPage = 26;
						} else if (requestMessage.getInteger(1).intValue() == 4) {
							this.canvas.infoForm = new FormScreen2(this.canvas, "Make Call Help?", 18, messages[index].getString(1));
							MainCanvas2.currentPage = 18;
						} else if (requestMessage.getInteger(1).intValue() == 6) {
							this.canvas.infoForm = new FormScreen2(this.canvas, "Voucher/Prepaid Card Help?", 28, messages[index].getString(1));
							MainCanvas2.currentPage = 28;
						} else if (requestMessage.getInteger(1).intValue() == 16) {
							this.canvas.infoForm = new FormScreen2(this.canvas, "Send Money Help?", 37, messages[index].getString(1));
							MainCanvas2.currentPage = 37;
						} else if (requestMessage.getInteger(1).intValue() == 17) {
							this.canvas.infoForm = new FormScreen2(this.canvas, "Transfer credit Help?", 39, messages[index].getString(1));
							MainCanvas2.currentPage = 39;
						}

						this.canvas.screenState = 0;
						this.responseReceived = true;
						this.notify();
					}
					break;
				// Login challenge: property 2 becomes the request path used by GatewayConnection
				// and property 1 is hashed with the stored password. The 202 message joins the
				// queue behind anything already waiting.
				case 201:
					if (requestMessage != null && (messages[index].sequence == requestMessage.sequence || messages[index].sequence <= 0)) {

						GatewayConnection.path = messages[index].getString(2);
						this.canvas.waitMenu.setMessage("Logging in...");
						sendPasswordHash(credentials[1], messages[index].getString(1));
						this.responseReceived = true;
						this.notify();
					}
					break;
				case 203:
					if (requestMessage != null && (messages[index].sequence == requestMessage.sequence || messages[index].sequence <= 0)) {

						// Login succeeded. Network bytes 6 (MSN), 8 (Yahoo) and 7 (AIM) each mean
						// 0 for not saved, any non-zero for saved, and 2 for also signed in. For
						// example, byte 6 = 1 leaves MSN saved but not enabled.
						this.loggedIn = true;
						MainCanvas2.originNumber = messages[index].getString(1);
						MainCanvas2.activated = messages[index].getByte(2).byteValue() != 0;
						MainCanvas2.msnSaved = messages[index].getByte(6).byteValue() != 0;
						MainCanvas2.msnEnabled = messages[index].getByte(6).byteValue() == 2;
						MainCanvas2.yahooSaved = messages[index].getByte(8).byteValue() != 0;
						MainCanvas2.yahooEnabled = messages[index].getByte(8).byteValue() == 2;
						MainCanvas2.aimSaved = messages[index].getByte(7).byteValue() != 0;
						MainCanvas2.aimEnabled = messages[index].getByte(7).byteValue() == 2;
						MainCanvas2.pendingAlert = messages[index].getString(11);
						MainCanvas2.pendingNotice = messages[index].getString(12);
						MainCanvas2.amountLabel = "Amount (" + MainCanvas2.pendingAlert + ")";
						if (messages[index].getString(3) != null) {
							MainCanvas2.announcement = messages[index].getString(3);
						}

						this.canvas.waitMenu.setMessage("Downloading contact list...");
						// Queues the contact list request (400). run() waits up to 90 seconds for
						// its replies instead of 60.
						sendEmpty((short)400);
						this.responseReceived = true;
						this.notify();
					}
					break;
				// Network status change. When byte 2 is 1, the network in byte 1 is marked enabled
				// (2 MSN, 4 Yahoo, 3 AIM). Any other value signs out a network that was enabled:
				// it rebuilds that network's part of the contact list with index 1, 2 or 3 and
				// shows property 3 as an error.
				case 207:
					if (messages[index].getByte(2).byteValue() == 1) {
						if (messages[index].getByte(1).byteValue() == 2) {
							MainCanvas2.msnEnabled = true;
							break;
						}
						if (messages[index].getByte(1).byteValue() == 4) {
							MainCanvas2.yahooEnabled = true;
							break;
						}
						if (messages[index].getByte(1).byteValue() == 3) {
							MainCanvas2.aimEnabled = true;
						}
						break;
					}
					if (MainCanvas2.msnEnabled && messages[index].getByte(1).byteValue() == 2) {
						this.canvas.errorMenu = new Menu(this.canvas, 21, "MSN", 0);
						this.buddyList.rebuildNetwork(1);
						MainCanvas2.msnEnabled = false;
					} else if (MainCanvas2.yahooEnabled && messages[index].getByte(1).byteValue() == 4) {
						this.canvas.errorMenu = new Menu(this.canvas, 21, "Yahoo!", 0);
						this.buddyList.rebuildNetwork(2);
						MainCanvas2.yahooEnabled = false;
					} else if (MainCanvas2.aimEnabled && messages[index].getByte(1).byteValue() == 3) {
						this.canvas.errorMenu = new Menu(this.canvas, 21, "AIM", 0);
						this.buddyList.rebuildNetwork(3);
						MainCanvas2.aimEnabled = false;
					} else {
						// A network that is not signed in has no notice to show.
						break;
					}

					this.canvas.errorMenu.setMessage(messages[index].getString(3));
					this.canvas.screenState = 21;
					break;
				case 301:
					// Server-side sign-out, or the message run() builds when no socket reply
					// arrives in time. It stops keep-alive, drops the connection, restores the
					// mode from setting 10 and brings the canvas back to the display.
					this.keepAlive = false;
					this.canvas.waitMenu.dismiss();
					if (this.connection != null) {
						this.connection.close();
						this.connection = null;
						Main.connectionMode = MainCanvas2.readSetting(10);
					}

					this.loggedIn = false;
					this.canvas.showNotice(messages[index].getString(1), MainCanvas2.subAction, "Error", -1, MainCanvas2.currentPage, 21);
					this.canvas.display.setCurrent(this.canvas);
					this.responseReceived = true;
					this.notify();
					break;
				// A group entry. A matched reply to 408 is the group just created: it is inserted
				// with the true flag and finishes the request. Other matched replies are entries
				// of the contact list download; they are added only if the id is new and do not
				// wake run(). Unmatched ones are inserted with the true flag.
				case 401:
					if (requestMessage != null && (messages[index].sequence == requestMessage.sequence || messages[index].sequence <= 0)) {

						ContactGroup2 group = new ContactGroup2(messages[index].getString(2), messages[index].getInteger(1), false, 0);
						if (requestMessage != null && requestMessage.type == 408) {
							MainCanvas2.currentPage = 10;
							this.canvas.screenState = 0;
							this.canvas.waitMenu.dismiss();
							this.buddyList.insertItem(new ItemHolder2(group), true, false);
							this.responseReceived = true;
							this.notify();
							break;
						}
						if (this.buddyList.indexOfGroup(group.id) == -1) {
							this.buddyList.insertItem(new ItemHolder2(group), false, false);
						}
						break;
					} else {
						ContactGroup2 group = new ContactGroup2(messages[index].getString(2), messages[index].getInteger(1), false, 0);
						this.buddyList.insertItem(new ItemHolder2(group), true, false);
					}
					break;
				// Builds a contact from the reply. Properties map to fields: 1 to id 53, 2 to
				// group 54, 3 to name 4, 8 to mobile 1. Username, MSN, Yahoo and AIM go to fields
				// 57/58, 59/60, 75/76 and 77/78, and an absent status is stored as 99.
				case 402:
					{
						// set once the contact's type (property 69) has been taken from an address
						int hasType = 0;
						Contact2 contact;
						(contact = new Contact2(null, 99, -1, 0)).setField(53, new StringBuffer().append(messages[index].getInteger(1)).toString());
						if (messages[index].getInteger(2) != null) {
							contact.setField(54, new StringBuffer().append(messages[index].getInteger(2)).toString());
						}
						if (messages[index].getString(3) != null) {
							contact.setField(4, messages[index].getString(3));
						}
						if (messages[index].getString(8) != null) {
							contact.setField(1, messages[index].getString(8));
						}
						if (messages[index].getString(12) != null) {
							contact.setField(57, messages[index].getString(12));
							contact.setField(58, new StringBuffer().append(messages[index].getByte(13).byteValue()).toString());
							// Field 69 copies the status of the first network present, in the
							// order username, MSN, Yahoo, AIM. For example, a contact with MSN and
							// Yahoo but no username takes msnStatus.
							contact.setField(69, new StringBuffer().append(contact.migStatus).toString());
							hasType = 1;
						}
						if (messages[index].getString(14) != null) {
							contact.setField(59, messages[index].getString(14));
							contact.setField(60, new StringBuffer()
									.append(messages[index].getByte(15) != null ? (int) messages[index].getByte(15).byteValue() : 99).toString());
							if (hasType == 0) {
								contact.setField(69, new StringBuffer().append(contact.msnStatus).toString());
								hasType = 1;
							}
						}
						if (messages[index].getString(18) != null) {
							contact.setField(75, messages[index].getString(18));
							contact.setField(76, new StringBuffer()
									.append(messages[index].getByte(19) != null ? (int) messages[index].getByte(19).byteValue() : 99).toString());
							if (hasType == 0) {
								contact.setField(69, new StringBuffer().append(contact.yahooStatus).toString());
								hasType = 1;
							}
						}
						if (messages[index].getString(16) != null) {
							contact.setField(77, messages[index].getString(16));
							contact.setField(78, new StringBuffer()
									.append(messages[index].getByte(17) != null ? (int) messages[index].getByte(17).byteValue() : 99).toString());
							if (hasType == 0) {
								contact.setField(69, new StringBuffer().append(contact.aimStatus).toString());
							}
						}
						// A matched reply to an add (405), an edit (407) or an accept (413)
						// finishes that request. An edit first removes the old selected contact,
						// and an accept pops the oldest pending request.
						if (requestMessage != null && (messages[index].sequence == requestMessage.sequence || messages[index].sequence <= 0)
								&& (requestMessage.type == 405 || requestMessage.type == 407 || requestMessage.type == 413)) {
							if (requestMessage.type == 407) {
								this.buddyList.removeItem(new ItemHolder2(this.canvas.selectedContact));
							}
							if (requestMessage.type == 413) {
								synchronized(this.canvas.contactRequests) {
									this.canvas.contactRequests.removeElementAt(0);
								}
							}
							this.buddyList.insertItem(new ItemHolder2(contact), true, false);
							MainCanvas2.currentPage = 10;
							this.canvas.waitMenu.dismiss();
							this.canvas.screenState = 0;
							this.responseReceived = true;
							this.notify();
							break;
						}
						int position;
						// Any other contact reply replaces an existing entry with the same id, so
						// repeated updates do not duplicate contacts.
						if ((position = this.buddyList.indexOfContact(messages[index].getInteger(1).intValue())) != -1) {
							this.buddyList.removeItem(ContactList4.itemAt(position));
						}
						this.buddyList.insertItem(new ItemHolder2(contact), false, false);
						break;
					}
				// End of the contact list download: it resets the selections, starts connect stage
				// 0 and turns on keep-alive. Setting 10 is written only when it still holds -1, so
				// a mode saved earlier is kept.
				case 403:
					if (requestMessage != null && (messages[index].sequence == requestMessage.sequence || messages[index].sequence <= 0)) {
						this.canvas.waitMenu.dismiss();
						this.canvas.screenState = 0;
						this.buddyList.selectIndex(0);
						this.threadList.setSelected(-1);
						this.canvas.startConnect(0);
						if (MainCanvas2.readSetting(10) == -1) {
							MainCanvas2.writeSetting(10, Main.connectionMode);
						}

						this.keepAlive = true;
						this.responseReceived = true;
						this.notify();
					}
					break;
				case 404:
					// Presence update for contact id property 1. Absent status bytes are passed as
					// -1; bytes 5 and 4 are passed in that order.
					this.buddyList.updateStatus(messages[index].getInteger(1).intValue(), messages[index].getByte(2) != null ? (int) messages[index].getByte(2).byteValue() : -1, messages[index].getByte(3) != null ? (int) messages[index].getByte(3).byteValue() : -1, messages[index].getByte(5) != null ? (int) messages[index].getByte(5).byteValue() : -1, messages[index].getByte(4) != null ? (int) messages[index].getByte(4).byteValue() : -1);
					break;
				case 412:
					synchronized(this.canvas.contactRequests) {
						// Incoming contact requests queue at the end. The 413 and 414 handlers
						// remove from the front, so they are answered in arrival order.
						this.canvas.contactRequests.addElement(messages[index].getString(1));
						break;
					}
				case 416:
					{
						this.canvas.waitMenu.dismiss();
						this.canvas.currentMenu = new Menu(this.canvas, 34, "Blocked Users", 29);

						// property 2 holds the blocked users as a ';'-separated list
						int separator;
						// Each name, the last included, must be followed by ';', because indexOf
						// returning -1 would make substring throw. For example, "ann;bob;" yields
						// "ann" (start 0, separator 3) and "bob" (start 4, separator 7), then
						// stops at start 8, the length.
						for(int start = 0; messages[index].getString(2) != null && start < messages[index].getString(2).length(); start = separator + 1){
							separator = messages[index].getString(2).indexOf(";", start);
							this.canvas.currentMenu.addItem(-1, messages[index].getString(2).substring(start, separator), (byte)1, null, -1);
						}

						if (this.canvas.currentMenu.size() == 0) {
							this.canvas.showNotice("Your block list is empty.", MainCanvas2.subAction, "Error", 3, MainCanvas2.currentPage, 21);
						} else {
							this.canvas.screenState = 34;
						}

						this.responseReceived = true;
						this.notify();
						break;
					}
				case 500:
					if (messages[index].getByte(3).byteValue() == 3 || messages[index].getByte(3).byteValue() == 2) {
						// Destination types 2 and 3 go to a group thread named by property 4. All
						// others go to a private thread keyed by message id property 5 (-1 when
						// absent). Property 2 is the sender.
						this.threadList.addMessage(1, -1, messages[index].getString(8), messages[index].getByte(1).byteValue(), null, messages[index].getString(2), messages[index].getByte(3).byteValue(), messages[index].getString(4));
					} else {
						this.threadList.addMessage(1, messages[index].getInteger(5) != null ? messages[index].getInteger(5).intValue() : -1, messages[index].getString(8), messages[index].getByte(1).byteValue(), messages[index].getString(2), messages[index].getString(2), messages[index].getByte(3).byteValue(), null);
					}
					break;
				case 701:
					// A room entry. When the 700 request carried a category, entries are buffered
					// in canvas.chatRooms until 702 arrives. Otherwise each one is appended to the
					// "Chat Rooms" menu (id 7), which is created when the current menu is a
					// different one.
					if (requestMessage != null && (messages[index].sequence == requestMessage.sequence || messages[index].sequence <= 0)) {
						if (requestMessage.type == 700 && requestMessage.getString(3) != null) {
							this.canvas.chatRooms.addElement(messages[index]);
							break;
						}
						if (this.canvas.currentMenu == null || this.canvas.currentMenu.menuId != 7) {
							this.canvas.currentMenu = new Menu(this.canvas, 7, "Chat Rooms", 0);
						}

						// The label is "(property 4/property 3)"; for example, 12 and 50 give
						// "(12/50)".
						this.canvas.currentMenu.addItem(0, messages[index].getString(1), (byte)1, new StringBuffer("(").append(messages[index].getInteger(4)).append("/").append(messages[index].getInteger(3)).append(")").toString(), -1);
					}
					break;
				// End of a room list. Category lists are built from the buffered rooms, with "More
				// Rooms", "Search" and "Create Room" actions. Paged lists get a title and Next and
				// Previous actions from roomPage and the page count in byte 1.
				case 702:
					if (requestMessage != null && (messages[index].sequence == requestMessage.sequence || messages[index].sequence <= 0)) {
						this.canvas.waitMenu.dismiss();
						if (requestMessage.type == 700 && requestMessage.getString(3) != null) {
							this.canvas.currentMenu = new Menu(this.canvas, 7, "Chat Rooms", 10);

							for(int roomIndex = 0; roomIndex < this.canvas.chatRooms.size(); roomIndex++) {
								PropertyMessage room = (PropertyMessage)this.canvas.chatRooms.elementAt(roomIndex);
								this.canvas.currentMenu.addItem(0, room.getString(1), (byte)1, (new StringBuffer("(")).append(room.getInteger(4)).append("/").append(room.getInteger(3)).append(")").toString(), -1);
							}

							this.canvas.currentMenu.addItem(-1, (String)null, (byte)1, (String)null, -1);
							this.canvas.currentMenu.addItem(-1, "More Rooms", (byte)1, (String)null, 1);
							this.canvas.currentMenu.addItem(-1, "Search", (byte)1, (String)null, 2);
							this.canvas.currentMenu.addItem(-1, "Create Room", (byte)1, (String)null, 3);
						} else {
							if (this.canvas.currentMenu == null || this.canvas.currentMenu.size() == 0) {
								this.canvas.showNotice("No chat rooms found.", MainCanvas2.subAction, "Error", 7, MainCanvas2.currentPage, 21);
								((Canvas) this.canvas).repaint();
								this.responseReceived = true;
								this.notify();
								// Returning here skips any later messages in the same batch, so it
								// repaints itself first.
								return;
							}

							this.canvas.currentMenu.title = "Chat Rooms (" + this.canvas.roomPage + "/" + messages[index].getByte(1).byteValue() + ")";
							// For example, page 2 of 5 adds a separator, "Next" and "Previous";
							// page 1 of 1 adds none of them.
							if (this.canvas.roomPage < messages[index].getByte(1).byteValue() || this.canvas.roomPage > 1) {
								this.canvas.currentMenu.addItem(-1, (String)null, (byte)1, (String)null, -1);
							}

							if (this.canvas.roomPage < messages[index].getByte(1).byteValue()) {
								this.canvas.currentMenu.addItem(-1, "Next", (byte)1, (String)null, 4);
							}

							if (this.canvas.roomPage > 1) {
								this.canvas.currentMenu.addItem(-1, "Previous", (byte)(this.canvas.roomPage == 1 ? 2 : 1), (String)null, 5);
							}
						}

						MainCanvas2.currentPage = 10;
						this.canvas.screenState = 7;
						if (messages[index].getString(2) != null) {
							this.canvas.showNotice(messages[index].getString(2), 43, "Info", this.canvas.screenState, MainCanvas2.currentPage, 20);
						}

						this.responseReceived = true;
						this.notify();
					}
					break;
				// Room user list. subAction 39 to 42 chooses the menu: kick, list, private chat,
				// or add to contacts. Each ';'-terminated name in property 2 becomes an item.
				case 708:
				case 755:
					{
						this.canvas.waitMenu.dismiss();
						int start = 0;
						if (MainCanvas2.subAction == 39) {
							this.canvas.currentMenu = new Menu(this.canvas, 30, "Kick User", 0);
							this.canvas.screenState = 30;
						} else if (MainCanvas2.subAction == 40) {
							this.canvas.currentMenu = new Menu(this.canvas, 33, "List Users", 0);
							this.canvas.screenState = 33;
						} else if (MainCanvas2.subAction == 41) {
							this.canvas.currentMenu = new Menu(this.canvas, 31, "Private Chat", 0);
							this.canvas.screenState = 31;
						} else if (MainCanvas2.subAction == 42) {
							this.canvas.currentMenu = new Menu(this.canvas, 35, "Add to Contact List", 0);
							this.canvas.screenState = 35;
						}

						// property 2 lists the users and property 3 the admins, both ';'-separated
						int separator;
						for(; messages[index].getString(2) != null && start < messages[index].getString(2).length(); start = separator + 1){
							separator = messages[index].getString(2).indexOf(";", start);

							// Only the add-to-contacts menu (state 35) leaves out the user's own
							// name.
							if (!messages[index].getString(2).substring(start, separator).equals(credentials[0]) || this.canvas.screenState != 35) {
								// Wrapping both sides in ';' matches whole names only. With admins
								// "ann;bob", ";ann;bob;" contains ";bob;" but not ";bo;".
								if ((";" + messages[index].getString(3) + ";").indexOf(";" + messages[index].getString(2).substring(start, separator) + ";") != -1) {
									this.canvas.currentMenu.addItem(-1, messages[index].getString(2).substring(start, separator), (byte)1, "(Admin)", -1);
								} else {
									this.canvas.currentMenu.addItem(-1, messages[index].getString(2).substring(start, separator), (byte)1, null, -1);
								}
							}
						}

						if (this.canvas.screenState == 35 && this.canvas.currentMenu.size() <= 1) {
							this.canvas.showNotice("The chat room is empty.", MainCanvas2.subAction, "Error", 0, MainCanvas2.currentPage, 21);
						} else if (this.canvas.screenState == 31) {
							this.canvas.currentMenu.addInputItem(-1, 0, "Enter Username", (byte)1);
							this.canvas.currentMenu.addInputItem(-1, 1, (String)null, (byte)1);
						}

						this.responseReceived = true;
						this.notify();
						break;
					}
				// A group chat id in property 1. When it answers this client's 751 request, the
				// chat opens and the request completes. Otherwise it is an invitation, and
				// property 2 is passed along with it.
				case 750:
					if (requestMessage != null && requestMessage.type == 751 && (messages[index].sequence == requestMessage.sequence || messages[index].sequence <= 0)) {
						this.canvas.waitMenu.dismiss();
						this.threadList.toGroupChat(messages[index].getString(1), null);
						this.responseReceived = true;
						this.notify();
					} else {
						this.threadList.toGroupChat(messages[index].getString(1), messages[index].getString(2));
					}

					this.canvas.screenState = 0;
					break;
				// Balance reply. The text is kept in lastMessage and shown on page 20.
				case 902:
					if (requestMessage != null && (messages[index].sequence == requestMessage.sequence || messages[index].sequence <= 0)) {
						this.canvas.waitMenu.dismiss();
						MainCanvas2.lastMessage = messages[index].getString(1);
						this.canvas.currentForm = new FormScreen2(this.canvas, "My Balance", 20, messages[index].getString(1));
						MainCanvas2.currentPage = 20;
						this.canvas.screenState = 0;
						this.responseReceived = true;
						this.notify();
					}
					break;
				case 906:
					if (requestMessage != null && (messages[index].sequence == requestMessage.sequence || messages[index].sequence <= 0)) {
						// Kept as imProfile, which sendAccountDetails reads back. A setup form for
						// the current service is prefilled only when both its username and
						// password properties are present; page 22 is shown either way.
						this.canvas.imProfile = messages[index];
						if (this.canvas.serviceType == 85) {
							if (messages[index].getString(15) != null && messages[index].getString(16) != null) {
								this.canvas.currentForm = new FormScreen2(this.canvas, "MSN Setup", 22, "MSN");
								this.canvas.currentForm.setValues(messages[index].getString(15), messages[index].getString(16));
							}
						} else if (this.canvas.serviceType == 86) {
							if (messages[index].getString(18) != null && messages[index].getString(19) != null) {
								this.canvas.currentForm = new FormScreen2(this.canvas, "Yahoo! Setup", 22, "Yahoo!");
								this.canvas.currentForm.setValues(messages[index].getString(18), messages[index].getString(19));
							}
						} else if (this.canvas.serviceType == 87 && messages[index].getString(21) != null && messages[index].getString(22) != null) {
							this.canvas.currentForm = new FormScreen2(this.canvas, "AIM Setup", 22, "AIM");
							this.canvas.currentForm.setValues(messages[index].getString(21), messages[index].getString(22));
						}

						MainCanvas2.currentPage = 22;
						this.canvas.screenState = 0;
						this.responseReceived = true;
						this.notify();
					}
					break;
				default:
					break;
				}
			}
		} else if (requestMessage != null) {
			// No replies at all to a real request is reported as an error, but run() is not
			// notified here.
			this.canvas.waitMenu.dismiss();
			this.canvas.showNotice("Connection Error. Please go to http://wap.example to resolve the problem Unexpected response.", MainCanvas2.subAction, "Error", this.canvas.waitMenu.returnScreen, MainCanvas2.currentPage, 21);
		}

		((Canvas) this.canvas).repaint();
	}

	/**
	 * Reports an exception raised while handling replies, appending its text to the notice. Only a
	 * signed-in session is torn down, and the connection mode is restored from setting 10.
	 */
	public final void handleDisconnect(String reason) {
		this.canvas.showNotice("Unexpected disconnection. Please reconnect." + reason, MainCanvas2.subAction, "Error", -1, MainCanvas2.currentPage, 21);
		if (this.loggedIn) {
			if (this.connection != null) {
				this.connection.close();
				this.connection = null;
				Main.connectionMode = MainCanvas2.readSetting(10);
			}
			this.loggedIn = false;
		}

		((Canvas) this.canvas).repaint();
	}

	/**
	 * Loops forever, sending one request at a time. The queue lock is held only to pick the
	 * message. The exchange, and any wait for socket replies, happen under this object's monitor,
	 * which handleResponses also needs.
	 */
	public final void run() {
		long lastExchange = 0L;
		// Source of sequence numbers. Counter 0 gives sequence 1 and counter 32766 gives 32767, so
		// fresh requests avoid the zero that replies use to match any request.
		short counter = 0;

		while(true) {
			synchronized(this.requestQueue) {
				if (this.requestQueue.isEmpty()) {
					// idle: send a keep-alive only once signed in and the interval has passed
					if (!this.keepAlive || System.currentTimeMillis() - lastExchange <= (long)(Main.connectionMode == Main.MODE_HTTP ? 5000 : 60000)) {
						try {
							this.requestQueue.wait(1000L);
						} catch (Exception e) {
						}
						continue;
					}

					if (Main.connectionMode == Main.MODE_HTTP) {
						// An HTTP keep-alive exchanges a null request. If it fails, the resulting
						// type 0 error finds no request and shows nothing.
						this.currentRequest = null;
					} else if (Main.connectionMode == Main.MODE_SOCKET) {
						// The socket keep-alive is a type 2 message with its own sequence number.
						this.currentRequest = new PropertyMessage((short)2);
						this.currentRequest.sequence = (short)(counter % 32767 + 1);
					}
				} else {
					this.currentRequest = (PropertyMessage)this.requestQueue.firstElement();
					this.currentRequest.sequence = (short)(counter % 32767 + 1);
					this.requestQueue.removeElementAt(0);
				}
			}

			// Cleared before the exchange so that a stale flag from the previous request cannot
			// end the wait early.
			this.responseReceived = false;

			try {
				if (!this.connect()) {
					throw new Exception("Connection Error. Please go to http://wap.example to resolve the problem");
				}

				synchronized(this) {
					// The exchange returns replies directly, or null in socket mode when replies
					// arrive later. wait() releases this monitor so they can be handled.
					PropertyMessage[] responses = this.connection.exchange(this.currentRequest);
					lastExchange = System.currentTimeMillis();
					if (Main.connectionMode == Main.MODE_SOCKET && responses == null) {
						// socket replies arrive asynchronously; wait for them to be handled
						try {
							if (this.currentRequest.type == 400) {
								this.wait(90000L);
							} else {
								this.wait(60000L);
							}
						} catch (Exception e) {
						}

						// After a timeout, a 301 is built with the request type appended, for
						// example "...reconnect.405". It tears the session down and releases the
						// wait screen.
						if (!this.responseReceived) {
							PropertyMessage lostMessage;
							(lostMessage = new PropertyMessage((short)301)).addProperty(new Property(1, "Connection to server is lost. Please reconnect." + this.currentRequest.type));

							try {
								this.handleResponses(new PropertyMessage[]{lostMessage});
							} catch (Exception e) {
								this.handleDisconnect(e.toString());
							}
						}
					} else {
						try {
							this.handleResponses(responses);
						} catch (Exception e) {
							this.handleDisconnect(e.toString());
						}
					}
				}
			} catch (Exception e) {
				// Any connection or exchange failure becomes a type 0 error carrying the exception
				// message in property 2, which the handler shows for the current request.
				PropertyMessage errorMessage;
				(errorMessage = new PropertyMessage((short)0)).addProperty(new Property(2, e.getMessage()));

				try {
					this.handleResponses(new PropertyMessage[]{errorMessage});
				} catch (Exception e1) {
					this.handleDisconnect(e.toString());
				}
			}

			counter++;
		}
	}

	/**
	 * Performs the same two steps as the static initializer: it reports the class as loaded and
	 * allocates an empty credentials array.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("i");
		credentials = new String[2];
	}

	/**
	 * Leaves credentials null. Until the array is allocated again, code that indexes it throws;
	 * loadCredentials allocates a new one.
	 */
	public static void staticSuperCleaningRoutine() {
		credentials = null;
	}
}
