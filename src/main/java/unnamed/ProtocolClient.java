/*
 * Runs the client side of a numbered request/reply protocol on its own thread. UI code calls the
 * send methods, which build Packet2 requests from numbered PacketFields and append them to a
 * shared queue. The run loop takes one request at a time, stamps it with a sequence number, makes
 * sure a ConnectionThread exists and is connected, and sends it. Replies reach handleResponses
 * either straight from send or, in socket mode when send returns null, while run waits on this
 * object's monitor. handleResponses matches each reply to the request in flight, updates
 * MainCanvas3 state, menus and the contact list, and wakes run. Sign-in goes 200, challenge 201,
 * hashed answer 202, acceptance 203, contact list 400, and end of list 403, which turns on
 * keep-alive.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.projectgoth.Roshan.MainApp;
import multime.MultiME;

public final class ProtocolClient extends Thread
{
   /**
    * Requests waiting to be sent, oldest first. The Vector's own monitor guards it, and enqueue
    * notifies on it so that run wakes early from its idle wait.
    */
   private Vector pendingRequests = new Vector();
   /**
    * Target of every UI side effect of a reply: progressMenu, dialogs, menuState, activeMenu,
    * protocol and connectStep are read and written here.
    */
   private MainCanvas3 midlet;
   /**
    * Gets onSessionExpired when a quit request (300) finishes or fails.
    */
   private MainApp owner;
   /**
    * Receives group and contact inserts, removals, renames and status changes that handleResponses
    * derives from replies.
    */
   private ContactList contactList;
   private ChatController3 chatView;
   /**
    * Built lazily by ensureConnected. Every teardown path disconnects it and sets it to null, so
    * the next request starts with a fresh ConnectionThread.
    */
   private ConnectionThread connection;
   /**
    * The request in flight. handleResponses checks replies against its command and sequence. It is
    * null while run polls in HTTP mode and after cancelRequest.
    */
   private Packet2 currentRequest = null;
   /**
    * Index 0 holds the username and index 1 the password. Message, room and login code read it
    * directly, so it must hold two entries before those sends.
    */
   public static String[] loginData;
   /**
    * run clears it before each send. handleResponses or cancelRequest sets it when the request is
    * answered. If it is still false after run's timed wait, run builds a lost-connection reply
    * itself.
    */
   private boolean responseReceived = false;
   /**
    * Set when the contact list download ends (403). Cleared on login error, forced logout (301)
    * and quit. While it is set, run sends idle traffic once the queue has been empty long enough.
    */
   private boolean keepAliveOn = false;
   /**
    * Set when the server accepts the login (203). Cleared by login error, 301 and onDisconnect.
    * onDisconnect tears the connection down only while it is set.
    */
   private boolean loggedIn = false;

   static
   {
      // Registers the class with MultiME under the key "y", the same key passed to every record
      // store call below.
      MultiME.classLoaded("y");
      // Starts with two null entries until loadCredentials or sendLogin fills them.
      loginData = new String[2];
   }

   /**
    * Returns false only when a socket connect to the ConnectionThread host (screen 13) or to the
    * saved host fails. In those cases the connection is nulled so the next call rebuilds it. The
    * fixed-host branch never returns false, because it ends by falling back to HTTP.
    */
   private boolean ensureConnected()
   {
      if (this.connection == null)
         this.connection = new ConnectionThread(this);
      // HTTP mode, or a socket that is already open, needs no connect step. Any request then goes
      // straight to send.
      if (MainApp.connectionMode != MainApp.socketMode || this.connection.isConnected())
         return true;
      // Screen 13 connects to whatever host and port ConnectionThread currently holds, rather than
      // to the saved fields.
      if (MainCanvas3.screenState == 13)
         try
         {
            this.connection.connect("socket://" + ConnectionThread.host + ":" + ConnectionThread.port);
         }
         catch (Exception e)
         {
            this.connection.disconnect();
            this.connection = null;
            return false;
         }
      else if (MainCanvas3.loadConnectionField(1) == null)
         try
         {
            // Taken when no host was saved (connection field 1 is null). A fixed host is tried on
            // port 25 first.
            this.connection.connect("socket://gateway.chat.example:25");
            // The host and port that worked are kept in ConnectionThread, so the connection-test
            // reply (3) can save them as fields 1 and 2.
            ConnectionThread.host = "gateway.chat.example";
            ConnectionThread.port = "25";
         }
         catch (Exception e)
         {
            this.connection.disconnect();
            this.connection = null;
            // A fresh ConnectionThread is needed because the failed one was disconnected and
            // dropped.
            this.connection = new ConnectionThread(this);
            // retry on the alternative port before falling back
            try
            {
               this.connection.connect("socket://gateway.chat.example:9119");
               ConnectionThread.host = "gateway.chat.example";
               ConnectionThread.port = "9119";
            }
            catch (Exception e1)
            {
               this.connection.disconnect();
               // Both ports failed, so the mode switches to HTTP with a new ConnectionThread.
               // Execution then reaches the final return true, and the request goes out over HTTP.
               MainApp.connectionMode = MainApp.httpMode;
               this.connection = new ConnectionThread(this);
            }
         }
      else
         try
         {
            // Uses the host and port saved in connection fields 1 and 2, which a successful
            // connection test stored earlier.
            this.connection.connect("socket://" + MainCanvas3.loadConnectionField(1) + ":" + MainCanvas3.loadConnectionField(2));
         }
         catch (Exception e)
         {
            this.connection.disconnect();
            this.connection = null;
            return false;
         }
      return true;
   }

   /**
    * Appends under the queue's monitor and notifies it. Requests leave in the order they were
    * queued, one at a time, and none is sent while an earlier one is still waiting for its reply.
    */
   private void enqueue(Packet2 req)
   {
      synchronized (this.pendingRequests)
      {
         this.pendingRequests.addElement(req);
         this.pendingRequests.notify();
      }
   }

   /**
    * Reads record 1 of the "SignIn" store as two modified-UTF strings. The store is opened without
    * create, so a missing store lands in the catch. Any exception returns false, and the finally
    * block closes whatever was opened in every case. It returns true only when both strings were
    * read.
    */
   public static boolean loadCredentials()
   {
      RecordStore store = null;
      // A fresh array is made first, so a failed read leaves nulls here and never the previous
      // user's values.
      loginData = new String[2];
      Object data = null;
      try
      {
         store = MultiME.openRecordStore("SignIn", false, "y");
         DataInputStream dstream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
         loginData[0] = dstream.readUTF();
         loginData[1] = dstream.readUTF();
         dstream.close();
      }
      catch (Exception e)
      {
         return false;
      }
      finally
      {
         MainCanvas3.closeStore(store);
      }
      return loginData[0] != null && loginData[1] != null;
   }

   /**
    * Deletes the whole store and recreates it, so the pair becomes its only record. Record IDs in
    * a newly created store start at 1, which is the ID loadCredentials reads.
    */
   private static void saveCredentials(String username, String password)
   {
      RecordStore store = null;
      try
      {
         // A failed delete, such as when no store exists yet, is ignored. The create-mode open
         // below still works.
         MultiME.deleteRecordStore("SignIn", "y");
      }
      catch (RecordStoreException e)
      {
      }

      try
      {
         // Failures while writing are swallowed. Callers find out by calling loadCredentials
         // afterwards and checking its result.
         store = MultiME.openRecordStore("SignIn", true, "y");
         ByteArrayOutputStream bstream = new ByteArrayOutputStream();
         DataOutputStream dstream;
         (dstream = new DataOutputStream(bstream)).writeUTF(username);
         dstream.writeUTF(password);
         dstream.close();
         byte[] data = bstream.toByteArray();
         store.addRecord(data, 0, data.length);
      }
      catch (Exception e)
      {
      }
      finally
      {
         MainCanvas3.closeStore(store);
      }

   }

   /**
    * Generic request for any command code, with one string in field 1.
    */
   public final void sendCommand(short command, String val)
   {
      Packet2 packet;
      (packet = new Packet2(command)).addField(new PacketField(1, val));
      this.enqueue(packet);
   }

   /**
    * Command 904 with the number in field 2. A success reply returns the UI to screen state 15.
    */
   public final void sendForgotDetails(String mobileNumber)
   {
      Packet2 packet;
      (packet = new Packet2((short)904)).addField(new PacketField(2, mobileNumber));
      this.enqueue(packet);
   }

   /**
    * Command 417. Field 2 is 2 to block and 1 to unblock.
    */
   public final void sendBlockUser(String user, boolean block)
   {
      Packet2 packet;
      (packet = new Packet2((short)417)).addField(new PacketField(1, user));
      packet.addField(new PacketField(2, block ? (byte)2 : (byte)1));
      this.enqueue(packet);
   }

   /**
    * Command 706 puts the room in field 1 and the user in field 2, the reverse of the parameter
    * order.
    */
   public final void sendKick(String user, String room)
   {
      Packet2 packet;
      (packet = new Packet2((short)706)).addField(new PacketField(1, room));
      packet.addField(new PacketField(2, user));
      this.enqueue(packet);
   }

   /**
    * With a chatId it invites into an existing chat (752). Without one it starts a chat with the
    * partner (751). A 750 reply that answers a 751 opens the new chat with no invitation text.
    */
   public final void sendGroupChatInvite(String partner, String invitee, String chatId)
   {
      Packet2 packet;
      if (chatId != null)
         (packet = new Packet2((short)752)).addField(new PacketField(1, chatId));
      else
         (packet = new Packet2((short)751)).addField(new PacketField(1, partner));

      packet.addField(new PacketField(2, invitee));
      this.enqueue(packet);
   }

   public final void sendLogin(String username, String password)
   {
      // Saving then reloading makes loginData reflect what is stored. When that round trip fails,
      // loginData is set from the arguments instead. The challenge reply (201) later hashes
      // loginData[1].
      saveCredentials(username, password);
      if (!loadCredentials())
      {
         // The store could not be written: sign in with the credentials given.
         loginData = new String[] { username, password };
      }
      Packet2 packet;
      (packet = new Packet2((short)200)).addField(new PacketField(1, (short)1));
      packet.addField(new PacketField(2, (byte)1));
      // "major.minor" becomes major * 100 + minor
      int version = Integer.parseInt(MainApp.clientVersion.substring(0, MainApp.clientVersion.indexOf("."))) * 100 + Integer.parseInt(MainApp.clientVersion.substring(MainApp.clientVersion.indexOf(".") + 1, MainApp.clientVersion.length()));
      // A clientVersion of "2.15" gives 2*100+15 = 215. "1.5" and "1.05" both give 105. A version
      // with no '.' makes substring throw here, before anything is queued.
      packet.addField(new PacketField(3, (short)version));
      packet.addField(new PacketField(5, username));
      // The client identifier string embeds the full version text and a fixed profile tag.
      packet.addField(new PacketField(7, "J2MEv" + MainApp.clientVersion + " MIDP-1.0"));
      String platform = null;
      try
      {
         // A null property or an exception leaves platform null, and it is then sent as "Unknown".
         platform = System.getProperty("microedition.platform");
      }
      catch (Exception e)
      {
      }

      packet.addField(new PacketField(8, platform != null ? platform : "Unknown"));
      packet.addField(new PacketField(9, 1));
      this.enqueue(packet);
   }

   /**
    * Command 800. The quote flag travels as a byte in field 4. When the success reply answers
    * quote 1, handleResponses stores origin and destination and opens a confirm menu with the
    * server text. Any other quote gets a plain success dialog.
    */
   public final void sendCall(String origin, String destination, int quote)
   {
      Packet2 packet;
      (packet = new Packet2((short)800)).addField(new PacketField(1, origin));
      packet.addField(new PacketField(2, destination));
      packet.addField(new PacketField(4, (byte)quote));
      this.enqueue(packet);
   }

   /**
    * Command 907 copies only the non-null fields 1, 12, 15, 16, 18, 19, 21 and 22 from
    * midlet.imAccount, which a 906 reply stores. imAccount must be set before this call. On
    * success, fields 15, 18 and 21 of this packet decide which saved flags are raised.
    */
   public final void sendImAccounts()
   {
      Packet2 req = new Packet2((short)907);
      if (this.midlet.imAccount.getString(1) != null)
         req.addField(new PacketField(1, this.midlet.imAccount.getString(1)));

      if (this.midlet.imAccount.getString(12) != null)
         req.addField(new PacketField(12, this.midlet.imAccount.getString(12)));

      if (this.midlet.imAccount.getString(15) != null)
         req.addField(new PacketField(15, this.midlet.imAccount.getString(15)));

      if (this.midlet.imAccount.getString(16) != null)
         req.addField(new PacketField(16, this.midlet.imAccount.getString(16)));

      if (this.midlet.imAccount.getString(18) != null)
         req.addField(new PacketField(18, this.midlet.imAccount.getString(18)));

      if (this.midlet.imAccount.getString(19) != null)
         req.addField(new PacketField(19, this.midlet.imAccount.getString(19)));

      if (this.midlet.imAccount.getString(21) != null)
         req.addField(new PacketField(21, this.midlet.imAccount.getString(21)));

      if (this.midlet.imAccount.getString(22) != null)
         req.addField(new PacketField(22, this.midlet.imAccount.getString(22)));

      this.enqueue(req);
   }

   /**
    * The network goes in field 1 for any command. Only command 206 adds the status byte and a
    * show-offline flag of 1 or 0.
    */
   public final void sendImRequest(short command, int network, int status, boolean showOffline)
   {
      Packet2 req;
      (req = new Packet2(command)).addField(new PacketField(1, (byte)network));
      if (command == 206)
      {
         req.addField(new PacketField(2, (byte)status));
         req.addField(new PacketField(3, showOffline ? (byte)1 : (byte)0));
      }

      this.enqueue(req);
   }

   /**
    * Only stores the collaborators. The thread still has to be started, and the first connection
    * is made by ensureConnected when run sends.
    */
   public ProtocolClient(MainCanvas3 midlet, MainApp owner, ContactList contactList, ChatController3 chatView)
   {
      this.midlet = midlet;
      this.owner = owner;
      this.chatView = chatView;
      this.contactList = contactList;
   }

   public final void sendRoomListRequest(String filter, int page, String recentRooms)
   {
      // Clearing activeMenu makes the first 701 reply build a new "Chat Rooms" menu instead of
      // adding to an old one.
      this.midlet.activeMenu = null;
      // Command 700. Passing -1 as page or null strings omits those fields. With recentRooms set,
      // 701 rows are collected in midlet.chatRooms and the menu is built only when 702 arrives.
      Packet2 req = new Packet2((short)700);
      if (filter != null)
         req.addField(new PacketField(1, filter));

      if (page != -1)
         req.addField(new PacketField(2, (byte)page));

      if (recentRooms != null)
         req.addField(new PacketField(3, recentRooms));

      this.enqueue(req);
   }

   /**
    * Command 413 sends both flags as bytes 1 or 0 and the group as given. A success reply removes
    * the head of midlet.pendingRequests, the queue that 412 replies fill.
    */
   public final void sendAcceptContact(String user, boolean addToList, boolean shareMobile, int group)
   {
      Packet2 req;
      (req = new Packet2((short)413)).addField(new PacketField(1, user));
      req.addField(new PacketField(2, addToList ? (byte)1 : (byte)0));
      req.addField(new PacketField(3, group));
      req.addField(new PacketField(4, shareMobile ? (byte)1 : (byte)0));
      this.enqueue(req);
   }

   /**
    * Command 7. The topic number returns in the request's field 1 and picks which help screen the
    * reply (6) opens.
    */
   public final void sendHelpRequest(int topic)
   {
      Packet2 req;
      (req = new Packet2((short)7)).addField(new PacketField(1, topic));
      this.enqueue(req);
   }

   /**
    * Sends a command with no fields. After login acceptance it is used to request the contact list
    * (400).
    */
   public final void sendEmpty(short command)
   {
      this.enqueue(new Packet2(command));
   }

   /**
    * Command 908. On success the new password from field 2 is saved and loaded back into
    * loginData.
    */
   public final void sendChangePassword(String oldPw, String newPw)
   {
      Packet2 req;
      (req = new Packet2((short)908)).addField(new PacketField(1, oldPw));
      req.addField(new PacketField(2, newPw));
      this.enqueue(req);
   }

   /**
    * Command 903 always carries loginData[0] and the type byte. Type 3 adds the room fields, and
    * parses description and roomId as decimal integers, so non-numeric text throws
    * NumberFormatException on the caller's thread. Type 4 adds a user and type 5 a message. Other
    * types send only the first two fields.
    */
   public final void sendRoomAction(int type, String roomName, String password, String roomId, String description, String category, String user, String message)
   {
      Packet2 req;
      (req = new Packet2((short)903)).addField(new PacketField(1, loginData[0]));
      req.addField(new PacketField(2, (byte)type));
      if (type == 3)
      {
         req.addField(new PacketField(4, roomName));
         req.addField(new PacketField(5, Integer.parseInt(description)));
         req.addField(new PacketField(6, password));
         req.addField(new PacketField(7, category));
         req.addField(new PacketField(10, Integer.parseInt(roomId)));
      }
      else if (type == 4)
         req.addField(new PacketField(8, user));
      else if (type == 5)
         req.addField(new PacketField(9, message));

      this.enqueue(req);
   }

   /**
    * Answers the challenge with String.hashCode of the challenge followed by the lower-cased
    * password, as an int in field 1 of command 202. For example, challenge "ab" and password "Xy"
    * hash the string "abxy". Lower-casing makes the answer the same whatever the password's case.
    */
   private void sendHashedLogin(String password, String challenge)
   {
      Packet2 req;
      (req = new Packet2((short)202)).addField(new PacketField(1, (challenge + password.toLowerCase()).hashCode()));
      this.enqueue(req);
   }

   /**
    * Command 900 with the number in field 1 and the name in field 2.
    */
   public final void sendInviteFriend(String mobileNumber, String name)
   {
      Packet2 packet;
      (packet = new Packet2((short)900)).addField(new PacketField(1, mobileNumber));
      packet.addField(new PacketField(2, name));
      this.enqueue(packet);
   }

   /**
    * Command 909. When the success reply answers step 1, handleResponses opens a confirm menu with
    * the server text. Any other step sets pendingAction 26 and shows a success dialog.
    */
   public final void sendTransferCredit(String recipient, int amount, int step)
   {
      Packet2 field;
      (field = new Packet2((short)909)).addField(new PacketField(1, recipient));
      field.addField(new PacketField(2, amount));
      field.addField(new PacketField(3, (byte)step));
      this.enqueue(field);
   }

   /**
    * Command 500. Type 2 sends MainCanvas3.originNumber (set by a login acceptance) as sender, and
    * every other type sends the username. The level is fixed at 1, and contactId -1 omits field 5.
    * If an error reply comes back, fields 1, 3, 4 and 5 of this packet decide where the failure is
    * shown.
    */
   public final void sendPrivateMessage(short type, String recipient, int contactId, String text)
   {
      Packet2 packet;
      (packet = new Packet2((short)500)).addField(new PacketField(1, (byte)type));
      packet.addField(new PacketField(2, type == 2 ? MainCanvas3.originNumber : loginData[0]));
      packet.addField(new PacketField(3, (byte)1));
      packet.addField(new PacketField(4, recipient));
      if (contactId != -1)
         packet.addField(new PacketField(5, contactId));

      packet.addField(new PacketField(6, (short)1));
      packet.addField(new PacketField(8, text));
      this.enqueue(packet);
   }

   /**
    * Same command 500 layout but with a caller-chosen level and the room in field 4 instead of a
    * contact ID. On an error reply, a level above 1 is what routes the failure to the room.
    */
   public final void sendRoomMessage(short type, String room, String text, int level)
   {
      Packet2 packet;
      (packet = new Packet2((short)500)).addField(new PacketField(1, (byte)type));
      packet.addField(new PacketField(2, loginData[0]));
      packet.addField(new PacketField(3, (byte)level));
      packet.addField(new PacketField(4, room));
      packet.addField(new PacketField(6, (short)1));
      packet.addField(new PacketField(8, text));
      this.enqueue(packet);
   }

   /**
    * Generic request for any command code, with one int in field 1.
    */
   public final void sendCommandInt(short command, int count)
   {
      Packet2 req;
      (req = new Packet2(command)).addField(new PacketField(1, count));
      this.enqueue(req);
   }

   /**
    * Command 408 with the name in field 2. The 401 reply that answers it inserts the new group and
    * closes the menu.
    */
   public final void sendAddGroup(String name)
   {
      Packet2 req;
      (req = new Packet2((short)408)).addField(new PacketField(2, name));
      this.enqueue(req);
   }

   /**
    * Command 410 puts the group ID in field 1 and the name in field 2. Success passes field 2 to
    * contactList.rename.
    */
   public final void renameGroup(String name, int groupId)
   {
      Packet2 field;
      (field = new Packet2((short)410)).addField(new PacketField(1, groupId));
      field.addField(new PacketField(2, name));
      this.enqueue(field);
   }

   /**
    * Command 600. Success returns to screen 10 and to the menu saved in progressMenu.returnState.
    */
   public final void sendStatusCode(int status)
   {
      Packet2 field;
      (field = new Packet2((short)600)).addField(new PacketField(1, (byte)status));
      this.enqueue(field);
   }

   /**
    * Command 411. Success removes midlet.currentContact, sets its attribute 54 to the group ID
    * from field 2, and reinserts it.
    */
   public final void moveContactToGroup(int contactId, int groupId)
   {
      Packet2 field;
      (field = new Packet2((short)411)).addField(new PacketField(1, contactId));
      field.addField(new PacketField(2, groupId));
      this.enqueue(field);
   }

   /**
    * Command 415 with a fixed byte 2. The 416 reply fills the blocked users menu.
    */
   public final void sendBlockListRequest()
   {
      Packet2 req;
      (req = new Packet2((short)415)).addField(new PacketField(1, (byte)2));
      this.enqueue(req);
   }

   /**
    * Command 405 carries only non-null fields, and group -1 is left out. The share flag (field 24)
    * goes only with a username. The parameters come as aim, msn, yahoo but map to fields 16, 14
    * and 18.
    */
   public final void sendAddContact(String name, String mobileNumber, String username, String aim, String msn, String yahoo, int group, boolean shareMobile)
   {
      Packet2 packet = new Packet2((short)405);
      if (group != -1)
         packet.addField(new PacketField(2, group));

      if (name != null)
         packet.addField(new PacketField(3, name));

      if (username != null)
      {
         packet.addField(new PacketField(12, username));
         packet.addField(new PacketField(24, shareMobile ? (byte)1 : (byte)0));
      }

      if (msn != null)
         packet.addField(new PacketField(14, msn));

      if (aim != null)
         packet.addField(new PacketField(16, aim));

      if (yahoo != null)
         packet.addField(new PacketField(18, yahoo));

      if (mobileNumber != null)
         packet.addField(new PacketField(8, mobileNumber));

      this.enqueue(packet);
   }

   /**
    * Command 407 always carries the contact ID in field 1 and the group in field 2, even when the
    * group is -1. The other fields are sent only when non-null. The 402 reply that answers it
    * replaces midlet.currentContact in the list.
    */
   public final void sendUpdateContact(String name, String mobileNumber, String username, String msn, String yahoo, String aim, int contactId, int group)
   {
      Packet2 req;
      (req = new Packet2((short)407)).addField(new PacketField(1, contactId));
      if (name != null)
         req.addField(new PacketField(3, name));

      if (mobileNumber != null)
         req.addField(new PacketField(8, mobileNumber));

      if (username != null)
         req.addField(new PacketField(12, username));

      if (msn != null)
         req.addField(new PacketField(14, msn));

      if (aim != null)
         req.addField(new PacketField(16, aim));

      if (yahoo != null)
         req.addField(new PacketField(18, yahoo));

      req.addField(new PacketField(2, group));
      this.enqueue(req);
   }

   /**
    * Acts as if a reply had arrived: it wakes run's timed wait, then drops the request so that
    * later replies find no request to match. It needs this object's lock, which run gives up only
    * while it is waiting.
    */
   public final synchronized void cancelRequest()
   {
      this.responseReceived = true;
      this.notify();
      this.currentRequest = null;
   }

   /**
    * Holds this object's lock for the whole call, so a direct call from run and one made while run
    * waits cannot overlap. Most reply kinds count as the answer only when a request is pending and
    * its sequence matches or the reply's sequence is zero or less. Only answers set
    * responseReceived and notify. Kinds 5, 207, 404, 412, 500 and 701 never wake run. A null array
    * with a request pending shows an unexpected-response error.
    */
   public final synchronized void handleResponses(Packet2[] responsePackets) throws Exception
   {
      // The field is read once. Every check below uses this copy, including the quit branch, which
      // calls cancelRequest and so nulls the field.
      Packet2 currentRequest = this.currentRequest;
      // While a quit request is in flight, whatever was passed in, even null, is ignored and the
      // session ends.
      if (currentRequest != null && currentRequest.command == 300)
      {
         // the session ends with the client: no keep-alive, no second quit, the reader falls idle
         this.keepAliveOn = false;
         this.cancelRequest();
         if (this.connection != null)
            this.connection.disconnect();
         this.owner.onSessionExpired();
         return;
      }
      if (responsePackets != null)
         for (int i = 0; i < responsePackets.length; ++i)
            switch (responsePackets[i].command)
            {
            // Error reply. Unlike the other kinds it checks no sequence, so it always ends the
            // pending request. The text to show is in field 2.
            case 0:
               if (currentRequest != null)
               {
                  this.midlet.progressMenu.hide();
                  switch (currentRequest.command)
                  {
                  case 200:
                     // On a failed login the connection is dropped and the mode is reloaded from
                     // setting 10. The next attempt therefore starts from the saved mode, not from
                     // a fallback chosen during this one.
                     this.keepAliveOn = false;
                     if (this.connection != null)
                     {
                        this.connection.disconnect();
                        this.connection = null;
                        MainApp.connectionMode = MainCanvas3.loadSetting(10);
                     }

                     this.midlet.showDialog(responsePackets[i].getString(2), MainCanvas3.pendingAction, "Error", this.midlet.progressMenu.returnState, MainCanvas3.screenState, 21);
                     this.loggedIn = false;
                     break;
                  case 300:
                     this.owner.onSessionExpired();
                     break;
                  case 500:
                     // The type byte of the sent message decides how the failure appears. Types 1,
                     // 4, 5 and 6 go to the chat view with "Error" as sender, type 2 gets a
                     // dialog, and any other type is not shown.
                     switch ((short)currentRequest.getByte(1).byteValue())
                     {
                     case 1:
                     case 4:
                     case 5:
                     case 6:
                        // A contact ID reports against that contact. Failing that, a level above 1
                        // reports to the room named in field 4. Otherwise it reports against the
                        // recipient name.
                        if (currentRequest.getInt(5) != null)
                        {
                           this.chatView.receiveMessage(2, currentRequest.getInt(5).intValue(), responsePackets[i].getString(2), currentRequest.getByte(1).byteValue(), currentRequest.getString(4).toString(), "Error", 1, null);
                        }
                        else if (currentRequest.getByte(3) != null && currentRequest.getByte(3).byteValue() > 1)
                        {
                           this.chatView.receiveMessage(2, -1, responsePackets[i].getString(2), currentRequest.getByte(1).byteValue(), null, "Error", currentRequest.getByte(3).byteValue(), currentRequest.getString(4));
                        }
                        else
                        {
                           this.chatView.receiveMessage(2, -1, responsePackets[i].getString(2), currentRequest.getByte(1).byteValue(), currentRequest.getString(4).toString(), "Error", 1, null);
                        }
                        break;
                     case 2:
                        this.midlet.showDialog(responsePackets[i].getString(2), MainCanvas3.pendingAction, "Error", this.midlet.progressMenu.returnState, MainCanvas3.screenState, 21);
                     }
                     break;
                  default:
                     // Every other failed command shows the server text and returns to
                     // progressMenu.returnState.
                     this.midlet.showDialog(responsePackets[i].getString(2), MainCanvas3.pendingAction, "Error", this.midlet.progressMenu.returnState, MainCanvas3.screenState, 21);
                  }

                  // Set for every pending command, so run stops waiting after any error reply.
                  this.responseReceived = true;
                  this.notify();
               }
               break;
            // Success reply. It is dispatched on the command of the request it answers. Commands
            // with no case below just close the progress menu and wake run.
            case 1:
               if (currentRequest != null && (responsePackets[i].sequence == currentRequest.sequence || responsePackets[i].sequence <= 0))
               {
                  this.midlet.progressMenu.hide();
                  switch (currentRequest.command)
                  {
                  case 204:
                     // Marks the account active and shows the server text as a success dialog.
                     MainCanvas3.accountActive = true;
                     this.midlet.showDialog(responsePackets[i].getString(1), 18, "Success", 0, 10, 20);
                     break;
                  case 205:
                     this.midlet.menuState = 0;
                     MainCanvas3.screenState = 41;
                     // Keeps the number sent in field 1 of the request as the origin used by type
                     // 2 messages.
                     MainCanvas3.originNumber = currentRequest.getString(1);
                     break;
                  case 206:
                     // Outside the chained connect (connectStep other than 1), only the current
                     // protocol's enabled flag is set. During the chain, each success sets its
                     // flag and connects the next protocol, 85 to 86 to 87 to 88.
                     if (this.midlet.connectStep != 1)
                     {
                        MainCanvas3.screenState = 10;
                        this.midlet.menuState = 0;
                        if (this.midlet.protocol == 85)
                           MainCanvas3.msnEnabled = true;
                        else if (this.midlet.protocol == 86)
                           MainCanvas3.yahooEnabled = true;
                        else if (this.midlet.protocol == 87)
                           MainCanvas3.aimEnabled = true;
                     }
                     else if (this.midlet.protocol == 85)
                     {
                        MainCanvas3.msnEnabled = true;
                        this.midlet.protocol = 86;
                        this.midlet.connect();
                     }
                     else if (this.midlet.protocol == 86)
                     {
                        MainCanvas3.yahooEnabled = true;
                        this.midlet.protocol = 87;
                        this.midlet.connect();
                     }
                     else if (this.midlet.protocol == 87)
                     {
                        MainCanvas3.aimEnabled = true;
                        this.midlet.protocol = 88;
                        this.midlet.connect();
                     }
                     break;
                  case 302:
                     // Opens the IM menu (menuState 24) on screen 10.
                     MainCanvas3.screenState = 10;
                     this.midlet.menuState = 24;
                     this.midlet.showIMMenu();
                     break;
                  case 405:
                     this.midlet.menuState = 0;
                     MainCanvas3.screenState = 10;
                     break;
                  case 406:
                  case 409:
                  case 410:
                  case 413:
                  case 414:
                     // One success path covers delete contact (406), delete group (409), rename
                     // (410) and the two answers to a pending request (413 and 414). The last two
                     // pop the head of midlet.pendingRequests, which 412 replies fill in arrival
                     // order.
                     if (currentRequest.command == 406)
                     {
                        this.contactList.removeItem(new ContactItem(this.midlet.currentContact));
                     }
                     else if (currentRequest.command == 409)
                     {
                        this.contactList.removeItem(new ContactItem(this.midlet.currentGroup));
                     }
                     else if (currentRequest.command == 410)
                     {
                        this.contactList.rename(currentRequest.getString(2));
                     }
                     else if (currentRequest.command == 413 || currentRequest.command == 414)
                     {
                        synchronized (this.midlet.pendingRequests)
                        {
                           this.midlet.pendingRequests.removeElementAt(0);
                        }
                     }

                     MainCanvas3.screenState = 10;
                     this.midlet.menuState = 0;
                     break;
                  case 411:
                     // Moving a contact means removing it, changing its group attribute, and
                     // reinserting it, so the list re-sorts it under the new group.
                     this.contactList.removeItem(new ContactItem(this.midlet.currentContact));
                     this.midlet.currentContact.setAttribute(54, "" + currentRequest.getInt(2));
                     this.contactList.insertItem(new ContactItem(this.midlet.currentContact), true, false);
                     this.midlet.menuState = 0;
                     break;
                  case 417:
                  case 703:
                  case 705:
                  case 706:
                  case 752:
                     this.midlet.menuState = 0;
                     // Of this group, only 703 and 705 record the room from field 1 as recent.
                     // They return to screen 10 unless the UI is already on screen 10 or 6.
                     if (currentRequest.command == 703 || currentRequest.command == 705)
                     {
                        if (MainCanvas3.screenState != 10 && MainCanvas3.screenState != 6)
                           MainCanvas3.screenState = 10;

                        MainCanvas3.rememberRecentRoom(currentRequest.getString(1));
                     }
                     break;
                  case 500:
                     // Only a type 2 message closes the menu on success. Chat messages leave the
                     // UI as it is.
                     if ((short)currentRequest.getByte(1).byteValue() == 2)
                        this.midlet.menuState = 0;
                     break;
                  case 600:
                     MainCanvas3.screenState = 10;
                     this.midlet.menuState = this.midlet.progressMenu.returnState;
                     break;
                  case 704:
                  case 753:
                     // Commands 704 and 753 remove the selected entry from the chat view.
                     this.midlet.menuState = 0;
                     this.chatView.removeSelected();
                     break;
                  case 800:
                     // Quote 1 keeps the request's origin and destination, sets pendingAction 29
                     // and opens a confirm menu carrying the server text. Otherwise the server
                     // text is shown as a success dialog.
                     if (currentRequest.getByte(4).byteValue() == 1)
                     {
                        MainCanvas3.smsText = currentRequest.getString(1);
                        MainCanvas3.callbackNumber = currentRequest.getString(2);
                        MainCanvas3.pendingAction = 29;
                        this.midlet.dialog = new ListMenu(this.midlet, 22, "Confirm", 0);
                        this.midlet.dialog.setErrorText(responsePackets[i].getString(1));
                        this.midlet.menuState = 22;
                     }
                     else
                     {
                        this.midlet.showDialog(responsePackets[i].getString(1), 16, "Success", 0, 10, 20);
                     }
                     break;
                  case 900:
                     this.midlet.showDialog(responsePackets[i].getString(1), 16, "Success", 0, 10, 20);
                     break;
                  case 903:
                     this.midlet.showDialog(responsePackets[i].getString(1), 44, "Success", 0, 10, 20);
                     break;
                  case 904:
                     this.midlet.menuState = 0;
                     MainCanvas3.screenState = 15;
                     break;
                  case 907:
                     // At connectStep 0, each account field sent raises its saved flag and login
                     // moves on with advanceLogin(3). At step 3, the current protocol's saved flag
                     // is cleared. Any other step raises the flags and returns to screen 10. Steps
                     // 3 and other both end at step 4 with the IM menu.
                     if (this.midlet.connectStep == 0)
                     {
                        if (currentRequest.getString(15) != null)
                           MainCanvas3.msnSaved = true;

                        if (currentRequest.getString(18) != null)
                           MainCanvas3.yahooSaved = true;

                        if (currentRequest.getString(21) != null)
                           MainCanvas3.aimSaved = true;

                        this.midlet.advanceLogin(3);
                     }
                     else if (this.midlet.connectStep == 3)
                     {
                        if (this.midlet.protocol == 85)
                           MainCanvas3.msnSaved = false;

                        if (this.midlet.protocol == 86)
                           MainCanvas3.yahooSaved = false;

                        if (this.midlet.protocol == 87)
                           MainCanvas3.aimSaved = false;

                        this.midlet.connectStep = 4;
                        this.midlet.showIMMenu();
                     }
                     else
                     {
                        if (currentRequest.getString(15) != null)
                           MainCanvas3.msnSaved = true;

                        if (currentRequest.getString(18) != null)
                           MainCanvas3.yahooSaved = true;

                        if (currentRequest.getString(21) != null)
                           MainCanvas3.aimSaved = true;

                        this.midlet.connectStep = 4;
                        MainCanvas3.screenState = 10;
                        this.midlet.showIMMenu();
                     }
                     break;
                  case 908:
                     // The success dialog comes first. Then the new password from the request is
                     // stored the same way sendLogin does, and kept in memory alone if the store
                     // round trip fails.
                     this.midlet.showDialog("Your password has been changed.", 34, "Success", 26, 10, 20);
                     String username = loginData[0];
                     saveCredentials(username, currentRequest.getString(2));
                     if (!loadCredentials())
                     {
                        loginData = new String[] { username, currentRequest.getString(2) };
                     }
                     break;
                  case 909:
                     // Step 1 opens the confirm menu with the server text. Any later step ends
                     // with a success dialog.
                     if (currentRequest.getByte(3).byteValue() == 1)
                     {
                        this.midlet.dialog = new ListMenu(this.midlet, 22, "Confirm", 0);
                        this.midlet.dialog.setErrorText(responsePackets[i].getString(1));
                        this.midlet.menuState = 22;
                     }
                     else
                     {
                        MainCanvas3.pendingAction = 26;
                        this.midlet.showDialog(responsePackets[i].getString(1), 26, "Success", 0, 10, 20);
                     }
                  }

                  // Reached for every matching success, including commands with no case above.
                  this.responseReceived = true;
                  this.notify();
               }
               break;
            case 3:
               // Connection test reply. On screens 42 or 13 it saves the working mode as setting
               // 10 and the host and port as connection fields 1 and 2, then drops the connection
               // and moves to screen 15. On other screens it only wakes run.
               if (currentRequest != null && (responsePackets[i].sequence == currentRequest.sequence || responsePackets[i].sequence <= 0))
               {
                  if (MainCanvas3.screenState == 42 || MainCanvas3.screenState == 13)
                  {
                     this.midlet.progressMenu.hide();
                     this.midlet.menuState = 0;
                     MainCanvas3.saveSetting(10, MainApp.connectionMode);
                     MainCanvas3.saveConnectionField(1, ConnectionThread.host);
                     MainCanvas3.saveConnectionField(2, ConnectionThread.port);
                     MainCanvas3.screenState = 15;
                     this.connection.disconnect();
                     this.connection = null;
                  }

                  this.responseReceived = true;
                  this.notify();
               }
               break;
            case 5:
               // Info text from field 2. It is kept without waking run.
               MainCanvas3.infoText = responsePackets[i].getString(2);
               break;
            case 6:
               // Help text reply. The topic sent in field 1 of the request picks the title and
               // screen: 1, 2, 3, 4, 6, 16 or 17. Any other topic only closes the menu.
               if (currentRequest != null && (responsePackets[i].sequence == currentRequest.sequence || responsePackets[i].sequence <= 0))
               {
                  this.midlet.progressMenu.hide();
                  if (currentRequest.getInt(1).intValue() == 1)
                  {
                     this.midlet.popupScreen = new InfoScreen(this.midlet, "Search room Help", 35, responsePackets[i].getString(1));
                     MainCanvas3.screenState = 35;
                  }
                  else if (currentRequest.getInt(1).intValue() == 2)
                  {
                     this.midlet.popupScreen = new InfoScreen(this.midlet, "Create Room Help?", 12, responsePackets[i].getString(1));
                     MainCanvas3.screenState = 12;
                  }
                  else if (currentRequest.getInt(1).intValue() == 3)
                  {
                     this.midlet.popupScreen = new InfoScreen(this.midlet, "Credit Card Help?", 26, responsePackets[i].getString(1));
                     MainCanvas3.screenState = 26;
                  }
                  else if (currentRequest.getInt(1).intValue() == 4)
                  {
                     this.midlet.popupScreen = new InfoScreen(this.midlet, "Make Call Help?", 18, responsePackets[i].getString(1));
                     MainCanvas3.screenState = 18;
                  }
                  else if (currentRequest.getInt(1).intValue() == 6)
                  {
                     this.midlet.popupScreen = new InfoScreen(this.midlet, "Voucher/Prepaid Card Help?", 28, responsePackets[i].getString(1));
                     MainCanvas3.screenState = 28;
                  }
                  else if (currentRequest.getInt(1).intValue() == 16)
                  {
                     this.midlet.popupScreen = new InfoScreen(this.midlet, "Send Money Help?", 37, responsePackets[i].getString(1));
                     MainCanvas3.screenState = 37;
                  }
                  else if (currentRequest.getInt(1).intValue() == 17)
                  {
                     this.midlet.popupScreen = new InfoScreen(this.midlet, "Transfer credit Help?", 39, responsePackets[i].getString(1));
                     MainCanvas3.screenState = 39;
                  }

                  this.midlet.menuState = 0;
                  this.responseReceived = true;
                  this.notify();
               }
               break;
            case 201:
               if (currentRequest != null && (responsePackets[i].sequence == currentRequest.sequence || responsePackets[i].sequence <= 0))
               {
                  // Field 2 becomes ConnectionThread.path before the answer is queued.
                  ConnectionThread.path = responsePackets[i].getString(2);
                  this.midlet.progressMenu.setErrorText("Logging in...");
                  // answer the server challenge with a hash of it and the stored password
                  this.sendHashedLogin(loginData[1], responsePackets[i].getString(1));
                  this.responseReceived = true;
                  this.notify();
               }
               break;
            case 203:
               // Login accepted. Bytes 6, 8 and 7 each encode one network: zero means nothing
               // saved, any non-zero value means saved, and 2 means signed in. So 2 raises both
               // flags and 1 raises only the saved flag.
               if (currentRequest != null && (responsePackets[i].sequence == currentRequest.sequence || responsePackets[i].sequence <= 0))
               {
                  this.loggedIn = true;
                  MainCanvas3.originNumber = responsePackets[i].getString(1);
                  MainCanvas3.accountActive = responsePackets[i].getByte(2).byteValue() != 0;
                  MainCanvas3.msnSaved = responsePackets[i].getByte(6).byteValue() != 0;
                  MainCanvas3.msnEnabled = responsePackets[i].getByte(6).byteValue() == 2;
                  MainCanvas3.yahooSaved = responsePackets[i].getByte(8).byteValue() != 0;
                  MainCanvas3.yahooEnabled = responsePackets[i].getByte(8).byteValue() == 2;
                  MainCanvas3.aimSaved = responsePackets[i].getByte(7).byteValue() != 0;
                  MainCanvas3.aimEnabled = responsePackets[i].getByte(7).byteValue() == 2;
                  MainCanvas3.pendingNotice = responsePackets[i].getString(11);
                  MainCanvas3.pendingError = responsePackets[i].getString(12);
                  // Field 11 also goes into the amount label, so "X" there gives "Amount (X)".
                  MainCanvas3.amountLabel = "Amount (" + MainCanvas3.pendingNotice + ")";
                  if (responsePackets[i].getString(3) != null)
                     MainCanvas3.announcement = responsePackets[i].getString(3);

                  this.midlet.progressMenu.setErrorText("Downloading contact list...");
                  // The contact list request is queued next. Its end marker (403) completes the
                  // sign-in.
                  this.sendEmpty((short)400);
                  this.responseReceived = true;
                  this.notify();
               }
               break;
            case 207:
               // Network status notice. Byte 1 names the network (2, 4 or 3 for the msn, yahoo and
               // aim flags). Byte 2 of 1 means it came up. Any other value takes a signed-in
               // network down: its contacts are regrouped with network index 1, 2 or 3, its flag
               // is cleared, and an error menu shows field 3.
               if (responsePackets[i].getByte(2).byteValue() == 1)
               {
                  if (responsePackets[i].getByte(1).byteValue() == 2)
                     MainCanvas3.msnEnabled = true;
                  else if (responsePackets[i].getByte(1).byteValue() == 4)
                     MainCanvas3.yahooEnabled = true;
                  else if (responsePackets[i].getByte(1).byteValue() == 3)
                     MainCanvas3.aimEnabled = true;
               }
               else
               {
                  if (MainCanvas3.msnEnabled && responsePackets[i].getByte(1).byteValue() == 2)
                  {
                     this.midlet.errorMenu = new ListMenu(this.midlet, 21, "MSN", 0);
                     this.contactList.regroupNetwork(1);
                     MainCanvas3.msnEnabled = false;
                  }
                  else if (MainCanvas3.yahooEnabled && responsePackets[i].getByte(1).byteValue() == 4)
                  {
                     this.midlet.errorMenu = new ListMenu(this.midlet, 21, "Yahoo!", 0);
                     this.contactList.regroupNetwork(2);
                     MainCanvas3.yahooEnabled = false;
                  }
                  else if (MainCanvas3.aimEnabled && responsePackets[i].getByte(1).byteValue() == 3)
                  {
                     this.midlet.errorMenu = new ListMenu(this.midlet, 21, "AIM", 0);
                     this.contactList.regroupNetwork(3);
                     MainCanvas3.aimEnabled = false;
                  }
                  else
                  {
                     // A network that is not signed in has no notice to show.
                     break;
                  }

                  this.midlet.errorMenu.setErrorText(responsePackets[i].getString(3));
                  this.midlet.menuState = 21;
               }
               break;
            case 301:
               // Forced logout. It is handled with or without a pending request. run builds one
               // itself when a socket reply times out. Keep-alive, the connection and loggedIn are
               // all reset, and the display goes back to the canvas.
               this.keepAliveOn = false;
               this.midlet.progressMenu.hide();
               if (this.connection != null)
               {
                  this.connection.disconnect();
                  this.connection = null;
                  MainApp.connectionMode = MainCanvas3.loadSetting(10);
               }

               this.loggedIn = false;
               this.midlet.showDialog(responsePackets[i].getString(1), MainCanvas3.pendingAction, "Error", -1, MainCanvas3.screenState, 21);
               this.midlet.display.setCurrent(this.midlet);
               this.responseReceived = true;
               this.notify();
               break;
            case 401:
               // Group entry. A matching reply to 408 inserts the new group and closes the menu.
               // Another matching reply, such as during the contact list download, inserts only if
               // indexOfGroup finds no group with that ID. A reply with no match inserts
               // unconditionally.
               if (currentRequest != null && (responsePackets[i].sequence == currentRequest.sequence || responsePackets[i].sequence <= 0))
               {
                  ContactGroup3 group = new ContactGroup3(responsePackets[i].getString(2), responsePackets[i].getInt(1), false, 0);
                  if (currentRequest != null && currentRequest.command == 408)
                  {
                     MainCanvas3.screenState = 10;
                     this.midlet.menuState = 0;
                     this.midlet.progressMenu.hide();
                     this.contactList.insertItem(new ContactItem(group), true, false);
                     this.responseReceived = true;
                     this.notify();
                  }
                  else if (this.contactList.indexOfGroup(group.id) == -1)
                  {
                     this.contactList.insertItem(new ContactItem(group), false, false);
                  }
               }
               else
               {
                  ContactGroup3 group = new ContactGroup3(responsePackets[i].getString(2), responsePackets[i].getInt(1), false, 0);
                  this.contactList.insertItem(new ContactItem(group), true, false);
               }
               break;
            case 402:
               // Contact entry. Field 1 becomes attribute 53 (ID), field 2 attribute 54 (group),
               // field 3 attribute 4 and field 8 attribute 1. Network name and status pairs
               // follow, with a missing status byte recorded as 99.
               ContactDetails contact = new ContactDetails(null, 99, -1, 0);
               contact.setAttribute(53, responsePackets[i].getInt(1) + "");
               if (responsePackets[i].getInt(2) != null)
                  contact.setAttribute(54, responsePackets[i].getInt(2) + "");

               if (responsePackets[i].getString(3) != null)
                  contact.setAttribute(4, responsePackets[i].getString(3));

               if (responsePackets[i].getString(8) != null)
                  contact.setAttribute(1, responsePackets[i].getString(8));

               // attribute 69 takes the first network the contact has
               boolean networkSet = false;
               if (responsePackets[i].getString(12) != null)
               {
                  contact.setAttribute(57, responsePackets[i].getString(12));
                  contact.setAttribute(58, "" + responsePackets[i].getByte(13).byteValue());
                  contact.setAttribute(69, "" + contact.usernameStatus);
                  networkSet = true;
               }

               if (responsePackets[i].getString(14) != null)
               {
                  contact.setAttribute(59, responsePackets[i].getString(14));
                  contact.setAttribute(60, "" + (responsePackets[i].getByte(15) != null ? (int)responsePackets[i].getByte(15).byteValue() : 99));
                  if (!networkSet)
                  {
                     contact.setAttribute(69, "" + contact.msnStatus);
                     networkSet = true;
                  }
               }

               if (responsePackets[i].getString(18) != null)
               {
                  contact.setAttribute(75, responsePackets[i].getString(18));
                  contact.setAttribute(76, "" + (responsePackets[i].getByte(19) != null ? (int)responsePackets[i].getByte(19).byteValue() : 99));
                  if (!networkSet)
                  {
                     contact.setAttribute(69, "" + contact.yahooStatus);
                     networkSet = true;
                  }
               }

               if (responsePackets[i].getString(16) != null)
               {
                  contact.setAttribute(77, responsePackets[i].getString(16));
                  contact.setAttribute(78, "" + (responsePackets[i].getByte(17) != null ? (int)responsePackets[i].getByte(17).byteValue() : 99));
                  if (!networkSet)
                  {
                     contact.setAttribute(69, "" + contact.aimStatus);
                  }
               }

               // A matching answer to 405, 407 or 413 inserts the contact and wakes run. For 407,
               // midlet.currentContact is removed first so the updated entry replaces it. For 413,
               // the head of midlet.pendingRequests is popped.
               if (currentRequest != null && (responsePackets[i].sequence == currentRequest.sequence || responsePackets[i].sequence <= 0) && (currentRequest.command == 405 || currentRequest.command == 407 || currentRequest.command == 413))
               {
                  if (currentRequest.command == 407)
                     this.contactList.removeItem(new ContactItem(this.midlet.currentContact));

                  if (currentRequest.command == 413)
                     synchronized (this.midlet.pendingRequests)
                     {
                        this.midlet.pendingRequests.removeElementAt(0);
                     }

                  this.contactList.insertItem(new ContactItem(contact), true, false);
                  MainCanvas3.screenState = 10;
                  this.midlet.progressMenu.hide();
                  this.midlet.menuState = 0;
                  this.responseReceived = true;
                  this.notify();
               }
               else
               {
                  int idx = 0;
                  // Contact list rows and pushed updates replace any entry that indexOfChat finds
                  // for the same ID, so a repeated contact is not listed twice.
                  if ((idx = this.contactList.indexOfChat(responsePackets[i].getInt(1).intValue())) != -1)
                     this.contactList.removeItem(ContactList.itemAt(idx));

                  this.contactList.insertItem(new ContactItem(contact), false, false);
               }
               break;
            case 403:
               // End of the contact list, and the last step of sign-in. The list is scrolled to
               // the top, the chat selection is cleared, and the mode is saved as setting 10 only
               // if none is saved yet (-1).
               if (currentRequest != null && (responsePackets[i].sequence == currentRequest.sequence || responsePackets[i].sequence <= 0))
               {
                  this.midlet.progressMenu.hide();
                  this.midlet.menuState = 0;
                  this.contactList.setTopIndex(0);
                  this.chatView.setSelected(-1);
                  this.midlet.advanceLogin(0);
                  if (MainCanvas3.loadSetting(10) == -1)
                     MainCanvas3.saveSetting(10, MainApp.connectionMode);

                  // From here on, run sends idle traffic whenever the queue stays empty past its
                  // interval.
                  this.keepAliveOn = true;
                  this.responseReceived = true;
                  this.notify();
               }
               break;
            case 404:
               // Status update. The arguments are the contact ID, then bytes 2, 3, 5 and 4 in that
               // order, each -1 when absent.
               this.contactList.updateStatus(responsePackets[i].getInt(1).intValue(), responsePackets[i].getByte(2) != null ? (int)responsePackets[i].getByte(2).byteValue() : -1, responsePackets[i].getByte(3) != null ? (int)responsePackets[i].getByte(3).byteValue() : -1, responsePackets[i].getByte(5) != null ? (int)responsePackets[i].getByte(5).byteValue() : -1, responsePackets[i].getByte(4) != null ? (int)responsePackets[i].getByte(4).byteValue() : -1);
               break;
            case 412:
               synchronized (this.midlet.pendingRequests)
               {
                  // Stores a request that needs an answer. The head is removed when 413 or 414
                  // succeeds, so answers must follow arrival order.
                  this.midlet.pendingRequests.addElement(responsePackets[i].getString(1));
               }
               break;
            case 416:
               // Block list reply. It is always taken as the answer, matched or not. A new menu is
               // built each time.
               this.midlet.progressMenu.hide();
               this.midlet.activeMenu = new ListMenu(this.midlet, 34, "Blocked Users", 29);
               int start;
               int end;
               // the list is a ';'-terminated sequence of user names
               for (start = 0; responsePackets[i].getString(2) != null && start < responsePackets[i].getString(2).length(); start = end + 1)
               {
                  end = responsePackets[i].getString(2).indexOf(";", start);
                  this.midlet.activeMenu.addItem(-1, responsePackets[i].getString(2).substring(start, end), (byte)1, null, -1);
               }

               if (this.midlet.activeMenu.getItemCount() == 0)
                  this.midlet.showDialog("Your block list is empty.", MainCanvas3.pendingAction, "Error", 3, MainCanvas3.screenState, 21);
               else
                  this.midlet.menuState = 34;

               this.responseReceived = true;
               this.notify();
               break;
            case 500:
               // Incoming message. A level of 2 or 3 in byte 3 goes to the room named in field 4.
               // Any other level goes to the sender in field 2, with the contact ID from field 5
               // or -1.
               if (responsePackets[i].getByte(3).byteValue() != 3 && responsePackets[i].getByte(3).byteValue() != 2)
                  this.chatView.receiveMessage(1, responsePackets[i].getInt(5) != null ? responsePackets[i].getInt(5).intValue() : -1, responsePackets[i].getString(8), responsePackets[i].getByte(1).byteValue(), responsePackets[i].getString(2), responsePackets[i].getString(2), responsePackets[i].getByte(3).byteValue(), null);
               else
                  this.chatView.receiveMessage(1, -1, responsePackets[i].getString(8), responsePackets[i].getByte(1).byteValue(), null, responsePackets[i].getString(2), responsePackets[i].getByte(3).byteValue(), responsePackets[i].getString(4));
               break;
            case 701:
               // Room row. An answer to a recent-rooms request (field 3 set) is only collected
               // until 702. Otherwise it goes straight into the "Chat Rooms" menu, which is
               // created if the current menu is not of type 7.
               if (currentRequest != null && (responsePackets[i].sequence == currentRequest.sequence || responsePackets[i].sequence <= 0))
                  if (currentRequest.command == 700 && currentRequest.getString(3) != null)
                  {
                     this.midlet.chatRooms.addElement(responsePackets[i]);
                  }
                  else
                  {
                     if (this.midlet.activeMenu == null || this.midlet.activeMenu.type != 7)
                        this.midlet.activeMenu = new ListMenu(this.midlet, 7, "Chat Rooms", 0);

                     // The suffix shows field 4 over field 3, so 12 and 50 give "(12/50)".
                     this.midlet.activeMenu.addItem(0, responsePackets[i].getString(1), (byte)1, "(" + responsePackets[i].getInt(4) + "/" + responsePackets[i].getInt(3) + ")", -1);
                  }
               break;
            case 702:
               // End of a room list. After a recent-rooms request, the collected rows are followed
               // by a blank separator and three entries with action codes 1, 2 and 3. Otherwise a
               // non-empty menu gets paging, and an empty one gets an error.
               if (currentRequest != null && (responsePackets[i].sequence == currentRequest.sequence || responsePackets[i].sequence <= 0))
               {
                  this.midlet.progressMenu.hide();
                  if (currentRequest.command == 700 && currentRequest.getString(3) != null)
                  {
                     this.midlet.activeMenu = new ListMenu(this.midlet, 7, "Chat Rooms", 10);

                     for (int i1 = 0; i1 < this.midlet.chatRooms.size(); ++i1)
                     {
                        Packet2 room = (Packet2)this.midlet.chatRooms.elementAt(i1);
                        this.midlet.activeMenu.addItem(0, room.getString(1), (byte)1, "(" + room.getInt(4) + "/" + room.getInt(3) + ")", -1);
                     }

                     this.midlet.activeMenu.addItem(-1, null, (byte)1, null, -1);
                     this.midlet.activeMenu.addItem(-1, "More Rooms", (byte)1, null, 1);
                     this.midlet.activeMenu.addItem(-1, "Search", (byte)1, null, 2);
                     this.midlet.activeMenu.addItem(-1, "Create Room", (byte)1, null, 3);
                     MainCanvas3.screenState = 10;
                     this.midlet.menuState = 7;
                     if (responsePackets[i].getString(2) != null)
                        this.midlet.showDialog(responsePackets[i].getString(2), 43, "Info", this.midlet.menuState, MainCanvas3.screenState, 20);

                     this.responseReceived = true;
                     this.notify();
                  }
                  else if (this.midlet.activeMenu != null && this.midlet.activeMenu.getItemCount() != 0)
                  {
                     // Byte 1 is the page count. On page 2 of 3 the title reads "Chat Rooms
                     // (2/3)", and a separator, "Next" and "Previous" are added. Page 1 of 1 gets
                     // no paging entries.
                     this.midlet.activeMenu.title = "Chat Rooms (" + this.midlet.roomPage + "/" + responsePackets[i].getByte(1).byteValue() + ")";
                     if (this.midlet.roomPage < responsePackets[i].getByte(1).byteValue() || this.midlet.roomPage > 1)
                        this.midlet.activeMenu.addItem(-1, null, (byte)1, null, -1);

                     if (this.midlet.roomPage < responsePackets[i].getByte(1).byteValue())
                        this.midlet.activeMenu.addItem(-1, "Next", (byte)1, null, 4);

                     if (this.midlet.roomPage > 1)
                        this.midlet.activeMenu.addItem(-1, "Previous", this.midlet.roomPage == 1 ? (byte)2 : (byte)1, null, 5);

                     MainCanvas3.screenState = 10;
                     this.midlet.menuState = 7;
                     if (responsePackets[i].getString(2) != null)
                        this.midlet.showDialog(responsePackets[i].getString(2), 43, "Info", this.midlet.menuState, MainCanvas3.screenState, 20);

                     this.responseReceived = true;
                     this.notify();
                  }
                  else
                  {
                     this.midlet.showDialog("No chat rooms found.", MainCanvas3.pendingAction, "Error", 7, MainCanvas3.screenState, 21);
                     ((Canvas)this.midlet).repaint();
                     this.responseReceived = true;
                     this.notify();
                     // Returns at once. Any later packets in this array and the final repaint are
                     // skipped, which is why this branch repaints itself.
                     return;
                  }
               }
               break;
            case 708:
            case 755:
               // User list for the menu chosen by pendingAction: 39 kick, 40 list, 41 private chat
               // and 42 add contact. Any other pendingAction leaves activeMenu as it was, and the
               // names are added to it. This reply always wakes run.
               this.midlet.progressMenu.hide();
               int offset = 0;
               if (MainCanvas3.pendingAction == 39)
               {
                  this.midlet.activeMenu = new ListMenu(this.midlet, 30, "Kick User", 0);
                  this.midlet.menuState = 30;
               }
               else if (MainCanvas3.pendingAction == 40)
               {
                  this.midlet.activeMenu = new ListMenu(this.midlet, 33, "List Users", 0);
                  this.midlet.menuState = 33;
               }
               else if (MainCanvas3.pendingAction == 41)
               {
                  this.midlet.activeMenu = new ListMenu(this.midlet, 31, "Private Chat", 0);
                  this.midlet.menuState = 31;
               }
               else if (MainCanvas3.pendingAction == 42)
               {
                  this.midlet.activeMenu = new ListMenu(this.midlet, 35, "Add to Contact List", 0);
                  this.midlet.menuState = 35;
               }

               // field 2 lists the users, field 3 the admins, both ';'-separated
               while (responsePackets[i].getString(2) != null && offset < responsePackets[i].getString(2).length())
               {
                  int endIndex = responsePackets[i].getString(2).indexOf(";", offset);
                  // The signed-in user's own name is left out only in the add-contact menu (35).
                  if (!responsePackets[i].getString(2).substring(offset, endIndex).equals(loginData[0]) || this.midlet.menuState != 35)
                     if ((";" + responsePackets[i].getString(3) + ";").indexOf(";" + responsePackets[i].getString(2).substring(offset, endIndex) + ";") != -1)
                        this.midlet.activeMenu.addItem(-1, responsePackets[i].getString(2).substring(offset, endIndex), (byte)1, "(Admin)", -1);
                     else
                        this.midlet.activeMenu.addItem(-1, responsePackets[i].getString(2).substring(offset, endIndex), (byte)1, null, -1);

                  offset = endIndex + 1;
               }

               // In the add-contact menu, one entry or none counts as empty. The private chat menu
               // (31) also gets a username entry field.
               if (this.midlet.menuState == 35 && this.midlet.activeMenu.getItemCount() <= 1)
                  this.midlet.showDialog("The chat room is empty.", MainCanvas3.pendingAction, "Error", 0, MainCanvas3.screenState, 21);
               else if (this.midlet.menuState == 31)
               {
                  this.midlet.activeMenu.addInput(-1, 0, "Enter Username", (byte)1);
                  this.midlet.activeMenu.addInput(-1, 1, null, (byte)1);
               }

               this.responseReceived = true;
               this.notify();
               break;
            case 750:
               // Group chat reply. A matching answer to 751 opens the chat with no invitation
               // text. Any other 750, such as an invitation from someone else, passes field 2 as
               // well and does not wake run.
               if (currentRequest != null && currentRequest.command == 751 && (responsePackets[i].sequence == currentRequest.sequence || responsePackets[i].sequence <= 0))
               {
                  this.midlet.progressMenu.hide();
                  this.chatView.setGroupChat(responsePackets[i].getString(1), null);
                  this.responseReceived = true;
                  this.notify();
               }
               else
               {
                  this.chatView.setGroupChat(responsePackets[i].getString(1), responsePackets[i].getString(2));
               }

               this.midlet.menuState = 0;
               break;
            case 902:
               if (currentRequest != null && (responsePackets[i].sequence == currentRequest.sequence || responsePackets[i].sequence <= 0))
               {
                  this.midlet.progressMenu.hide();
                  // The balance text is kept in MainCanvas3.blankText and shown on screen 20.
                  MainCanvas3.blankText = responsePackets[i].getString(1);
                  this.midlet.screen = new InfoScreen(this.midlet, "My Balance", 20, responsePackets[i].getString(1));
                  MainCanvas3.screenState = 20;
                  this.midlet.menuState = 0;
                  this.responseReceived = true;
                  this.notify();
               }
               break;
            case 906:
               if (currentRequest != null && (responsePackets[i].sequence == currentRequest.sequence || responsePackets[i].sequence <= 0))
               {
                  // The reply is kept whole as imAccount, which sendImAccounts copies from later.
                  // The login fields are prefilled only when both saved values exist for the
                  // current protocol. Screen 22 opens either way.
                  this.midlet.imAccount = responsePackets[i];
                  if (this.midlet.protocol == 85)
                  {
                     if (responsePackets[i].getString(15) != null && responsePackets[i].getString(16) != null)
                     {
                        this.midlet.screen = new InfoScreen(this.midlet, "MSN Setup", 22, "MSN");
                        this.midlet.screen.setLoginFields(responsePackets[i].getString(15), responsePackets[i].getString(16));
                     }
                  }
                  else if (this.midlet.protocol == 86)
                  {
                     if (responsePackets[i].getString(18) != null && responsePackets[i].getString(19) != null)
                     {
                        this.midlet.screen = new InfoScreen(this.midlet, "Yahoo! Setup", 22, "Yahoo!");
                        this.midlet.screen.setLoginFields(responsePackets[i].getString(18), responsePackets[i].getString(19));
                     }
                  }
                  else if (this.midlet.protocol == 87 && responsePackets[i].getString(21) != null && responsePackets[i].getString(22) != null)
                  {
                     this.midlet.screen = new InfoScreen(this.midlet, "AIM Setup", 22, "AIM");
                     this.midlet.screen.setLoginFields(responsePackets[i].getString(21), responsePackets[i].getString(22));
                  }

                  MainCanvas3.screenState = 22;
                  this.midlet.menuState = 0;
                  this.responseReceived = true;
                  this.notify();
               }
            }
      else if (currentRequest != null)
      {
         // A null reply array while a request is pending is treated as an unexpected response.
         this.midlet.progressMenu.hide();
         this.midlet.showDialog("Connection Error. Please go to http://wap.chat.example to resolve the problem Unexpected response.", MainCanvas3.pendingAction, "Error", this.midlet.progressMenu.returnState, MainCanvas3.screenState, 21);
      }

      ((Canvas)this.midlet).repaint();
   }

   /**
    * The reason is appended directly to the message. Only a session that is signed in loses its
    * connection and gets the saved mode back. keepAliveOn and responseReceived are left as they
    * are.
    */
   public final void onDisconnect(String reason)
   {
      this.midlet.showDialog("Unexpected disconnection. Please reconnect." + reason, MainCanvas3.pendingAction, "Error", -1, MainCanvas3.screenState, 21);
      if (this.loggedIn)
      {
         if (this.connection != null)
         {
            this.connection.disconnect();
            this.connection = null;
            MainApp.connectionMode = MainCanvas3.loadSetting(10);
         }

         this.loggedIn = false;
      }

      ((Canvas)this.midlet).repaint();
   }

   public final void run()
   {
      // Set each time send returns. The idle interval is measured from this time.
      long lastRecvTime = 0L;
      // Sequence source. ackId % 32767 + 1 gives 1 for ackId 0 and 32767 for 32766, and wraps back
      // to 1 at 32767.
      short ackId = 0;

      while (true)
      {
         synchronized (this.pendingRequests)
         {
            if (this.pendingRequests.isEmpty())
            {
               // when idle after login, poll or send a keep-alive once the interval has passed
               if (!this.keepAliveOn || System.currentTimeMillis() - lastRecvTime <= (MainApp.connectionMode == MainApp.httpMode ? 5000 : 60000))
               {
                  try
                  {
                     // Waking at least every second rechecks the keep-alive interval even when
                     // nothing is queued. continue skips the ackId increment.
                     this.pendingRequests.wait(1000L);
                  }
                  catch (Exception e)
                  {
                  }
                  continue;
               }

               if (MainApp.connectionMode == MainApp.httpMode)
               {
                  // HTTP poll: no request is pending, so handleResponses acts only on reply kinds
                  // that do not need one.
                  this.currentRequest = null;
               }
               else if (MainApp.connectionMode == MainApp.socketMode)
               {
                  // Socket keep-alive is command 2 with a fresh sequence number. Its replies go
                  // through the usual matching.
                  this.currentRequest = new Packet2((short)2);
                  this.currentRequest.sequence = (short)(ackId % 32767 + 1);
               }
            }
            else
            {
               // Sequencing and removal happen under the queue's lock, so an enqueue from another
               // thread cannot slip in between.
               this.currentRequest = (Packet2)this.pendingRequests.firstElement();
               this.currentRequest.sequence = (short)(ackId % 32767 + 1);
               this.pendingRequests.removeElementAt(0);
            }
         }

         // Cleared before sending, so an answer left over from the previous request cannot end
         // this one's wait.
         this.responseReceived = false;

         try
         {
            if (!this.ensureConnected())
            {
               // The message becomes field 2 of the error reply built in the catch, and is shown
               // like a server error.
               throw new Exception("Connection Error. Please go to http://wap.chat.example to resolve the problem");
            }

            // The lock is held across send and the wait. A reply handled by handleResponses on
            // another thread can run only while wait has released it.
            synchronized (this)
            {
               // In socket mode a null result means the reply will arrive separately. In any other
               // case the returned array, null or not, is handled right away.
               Packet2[] response = this.connection.send(this.currentRequest);
               lastRecvTime = System.currentTimeMillis();
               if (MainApp.connectionMode == MainApp.socketMode && response == null)
               {
                  // the answer arrives asynchronously; wait for handleResponses to signal it
                  try
                  {
                     if (this.currentRequest.command == 400)
                     {
                        // The contact list download (400) gets 90 seconds and every other request
                        // 60.
                        this.wait(90000L);
                     }
                     else
                     {
                        this.wait(60000L);
                     }
                  }
                  catch (Exception e)
                  {
                  }

                  // A timeout becomes a synthesized forced logout (301), with the stalled command
                  // number appended to its text. That resets keep-alive, the connection and
                  // loggedIn.
                  if (!this.responseReceived)
                  {
                     Packet2 packet;
                     (packet = new Packet2((short)301)).addField(new PacketField(1, "Connection to server is lost. Please reconnect." + this.currentRequest.command));

                     try
                     {
                        this.handleResponses(new Packet2[]
                        {
                           packet
                        });
                     }
                     catch (Exception e)
                     {
                        this.onDisconnect(e.toString());

                     }
                  }
               }
               else
               {
                  try
                  {
                     // The reply came back from send directly. A null array here, with a request
                     // pending, shows the unexpected-response dialog.
                     this.handleResponses(response);
                  }
                  catch (Exception e)
                  {
                     this.onDisconnect(e.toString());

                  }
               }
            }
         }
         catch (Exception e)
         {
            Packet2 res;
            (res = new Packet2((short)0)).addField(new PacketField(2, e.getMessage()));

            try
            {
               this.handleResponses(new Packet2[]
               {
                  res
               });
            }
            catch (Exception e1)
            {
               // If even the error reply cannot be handled, the disconnect dialog shows the
               // exception instead.
               this.onDisconnect(e.toString());
            }
         }

         // Counts every pass that sent or failed. Idle passes that end in continue do not count.
         ++ackId;
      }
   }

   /**
    * Repeats the static initializer's two steps: it registers under "y" and resets loginData to
    * two nulls.
    */
   public static void staticClinitSuperClone()
   {
      MultiME.classLoaded("y");
      loginData = new String[2];
   }

   /**
    * After this, loginData is null until loadCredentials, sendLogin or staticClinitSuperClone
    * assigns a new array. Sends that index it throw NullPointerException until then.
    */
   public static void staticSuperCleaningRoutine()
   {
      loginData = null;
   }
}
