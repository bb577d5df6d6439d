/*
 * Runs the client's request and response session with the server on a thread of its own. UI code
 * calls the public builder methods, each of which puts its arguments into a numbered Packet and
 * appends it to the pending queue. run() takes one packet at a time, stamps it with a sequence
 * number, opens a connection if needed and sends it. In socket mode run() then waits on this
 * object until handleResponses or cancel marks the answer as received. handleResponses reads
 * currentRequest to make sense of each reply and updates shared MainCanvas state, the contact list
 * and the chat controller. The static creds array, loaded from the record store, feeds the login
 * handshake and the sender fields of outgoing packets.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import com.projectgoth.Roshan.Client;

import multime.MultiME;

/**
 * Only one request is in flight at a time, because run() does not take the next queued packet
 * until the current one is answered, fails or times out. Builder methods can be called from any
 * thread, since they only touch the pending queue.
 */
final public class ServerSession extends Thread
{
    
    /**
     * Index 0 holds the username and index 1 the password. The array is static and is replaced as
     * a whole by loadCredentials, login and the 908 handler. recharge, sendMessage,
     * sendRoomMessage, the 201 handler and the 708/755 handler all read it.
     */
    public static String[] creds;     // Last login credentials from DB
    /**
     * This queue is guarded by its own monitor, not by this object. enqueue adds to the tail and
     * run() removes from the head, so packets go out in the order they were queued.
     */
    private Vector pending = new Vector();    // Queue of outgoing packets
    /**
     * Stays null until ensureConnected creates it. Every disconnect path sets it back to null, so
     * the next send builds a fresh ServerConnection.
     */
    private ServerConnection socket;
    private MainCanvas app;
    private ChatController handler;
    private Client client;
    private ContactList3 roster;
    /**
     * The packet now being sent or awaited. run() writes it and handleResponses reads it to decide
     * what each reply means. It is null during an HTTP keep-alive, and cancel() also clears it.
     */
    private Packet currentRequest = null;
    /**
     * run() clears this before each send. handleResponses or cancel sets it while holding this
     * object's monitor. After its timed wait, run() checks it to tell a real answer from a
     * timeout.
     */
    private boolean responseReceived = false;
    // Set once the contact list has been received; enables the periodic keep-alive requests.
    private boolean rosterLoaded = false;
    /**
     * Set by a 203 reply. Cleared by a failed 200 request, by a 301 packet and by
     * handleDisconnect, which only drops the socket while this is true.
     */
    private boolean loggedIn = false;
    
    /**
     * Registers the class with MultiME under the key "bo", which is also the key passed when
     * opening the "SignIn" store, and gives creds an empty two-slot array. staticClinitSuperClone
     * repeats these same two steps.
     */
    static
    {
        MultiME.classLoaded("bo");
        creds = new String[2];
    }
    
    /**
     * Only stores the collaborators. No connection is opened until run() sends its first request
     * and calls ensureConnected.
     */
    public ServerSession(MainCanvas application, Client client, ContactList3 roster, ChatController window)
    {
        this.app = application;
        this.client = client;
        this.handler = window;
        this.roster = roster;
    }
    
    // Create and open a connection to the server, using the most appropriate
    // method. Returns false if connection can't be established.
    private boolean ensureConnected()
    {
        
        // No connection object yet, create one.
        if (socket == null) 
        {
            // The object is created even in HTTP mode, where nothing below opens it. run() sends
            // through it either way.
            socket = new ServerConnection(this);
        }
        
        // Only gateway mode needs an open socket.
        if (Client.connectionMode == Client.TCP && !socket.isConnected())
        {
            // Screen 13 tries whatever host and port are in the ServerConnection static fields at
            // that moment. If the server then answers with a type 3 packet, the 3 handler writes
            // those values to records 1 and 2.
            if (MainCanvas.screenId == 13) 
            {
                try {
                    
                    // Try the current host and port.
                    socket.connect("socket://" + ServerConnection.host + ":" + ServerConnection.port);
                }
                catch (Exception e)
                {
                    
                    // Can't connect to that host, give up.
                    socket.disconnect();
                    // Dropping the object means the next call starts again with a new
                    // ServerConnection. Returning false makes run() throw, and that exception
                    // reaches the user as a failure packet.
                    socket = null;
                    return false;
                }
            } 
            else if (MainCanvas.readRecordText(1) == null) 
            {
                // Record 1 is empty, so no host has been saved yet. The code tries a fixed gateway
                // on port 25 and then on port 9119. The static host and port are updated only
                // after a connect succeeds, so a failed probe leaves the old values in place.
                try {
                    
                    // Try to connect using port 25.
                    socket.connect("socket://gateway.example:25");
                    ServerConnection.host = "gateway.example";
                    ServerConnection.port = "25";
                }
                catch (Exception e) 
                {
                    
                    // Nope, try port 9119.
                    socket.disconnect();
                    socket = null;
                    // The failed object was disconnected just above, so the retry uses a new one
                    // instead of reusing it.
                    socket = new ServerConnection(this);
                    try {
                        socket.connect( "socket://gateway.example:9119" );
                        ServerConnection.host = "gateway.example";
                        ServerConnection.port = "9119";
                    }
                    catch (Exception e1) 
                    {
                        
                        // Nope, switch to the other connection mode.
                        socket.disconnect();
                        // With both ports failing, the mode switches to HTTP and the method still
                        // returns true with an unconnected object, so run() carries on over HTTP.
                        // Setting 10 is not changed here. The 403 handler writes the current mode
                        // only when setting 10 is still -1.
                        Client.connectionMode = Client.HTTP;
                        socket = new ServerConnection(this);
                    }
                }
            } 
            else 
            {
                
                // Use the saved host and port.
                try {
                    // Uses the host and port saved in records 1 and 2, the values the type 3
                    // handler writes after a successful connection test.
                    socket.connect("socket://" + MainCanvas.readRecordText(1) + ":" + MainCanvas.readRecordText(2));
                }
                catch (Exception e) 
                {
                    
                    // Can't connect to saved host, give up.
                    socket.disconnect();
                    socket = null;
                    return false;
                }
            }
        }
        
        // Also reached in HTTP mode and when a socket is already connected, without trying
        // anything.
        return true;
    }
    
    // Add a new request to the queue, and notify client thread.
    private void enqueue(Packet p)
    {
        // Locks the same monitor that run() waits on, so the add and the notify cannot slip
        // between run()'s isEmpty check and its wait.
        synchronized( pending )
        {
            pending.addElement( p );
            // Wakes run() straight away rather than after its one-second poll.
            pending.notify();
        }
    }
    
    // Retrieve the user's last used credentials, if any.
    public static boolean loadCredentials()
    {
        RecordStore rsRead = null;
        // A new array is made before reading. If the store is missing or unreadable the method
        // returns false, and the slots that were not read stay null.
        creds = new String[2];
        DataInputStream dais = null;
        
        try
        {
            
            // Open for read-only.
            rsRead = MultiME.openRecordStore( "SignIn", false, "bo");
            
            // Get the data and read username/password
            dais = new DataInputStream( new ByteArrayInputStream( rsRead.getRecord( 1 ) ) );
            // Record 1 holds two writeUTF strings, username first and then password, in the order
            // saveCredentials writes them.
            creds[0] = dais.readUTF();
            creds[1] = dais.readUTF();
            dais.close();
        } 
        catch( Exception e ) 
        {
            
            // Any exception gives false, including a missing "SignIn" store and a missing record
            // 1. The finally block still runs closeStore.
            return false;
        } 
        finally 
        {
            // Runs on success and on failure.
            MainCanvas.closeStore(rsRead);
        }
        
        // Make sure we retrieved valid values.
        if ((creds[0] == null) || (creds[1] == null)) 
        {
            return false;
        }
        // True only when both strings were read and neither is null.
        return true;
    }
    
    // Save username and password to database, erasing any existing values.
    private static void saveCredentials( String username, String password )
    {
        // Deleting the store first leaves the new store with a single record. On a freshly created
        // RMS store the first addRecord gets record ID 1, which is the ID loadCredentials reads.
        DataOutputStream dos = null;
        ByteArrayOutputStream bas = null;
        RecordStore rs = null;
        
        try {
            // A failed delete is ignored, for example when no store exists yet, and the method
            // goes on to create one.
            MultiME.deleteRecordStore("SignIn", "bo");
        } catch(RecordStoreException ex) {}
        
        try
        {
            
            // Open, create if necessary.
            rs = MultiME.openRecordStore( "SignIn", true, "bo" );
            
            // Write username and password.
            bas = new ByteArrayOutputStream();
            dos = new DataOutputStream( bas );
            dos.writeUTF( username );
            dos.writeUTF( password );
            dos.close();
            
            // Obtain array of bytes for database insertion, and save to DB.
            byte[] data = bas.toByteArray();
            // Errors here are swallowed, so the caller cannot see them directly. login and the 908
            // handler detect a failed save by calling loadCredentials afterwards.
            rs.addRecord( data, 0, data.length );
        } 
        catch( Exception exc ) 
        {

            // Do nothing
        } 
        finally
        {
            MainCanvas.closeStore(rs);
        } 
    }
    
    // Send a request with a single text field.
    public final void sendRequest( short type, String text )
    {
        // The text goes in field 1. The success handlers for 205, 703 and 705 read field 1 of the
        // request back, as the origin number or as a recent name.
        Packet tr = new Packet( type );
        tr.addItem( new DataItem( 1, text ) );
        enqueue( tr );
    }
    
    public final void requestDetails( String mobileNumber )
    {
        
        // The number goes in field 2. A success reply to 904 moves to screen 15.
        Packet up = new Packet( (short)904 );
        up.addItem( new DataItem( 2, mobileNumber ) );
        enqueue( up );
    }
    
    public final void setUserBlocked( String name, boolean blocked )
    {
        // Field 2 is byte 2 to block and byte 1 to unblock. A success reply to 417 only clears
        // screenState.
        Packet us = new Packet( (short)417 );
        us.addItem( new DataItem( 1, name ) );
        us.addItem( new DataItem( 2, (blocked ? (byte)2 : (byte)1) ) );
        enqueue( us );
    }
    
    public final void kickUser( String user, String room )
    {
        // The room goes in field 1 and the user in field 2, the reverse of the parameter order.
        Packet ra = new Packet( (short)706 );
        ra.addItem( new DataItem( 1, room ) );
        ra.addItem( new DataItem( 2, user ) );
        enqueue( ra );
    }
    
    // Invite a user to a group chat: into the one given (752), else to a new one with to (751).
    public final void inviteUser( String to, String invitee, String room )
    {
        Packet cm;
        if ( room != null )
        {
            cm = new Packet( (short)752 );
            cm.addItem( new DataItem( 1, room ) );
        }
        else
        {
            cm = new Packet( (short)751 );
            cm.addItem( new DataItem( 1, to ) );
        }
        // The invitee is always field 2. A 750 reply that matches a 751 request turns the current
        // chat into a group chat. Other 750 packets carry their own second field.
        cm.addItem( new DataItem( 2, invitee ) );
        enqueue( cm );
    }
    
    // Send a login request to the server.
    public final void login( String username, String password )
    {
        
        // Save new credentials.
        saveCredentials( username, password );
        // Reading back from the store makes creds match what was saved. When the save failed,
        // creds falls back to the arguments, so the 201 handler still has a password to hash.
        if ( !loadCredentials() )
        {
            // The store could not be written: sign in with the credentials given.
            creds = new String[] { username, password };
        }
        
        // Client handshake.
        Packet lg = new Packet( (short)200 );
        // Fields 1 and 2 are fixed values sent with every login.
        lg.addItem( new DataItem( 1, (short)1 ) );
        lg.addItem( new DataItem( 2, (byte)1 ) );
        // The major number before the first dot is multiplied by 100 and the part after it is
        // added. For example, version "3.12" gives 3 * 100 + 12 = 312. A version without a dot, or
        // with non-digits, throws NumberFormatException to the caller before anything is queued.
        int clientVersion = Integer.parseInt( Client.version.substring( 0, Client.version.indexOf(".") ) ) * 100;
        clientVersion += Integer.parseInt( Client.version.substring( Client.version.indexOf(".") + 1, Client.version.length() ) );
        // The value is sent as a short.
        lg.addItem( new DataItem( 3, (short)clientVersion ) );
        
        // User credentials.
        lg.addItem( new DataItem( 5, username ) );
        
        // Client identification.
        lg.addItem( new DataItem( 7, "J2MEv" + Client.version + " MIDP-1.0" ) );

        // The platform property may be missing, and any exception is treated the same way. Both
        // give the "Unknown" placeholder below.
        String plat;
        try { plat = System.getProperty( "microedition.platform" ); }
        catch ( Exception e ) { plat = null; }
        lg.addItem( new DataItem( 8, ((plat != null) ? plat : "Unknown") ) );
        
        // Only the username (field 5) goes in this packet. The password stays in creds[1] until
        // the 201 challenge reply, which triggers sendPasswordHash.
        lg.addItem( new DataItem( 9, 1 ) );
        
        // Save request.
        enqueue( lg );
    }
    
    public final void makeCall( String origin, String destination, int quote )
    {
        // The quote byte in field 4 is read back on success. A value of 1 asks the user to
        // confirm, and any other value shows a success message.
        Packet tr = new Packet( (short)800 );
        tr.addItem( new DataItem( 1, origin ) );
        tr.addItem( new DataItem( 2, destination ) );
        tr.addItem( new DataItem( 4, (byte)quote ) );
        enqueue( tr );
    }

    // Send the stored IM account fields that are set.
    public final void saveImDetails( )
    {
        // Reads app.imAccount, which handleResponses sets from a 906 reply, and copies each listed
        // field under the same number only when it is non-null. The 907 success handler then
        // checks request fields 15, 18 and 21 to mark networks as connected.
        Packet pu = new Packet( (short)907 );
        if ( app.imAccount.getString( 1 ) != null )
        {
            pu.addItem( new DataItem( 1, app.imAccount.getString( 1 ) ) );
        }
        if ( app.imAccount.getString( 12 ) != null )
        {
            pu.addItem( new DataItem( 12, app.imAccount.getString( 12 ) ) );
        }
        if ( app.imAccount.getString( 15 ) != null )
        {
            pu.addItem( new DataItem( 15, app.imAccount.getString( 15 ) ) );
        }
        if ( app.imAccount.getString( 16 ) != null )
        {
            pu.addItem( new DataItem( 16, app.imAccount.getString( 16 ) ) );
        }
        if ( app.imAccount.getString( 18 ) != null )
        {
            pu.addItem( new DataItem( 18, app.imAccount.getString( 18 ) ) );
        }
        if ( app.imAccount.getString( 19 ) != null )
        {
            pu.addItem( new DataItem( 19, app.imAccount.getString( 19 ) ) );
        }
        if ( app.imAccount.getString( 21 ) != null )
        {
            pu.addItem( new DataItem( 21, app.imAccount.getString( 21 ) ) );
        }
        if ( app.imAccount.getString( 22 ) != null )
        {
            pu.addItem( new DataItem( 22, app.imAccount.getString( 22 ) ) );
        }
        enqueue( pu );
    }
    
    // Send a request to use the specified network.
    public final void sendImRequest(short type, int network, int userId, boolean showOffline )
    {
        
        // Request object.
        Packet pr = new Packet( type );
        
        // The network code is always sent as field 1, cast to a byte.
        pr.addItem( new DataItem( 1, (byte)network ) );

        // Only type 206 carries the user id and the show-offline flag. Any other type is sent with
        // the network field alone.
        if (type == 206) {
                
            pr.addItem( new DataItem( 2, (byte)userId ) );
            pr.addItem( new DataItem( 3, (showOffline ? (byte)1 : (byte)0) ) );
        }
        enqueue( pr );
    }
    
    // Send a request to retrieve a list of available chat rooms.
    public final void requestRooms( String name, int page, String recentRooms )
    {
        
        // Clearing the menu makes the first 701 reply build a new "Chat Rooms" menu instead of
        // adding to an old one.
        app.activeMenu = null;
        
        Packet rq = new Packet( (short)700 );
        if ( name != null ) {
            rq.addItem( new DataItem( 1, name ) );
        }
        
        // -1 means no page, and field 2 is left out. Other values are cast to a byte.
        if ( page != -1 ) rq.addItem( new DataItem( 2, (byte)page ) );
        
        // A non-null recentRooms changes how the replies are handled. The 701 entries are buffered
        // in app.chatRooms, and the 702 reply builds a menu from them with extra actions.
        if ( recentRooms != null ) rq.addItem( new DataItem( 3, recentRooms ) );
        enqueue( rq );
    }
    
    public final void acceptContact( String username, boolean addToList, boolean shareMobile, int groupId )
    {
        
        // A reply to 413 is either a 402 contact or a type 1 success. Both handlers remove the
        // head of app.requestQueue, the name that a 412 packet queued.
        Packet bu = new Packet( (short)413 );
        
        bu.addItem( new DataItem( 1, username ) );
        bu.addItem( new DataItem( 2, (addToList ? (byte)1 : (byte)0) ) );
        bu.addItem( new DataItem( 3, groupId ) );
        bu.addItem( new DataItem( 4, (shareMobile ? (byte)1 : (byte)0) ) );
        
        enqueue( bu );
    }
    
    // Ask for a help page (7).
    public final void requestHelp( int topic )
    {
        
        // The topic is echoed in field 1. The type 6 handler reads it to choose the help form.
        // Topics 1, 2, 3, 4, 6, 16 and 17 have forms.
        Packet ka = new Packet( (short)7 );
        ka.addItem(new DataItem(1, topic));
        enqueue(ka);
    }
    
    // Send any kind of request with no parameters.
    public final void sendCommand( short code )
    {
        
        // The packet has no items, only a type. The 203 handler uses this to send 400 for the
        // contact list.
        Packet pr = new Packet( code );
        enqueue( pr );
    }
    
    // Send a request to change the password.
    public final void changePassword( String oldPassword, String newPassword )
    {
        // The new password in field 2 is read back by the 908 success handler, which saves it with
        // the current username.
        Packet cp = new Packet( (short)908 );
        cp.addItem( new DataItem( 1, oldPassword ) );
        cp.addItem( new DataItem( 2, newPassword ) );
        enqueue( cp );
    }
    
    // Send a top-up request with the chosen method.
    public final void recharge( int code, String mode, String field, String text, String number, String location, String promo, String ref )
    {
        Packet cb = new Packet ( (short)903 );
        // creds[0] must already be loaded. It identifies the account, whatever the method.
        cb.addItem( new DataItem( 1, creds[0]) );
        
        // Top-up method.
        cb.addItem( new DataItem( 2, (byte)code ) );
        
        // Method: Credit card
        if ( code == 3 )
        {
            cb.addItem( new DataItem( 4, mode ) );
            // number and text are parsed as ints. Non-digit input throws NumberFormatException to
            // the caller, and the packet is never queued.
            cb.addItem( new DataItem( 5, Integer.parseInt( number ) ) );
            cb.addItem( new DataItem( 6, field ) );
            cb.addItem( new DataItem( 7, location ) );
            cb.addItem( new DataItem( 10, Integer.parseInt( text ) ) );
            // Method: Promo
        } else if ( code == 4 )
        {
            // Codes 4 and 5 each add one field (8 or 9). Any other code sends only fields 1 and 2.
            cb.addItem( new DataItem( 8, promo ) );
            // Method: Voucher
        } else if ( code == 5 )
        {
            cb.addItem( new DataItem( 9, ref ) );
        }
        enqueue( cb );
    }
    
    // Send an authentication request.
    private void sendPasswordHash( String password, String challenge )
    {
        // The server's challenge and the lowercased password are joined and hashed with
        // String.hashCode, and the int result is sent. For example, challenge "ab" with password
        // "Cd" hashes "abcd", which gives 2987074.
        Packet pg = new Packet( (short)202 );
        
        // Hash together the user password and validation code.
        pg.addItem( new DataItem( 1, (challenge + password.toLowerCase()).hashCode() ) );
        enqueue( pg );
    }
    
    public final void inviteFriend( String mobileNumber , String yourName)
    {
        // A success reply to 900 shows the server text from field 1 in a message.
        Packet se = new Packet( (short)900 );
        se.addItem( new DataItem( 1, mobileNumber) );
        se.addItem( new DataItem( 2, yourName) );
        enqueue( se );
    }
    
    public final void transferCredit( String user, int amount, int type )
    {
        // The type byte in field 3 is read back on success. A value of 1 opens a confirm dialog
        // with the server text, and any other value shows success with pendingAction 26.
        Packet mc = new Packet( (short)909 );
        mc.addItem( new DataItem( 1, user) );
        mc.addItem( new DataItem( 2, amount ) );
        mc.addItem( new DataItem( 3, (byte)type ) );
        enqueue( mc );
    }
    
    // Send a request to send a message.
    public final void sendMessage( short type, String recipient, int contactId, String message )
    {
        
        // Request object.
        Packet sm = new Packet( (short)500 );
        
        // Message type.
        sm.addItem( new DataItem( 1, (byte)type ) );
        
        // Sender.
        sm.addItem( new DataItem( 2, ( type == 2 ? MainCanvas.originNumber : creds[0] ) ) );
        
        // Field 3 is fixed at 1 for direct messages. When a send fails, a field 3 above 1 picks
        // the room error path, so messages built here never take that path.
        sm.addItem( new DataItem( 3, (byte)1 ) );
        
        // Recipient.
        sm.addItem( new DataItem( 4, recipient ) );
        
        // -1 leaves the contact id out. If a send fails, the failure handler uses field 5 first
        // when it is present.
        if ( contactId != -1 ) sm.addItem( new DataItem( 5, contactId ) );
        
        // Field 6 is always the short value 1, and sendRoomMessage sends the same.
        sm.addItem( new DataItem( 6, (short)1 ) );
        
        sm.addItem( new DataItem( 8, message) );
        enqueue( sm );
    }
    
    /**
     * Unlike sendMessage, this always uses creds[0] as the sender and never adds field 5. The room
     * goes in field 4 as the recipient.
     */
    public final void sendRoomMessage( short type, String room, String message, int chatType )
    {

        // Request object.
        Packet sm = new Packet( (short)500 );
        
        // Message type.
        sm.addItem( new DataItem( 1, (byte)type ) );
        
        // Sender.
        sm.addItem( new DataItem( 2, creds[0]) );
        
        // chatType is read back when a send fails. Values above 1 send the error to the room view,
        // with the room name in the last argument.
        sm.addItem( new DataItem( 3, (byte)chatType ) );
        
        // Recipient
        sm.addItem( new DataItem( 4, room ) );
        
        sm.addItem( new DataItem( 6, (short)1 ) );
        
        sm.addItem( new DataItem( 8, message  ) );
        enqueue( sm );
    }
    
    // Send a request of the given type with one integer field.
    public final void sendIdRequest( short  type , int id)
    {
        // The id goes in field 1 as an int. The success handlers for 406 and 409 remove
        // app.selectedContact or app.selectedGroup, not an entry looked up by this id.
        Packet fr = new Packet( type );
        fr.addItem( new DataItem( 1, id ) );
        enqueue( fr );
    }    
    
    public final void addGroup( String  name )
    {
        // Only field 2 is set, and the server supplies the id. A 401 reply to 408 inserts the new
        // group and ends the wait.
        Packet auth = new Packet ( (short)408 );
        auth.addItem( new DataItem( 2, name ) );
        enqueue( auth );
    }
    
    public final void renameGroup(String name, int groupId) {
        
        // The group id goes in field 1 and the new name in field 2. The success handler passes
        // field 2 to roster.renameGroup.
        Packet up = new Packet( (short)410 );
        up.addItem(new DataItem(1, groupId));
        up.addItem( new DataItem( 2, name) );
        enqueue( up );
    }
    
    public final void setPresence( int presence )
    {
        // On success the 600 handler returns to screen 10 with the progress dialog's saved state.
        Packet cb = new Packet ( (short)600 );
        cb.addItem( new DataItem( 1, (byte)presence ) );
        enqueue( cb );
    }
    
    public final void moveContact( int contactId, int groupId )
    {
        // On success the 411 handler takes the group id back from field 2 and stores it in the
        // selected contact's field 54.
        Packet ac = new Packet( (short)411 );
        ac.addItem( new DataItem( 1, contactId ) );
        ac.addItem( new DataItem( 2, groupId ) );
        enqueue( ac );
    }
    
    public final void requestBlockedUsers()
    {
        
        // The reply is a 416 packet that lists the names, separated by semicolons.
        Packet ng = new Packet( (short)415 );
        ng.addItem( new DataItem( 1, (byte)2 ) );
        enqueue( ng );
    }
    
    public final void addContact( String displayName, String mobileNumber, String username, String aimUsername, String msnUsername, String yahooId, int groupId, boolean shareMobile )
    {
        
        // The parameters run aim then msn then yahoo, while updateContact takes msn, yahoo, aim.
        // The item numbers are the same in both: 14 for msn, 16 for aim and 18 for yahoo. -1 for
        // groupId and null for any string leave that field out.
        Packet rq = new Packet( (short)405 );
        
        if ( groupId != -1 ) rq.addItem( new DataItem( 2, groupId ) );
        
        if ( displayName != null ) {
            rq.addItem( new DataItem( 3, displayName ) );
        }
        
        if ( username != null )
        {
            rq.addItem( new DataItem( 12, username ) );
            // The share flag is sent only together with a username. Without one, field 24 is left
            // out.
            rq.addItem( new DataItem( 24, (shareMobile ? (byte)1 : (byte)0) ) );
        }
        
        if ( msnUsername != null ) {
            rq.addItem( new DataItem( 14, msnUsername ) );
        }
        
        if ( aimUsername != null ) {
            rq.addItem( new DataItem( 16, aimUsername ) );
        }
        
        if ( yahooId != null ) {
            rq.addItem( new DataItem( 18, yahooId ) );
        }
        
        if ( mobileNumber != null ) rq.addItem( new DataItem( 8, mobileNumber ) );
        enqueue( rq );
    }
    
    public final void updateContact( String displayName, String mobileNumber, String username, String msnUsername, String yahooId, String aimUsername, int contactId, int groupId )
    {
        Packet rq = new Packet( (short)407 );
        
        // The contact id is always sent. The group id at field 2 is added last and is also always
        // sent, even when it is -1.
        rq.addItem( new DataItem( 1, contactId ) );
        
        if ( displayName != null ) rq.addItem( new DataItem( 3, displayName ) );
        
        if ( mobileNumber != null ) rq.addItem( new DataItem( 8, mobileNumber ) );
        
        if ( username != null ) rq.addItem( new DataItem( 12, username ) );
        
        if ( msnUsername != null ) rq.addItem( new DataItem( 14, msnUsername ) );
        
        if ( aimUsername != null ) rq.addItem( new DataItem( 16, aimUsername ) );
        
        if ( yahooId != null ) rq.addItem( new DataItem( 18, yahooId ) );
        
        rq.addItem( new DataItem( 2, groupId ) );
        enqueue( rq );
    }
    
    // Mark the current request as answered and wake the sending thread.
    public final synchronized void cancel()
    {
        // Synchronized, so it can run only while run() is not holding the monitor, for example
        // during its timed wait. notify then ends that wait early.
        responseReceived = true;
        notify();
        // Clearing after notify is fine. The woken thread cannot resume until this method returns
        // and releases the monitor.
        currentRequest = null;
    }
    
    // Process incoming server responses and status event notifications.
    public final synchronized void handleResponses( Packet[] packets ) throws Exception
    {
        // Synchronized and reentrant, so run() can call it while holding the monitor, and another
        // thread can call it only while run() is waiting. The local copy of currentRequest is used
        // for every packet in the batch.
        Packet request;
        
        // A response to request 300 ends the client.
        if ( (request = this.currentRequest) != null && request.kind == 300 ) 
        {
            // The session ends with the client: no keep-alive, no second quit, the reader falls idle.
            rosterLoaded = false;
            // cancel also sets responseReceived and notifies, so run() does not treat the quit as
            // a timeout.
            cancel();
            if ( this.socket != null )
            {
                this.socket.disconnect();
            }
            // Returns before any packet is read, so no reply in this batch is processed.
            client.quit();
            return;
        }
        
        if (packets != null) 
        {
            
            // Process each incoming packet.
            for (int p = 0; p < packets.length; p++) 
            {
                
                // Each case either handles a reply to the current request or applies an
                // unsolicited update. Only the first kind of case sets responseReceived.
                switch (packets[p].kind) 
                {
                    
                    // A failure packet is applied to the current request without checking its
                    // sequence. When run() wraps an exception in a failure packet while
                    // currentRequest is null, as in an HTTP keep-alive, nothing visible happens.
                    case 0: 
                        
                        // Failure: process according to request type.
                        if (request != null) 
                        {
                            app.progressDialog.stopProgress();
                            
                            switch (request.kind) 
                            {
                                case 200:
                                    // A failed login stops keep-alives, drops the socket and
                                    // clears loggedIn, so the next login builds a new connection.
                                    rosterLoaded = false;
                                    if ( socket != null )
                                    {
                                        socket.disconnect();
                                        socket = null;
                                        // Sets the mode back to saved setting 10, so a switch to
                                        // HTTP made by ensureConnected does not outlast the failed
                                        // attempt.
                                        Client.connectionMode = MainCanvas.readSetting(10);
                                    }
                                    // The server's reason is in field 2. The return state and
                                    // screen are taken from the current UI so the dialog can go
                                    // back to them.
                                    app.showMessage(packets[p].getString(2), MainCanvas.pendingAction, "Error", app.progressDialog.returnState, MainCanvas.screenId, 21);
                                    loggedIn = false;
                                    break;
                                    
                                case 300:
                                    client.quit();
                                    break;
                                    
                                case 500: 
                                    // The message type that sendMessage or sendRoomMessage put in
                                    // field 1 decides where the error goes.
                                    switch ( request.getByte(1).byteValue() ) 
                                    {
                                        case 1:
                                        case 4:
                                        case 5:
                                        case 6:
                                            // Types 1, 4, 5 and 6 report into the chat view. A
                                            // stored contact id in field 5 is used first, then a
                                            // chat type above 1 (a room), then the recipient name
                                            // from field 4.
                                            if ( request.getInt( 5 ) != null )
                                            {
                                                this.handler.deliverMessage( 2, request.getInt( 5 ).intValue(), packets[p].getString(2),
                                                    request.getByte(1).byteValue(), request.getString(4).toString(), "Error", 1, null );
                                            } else if ( request.getByte( 3 ) != null 
                                                && request.getByte( 3 ).byteValue() > 1 )
                                            {
                                                this.handler.deliverMessage( 2, -1, packets[p].getString(2), request.getByte(1).byteValue(), null, "Error", request.getByte(3).byteValue(), request.getString(4) );
                                            } else {
                                                this.handler.deliverMessage( 2, -1, packets[p].getString(2), request.getByte(1).byteValue(), request.getString(4).toString(), "Error", 1, null );
                                            }
                                            break;
                                        case 2:
                                            // Type 2 uses the origin number as the sender, and its
                                            // errors appear in a dialog instead of a chat.
                                            this.app.showMessage(packets[p].getString(2), MainCanvas.pendingAction, "Error", this.app.progressDialog.returnState, MainCanvas.screenId, 21);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                    
                                default: 
                                    // Any failed request of another kind shows the server's field
                                    // 2 text in an error dialog.
                                    this.app.showMessage(packets[p].getString(2), MainCanvas.pendingAction, "Error", this.app.progressDialog.returnState, MainCanvas.screenId, 21);
                                    break;
                            }
                            
                            // Finished handling response, make sure client knows.
                            this.responseReceived = true;
                            // Notify ends run()'s wait. It is set here only when a request was
                            // pending.
                            this.notify();
                        }
                        break;
                        
                    case 1: 
                        
                        // Success: process according to request type.
                        if ( request != null && (packets[p].sequence == request.sequence || packets[p].sequence <= 0) ) 
                        {
                            // A reply counts when its sequence equals the request's or is zero or
                            // negative. For example, with request sequence 7, a reply with 7 or 0
                            // is handled and one with 6 is ignored.
                            app.progressDialog.stopProgress();

                            switch (request.kind)
                            {
                                case 204:
                                    // This handler, like 900, 903 and 909, shows the server text
                                    // from field 1 in a success dialog.
                                    MainCanvas.accountActivated = true;
                                    app.showMessage(packets[p].getString(1), 18, "Success", 0, 10, 20);
                                    break;
                                    
                                case 205:
                                    app.screenState = 0;
                                    MainCanvas.screenId = 41;
                                    // The number sent by sendRequest in field 1 becomes the origin
                                    // number, which sendMessage uses as the sender for type 2.
                                    MainCanvas.originNumber = request.getString(1);
                                    break;
                                    
                                case 206:
                                    // While connectState is 1, each success enables the current
                                    // network and moves on to the next one: 85 leads to msnEnabled
                                    // and 86, 86 to yahooEnabled and 87, 87 to aimEnabled and 88.
                                    // connectNetwork is called each time. A success with imNetwork
                                    // at 88 or any other value ends the chain.
                                    if ( app.connectState == 1 )
                                    {
                                        // Enable the next network during setup.
                                        if ( app.imNetwork == 85 )
                                        {
                                            MainCanvas.msnEnabled = true;
                                            app.imNetwork = 86;
                                            app.connectNetwork();
                                        }
                                        else if ( app.imNetwork == 86 )
                                        {
                                            MainCanvas.yahooEnabled = true;
                                            app.imNetwork = 87;
                                            app.connectNetwork();
                                        }
                                        else if ( app.imNetwork == 87 )
                                        {
                                            MainCanvas.aimEnabled = true;
                                            app.imNetwork = 88;
                                            app.connectNetwork();
                                        }
                                        break;
                                    }
                                    // Outside the chain, a success enables only the selected
                                    // network and returns to screen 10.
                                    MainCanvas.screenId = 10;
                                    app.screenState = 0;
                                    if ( app.imNetwork == 85 )
                                    {
                                        MainCanvas.msnEnabled = true;
                                    }
                                    else if ( app.imNetwork == 86 )
                                    {
                                        MainCanvas.yahooEnabled = true;
                                    }
                                    else if ( app.imNetwork == 87 )
                                    {
                                        MainCanvas.aimEnabled = true;
                                    }
                                    break;
                                    
                                case 302:
                                    // Goes back to screen 10 with state 24 and opens the account
                                    // menu.
                                    MainCanvas.screenId = 10;
                                    app.screenState = 24;
                                    app.showAccountMenu();
                                    break;
                                    
                                case 405:
                                    app.screenState = 0;
                                    MainCanvas.screenId = 10;
                                    break;

                                case 406:
                                case 409:
                                case 410:
                                case 413:
                                case 414:
                                {    

                                    // Kinds 406 and 409 remove whatever is selected in the UI. The
                                    // request's own fields are not read.
                                    if ( request.kind == 406 ) {
                                        roster.removeEntry( new ItemHolder( app.selectedContact ) );
                                    } else if ( request.kind == 409 ) {
                                        roster.removeEntry( new ItemHolder( app.selectedGroup ) );
                                    } else if ( request.kind == 410 ) {
                                        roster.renameGroup( request.getString(2) );
                                    } else if ( request.kind == 413 || request.kind == 414 ) {
                                        // Drop the handled entry from the head of the queue.
                                        synchronized(app.requestQueue) {
                                            // Kinds 413 and 414 drop the oldest name queued by a
                                            // 412 packet. The queue is locked because 412 packets
                                            // add to it.
                                            app.requestQueue.removeElementAt(0);
                                        }
                                    }

                                    MainCanvas.screenId = 10;
                                    app.screenState = 0;
                                    break;
                                }

                                case 411:
                                {
                                    // Re-insert the selected contact with its updated value.
                                    roster.removeEntry(new ItemHolder(app.selectedContact));
                                    // Field 54 holds the group id, as the 402 handler stores it.
                                    // The contact is removed before the change and inserted again
                                    // after it.
                                    app.selectedContact.setField(54, new StringBuffer().append(request.getInt(2)).toString());
                                    roster.insertEntry(new ItemHolder(app.selectedContact), true, false);
                                    app.screenState = 0;
                                    break;
                                }

                                case 417:
                                case 703:
                                case 705:
                                case 706:
                                case 752:
                                {
                                    // All five kinds clear screenState. Only 703 and 705 go on to
                                    // record a recent name.
                                    app.screenState = 0;
                                    
                                    if ( request.kind != 703 && request.kind != 705 )
                                    {
                                        break;
                                    }
                                    // Screens 10 and 6 are kept, and any other screen is moved to
                                    // 10.
                                    if ( MainCanvas.screenId != 10 && MainCanvas.screenId != 6 ) {
                                        MainCanvas.screenId = 10;
                                    }
                                    // The recent name is field 1 of the request, as set by
                                    // sendRequest.
                                    MainCanvas.addRecentName( request.getString(1) );
                                    break;
                                }

                                case 500:
                                {
                                    // Only type 2 messages, which report errors in a dialog, clear
                                    // the screen state on success.
                                    if ( request.getByte( 1 ).byteValue() == 2 )
                                    {
                                        app.screenState = 0;
                                    }
                                    break;
                                }

                                case 600:
                                    MainCanvas.screenId = 10;
                                    // Goes back to the state saved in the progress dialog, not to
                                    // 0.
                                    app.screenState = app.progressDialog.returnState;
                                    break;

                                case 704:
                                case 753:
                                {
                                    app.screenState = 0;
                                    // Kinds 704 and 753 close the open chat in the chat
                                    // controller.
                                    handler.closeChat();
                                    break;
                                }

                                case 800:
                                    // With quote 1, origin and destination are kept in
                                    // MainCanvas.inputText and callbackNumber and pendingAction is
                                    // set to 29, so the confirm dialog can resend the call later.
                                    if ( request.getByte(4).byteValue() == 1 )
                                    {
                                        // Ask the user to confirm the transfer.
                                        MainCanvas.inputText = request.getString(1);
                                        MainCanvas.callbackNumber = request.getString(2);
                                        MainCanvas.pendingAction = 29;
                                        app.confirmDialog = new MenuScreen(app, 22, "Confirm", 0);
                                        app.confirmDialog.setText(packets[p].getString(1));
                                        app.screenState = 22;
                                        break;
                                    }
                                    // Without a quote the server's text is shown as a success.
                                    app.showMessage(packets[p].getString(1), 16, "Success", 0, 10, 20);
                                    break;

                                case 900:
                                    app.showMessage(packets[p].getString(1), 16, "Success", 0, 10, 20);
                                    break;

                                case 903:
                                    app.showMessage(packets[p].getString(1), 44, "Success", 0, 10, 20);
                                    break;

                                case 904:
                                    app.screenState = 0;
                                    MainCanvas.screenId = 15;
                                    break;

                                case 907:
                                    // connectState 0 marks as connected each network whose field
                                    // (15, 18 or 21) was sent, then calls advanceLogin(3). State 3
                                    // marks only the selected network as disconnected. Any other
                                    // state marks the sent networks as connected. The last two
                                    // both set connectState to 4 and open the account menu.
                                    if ( app.connectState == 0 )
                                    {
                                        if ( request.getString(15) != null ) {
                                            MainCanvas.msnConnected = true;
                                        }
                                        if ( request.getString(18) != null ) {
                                            MainCanvas.yahooConnected = true;
                                        }
                                        if ( request.getString(21) != null ) {
                                            MainCanvas.aimConnected = true;
                                        }
                                        app.advanceLogin(3);
                                        break;
                                    }
                                    if ( app.connectState == 3 )
                                    {
                                        if ( app.imNetwork == 85 ) {
                                            MainCanvas.msnConnected = false;
                                        }
                                        if ( app.imNetwork == 86 ) {
                                            MainCanvas.yahooConnected = false;
                                        }
                                        if ( app.imNetwork == 87 ) {
                                            MainCanvas.aimConnected = false;
                                        }
                                        app.connectState = 4;
                                        app.showAccountMenu();
                                        break;
                                    }
                                    if ( request.getString(15) != null ) {
                                        MainCanvas.msnConnected = true;
                                    }
                                    if ( request.getString(18) != null ) {
                                        MainCanvas.yahooConnected = true;
                                    }
                                    if ( request.getString(21) != null ) {
                                        MainCanvas.aimConnected = true;
                                    }
                                    app.connectState = 4;
                                    MainCanvas.screenId = 10;
                                    app.showAccountMenu();
                                    break;

                                case 908:
                                {
                                    // Password changed: store the new one.
                                    app.showMessage("Your password has been changed.", 34, "Success", 26, 10, 20);
                                    // The username is read before loadCredentials replaces the
                                    // array, so the fallback can rebuild creds if the store could
                                    // not be written.
                                    String username = creds[0];
                                    saveCredentials( username, request.getString(2) );
                                    if ( !loadCredentials() )
                                    {
                                        creds = new String[] { username, request.getString(2) };
                                    }
                                    break;
                                }

                                case 909:
                                    // The type byte from transferCredit's field 3 picks between a
                                    // confirm step and a finished transfer.
                                    if ( request.getByte(3).byteValue() == 1 )
                                    {
                                        this.app.confirmDialog = new MenuScreen(this.app, 22, "Confirm", 0);
                                        this.app.confirmDialog.setText(packets[p].getString(1));
                                        this.app.screenState = 22;
                                        break;
                                    }
                                    // pendingAction 26 is set before the dialog, and 26 is also
                                    // the dialog's next action.
                                    MainCanvas.pendingAction = 26;
                                    this.app.showMessage(packets[p].getString(1), 26, "Success", 0, 10, 20);
                                    break;

                                default:
                                    break;
                            }
                        
                            // Finished handling response, make sure client knows.
                            this.responseReceived = true;
                            this.notify();
                        }
                        
                        break;
                        
                    // On screens 42 and 13 a type 3 packet confirms that the connection settings
                    // work. The mode, host and port are saved for ensureConnected, and the socket
                    // is dropped so the next request reconnects with the saved values. On other
                    // screens this packet only ends the wait.
                    case 3:
                        
                        if ( request != null && (packets[p].sequence == request.sequence || packets[p].sequence <= 0) )
                        {
                            if ( MainCanvas.screenId == 42 || MainCanvas.screenId == 13 )
                            {
                                // Connection details work: save them and close this connection.
                                this.app.progressDialog.stopProgress();
                                this.app.screenState = 0;
                                // Setting 10 is the saved mode that failure and disconnect paths
                                // restore into Client.connectionMode.
                                MainCanvas.writeSetting( 10, Client.connectionMode );
                                MainCanvas.writeRecordText( 1, ServerConnection.host );
                                MainCanvas.writeRecordText( 2, ServerConnection.port );
                                MainCanvas.screenId = 15;
                                socket.disconnect();
                                socket = null;
                            }
                            // Set for any matching type 3 packet, on any screen.
                            this.responseReceived = true;
                            this.notify();
                        }
                        break;
                        
                    case 5:
                        // An info packet is stored without being checked against the request and
                        // without ending the wait.
                        MainCanvas.infoMessage = packets[p].getString(2);
                        break;
                        
                    case 6:
                        
                        // Topic 1 maps to form 35, 2 to 12, 3 to 26, 4 to 18, 6 to 28, 16 to 37
                        // and 17 to 39, and screenId is set to match. For any other topic,
                        // screenState is still cleared and the wait still ends.
                        if ( request != null && (packets[p].sequence == request.sequence || packets[p].sequence <= 0) )
                        {
                            this.app.progressDialog.stopProgress();
                            
                            // Show the help text for the requested topic.
                            if ( request.getInt(1).intValue() == 1 )
                            {
                                this.app.requestForm = new FormScreen(this.app, "Search room Help", 35, packets[p].getString(1));
                                MainCanvas.screenId = 35;
                            }
                            else if ( request.getInt(1).intValue() == 2 )
                            {
                                this.app.requestForm = new FormScreen(this.app, "Create Room Help?", 12, packets[p].getString(1));
                                MainCanvas.screenId = 12;
                            }
                            else if ( request.getInt(1).intValue() == 3 )
                            {
                                this.app.requestForm = new FormScreen(this.app, "Credit Card Help?", 26, packets[p].getString(1));
                                MainCanvas.screenId = 26;
                            }
                            else if ( request.getInt(1).intValue() == 4 )
                            {
                                this.app.requestForm = new FormScreen(this.app, "Make Call Help?", 18, packets[p].getString(1));
                                MainCanvas.screenId = 18;
                            }
                            else if ( request.getInt(1).intValue() == 6 )
                            {
                                this.app.requestForm = new FormScreen(this.app, "Voucher/Prepaid Card Help?", 28, packets[p].getString(1));
                                MainCanvas.screenId = 28;
                            }
                            else if ( request.getInt(1).intValue() == 16 )
                            {
                                this.app.requestForm = new FormScreen(this.app, "Send Money Help?", 37, packets[p].getString(1));
                                MainCanvas.screenId = 37;
                            }
                            else if ( request.getInt(1).intValue() == 17 )
                            {
                                this.app.requestForm = new FormScreen(this.app, "Transfer credit Help?", 39, packets[p].getString(1));
                                MainCanvas.screenId = 39;
                            }
                            
                            this.app.screenState = 0;
                            this.responseReceived = true;
                            this.notify();
                        }
                        break;
                        
                    case 201:
                        
                        if ( request != null && (packets[p].sequence == request.sequence || packets[p].sequence <= 0) )
                        {
                            // The challenge reply carries a path in field 2, which goes to
                            // ServerConnection.path, and the challenge text in field 1. The hash
                            // request is only queued here. run() sends it after this reply marks
                            // the current request answered.
                            ServerConnection.path = packets[p].getString(2);
                            this.app.progressDialog.setText("Logging in...");
                            
                            // Send the password hash instead of the password.
                            this.sendPasswordHash( creds[1], packets[p].getString(1) );
                            
                            this.responseReceived = true;
                            this.notify();
                        }
                        break;
                        
                    case 203:
                        
                        // Login succeeded.
                        if ( request != null && (packets[p].sequence == request.sequence || packets[p].sequence <= 0) )
                        {
                            
                            // Store session-specific information / capabilities.
                            this.loggedIn = true;
                            // Field 1 is the user's origin number, used later as the sender of
                            // type 2 messages.
                            MainCanvas.originNumber = packets[p].getString(1);
                            MainCanvas.accountActivated = packets[p].getByte(2).byteValue() != 0;
                            // For each network byte, any non-zero value means connected and 2 also
                            // means enabled. For example, a byte 6 of 1 gives msnConnected true
                            // and msnEnabled false. Bytes 6, 8 and 7 map to msn, yahoo and aim.
                            MainCanvas.msnConnected = packets[p].getByte( 6 ).byteValue() != 0;
                            MainCanvas.msnEnabled = packets[p].getByte( 6 ).byteValue() == 2;
                            MainCanvas.yahooConnected = packets[p].getByte( 8 ).byteValue() != 0;
                            MainCanvas.yahooEnabled = packets[p].getByte( 8 ).byteValue() == 2;
                            MainCanvas.aimConnected = packets[p].getByte( 7 ).byteValue() != 0;
                            MainCanvas.aimEnabled = packets[p].getByte( 7 ).byteValue() == 2;
                            MainCanvas.currency = packets[p].getString( 11 );
                            MainCanvas.reserveText = packets[p].getString( 12 );
                            // For example, currency "USD" gives the label "Amount (USD)".
                            MainCanvas.amountLabel = new StringBuffer( "Amount (" ).append( MainCanvas.currency ).append( ")" ).toString();
                            
                            if ( packets[p].getString(3) != null )
                            {
                                MainCanvas.announcement = packets[p].getString(3);
                            }
                            
                            // Get the user's contact list.
                            this.app.progressDialog.setText("Downloading contact list...");
                            // The contact list request is queued, and run() sends it next with a
                            // 90-second wait. Its entries arrive as 401 and 402 packets and end
                            // with 403.
                            this.sendCommand( (short)400 );
                            
                            this.responseReceived = true;
                            this.notify();
                        }
                        break;
                        
                    case 207:
                        
                        // Field 2 equal to 1 means the network came online. Field 1 codes 2, 4 and
                        // 3 map to the msn, yahoo and aim flags.
                        if ( packets[p].getByte(2).byteValue() == 1 )
                        {
                            // A network came online.
                            if ( packets[p].getByte(1).byteValue() == 2 )
                            {
                                MainCanvas.msnEnabled = true;
                            } 
                            else if ( packets[p].getByte(1).byteValue() == 4 )
                            {
                                MainCanvas.yahooEnabled = true;
                            } 
                            else if ( packets[p].getByte(1).byteValue() == 3 )
                            {
                                MainCanvas.aimEnabled = true;
                            }
                            break;
                        }
                        
                        // A network went offline.
                        if ( MainCanvas.msnEnabled && packets[p].getByte(1).byteValue() == 2 )
                        {
                            this.app.errorDialog = new MenuScreen(this.app, 21, "MSN", 0);
                            // Each network going offline filters the roster with its own code: 1
                            // for msn, 2 for yahoo and 3 for aim. The notice appears only if that
                            // network was enabled.
                            roster.filterByNetwork(1);
                            MainCanvas.msnEnabled = false;
                        } 
                        else if ( MainCanvas.yahooEnabled && packets[p].getByte(1).byteValue() == 4 )
                        {
                            this.app.errorDialog = new MenuScreen(this.app, 21, "Yahoo!", 0);
                            roster.filterByNetwork(2);
                            MainCanvas.yahooEnabled = false;
                        } 
                        else if ( MainCanvas.aimEnabled && packets[p].getByte(1).byteValue() == 3 )
                        {
                            this.app.errorDialog = new MenuScreen(this.app, 21, "AIM", 0);
                            roster.filterByNetwork(3);
                            MainCanvas.aimEnabled = false;
                        }
                        else
                        {
                            // A network that is not signed in has no notice to show.
                            break;
                        }
                        // The offline notice text is field 3. It is shown in the error dialog that
                        // the chosen branch created.
                        this.app.errorDialog.setText(packets[p].getString(3));
                        this.app.screenState = 21;
                        break;
                        
                    case 301:
                        
                        // Connection closed, show message on login screen.
                        rosterLoaded = false;
                        // No sequence check is made. run() builds this packet itself when a wait
                        // times out, and the server may also send it. Keep-alives stop until a new
                        // contact list completes.
                        this.app.progressDialog.stopProgress();
                        if ( this.socket != null )
                        {
                            this.socket.disconnect();
                            this.socket = null;
                            Client.connectionMode = MainCanvas.readSetting(10);
                        }
                        this.loggedIn = false;
                        this.app.showMessage(packets[p].getString(1), MainCanvas.pendingAction, "Error", -1, MainCanvas.screenId, 21);
                        
                        // Makes the canvas the current display again, so the message is visible
                        // whatever screen was up.
                        app.display.setCurrent(this.app);
                        this.responseReceived = true;
                        this.notify();
                        break;
                        
                    case 401:
                    {
                        if ( request != null && (packets[p].sequence == request.sequence || packets[p].sequence <= 0) )
                        {
                            // Field 2 is the group name and field 1 its id. A reply to addGroup
                            // inserts the group with the true flag and ends the wait. A matched
                            // reply to another request inserts the group only when indexOfGroup
                            // cannot find the id.
                            ContactGroup group = new ContactGroup(packets[p].getString(2), packets[p].getInt(1), false, 0);
                            if ( request != null && request.kind == 408 ) 
                            {
                                MainCanvas.screenId = 10;
                                this.app.screenState = 0;
                                this.app.progressDialog.stopProgress();
                                this.roster.insertEntry(new ItemHolder(group), true, false);
                                this.responseReceived = true;
                                this.notify();
                                break;
                            }
                            // Add the group only if it isn't listed yet.
                            if ( this.roster.indexOfGroup(group.id) == -1 )
                            {
                                this.roster.insertEntry(new ItemHolder(group), false, false);
                            }
                            break;
                        }
                        // A group that does not match the current request is inserted with the
                        // true flag and does not end any wait.
                        ContactGroup group = new ContactGroup(packets[p].getString(2), packets[p].getInt(1), false, 0);
                        this.roster.insertEntry(new ItemHolder(group), true, false);
                        break;
                    }
                        
                    case 402:
                    {
                        // Build a contact from the packet fields.
                        int typeSet = 0;
                        // Field 53 stores the contact id from field 1, which the replace step
                        // below looks up with indexOfContact. Field 54 stores the group id from
                        // field 2.
                        Profile contact = new Profile(null, 99, -1, 0);
                        contact.setField(53, new StringBuffer().append(packets[p].getInt(1)).toString());
                        if ( packets[p].getInt(2) != null )
                        {
                            contact.setField(54, new StringBuffer().append(packets[p].getInt(2)).toString());
                        }
                        if ( packets[p].getString(3) != null )
                        {
                            contact.setField(4, packets[p].getString(3));
                        }
                        if ( packets[p].getString(8) != null )
                        {
                            contact.setField(1, packets[p].getString(8));
                        }
                        if ( packets[p].getString(12) != null )
                        {
                            contact.setField(57, packets[p].getString(12));
                            // Field 69 is taken from the first account present, checked in the
                            // order username, msn, yahoo, aim. typeSet stops the later accounts
                            // from overwriting it.
                            contact.setField(58, new StringBuffer().append(packets[p].getByte(13).byteValue()).toString());
                            contact.setField(69, new StringBuffer().append(contact.presence).toString());
                            typeSet = 1;
                        }
                        if ( packets[p].getString(14) != null )
                        {
                            contact.setField(59, packets[p].getString(14));
                            // A missing presence byte is stored as 99. For example, field 14
                            // present and field 15 absent give "99" in field 60.
                            contact.setField(60, new StringBuffer().append(packets[p].getByte(15) != null ? (int) packets[p].getByte(15).byteValue() : 99).toString());
                            if ( typeSet == 0 )
                            {
                                contact.setField(69, new StringBuffer().append(contact.msnPresence).toString());
                                typeSet = 1;
                            }
                        }
                        if ( packets[p].getString(18) != null )
                        {
                            contact.setField(75, packets[p].getString(18));
                            contact.setField(76, new StringBuffer().append(packets[p].getByte(19) != null ? (int) packets[p].getByte(19).byteValue() : 99).toString());
                            if ( typeSet == 0 )
                            {
                                contact.setField(69, new StringBuffer().append(contact.yahooPresence).toString());
                                typeSet = 1;
                            }
                        }
                        if ( packets[p].getString(16) != null )
                        {
                            contact.setField(77, packets[p].getString(16));
                            contact.setField(78, new StringBuffer().append(packets[p].getByte(17) != null ? (int) packets[p].getByte(17).byteValue() : 99).toString());
                            if ( typeSet == 0 )
                            {
                                contact.setField(69, new StringBuffer().append(contact.aimPresence).toString());
                            }
                        }
                        // A contact that answers an add (405), update (407) or accept (413) is
                        // inserted with the true flag and ends the wait. An update first removes
                        // the selected contact, and an accept drops the head of requestQueue.
                        if ( request != null && (packets[p].sequence == request.sequence || packets[p].sequence <= 0)
                            && (request.kind == 405 || request.kind == 407 || request.kind == 413) )
                        {
                            if ( request.kind == 407 )
                            {
                                roster.removeEntry(new ItemHolder(app.selectedContact));
                            }
                            if ( request.kind == 413 )
                            {
                                synchronized( this.app.requestQueue )
                                {
                                    this.app.requestQueue.removeElementAt(0);
                                }
                            }
                            roster.insertEntry(new ItemHolder(contact), true, false);
                            MainCanvas.screenId = 10;
                            this.app.progressDialog.stopProgress();
                            this.app.screenState = 0;
                            this.responseReceived = true;
                            this.notify();
                            break;
                        }
                        // Replace any existing entry for this contact.
                        int index;
                        // A contact that answers no such request replaces any entry with the same
                        // id, so repeated list downloads do not make duplicates.
                        if ( (index = roster.indexOfContact(packets[p].getInt(1).intValue())) != -1 )
                        {
                            roster.removeEntry(ContactList3.getEntry(index));
                        }
                        roster.insertEntry(new ItemHolder(contact), false, false);
                        break;
                    }
                        
                    case 403:
                        
                        // Contact list complete.
                        if ( request != null && (packets[p].sequence == request.sequence || packets[p].sequence <= 0) )
                        {
                            // The end of the contact list resets the scroll to the top, clears the
                            // active chat and moves the login on.
                            this.app.progressDialog.stopProgress();
                            this.app.screenState = 0;
                            roster.setTopIndex(0);
                            handler.setActiveChat(-1);
                            app.advanceLogin(0);
                            // Setting 10 is written only when it is still -1, so the first mode
                            // that completes a login is kept and later fallbacks do not overwrite
                            // it.
                            if ( MainCanvas.readSetting(10) == -1 )
                            {
                                MainCanvas.writeSetting(10, Client.connectionMode);
                            }
                            // Turns on the keep-alive branch in run().
                            rosterLoaded = true;
                            this.responseReceived = true;
                            this.notify();
                        }
                        break;
                        
                    case 404:
                        
                        // Missing bytes are passed as -1. The arguments go in the order fields 2,
                        // 3, 5, 4.
                        this.roster.updateStatusIcons( packets[p].getInt(1).intValue(),
                            (packets[p].getByte(2) != null ? (int) packets[p].getByte(2).byteValue() : -1),
                            (packets[p].getByte(3) != null ? (int) packets[p].getByte(3).byteValue() : -1),
                            (packets[p].getByte(5) != null ? (int) packets[p].getByte(5).byteValue() : -1),
                            (packets[p].getByte(4) != null ? (int) packets[p].getByte(4).byteValue() : -1) );
                        break;
                    
                    case 412:
                        // Adds field 1 as a pending name at the tail of the queue. A successful
                        // 413 or 414 reply later removes the head.
                        synchronized( this.app.requestQueue ) 
                        {
                            this.app.requestQueue.addElement( packets[p].getString(1) );
                        }
                        break;
                      
                    case 416:
                    {
                        this.app.progressDialog.stopProgress();
                        // The list in field 2 is split on ';', and each name is expected to end
                        // with ';'. For example, "ann;bob;" gives the items "ann" and "bob". An
                        // absent field gives an empty menu and the "empty" message.
                        this.app.activeMenu = new MenuScreen(this.app, 34, "Blocked Users", 29);
                        
                        // Add all user names as menu items.
                        int end;
                        for ( int start = 0; packets[p].getString(2) != null && start < packets[p].getString(2).length(); start = end + 1 ) {
                            end = packets[p].getString(2).indexOf( ";", start );
                            this.app.activeMenu.addItem( -1, packets[p].getString(2).substring(start, end), (byte)1, null, -1 );
                        }
                        
                        if ( this.app.activeMenu.getItemCount() == 0 )
                        {
                            this.app.showMessage("Your block list is empty.", MainCanvas.pendingAction, "Error", 3, MainCanvas.screenId, 21);
                        } else {
                            this.app.screenState = 34;
                        }
                        
                        this.responseReceived = true;
                        this.notify();
                        break;
                    }
                        
                    case 500:
                        
                        // Incoming message.
                        if ( packets[p].getByte(3).byteValue() != 3 && packets[p].getByte(3).byteValue() != 2 )
                        {
                            // Chat types 2 and 3 are delivered as group or room messages with
                            // field 4 as the room, and no contact id. Any other type goes to a
                            // private chat, using the field 5 contact id when present and the
                            // sender name from field 2.
                            this.handler.deliverMessage( 1, (packets[p].getInt(5) != null ? packets[p].getInt(5).intValue() : -1), packets[p].getString(8),
                                packets[p].getByte(1).byteValue(), packets[p].getString(2), packets[p].getString(2), packets[p].getByte(3).byteValue(), null );
                            break;
                        }
                        this.handler.deliverMessage( 1, -1, packets[p].getString(8), packets[p].getByte(1).byteValue(), null,
                            packets[p].getString(2), packets[p].getByte(3).byteValue(), packets[p].getString(4) );
                        break;
                        
                    case 701:
                        
                        // A room entry adds "(field 4/field 3)" as its label. For example, 5 and
                        // 20 give "(5/20)".
                        if ( request != null && (packets[p].sequence == request.sequence || packets[p].sequence <= 0) )
                        {
                            // Save the room until the list is complete.
                            if ( request.kind == 700 && request.getString(3) != null )
                            {
                                // In recent-rooms mode the whole packet is kept until 702 arrives,
                                // and the menu is built then.
                                this.app.chatRooms.addElement(packets[p]);
                                break;
                            }
                            // A new menu is made only when none of type 7 exists. requestRooms
                            // clears activeMenu beforehand, so each listing starts fresh.
                            if ( this.app.activeMenu == null || this.app.activeMenu.menuType != 7 ) 
                            {
                                this.app.activeMenu = new MenuScreen(this.app, 7, "Chat Rooms", 0);
                            }
                            this.app.activeMenu.addItem(0, packets[p].getString(1), (byte)1, new StringBuffer("(").append(packets[p].getInt(4)).append("/").append(packets[p].getInt(3)).append(")").toString(), -1);
                        }
                        break;
                        
                    case 702:
                        
                        // End of the chat room list.
                        if ( request != null && (packets[p].sequence == request.sequence || packets[p].sequence <= 0) )
                        {
                            // Field 1 is the total page count, and field 2, when present, is an
                            // info text shown on top.
                            this.app.progressDialog.stopProgress();
                            if ( request.kind == 700 && request.getString(3) != null )
                            {
                                
                                // In recent-rooms mode the menu is rebuilt from app.chatRooms,
                                // followed by a separator and actions 1, 2 and 3.
                                this.app.activeMenu = new MenuScreen(this.app, 7, "Chat Rooms", 10);
                                
                                for ( int i = 0; i < this.app.chatRooms.size(); i++ )
                                {
                                    Packet ro = (Packet) this.app.chatRooms.elementAt(i);
                                    this.app.activeMenu.addItem(0, ro.getString(1), (byte)1, new StringBuffer("(").append(ro.getInt(4)).append("/").append(ro.getInt(3)).append(")").toString(), -1);
                                }
                                this.app.activeMenu.addItem(-1, null, (byte)1, null, -1);
                                this.app.activeMenu.addItem(-1, "More Rooms", (byte)1, null, 1);
                                this.app.activeMenu.addItem(-1, "Search", (byte)1, null, 2);
                                this.app.activeMenu.addItem(-1, "Create Room", (byte)1, null, 3);
                                
                            } 
                            else 
                            {
                                // With nothing listed, the message is shown and the method returns
                                // at once, so any later packets in this batch are not processed.
                                if ( this.app.activeMenu == null || this.app.activeMenu.getItemCount() == 0 ) 
                                {
                                    
                                    this.app.showMessage("No chat rooms found.", MainCanvas.pendingAction, "Error", 7, MainCanvas.screenId, 21);
                                    app.repaint();
                                    this.responseReceived = true;
                                    this.notify();
                                    return;
                                }
                                // For example, roomPage 2 with field 1 equal to 3 gives the title
                                // "Chat Rooms (2/3)".
                                this.app.activeMenu.title = new StringBuffer("Chat Rooms (").append(this.app.roomPage).append("/").append(packets[p].getByte(1).byteValue()).append(")").toString();
                                // A separator is added only when Next or Previous follows. For
                                // example, page 2 of 3 shows both, and page 1 of 1 shows neither.
                                if ( this.app.roomPage < packets[p].getByte(1).byteValue() || this.app.roomPage > 1 ) 
                                {
                                    this.app.activeMenu.addItem(-1, null, (byte)1, null, -1);
                                }
                                
                                if ( this.app.roomPage < packets[p].getByte(1).byteValue() ) 
                                {
                                    this.app.activeMenu.addItem(-1, "Next", (byte)1, null, 4);
                                }
                                if ( this.app.roomPage > 1 ) 
                                {
                                    this.app.activeMenu.addItem(-1, "Previous", (this.app.roomPage == 1 ? (byte)2 : (byte)1), null, 5);
                                }
                            }
                            // Both kinds of listing end on screen 10 in state 7.
                            MainCanvas.screenId = 10;
                            this.app.screenState = 7;
                            if ( packets[p].getString(2) != null )
                            {
                                this.app.showMessage(packets[p].getString(2), 43, "Info", this.app.screenState, MainCanvas.screenId, 20);
                            }
                            this.responseReceived = true;
                            this.notify();
                        }
                        
                        break;
                        
                    case 708:
                    case 755:
                    {
                        // pendingAction 39, 40, 41 or 42 picks the menu to build: kick, list,
                        // private chat or add to contacts. The menu is built once per packet.
                        this.app.progressDialog.stopProgress();
                        int start = 0;
                        if ( MainCanvas.pendingAction == 39 ) 
                        {
                            this.app.activeMenu = new MenuScreen(this.app, 30, "Kick User", 0);
                            this.app.screenState = 30;
                        } 
                        else if ( MainCanvas.pendingAction == 40 ) 
                        {
                            this.app.activeMenu = new MenuScreen(this.app, 33, "List Users", 0);
                            this.app.screenState = 33;
                        } 
                        else if ( MainCanvas.pendingAction == 41 ) 
                        {
                            this.app.activeMenu = new MenuScreen(this.app, 31, "Private Chat", 0);
                            this.app.screenState = 31;
                        } 
                        else if ( MainCanvas.pendingAction == 42 ) 
                        {
                            this.app.activeMenu = new MenuScreen(this.app, 35, "Add to Contact List", 0);
                            this.app.screenState = 35;
                        }
                        
                        // Add all user names as menu items, marking admins.
                        int end;
                        for ( ; packets[p].getString(2) != null && start < packets[p].getString(2).length(); start = end + 1 ) 
                        {
                            end = packets[p].getString(2).indexOf(";", start);
                            // In the add-to-contacts menu (state 35) the user's own name,
                            // creds[0], is left out. Every other menu shows all names.
                            if ( !packets[p].getString(2).substring(start, end).equals(creds[0]) || this.app.screenState != 35 )
                            {
                                // Both the admin list and the name are wrapped in ';', so only
                                // whole names match. For example, with admins "amy;bo" the text
                                // ";amy;bo;" contains ";bo;", so "bo" is marked (Admin) and "bob"
                                // is not.
                                if ( new StringBuffer(";").append(packets[p].getString(3)).append(";").toString().indexOf(new StringBuffer(";").append(packets[p].getString(2).substring(start, end)).append(";").toString()) != -1 ) 
                                {
                                    this.app.activeMenu.addItem(-1, packets[p].getString(2).substring(start, end), (byte)1, "(Admin)", -1);
                                } 
                                else 
                                {
                                    this.app.activeMenu.addItem(-1, packets[p].getString(2).substring(start, end), (byte)1, null, -1);
                                }
                            }
                        }
                        // In state 35, a menu with one item or fewer counts as empty. In state 31,
                        // two input rows are added for typing a username.
                        if ( this.app.screenState == 35 && this.app.activeMenu.getItemCount() <= 1 ) 
                        {
                            this.app.showMessage("The chat room is empty.", MainCanvas.pendingAction, "Error", 0, MainCanvas.screenId, 21);
                        } else if ( this.app.screenState == 31 ) 
                        {
                            this.app.activeMenu.addInput(-1, 0, "Enter Username", (byte)1);
                            this.app.activeMenu.addInput(-1, 1, null, (byte)1);
                        }
                        this.responseReceived = true;
                        this.notify();
                        break;
                    }
                        
                    case 750:
                        
                        // Only a reply to the user's own 751 invite ends the wait. It converts
                        // with no second argument. Any other 750 packet converts using its field
                        // 2.
                        if ( request != null && request.kind == 751 && (packets[p].sequence == request.sequence || packets[p].sequence <= 0) )
                        {
                            this.app.progressDialog.stopProgress();
                            this.handler.convertToGroupChat( packets[p].getString(1), null );
                            
                            this.responseReceived = true;
                            this.notify();
                        } 
                        else 
                        {
                            this.handler.convertToGroupChat( packets[p].getString(1), packets[p].getString(2) );
                        }
                        
                        this.app.screenState = 0;
                        break;
                        
                    case 902:
                        
                        // The balance text in field 1 is stored in MainCanvas.balanceText and
                        // shown on screen 20.
                        if ( request != null && (packets[p].sequence == request.sequence || packets[p].sequence <= 0) )
                        {
                            this.app.progressDialog.stopProgress();
                            MainCanvas.balanceText = packets[p].getString(1);
                            this.app.currentForm = new FormScreen(this.app, "My Balance", 20, packets[p].getString(1));
                            MainCanvas.screenId = 20;
                            this.app.screenState = 0;
                            this.responseReceived = true;
                            this.notify();
                        }
                        break;
                        
                    case 906:
                        
                        if ( request != null && (packets[p].sequence == request.sequence || packets[p].sequence <= 0) )
                        {
                            
                            // The whole packet is kept as app.imAccount, and saveImDetails later
                            // copies fields from it. A setup form with filled credentials is built
                            // only when both the username and password fields of the selected
                            // network are present.
                            this.app.imAccount = packets[p];
                            
                            // Show the setup form for the selected network.
                            if ( app.imNetwork == 85 )
                            {
                                if ( (packets[p].getString( 15 ) != null) && (packets[p].getString( 16 ) != null) )
                                {
                                    this.app.currentForm = new FormScreen(this.app, "MSN Setup", 22, "MSN");
                                    this.app.currentForm.fillCredentials( packets[p].getString( 15 ), packets[p].getString( 16 ) );
                                }
                            } 
                            else if ( app.imNetwork == 86 )
                            {
                                if ( (packets[p].getString( 18 ) != null) && (packets[p].getString( 19 ) != null) )
                                {
                                    this.app.currentForm = new FormScreen(this.app, "Yahoo! Setup", 22, "Yahoo!");
                                    this.app.currentForm.fillCredentials( packets[p].getString( 18 ), packets[p].getString( 19 ) );
                                }
                            } 
                            else if ( app.imNetwork == 87 && packets[p].getString( 21 ) != null && packets[p].getString( 22 ) != null )
                            {
                                this.app.currentForm = new FormScreen(this.app, "AIM Setup", 22, "AIM");
                                this.app.currentForm.fillCredentials( packets[p].getString( 21 ), packets[p].getString( 22 ) );
                            }
                            
                            // Screen 22 is set even when no new form was built above.
                            MainCanvas.screenId = 22;
                            this.app.screenState = 0;
                            this.responseReceived = true;
                            this.notify();
                        }
                        break;
                        
                    // Unknown packet kinds are ignored and do not end the wait.
                    default:
                        break;
                }
            }
        }
        else if ( request != null )
        {
            // No packets received for a request: notify user of error.
            this.app.progressDialog.stopProgress();
            // In HTTP mode run() passes a null result straight here, so a pending request ends in
            // this message. An HTTP keep-alive has no current request, so nothing is shown.
            // responseReceived is not set on this path.
            app.showMessage( "Connection Error. Please go to http://wap.example to resolve the problem Unexpected response.", MainCanvas.pendingAction, "Error", app.progressDialog.returnState, MainCanvas.screenId, 21 );
        }
        // Repaints after every batch, except when the 702 path or the 300 path returns early.
        app.repaint();
    }
    
    // Display an error if the connection fails.
    public final void handleDisconnect(String e)
    {
        
        // The exception text is appended to the fixed message, and the dialog goes back to state
        // -1 on the current screen.
        app.showMessage("Unexpected disconnection. Please reconnect." + e, MainCanvas.pendingAction, "Error", -1, MainCanvas.screenId, 21);
        
        // The socket is dropped and the saved mode restored only after a login. Before login the
        // connection is kept.
        if ( loggedIn )
        {
            if ( socket != null )
            {
                socket.disconnect();
                socket = null;
                Client.connectionMode = MainCanvas.readSetting(10);
            }
            loggedIn = false;
        }
        app.repaint();
    }
    
    /**
     * Loops without end: it takes a request or a keep-alive, sends it, then either handles the
     * replies at once or waits for another thread to hand them to handleResponses or cancel.
     */
    public final void run()
    {
        Packet request;
        // Counts loop passes that reach a send, and gives the sequence numbers. For tick 0 through
        // 32766 the sequence is 1 through 32767.
        short tick = 0;
        // Starts at 0, so the first keep-alive can go out as soon as the contact list is loaded.
        long time = 0L;
        
        // Repeat indefinitely
        while (true) 
        {
            
            // Request to be sent?  If not, wait for one.
            synchronized(pending) 
            {
                // With nothing queued, run() polls once a second until the roster is loaded and
                // the interval since the last send has passed.
                if(pending.isEmpty()) 
                {
                    // No requests queued. Send periodic keep-alives.
                    final int interval = (Client.connectionMode == Client.HTTP) ? 5000 : 60000;
                    // The interval is 5000 ms over HTTP and 60000 ms over a socket. For example,
                    // over a socket with the last send at t=0, the loop keeps waiting up to
                    // t=60000 and sends a keep-alive at the first check after that.
                    if((!rosterLoaded) || (System.currentTimeMillis() - time <= interval)) 
                    {
                        // Keep waiting for more incoming requests.
                        try {
                            pending.wait(1000L);
                        } catch(Exception e) {}
                        continue;
                    } 
                    else if (Client.connectionMode == Client.HTTP) 
                    {
                        // An HTTP keep-alive sends no packet. Replies that come back are read with
                        // currentRequest null, so only handlers that do not need a request act on
                        // them.
                        currentRequest = null;
                    } 
                    else if ( Client.connectionMode == Client.TCP ) 
                    {
                        // A socket keep-alive is a type 2 packet with its own sequence number, so
                        // its reply can be matched like any other.
                        currentRequest = new Packet( (short)2 );
                        currentRequest.sequence = (short) ((tick % 32767) + 1);
                    }
                } 
                else 
                {
                    // The oldest queued packet is taken and stamped. It is removed while the
                    // pending lock is still held.
                    currentRequest = (Packet) pending.firstElement();
                    currentRequest.sequence = (short) ((tick % 32767) + 1);
                    pending.removeElementAt(0);
                }
            }
            
            // Reset necessary flags.
            this.responseReceived = false;
            
            // Send request, and process server response, if any.
            try {
                // responseReceived was cleared just before this, so a flag left over from an
                // earlier reply cannot end this wait. A false result is turned into an exception
                // and reported as a failure packet below.
                if(! ensureConnected()) 
                {
                    throw new Exception("Connection Error. Please go to http://wap.example to resolve the problem");
                }
                // Holding this monitor while sending keeps handleResponses from running in
                // between. wait then releases it so another thread can deliver the answer.
                synchronized(this) 
                {
                    final Packet[] responses = socket.sendRequest(currentRequest);
                    // Marks the time of the last send, which the keep-alive interval is measured
                    // from.
                    time = System.currentTimeMillis();
                    // A socket send that returns null means the replies arrive later. Any other
                    // result, including null over HTTP, is handled at once.
                    if((Client.connectionMode == Client.TCP) && (responses == null)) 
                    {
                        
                        // Wait for the responses to arrive.
                        try {
                            // A 400 request waits 90 seconds and every other request waits 60
                            // seconds. handleResponses or cancel can end the wait early with
                            // notify.
                            if (this.currentRequest.kind == 400) {
                                // Contact list requests wait for 90 seconds.
                                this.wait(90000L);
                            } else {
                                this.wait(60000L);
                            }
                        } catch (Exception e) {}
                        
                        // If no answer came in time, a made-up 301 packet is processed, which
                        // disconnects the session and shows the message.
                        if (!this.responseReceived)
                        {
                            // Failed to receive a response in time, assume disconnected.
                            request = new Packet( (short)301 );
                            // The request kind is appended to the text. For example, a timed-out
                            // 400 request gives "...Please reconnect.400".
                            request.addItem(new DataItem(1, "Connection to server is lost. Please reconnect." + this.currentRequest.kind));
                            try {
                                handleResponses(new Packet[] {request});
                            }
                            catch(Exception e) 
                            {
                                this.handleDisconnect(e.toString());
                            }
                        }
                    } 
                    else 
                    {
                        // Handle the received responses, if any.
                        try {
                            // If handling throws, the error goes to handleDisconnect instead of
                            // stopping the thread.
                            handleResponses(responses);
                        }
                        catch(Exception e) 
                        {
                            this.handleDisconnect(e.toString());
                        }
                    }
                }
            }
            catch(Exception e) 
            {
                
                // Error in sending; report it as a failure response.
                request = new Packet( (short)0 );
                // The exception message goes in field 2, where the type 0 handler reads the
                // server's reason. The current request then gets its normal failure handling.
                request.addItem(new DataItem(2, e.getMessage()));
                try {
                    handleResponses(new Packet[] {request});
                } catch(Exception e1) {
                    this.handleDisconnect(e.toString());
                }
                
            }
            
            // Also counts passes whose send failed, so each attempt gets a new sequence number.
            tick++;
            
        }
        
    }
    
    /**
     * Does the same two steps as the static initializer: registers under "bo" and resets creds to
     * an empty two-slot array.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bo");
        creds = new String[2];
    }
    
    /**
     * After this creds is null. staticClinitSuperClone or loadCredentials must run again before
     * anything reads creds[0] or creds[1].
     */
    public static void staticSuperCleaningRoutine()
    {
        creds = null;
    }
}
