/*
 * Runs the main user interface of a MIDP chat client on one Canvas. Each frame shows either the
 * framed contact list or chat, or a form or popup, with at most one list menu drawn over it; the
 * soft-key commands are rebuilt on every paint. Two numbers steer everything: screenState picks
 * the full screen, and menuState picks the overlay through currentMenu. The static pendingAction
 * records what the next Continue, Send or Back should do. commandAction turns commands into state
 * changes and ProtocolClient requests, most of them behind a progress overlay. Settings and recent
 * rooms persist as decimal or plain text in small record stores, and a background thread blinks
 * the header while busyCount is above zero.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.projectgoth.Roshan.MainApp;
import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * Serves as the app's main Canvas, as the CommandListener for its own commands and for every
 * TextBox it opens, and as the Runnable behind the animator thread.
 */
public final class MainCanvas3 extends Canvas implements CommandListener, Runnable, PublicKeys {

    /**
     * Screen size is read once in the constructor; the header, chat and menu positions used by
     * paint are all derived from it.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Header strip height is fontHeight + 4, and chatHeight is the rest of the screen below it.
     * Example: a 208-pixel-high screen with fontHeight 14 gives headerHeight 18 and chatHeight
     * 190.
     */
    public static int headerHeight;
    public static int chatHeight;
    /**
     * Queue of incoming contact requests. Allow, Reject and Finish only ever use the first
     * element. paint opens the request popup only while the contact list or a chat is on screen.
     */
    public Vector pendingRequests = new Vector();
    private MainApp app;
    /**
     * Holds the open chats. Its selected index is -1 while the contact list is shown, and paint
     * and the key handler use that to choose between list and chat.
     */
    public ChatController3 chatView = null;
    private ContactList contactList = null;
    /**
     * Form for the current screenState. paint rebuilds it whenever its screenType no longer
     * matches screenState, so setting it to null forces a fresh, empty form.
     */
    public InfoScreen screen = null;
    /**
     * Separate screen for the popup states (1, 8, 12, 18, 26, 28, 35, 37, 39). Because it is
     * separate, closing a popup can return to the form in screen with its entered values intact.
     */
    public InfoScreen popupScreen = null;
    /**
     * Group and contact picked by the last menu action. Later steps such as delete, rename, move
     * to group, update details and the chat-type menu read their ids and fields from here.
     */
    public ContactGroup3 currentGroup;
    public ContactDetails currentContact;
    /**
     * Room list as received, one Packet2 per room. showChatRooms shows field 1 as the name and
     * field 4 over field 3 as "(a/b)".
     */
    public Vector chatRooms = new Vector();
    /**
     * Room page number. showChatRooms resets it to 1, and the tag 4 and tag 5 room entries move it
     * one step up or down before each request.
     */
    public int roomPage;
    /**
     * Search text from the room-search form. Paging requests reuse it so later pages stay
     * filtered. It is set to null whenever the full list or the create form is opened.
     */
    private String roomFilter;
    /**
     * Login and IM progress marker. It is 0 while login asks for IM setup, 1 while connect() walks
     * through the IMs, 2 when reached from the IM menu, 3 while removing an IM, and 4 once no more
     * IM connects are pending. Back on the setup form and on an error dialog both branch on it.
     */
    public int connectStep;
    /**
     * Background thread running run(), started last in the constructor.
     */
    private Thread animator;
    /**
     * Icons keyed by Integer index 0 to 40. Index 40 is loaded from its own image in the
     * constructor; getIcon cuts the others on first use and keeps them here.
     */
    public static Hashtable iconCache;
    /**
     * busy is true while busyCount is above zero. beginBusy and endBusy update both under the
     * canvas lock, and run() reads busy to choose between blinking and waiting.
     */
    public boolean busy;
    public int busyCount;
    /**
     * Flipped by run() on each 750 ms tick while busy, and each flip is followed by a repaint of
     * the header strip only.
     */
    public boolean blinkOn;
    /**
     * Current IM protocol code, 85, 86 or 87. It picks the titles, the setting numbers (4, 5, 7),
     * the imAccount field groups (15-17, 18-20, 21-23) and the request values (2, 4, 3) used for
     * sign-in and sign-out.
     */
    public int protocol;
    /**
     * Which overlay menu is up. 0 means none, and currentMenu maps each positive value to a
     * ListMenu. While it is above 0, paint gives the soft keys to the menu, and Back and Continue
     * act on the menu before the screen. A value of -1 makes Back from a form go to the login
     * form.
     */
    public int menuState;
    /**
     * Static record of what the next Continue, Send or Back means. It is set before a text box or
     * confirm dialog opens and read when the reply command arrives. Example: Send SMS sets 1, the
     * message box's Continue changes it to 2, and the number box's Continue sends.
     */
    public static int pendingAction;
    /**
     * The TextBox shown now or most recently. commandAction tells text-box commands from canvas
     * commands by comparing display.getCurrent() with it. Later steps still read its string after
     * the canvas is back in front.
     */
    private TextBox textBox;
    public FakeDisplay display;
    public static int borderWidth;
    /**
     * Scratch text carried between steps. It holds the SMS body in the SMS flow, the mobile number
     * while adding a contact by number, and the username while adding by username. The call-back
     * confirmation also sends it.
     */
    public static String smsText;
    /**
     * Read only when the call confirmation (pendingAction 29) is continued, together with smsText.
     */
    public static String callbackNumber;
    /**
     * Flag with two uses. After Make Call or Send SMS meets an inactive account, it makes the
     * activation form return to the contact list instead of going on with the login chain. While
     * adding or accepting a contact, it carries the add-to-list or share choice into the request.
     */
    private static boolean activatePending;
    /**
     * Share-mobile choice read from the contact request popup and sent with the accept request.
     */
    private static boolean shareMobile;
    /**
     * The user's own number, filled into the Origin Number field of the call form.
     */
    public static String originNumber;
    /**
     * Gates Make Call and Send SMS, and login step 1. While it is false, those routes lead to the
     * activation form (41).
     */
    public static boolean accountActive;
    /**
     * The enabled flags decide which IM entries the Chat menu offers for a contact. The *Saved
     * flags say whether details exist for each IM; loadSetting copies them into a setting's store
     * the first time it reads an empty one.
     */
    public static boolean msnEnabled;
    public static boolean yahooEnabled;
    public static boolean aimEnabled;
    public static boolean msnSaved;
    public static boolean yahooSaved;
    public static boolean aimSaved;
    /**
     * Sent with each IM sign-in request, and set from the show-offline checkbox when a form is
     * submitted.
     */
    public static boolean showOffline;
    /**
     * Shown as a dialog at login step 2. Continuing that dialog clears it and resumes at step 3.
     */
    public static String announcement;
    /**
     * One-shot info text. paint shows it as an info dialog the next time the canvas, not a text
     * box, is in front, then clears it.
     */
    public static String infoText;
    public static String pendingError;
    public static String pendingNotice;
    /**
     * Static number of the full screen. 10 is the contact list and 6 an open chat, both painted
     * inside the frame. The nine popup states paint popupScreen, and every other value is a form
     * in screen.
     */
    public static int screenState;
    public static String blankText;
    /**
     * IM account packet (type 906) that collects each IM's login fields before sendImAccounts.
     * While it is null, Add/Edit IM requests the details first instead of opening the setup form.
     */
    public Packet2 imAccount;
    private Command cmdClose;
    private Command cmdMenu;
    private Command cmdWrite;
    private Command cmdBack;
    private Command cmdSelect;
    private Command cmdContinue;
    private Command cmdSend;
    private Command cmdEdit;
    private Command cmdFinish;
    private Command cmdExit;
    /**
     * Command that the FIRE key triggers. paint and showTextInput keep it in step with the primary
     * soft key.
     */
    private Command currentCommand;
    private Command cmdUnblock;
    /**
     * Command with a single-space label that fills a soft-key slot. commandAction returns at once
     * when it arrives.
     */
    private Command cmdBlank;
    /**
     * Fixed menus built once in the constructor. Item 0 of menuMain and menuContacts is rewritten
     * each time they open, and the settings items are rewritten after toggles. menuGroups is
     * rebuilt by showGroupPicker each time.
     */
    private ListMenu menuMain;
    private ListMenu menuContacts;
    private ListMenu menuSettings;
    private ListMenu menuGroups;
    private ListMenu menuRooms;
    /**
     * dialog is the yes/no confirmation (menuState 22). errorMenu, infoMenu and progressMenu back
     * states 21, 20 and 23. Each menu keeps a returnState that Back restores.
     */
    public ListMenu dialog;
    public ListMenu activeMenu;
    public ListMenu progressMenu;
    public ListMenu errorMenu;
    public ListMenu infoMenu;
    /**
     * Label of the transfer amount field. Both the form and the validation loop match against this
     * one value, so they stay in step.
     */
    public static String amountLabel;
    private ProtocolClient networkClient;
    /**
     * A 1x1 offscreen Graphics used only to measure fonts before any real paint happens.
     */
    public static Graphics measureGraphics;
    public int fontHeight;

    static {
        // Sets the static defaults. staticClinitSuperClone repeats exactly these steps, so the two
        // must change together.
        MultiME.classLoaded("w");
        msnEnabled = false;
        yahooEnabled = false;
        aimEnabled = false;
        msnSaved = false;
        yahooSaved = false;
        aimSaved = false;
        showOffline = false;
        announcement = null;
        infoText = null;
        pendingError = null;
        pendingNotice = null;
        iconCache = new Hashtable();
        pendingAction = 0;
        // Width of the frame drawn around the list and chat area, and of the inset on each side.
        borderWidth = 2;
        smsText = "";
        callbackNumber = "";
        activatePending = false;
        shareMobile = false;
        blankText = "";
        amountLabel = "Amount (AUD$)";
        measureGraphics = Image.createImage(1, 1).getGraphics();
    }

    /**
     * Builds the UI in a fixed order: layout sizes from the font first, then the views, commands,
     * menus and network client, then the first screen, and the animator thread last. This way
     * run() starts with every field it reads already set.
     */
    public MainCanvas3(MainApp app) {
        roomPage = 1;
        connectStep = 0;
        busy = false;
        busyCount = 0;
        blinkOn = false;
        protocol = 1;
        menuState = 0;
        imAccount = null;
        progressMenu = null;
        errorMenu = null;
        infoMenu = null;
        fontHeight = 0;
        this.app = app;
        // Size is read before the font is measured, because the header and chat heights depend on
        // both.
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Font metrics come from the small proportional font set on the shared measuring Graphics.
        measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        fontHeight = textHeight(measureGraphics);
        headerHeight = fontHeight + 4;
        chatHeight = screenHeight - headerHeight;
        // The list must exist before the chat controller, which is given it.
        contactList = new ContactList(this);
        chatView = new ChatController3(this, contactList);
        // Each command object is created once and reused. commandAction and paint compare commands
        // by identity, so none of them may be recreated later.
        cmdSend = new Command("Send", Command.OK, 1);
        cmdMenu = new Command("Menu", Command.OK, 1);
        cmdSelect = new Command("Select", Command.OK, 1);
        cmdEdit = new Command("Edit", Command.OK, 1);
        cmdContinue = new Command("Continue", Command.OK, 1);
        cmdFinish = new Command("Finish", Command.OK, 1);
        cmdUnblock = new Command("Unblock", Command.OK, 1);
        cmdBlank = new Command(" ", Command.OK, 1);
        cmdWrite = new Command("Write", Command.BACK, 1);
        cmdClose = new Command("Close", Command.BACK, 1);
        cmdBack = new Command("Back", Command.BACK, 1);
        cmdExit = new Command("Exit", Command.BACK, 1);
        setCommandListener(this);
        display = FakeDisplay.getDisplay(app);
        try {
            // Icon 40 is the one index getIcon never cuts from the grid, so this load is its only
            // source. If loading fails, the entry stays absent and getIcon(40) returns null.
            iconCache.put(new Integer(40), MultiME.createImage("/k.png", "w"));
        } catch (Exception _ex) {
        }
        // Menu for a contact row (menuState 1). Null texts are separator rows. Select routes these
        // items by their text, so each label must match a string tested in commandAction.
        menuMain = new ListMenu(this, 1, "Menu", 0);
        menuMain.addItem(-1, "Chat", (byte) 1, null, -1);
        menuMain.addItem(-1, null, (byte) 1, null, -1);
        menuMain.addItem(-1, "Make Call", (byte) 1, null, -1);
        menuMain.addItem(-1, "Send SMS", (byte) 1, null, -1);
        menuMain.addItem(-1, "Add Contact", (byte) 1, null, -1);
        menuMain.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        menuMain.addItem(-1, null, (byte) 1, null, -1);
        menuMain.addItem(-1, "My Account", (byte) 1, null, -1);
        menuMain.addItem(-1, "Other IM", (byte) 1, null, -1);
        menuMain.addItem(-1, "View Details", (byte) 1, null, -1);
        menuMain.addItem(-1, "Delete Contact", (byte) 1, null, -1);
        menuMain.addItem(-1, "Move to Group", (byte) 1, null, -1);
        menuMain.addItem(-1, null, (byte) 1, null, -1);
        menuMain.addItem(-1, "Add Group", (byte) 1, null, -1);
        menuMain.addItem(-1, "Set Presence", (byte) 1, null, -1);
        menuMain.addItem(-1, "Settings", (byte) 1, null, -1);
        menuMain.addItem(-1, "Exit", (byte) 1, null, -1);
        // Menu for a group row (menuState 2). Item 0 is set to Expand or Collapse each time the
        // menu opens.
        menuContacts = new ListMenu(this, 2, "Menu", 0);
        menuContacts.addItem(-1, "Collapse", (byte) 1, null, -1);
        menuContacts.addItem(-1, null, (byte) 1, null, -1);
        menuContacts.addItem(-1, "Make Call", (byte) 1, null, -1);
        menuContacts.addItem(-1, "Send SMS", (byte) 1, null, -1);
        menuContacts.addItem(-1, "Add Contact", (byte) 1, null, -1);
        menuContacts.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        menuContacts.addItem(-1, null, (byte) 1, null, -1);
        menuContacts.addItem(-1, "My Account", (byte) 1, null, -1);
        menuContacts.addItem(-1, "Other IM", (byte) 1, null, -1);
        menuContacts.addItem(-1, "Rename Group", (byte) 1, null, -1);
        menuContacts.addItem(-1, "Delete Group", (byte) 1, null, -1);
        menuContacts.addItem(-1, null, (byte) 1, null, -1);
        menuContacts.addItem(-1, "Add Group", (byte) 1, null, -1);
        menuContacts.addItem(-1, "Set Presence", (byte) 1, null, -1);
        menuContacts.addItem(-1, "Settings", (byte) 1, null, -1);
        menuContacts.addItem(-1, "Exit", (byte) 1, null, -1);
        // Menu for the chat-rooms row (menuState 10).
        menuRooms = new ListMenu(this, 10, "Menu", 0);
        menuRooms.addItem(-1, "Open Chat Rooms", (byte) 1, null, -1);
        menuRooms.addItem(-1, null, (byte) 1, null, -1);
        menuRooms.addItem(-1, "Make Call", (byte) 1, null, -1);
        menuRooms.addItem(-1, "Send SMS", (byte) 1, null, -1);
        menuRooms.addItem(-1, "Add Contact", (byte) 1, null, -1);
        menuRooms.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        menuRooms.addItem(-1, null, (byte) 1, null, -1);
        menuRooms.addItem(-1, "My Account", (byte) 1, null, -1);
        menuRooms.addItem(-1, "Other IM", (byte) 1, null, -1);
        menuRooms.addItem(-1, null, (byte) 1, null, -1);
        menuRooms.addItem(-1, "Add Group", (byte) 1, null, -1);
        menuRooms.addItem(-1, "Set Presence", (byte) 1, null, -1);
        menuRooms.addItem(-1, "Settings", (byte) 1, null, -1);
        menuRooms.addItem(-1, "Exit", (byte) 1, null, -1);
        // Settings menu (menuState 3). A toggle shows ON only when its stored value is exactly 1.
        // Current Conn. uses type 2, the type the code uses for disabled entries, and its value is
        // refreshed each time Settings opens.
        menuSettings = new ListMenu(this, 3, "Settings", 0);
        menuSettings.addItem(-1, "Save Password", (byte) 1, loadSetting(1) != 1 ? "OFF" : "ON", -1);
        menuSettings.addItem(-1, "Sound", (byte) 1, loadSetting(2) != 1 ? "OFF" : "ON", -1);
        menuSettings.addItem(-1, "Blocked Users", (byte) 1, null, -1);
        menuSettings.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
        menuSettings.addItem(-1, "About mig33", (byte) 1, null, -1);
        // The network client is started before the first screen is chosen, so it is already
        // running when a login is submitted.
        networkClient = new ProtocolClient(this, app, contactList, chatView);
        networkClient.start();
        // Stored credentials decide the first screen. With credentials, it is the login form (15)
        // with the username filled in and the password added only when setting 1 is non-zero;
        // without them, it is the start form (42).
        if (ProtocolClient.loadCredentials()) {
            screen = new InfoScreen(this, "mig33", 15, null);
            screen.setLoginFields(ProtocolClient.loginData[0], loadSetting(1) == 0 ? null : ProtocolClient.loginData[1]);
            screenState = 15;
        } else {
            screen = new InfoScreen(this, "mig33", 42, null);
            screenState = 42;
        }
        animator = new Thread(this);
        animator.start();
    }

    /**
     * Returns the text line height for the current font: the baseline position, or the full height
     * when the baseline is 4 px or less. Example: baseline 11 and height 14 return 11, so
     * headerHeight becomes 15.
     */
    public static int textHeight(Graphics g) {
        if (g.getFont().getBaselinePosition() <= 4) {
            return g.getFont().getHeight();
        } else {
            return g.getFont().getBaselinePosition();
        }
    }

    /**
     * Returns the 12x12 icon for index 0 to 40, or null outside that range. Grid icons are cut on
     * first request and then served from iconCache. The column is index / 5 and the row index % 5,
     * so index 7 comes from x 12, y 24.
     */
    public static Image getIcon(int iconIndex) {
        if (iconIndex < 0 || iconIndex > 40) {
            return null;
        }
        // icon 40 is a separate image, the others are cut from a 12x12 grid
        if (iconIndex != 40 && iconCache.get(new Integer(iconIndex)) == null) {
            int x = (iconIndex / 5) * 12;
            int y = (iconIndex % 5) * 12;
            cacheIcon(x, y, new Integer(iconIndex));
        }
        return (Image) iconCache.get(new Integer(iconIndex));
    }

    /**
     * Cuts one icon by drawing the whole strip into a fresh 12x12 image at (-x, -y), so only the
     * wanted cell falls inside the image. The strip image is loaded again on every call.
     */
    private static void cacheIcon(int x, int y, Integer iconIndex) {
        Image tempImage = null;
        try {
            tempImage = MultiME.createImage("/j.png", "w");
        } catch (Exception _ex) {
        }
        Image element;
        Graphics g;
        (g = (element = Image.createImage(12, 12)).getGraphics()).drawImage(tempImage, -x, -y, Graphics.TOP | Graphics.LEFT);
        iconCache.put(iconIndex, element);
    }

    /**
     * Counts one more running operation and wakes run() from its 30-second wait, so blinking
     * starts at once. Calls nest: two begins need two ends before busy clears.
     */
    public final void beginBusy() {
        synchronized (this) {
            busyCount++;
            busy = true;
            try {
                notify();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Does not notify. run() sees busy cleared at its next 750 ms tick and goes back to waiting.
     * Example: begin, begin, end leaves busyCount 1 and busy still true.
     */
    public final void endBusy() {
        synchronized (this) {
            busyCount--;
            if (busyCount <= 0) {
                busy = false;
            }
        }
    }

    /**
     * Display name for protocol 85, 86 or 87, or null for any other code. Progress texts and the
     * Remove IM warning use it.
     */
    private String getProtocolName() {
        if (protocol == 85) {
            return "MSN";
        }
        if (protocol == 86) {
            return "Yahoo!";
        }
        if (protocol == 87) {
            return "AIM";
        } else {
            return null;
        }
    }

    /**
     * Paints one frame, then rebuilds the soft keys. It may first switch to a waiting contact
     * request or show infoText. It then draws the framed list or chat, or the current form or
     * popup, then any overlay menu. Last it removes every command and adds the ones that fit
     * menuState or screenState.
     */
    public final void paint(Graphics g) {
        // A waiting contact request can interrupt only the contact list (10) or a chat (6). In any
        // other state only a queued infoText is checked, and not while a text box is in front.
        if (pendingRequests.isEmpty() || screenState != 10 && screenState != 6) {
            if (infoText != null && display.getCurrent() != textBox) {
                // The info dialog returns to the same screen. Clearing infoText right after means
                // it appears only once.
                showDialog(infoText, 43, "Info", 0, screenState, 20);
                infoText = null;
            }
        } else {
            synchronized (pendingRequests) {
                // The popup is built from the first queued request. Switching to state 8 here
                // sends the rest of this same paint down the form and popup branch.
                popupScreen = new InfoScreen(this, "Contact Request", 8, pendingRequests.elementAt(0).toString());
                screenState = 8;
                menuState = 0;
            }
        }
        if (screenState == 10 || screenState == 6) {
            // The chat view paints first, then everything below the header is covered by the
            // frame: a blue fill, a white area inset by borderWidth on each side, and a clip to
            // that area. Example: 176x208 with headerHeight 18 gives a white area at (2, 20) of
            // 172 by 186.
            chatView.paint(g);
            g.setColor(142, 179, 231);
            g.fillRect(0, headerHeight, screenWidth, screenHeight - headerHeight);
            g.setColor(255, 255, 255);
            g.fillRect(borderWidth, headerHeight + borderWidth, screenWidth - 2 * borderWidth, chatHeight - 2 * borderWidth);
            g.setClip(borderWidth, headerHeight + borderWidth, screenWidth - 2 * borderWidth, chatHeight - 2 * borderWidth);
            // selected -1 means no chat is open, so the contact list fills the frame.
            if (chatView.selected == -1) {
                contactList.paint(g);
            } else {
                chatView.getChat(chatView.selected).paint(g);
            }
            // Dark lines on the left and top edges and light lines on the right and bottom edges
            // outline the white area.
            g.setColor(51, 85, 153);
            g.drawLine(borderWidth, headerHeight + chatHeight - borderWidth, borderWidth, headerHeight + borderWidth);
            g.drawLine(borderWidth, headerHeight + borderWidth, screenWidth - borderWidth, headerHeight + borderWidth);
            g.setColor(136, 170, 221);
            g.drawLine(screenWidth - borderWidth, headerHeight + borderWidth, screenWidth - borderWidth, headerHeight + chatHeight - borderWidth);
            g.drawLine(screenWidth - borderWidth, headerHeight + chatHeight - borderWidth, borderWidth, headerHeight + chatHeight - borderWidth);
        } else {
            // Forms are created lazily. A new InfoScreen is built only when none exists or the
            // current one belongs to another state, so repaints in the same state keep entered
            // values, while switching states starts a blank form.
            if (screen == null || screen.screenType != screenState) {
                switch (screenState) {
                    case 5:
                        screen = new InfoScreen(this, "Change Password", screenState, null);
                        break;

                    case 11:
                        screen = new InfoScreen(this, "Create Room", screenState, null);
                        break;

                    case 3:
                        screen = new InfoScreen(this, "Add Contact", screenState, null);
                        break;

                    case 4:
                        screen = new InfoScreen(this, "Add mig33 contact", screenState, null);
                        break;

                    case 9:
                        screen = new InfoScreen(this, "Contact Details", screenState, null);
                        break;

                    case 41:
                        screen = new InfoScreen(this, "Activate Account", screenState, null);
                        break;

                    case 40:
                        screen = new InfoScreen(this, "Resend Code", screenState, null);
                        break;

                    case 17:
                        screen = new InfoScreen(this, "Make Call", screenState, null);
                        break;

                    case 25:
                        screen = new InfoScreen(this, "Recharge", screenState, null);
                        break;

                    case 20:
                        screen = new InfoScreen(this, "My Account", screenState, null);
                        break;

                    case 14:
                        screen = new InfoScreen(this, "Forgot Details", screenState, null);
                        break;

                    case 15:
                        screen = new InfoScreen(this, "Login", screenState, null);
                        // The login form reloads stored credentials each time it is rebuilt. Here
                        // the password is filled only when setting 1 is exactly 1.
                        ProtocolClient.loadCredentials();
                        screen.setLoginFields(ProtocolClient.loginData[0], loadSetting(1) != 1 ? null : ProtocolClient.loginData[1]);
                        break;

                    case 22:
                        // Protocols 85 and 86 each get their own title, and any other code gets
                        // the third one.
                        screen = new InfoScreen(this, protocol != 85 ? protocol != 86 ? "AIM Setup" : "Yahoo! Setup" : "MSN Setup", screenState, getProtocolName());
                        break;

                    case 23:
                        screen = new InfoScreen(this, "Invite Friend", screenState, null);
                        break;

                    case 29:
                        screen = new InfoScreen(this, "Credit Card", screenState, null);
                        break;

                    case 27:
                        screen = new InfoScreen(this, "Voucher/Prepaid Card", screenState, null);
                        break;

                    case 13:
                        screen = new InfoScreen(this, "Connection Type", screenState, null);
                        break;

                    case 42:
                        // The title depends on the screen being replaced: coming from the login
                        // form (15) it reads Connection Type, otherwise it takes the app title.
                        // The soft-key code further down reads this title to choose Exit or Back.
                        screen = new InfoScreen(this, screen.screenType == 15 ? "Connection Type" : "mig33", screenState, null);
                        break;

                    case 34:
                        screen = new InfoScreen(this, "Search Room", screenState, null);
                        break;

                    case 38:
                        screen = new InfoScreen(this, "Transfer credit", screenState, null);
                        break;
                }
            }
            // Popup states 8 and 1 get a popup built here when none matches. The other popup
            // states need a matching popupScreen to be set before they are painted.
            if (popupScreen == null || popupScreen.screenType != screenState) {
                if (screenState == 8) {
                    popupScreen = new InfoScreen(this, "Contact Request", screenState, " ");
                } else if (screenState == 1) {
                    popupScreen = new InfoScreen(this, "About mig33", screenState, null);
                }
            }
            // These nine states paint the popup, and every other state paints the form in screen.
            switch (screenState) {
                case 1:
                case 8:
                case 12:
                case 18:
                case 26:
                case 28:
                case 35:
                case 37:
                case 39:
                    popupScreen.paint(g);
                    break;

                default:
                    screen.paint(g);
                    break;
            }
        }
        // Overlay menu: a grey shadow offset by 3 px, then the menu centred in the chat area and
        // clipped to its own size. Example: a 100x60 menu on a 176-wide screen with chatHeight 190
        // and headerHeight 18 sits at (38, 83), with its shadow at (41, 86).
        g.setColor(160, 160, 160);
        ListMenu currentMenu;
        if ((currentMenu = currentMenu()) != null) {
            g.fillRect((screenWidth - currentMenu.width) / 2 + 3, (chatHeight - currentMenu.height) / 2 + headerHeight + 3, currentMenu.width, currentMenu.height);
            g.setClip((screenWidth - currentMenu.width) / 2, (chatHeight - currentMenu.height) / 2 + headerHeight, currentMenu.width, currentMenu.height);
            currentMenu.paint(g);
        }
        // Every command is removed and the fitting ones added again on each paint. In MIDP,
        // removing a command that is not present has no effect, so this works whatever was shown
        // before.
        removeCommand(cmdSelect);
        removeCommand(cmdMenu);
        removeCommand(cmdWrite);
        removeCommand(cmdClose);
        removeCommand(cmdFinish);
        removeCommand(cmdEdit);
        removeCommand(cmdContinue);
        removeCommand(cmdExit);
        removeCommand(cmdBack);
        removeCommand(cmdUnblock);
        removeCommand(cmdBlank);
        // With a menu up, the soft keys serve the menu. The confirm dialog (22) and the info
        // dialog (20) get Continue, the blocked list (34) gets Unblock, the group picker (8) gets
        // Finish, and the error, progress and one other state get only Back. Any other menu gets
        // Select.
        if (menuState > 0) {
            switch (menuState) {
                case 22:
                    addCommand(cmdContinue);
                    currentCommand = cmdContinue;
                    break;

                case 34:
                    addCommand(cmdUnblock);
                    currentCommand = cmdUnblock;
                    break;

                case 8:
                    addCommand(cmdFinish);
                    currentCommand = cmdFinish;
                    break;

                // Returns before Back is added, so the info dialog can only be continued.
                case 20:
                    addCommand(cmdContinue);
                    currentCommand = cmdContinue;
                    return;

                case 21:
                case 23:
                case 33:
                    addCommand(cmdBlank);
                    // Back is added again after the switch. In MIDP, adding a command that is
                    // already present has no effect.
                    addCommand(cmdBack);
                    currentCommand = cmdBack;
                    break;

                default:
                    addCommand(cmdSelect);
                    currentCommand = cmdSelect;
                    break;
            }
            addCommand(cmdBack);
            return;
        }
        // Without a menu, the keys follow the screen. Popups get Close. The request popup and
        // forms get Continue when the focus is on a button (type 5) and Edit on any other item.
        // The list gets Menu, and a chat gets Menu plus Write.
        switch (screenState) {
            case 1:
            case 12:
            case 18:
            case 26:
            case 28:
            case 35:
            case 37:
            case 39:
                addCommand(cmdBlank);
                addCommand(cmdClose);
                currentCommand = cmdClose;
                break;

            case 8:
                if (popupScreen.getItemType(popupScreen.focusIndex) == 5) {
                    addCommand(cmdContinue);
                    currentCommand = cmdContinue;
                } else {
                    addCommand(cmdEdit);
                    currentCommand = cmdEdit;
                }
                addCommand(cmdBack);
                break;

            case 10:
                addCommand(cmdMenu);
                currentCommand = cmdMenu;
                break;

            case 6:
                addCommand(cmdMenu);
                addCommand(cmdWrite);
                currentCommand = cmdWrite;
                break;

            case 3:
            case 4:
            case 5:
            case 9:
            case 11:
            case 13:
            case 14:
            case 15:
            case 17:
            case 20:
            case 22:
            case 23:
            case 25:
            case 27:
            case 29:
            case 34:
            case 38:
            case 40:
            case 41:
            case 42:
                if (screen.getItemType(screen.focusIndex) == 5) {
                    addCommand(cmdContinue);
                    currentCommand = cmdContinue;
                } else {
                    addCommand(cmdEdit);
                    currentCommand = cmdEdit;
                }
                // The activation (41), login (15) and start (42) forms get no Back from this step.
                // The login form and the start form titled as the app get Exit; the start form
                // titled Connection Type gets Back instead.
                if (screenState != 41 && screenState != 15 && screenState != 42) {
                    addCommand(cmdBack);
                }
                if (screenState == 15 || screenState == 42 && screen.title.equals("mig33")) {
                    addCommand(cmdExit);
                } else if (screenState == 42 && screen.title.equals("Connection Type")) {
                    addCommand(cmdBack);
                }
                break;
        }
    }

    /**
     * Reads an integer setting whose record 1 holds it as decimal text. On an empty store the
     * default is written and returned: settings 4, 5 and 7 copy the matching *Saved flag, 6 gives
     * 0, 1 and 2 give 1, and 10 returns -1 without writing. Failures, including an unknown setting
     * number, return 1, or the default when only the write failed.
     */
    public static int loadSetting(int setting) {
        RecordStore recordStore;
        int result = 1;
        recordStore = null;
        try {
            switch (setting) {
                case 1:
                    recordStore = MultiME.openRecordStore("Save Password", true, "w");
                    break;

                case 2:
                    recordStore = MultiME.openRecordStore("Sound", true, "w");
                    break;

                case 4:
                    recordStore = MultiME.openRecordStore("MSN", true, "w");
                    break;

                case 5:
                    recordStore = MultiME.openRecordStore("Yahoo!", true, "w");
                    break;

                case 6:
                    recordStore = MultiME.openRecordStore("Show offline contacts", true, "w");
                    break;

                case 7:
                    recordStore = MultiME.openRecordStore("AIM", true, "w");
                    break;

                case 10:
                    recordStore = MultiME.openRecordStore("TCP", true, "w");
                    break;

                default:
                    break;
            }
            byte[] record = null;
            // An empty store means first use. Writing the default here is what lets saveSetting's
            // setRecord(1) find a record later.
            if (recordStore.getNumRecords() == 0) {
                if (setting == 4) {
                    result = msnSaved ? 1 : 0;
                } else if (setting == 5) {
                    result = yahooSaved ? 1 : 0;
                } else if (setting == 6) {
                    result = 0;
                } else if (setting == 7) {
                    result = aimSaved ? 1 : 0;
                } else if (setting == 10) {
                    // Setting 10 is left unwritten, so later reads keep returning -1 until
                    // saveSetting adds a record.
                    return -1;
                }
                record = (new StringBuffer()).append(result).toString().getBytes();
                recordStore.addRecord(record, 0, record.length);
                return result;
            }
            // Parses the stored text as decimal. Text that does not parse ends in the catch, and 1
            // is returned.
            result = Integer.parseInt(new String(recordStore.getRecord(1)));
        } catch (Exception _ex) {
        } finally {
            closeStore(recordStore);
        }
        return result;
    }

    /**
     * Overwrites a setting's record 1 with the value as decimal text. Only setting 10 adds a
     * record when its store is empty. For the other settings the record must already exist, which
     * an earlier loadSetting call on that setting ensures; otherwise setRecord throws and nothing
     * is stored.
     */
    public static void saveSetting(int setting, int value) {
        RecordStore recordStore;
        recordStore = null;
        try {
            switch (setting) {
                case 1:
                    recordStore = MultiME.openRecordStore("Save Password", true, "w");
                    break;

                case 2:
                    recordStore = MultiME.openRecordStore("Sound", true, "w");
                    break;

                case 4:
                    recordStore = MultiME.openRecordStore("MSN", true, "w");
                    break;

                case 5:
                    recordStore = MultiME.openRecordStore("Yahoo!", true, "w");
                    break;

                case 6:
                    recordStore = MultiME.openRecordStore("Show offline contacts", true, "w");
                    break;

                case 7:
                    recordStore = MultiME.openRecordStore("AIM", true, "w");
                    break;

                case 10:
                    recordStore = MultiME.openRecordStore("TCP", true, "w");
                    break;
            }
            byte[] data = null;
            data = (new StringBuffer()).append(value).toString().getBytes();
            if (setting == 10 && recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
        } catch (Exception _ex) {
        } finally {
            closeStore(recordStore);
        }
    }

    /**
     * Returns the stored server (1) or port (2) text from record 1. It returns null when the store
     * is empty, the setting number is unknown, or reading fails.
     */
    public static String loadConnectionField(int setting) {
        RecordStore recordStore;
        recordStore = null;
        try {
            switch (setting) {
                case 1:
                    recordStore = MultiME.openRecordStore("Server", true, "w");
                    break;

                case 2:
                    recordStore = MultiME.openRecordStore("Port", true, "w");
                    break;
            }
            if (recordStore.getNumRecords() == 0) {
                return null;
            }
            return new String(recordStore.getRecord(1));
        } catch (Exception _ex) {
            return null;
        } finally {
            closeStore(recordStore);
        }
    }

    /**
     * Writes the server (1) or port (2) text, adding the first record or overwriting record 1.
     * Failures are ignored, including a null value or an unknown setting number.
     */
    public static void saveConnectionField(int setting, String value) {
        RecordStore recordStore;
        recordStore = null;
        try {
            switch (setting) {
                case 1:
                    recordStore = MultiME.openRecordStore("Server", true, "w");
                    break;

                case 2:
                    recordStore = MultiME.openRecordStore("Port", true, "w");
                    break;
            }
            byte[] data = null;
            data = value.getBytes();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
        } catch (Exception _ex) {
        } finally {
            closeStore(recordStore);
        }
    }

    /**
     * Closes a store only if one was opened and ignores errors, so every finally block above can
     * call it whether or not opening succeeded.
     */
    public static void closeStore(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * Keeps a list of up to five recently joined room names, with no duplicates. When the list is
     * full, the oldest record (the least id) is deleted.
     */
    public static void rememberRecentRoom(String title) {
        RecordStore recordStore = null;
        RecordEnumeration enumerator = null;
        try {
            recordStore = MultiME.openRecordStore("frms", true, "w");
            // Enumeration with no filter, no comparator and no live updates. It is read once for
            // the duplicate check and, after reset, once more for the ids.
            enumerator = recordStore.enumerateRecords(null, null, false);
            // An exact match with any stored title returns at once, leaving the list and record
            // ids unchanged.
            for (int i = 1; i <= recordStore.getNumRecords(); i++) {
                if (title.compareTo(new String(enumerator.nextRecord())) == 0) {
                    return;
                }
            }
            // Rewinds so the id scan starts from the first record again.
            enumerator.reset();
            // keep at most five recent rooms
            if (recordStore.getNumRecords() >= 5) {
                // MIDP gives each added record an id one greater than the last, so the smallest id
                // is the earliest one added. Example: with ids 3 to 7 stored, 3 is deleted and the
                // new title becomes the fifth record.
                int oldest = enumerator.nextRecordId();
                while (enumerator.hasNextElement()) {
                    oldest = Math.min(oldest, enumerator.nextRecordId());
                }
                recordStore.deleteRecord(oldest);
            }
            recordStore.addRecord(title.getBytes(), 0, title.getBytes().length);
            return;
        } catch (Exception _ex) {
            return;
        } finally {
            // Store and enumeration are released on every path, including the early return for a
            // duplicate.
            closeStore(recordStore);
            if (enumerator != null) {
                enumerator.destroy();
            }
        }
    }

    /**
     * Joins the stored room names into one string with ";" before each name, in enumeration order;
     * two rooms a and b give ";a;b". The store is opened without creating it, so if it was never
     * created the result is "".
     */
    private static String loadRecentRooms() {
        String result = "";
        RecordStore recordStore = null;
        RecordEnumeration enumeration = null;
        try {
            recordStore = MultiME.openRecordStore("frms", false, "w");
            enumeration = recordStore.enumerateRecords(null, null, false);
            for (; enumeration.hasNextElement();
                result = (new StringBuffer(String.valueOf(result))).append(";").append(new String(enumeration.nextRecord())).toString());
        } catch (Exception _ex) {
        } finally {
            closeStore(recordStore);
            if (enumeration != null) {
                enumeration.destroy();
            }
        }
        return result;
    }

    /**
     * Opens a one-button message overlay. menuType 20 uses infoMenu and any other type uses
     * errorMenu; menuState becomes the type, so through currentMenu only 20 and 21 show these
     * menus. action goes into pendingAction for the next Continue, returnTo into the menu's
     * returnState for Back, and screenState is set to returnToScreen.
     */
    public final void showDialog(String text, int action, String title, int returnTo, int returnToScreen, int menuType) {
        pendingAction = action;
        screenState = returnToScreen;
        if (menuType == 20) {
            infoMenu = new ListMenu(this, menuType, title, returnTo);
            infoMenu.setErrorText(text);
        } else {
            errorMenu = new ListMenu(this, menuType, title, returnTo);
            errorMenu.setErrorText(text);
        }
        menuState = menuType;
    }

    /**
     * Puts up the progress overlay (menuState 23) and brings the canvas to the front, which also
     * closes any open text box. returnTo is the menu state that Back restores after cancelling the
     * request.
     */
    private synchronized void showProgress(String title, int returnTo, String info) {
        menuState = 23;
        progressMenu = new ListMenu(this, 23, title, returnTo);
        progressMenu.setErrorText(info);
        display.setCurrent(this);
        progressMenu.startProgress();
    }

    /**
     * Builds the sign-in menu for the current protocol (menuState 24) and keeps the previous
     * menuState as its return state. Remove IM is added as type 1 when that IM has saved details
     * and as type 2, the disabled type, when it does not.
     */
    public final synchronized void showIMMenu() {
        String title = null;
        boolean saved = false;
        if (protocol == 85) {
            title = "MSN";
            saved = msnSaved;
        } else if (protocol == 86) {
            title = "Yahoo!";
            saved = yahooSaved;
        } else if (protocol == 87) {
            title = "AIM";
            saved = aimSaved;
        }
        activeMenu = new ListMenu(this, 24, title, menuState);
        activeMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
        activeMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
        activeMenu.addItem(-1, null, (byte) 1, null, -1);
        activeMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
        activeMenu.addItem(-1, "Remove IM", (byte) (!saved ? 2 : 1), null, -1);
        menuState = 24;
    }

    /**
     * Runs the post-login checks from the given step onward and stops at the first one that needs
     * the user. Step 0 warns when setting 10 holds socket mode while MainApp runs in HTTP mode.
     * Step 1 sends an inactive account to the activation form. Step 2 shows an announcement. Step
     * 3 asks for setup of any enabled IM without saved details, then connects. The dialogs resume
     * with a later step: pendingAction 20 at 1, 14 at 3.
     */
    public final synchronized void advanceLogin(int step) {
        if (step == 0 && loadSetting(10) == MainApp.socketMode && MainApp.connectionMode == MainApp.httpMode) {
            showDialog("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, screenState, 20);
            return;
        }
        if (step <= 1 && !accountActive) {
            screenState = 41;
            activatePending = false;
            return;
        }
        if (step <= 2 && announcement != null) {
            showDialog(announcement, 14, "Announcement", 0, screenState, 20);
            return;
        }
        // Step 3 checks the IMs in protocol order. Declining a setup form stores 0 for that IM and
        // calls step 3 again, so the next IM comes up. Example: setting 4 off and setting 5 on
        // with no saved details opens the setup form for 86.
        if (step <= 3) {
            protocol = 85;
            connectStep = 0;
            menuState = 0;
            if (loadSetting(4) == 1 && !msnSaved) {
                screenState = 22;
                screen = null;
                protocol = 85;
                return;
            }
            if (loadSetting(5) == 1 && !yahooSaved) {
                screenState = 22;
                screen = null;
                protocol = 86;
                return;
            }
            if (loadSetting(7) == 1 && !aimSaved) {
                screenState = 22;
                screen = null;
                protocol = 87;
                return;
            }
            // Every enabled IM has saved details, or none is enabled. The connect chain is marked
            // as running and starts at protocol 85.
            connectStep = 1;
            screenState = 10;
            protocol = 85;
            connect();
        }
    }

    /**
     * Starts the first IM connect at or after the current protocol whose setting is 1. Example:
     * with protocol 86 the first test fails on the code, so 86 is tried and then 87. When none
     * qualifies, the chain ends with connectStep 4 on the contact list. If a connect fails during
     * login, Back on the error dialog turns that IM off and calls this again with the next
     * protocol.
     */
    public final synchronized void connect() {
        if (loadSetting(4) == 1 && protocol == 85) {
            showProgress("Connect", 0, "Connecting to MSN");
            networkClient.sendImRequest((short) 206, 2, 1, showOffline);
        } else if (loadSetting(5) == 1 && protocol <= 86) {
            showProgress("Connect", 0, "Connecting to Yahoo!");
            networkClient.sendImRequest((short) 206, 4, 1, showOffline);
        } else if (loadSetting(7) == 1 && protocol <= 87) {
            showProgress("Connect", 0, "Connecting to AIM");
            networkClient.sendImRequest((short) 206, 3, 1, showOffline);
        } else {
            connectStep = 4;
            screenState = 10;
            menuState = 0;
        }
    }

    /**
     * Returns the text unchanged when it fits the width. Otherwise it returns the longest prefix
     * (at least one character) whose width plus that of "..." fits, followed by "...". Example:
     * with 5-px characters and width 40, "..." takes 15, the loop stops at i 5, and five
     * characters plus "..." fill exactly 40.
     */
    public static String truncateText(String text, int width, Graphics g) {
        if (g.getFont().stringWidth(text) <= width) {
            return text;
        }
        String result = "";
        int i;
        for (i = 1; i < text.length() && g.getFont().stringWidth(text.substring(0, i + 1)) <= width - g.getFont().stringWidth("..."); i++);
        result = text.substring(0, i);
        result = result.concat("...");
        return result;
    }

    public final void setContactStatus(int contactId, int status) {
        chatView.setContactStatus(contactId, status);
    }

    /**
     * Removes one trailing NUL character from a phone-number text box before its value is used.
     * Other box types and other endings are left as they are.
     */
    private void stripTrailingNul() {
        if (textBox.getConstraints() == TextField.PHONENUMBER && textBox.getString().length() > 0 && textBox.getString().charAt(textBox.getString().length() - 1) == 0) {
            textBox.setString(textBox.getString().substring(0, textBox.getString().length() - 1));
        }
    }

    /**
     * Rebuilds the room menu (menuState 7) from chatRooms. Room entries carry tag -1, which Select
     * treats as a join, and the three fixed entries carry tags 1 to 3. roomPage goes back to 1,
     * and the contact list becomes the screen underneath.
     */
    private void showChatRooms() {
        roomPage = 1;
        activeMenu = new ListMenu(this, 7, "Chat Rooms", 0);
        for (int i = 0; i < chatRooms.size(); i++) {
            Packet2 room = (Packet2) chatRooms.elementAt(i);
            activeMenu.addItem(0, room.getString(1), (byte) 1, (new StringBuffer("(")).append(room.getInt(4)).append("/").append(room.getInt(3)).append(")").toString(), -1);
        }

        activeMenu.addItem(-1, null, (byte) 1, null, -1);
        activeMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
        activeMenu.addItem(-1, "Search", (byte) 1, null, 2);
        activeMenu.addItem(-1, "Create Room", (byte) 1, null, 3);
        screenState = 10;
        menuState = 7;
    }

    /**
     * Opens the three-item account menu (menuState 26) over the current screen.
     */
    private void showAccountMenu() {
        menuState = 26;
        activeMenu = new ListMenu(this, 26, "My Account", 0);
        activeMenu.addItem(-1, "My Balance", (byte) 1, null, -1);
        activeMenu.addItem(-1, "Recharge", (byte) 1, null, -1);
        activeMenu.addItem(-1, "Change Password", (byte) 1, null, -1);
    }

    /**
     * Rebuilds menuGroups with one item per group, each tagged with the group id, and returns the
     * item count. Callers set menuState 8 only when there is more than one group; otherwise they
     * send the first item's tag directly.
     */
    private int showGroupPicker(String title, int returnTo) {
        menuGroups = new ListMenu(this, 8, title, returnTo);
        Vector contacts = contactList.getContacts();
        for (int i = 0; i < contacts.size(); i++) {
            menuGroups.addItem(-1, ((ContactGroup3) contacts.elementAt(i)).title, (byte) 1, null, ((ContactGroup3) contacts.elementAt(i)).id);
        }

        return menuGroups.getItemCount();
    }

    /**
     * Builds the chat menu (menuState 29) from the open chat's level. Level 3 gets the room
     * entries and level 2 the group-chat entries. Any other level gets the private-chat entries,
     * where adding a contact needs id -1 and invite or block needs a username. It brings the
     * canvas to the front in case a text box was open.
     */
    private void showRoomMenu() {
        ChatSession chat = chatView.getChat(chatView.selected);
        menuState = 29;
        activeMenu = new ListMenu(this, 29, "Menu", 0);
        if (chat.level == 3) {
            activeMenu.addItem(-1, "List Users", (byte) 1, null, -1);
            activeMenu.addItem(-1, "Private Chat", (byte) 1, null, -1);
            activeMenu.addItem(-1, "Kick User", (byte) 1, null, -1);
            activeMenu.addItem(-1, "Leave Room", (byte) 1, null, -1);
        } else if (chat.level == 2) {
            activeMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            activeMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
            activeMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
        } else {
            if (chat.getId() == -1) {
                activeMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            }
            if (chat.getUsername() != null) {
                activeMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
                activeMenu.addItem(-1, "Block User", (byte) 1, null, -1);
            }
            activeMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
        }
        display.setCurrent(this);
    }

    /**
     * Reopens the menu that fits the focused list row: kind 0 opens menuContacts, 1 menuMain, and
     * 3 menuRooms. Any other kind leaves menuState unchanged.
     */
    private void showContactMenu() {
        switch (ContactList.itemAt(ContactList.getFocusIndex()).getKind()) {
            case 0:
                menuState = 2;
                break;

            case 1:
                menuState = 1;
                break;

            case 3:
                menuState = 10;
                break;
        }
    }

    /**
     * Single handler for every command, tested by identity in a fixed order. MultiME's preview
     * comes first, then Close, Menu, Unblock, Back, Select and Write, then Finish, Edit and Exit.
     * Continue and Send come last and share one path. That path acts on an open menu first (by
     * pendingAction), then on a visible text box (by pendingAction), and finally on the current
     * form (by screenState).
     */
    public final void commandAction(Command c, Displayable d) {
        // A true result from MultiME's preview ends handling here.
        if (MultiME.previewCommandAction(this, c, d)) {
            return;
        }
        if (c == cmdBlank) {
            return;
        }
        // Close leaves a popup for the screen it belongs to. State 1 reopens Settings over the
        // list, and 18 returns to whatever form screen holds.
        if (c == cmdClose) {
            switch (screenState) {
                case 1:
                    screenState = 10;
                    menuState = 3;
                    break;

                case 12:
                    screenState = 11;
                    break;

                case 18:
                    screenState = screen.screenType;
                    break;

                case 26:
                    screenState = 29;
                    break;

                case 28:
                    screenState = 27;
                    break;

                case 35:
                    screenState = 34;
                    break;

                case 37:
                    screenState = 25;
                    break;

                case 39:
                    screenState = 38;
                    break;
            }
            repaint();
            return;
        }
        // Menu opens the menu for the focused row and resets its selection. For a group or contact
        // row, item 0 is rewritten first to fit that row.
        if (c == cmdMenu) {
            if (screenState == 6) {
                showRoomMenu();
            } else if (screenState == 10) {
                ContactItem currentChat;
                if ((currentChat = ContactList.itemAt(ContactList.getFocusIndex())).getKind() == 3) {
                    menuState = 10;
                    menuRooms.resetSelection();
                } else if (currentChat.getKind() == 0) {
                    // A group with childCount 0 can only offer a disabled "Expand" item. Otherwise
                    // the label shows the opposite of the group's current state.
                    if (currentChat.getGroup().childCount == 0) {
                        menuContacts.setItem(0, -1, "Expand", (byte) 2, null, -1);
                    } else {
                        menuContacts.setItem(0, -1, currentChat.getGroup().collapsed ? "Expand" : "Collapse", (byte) 1, null, -1);
                    }
                    menuState = 2;
                    menuContacts.resetSelection();
                } else if (currentChat.getKind() == 1) {
                    // Chat is disabled for contacts without contact info, and for those whose
                    // status is 99.
                    menuMain.setItem(0, -1, "Chat", currentChat.getContactDetails().hasContactInfo() && currentChat.getContactDetails().status != 99 ? (byte) 1 : (byte) 2, null, -1);
                    menuState = 1;
                    menuMain.resetSelection();
                }
            }
            repaint();
            return;
        }
        // Unblocks the name selected in the blocked-users list. The progress overlay returns to
        // that list on Back.
        if (c == cmdUnblock) {
            showProgress("Blocked Users", menuState, (new StringBuffer("Unblocking ")).append(activeMenu.getItemText(activeMenu.selectedIndex)).toString());
            networkClient.sendBlockUser(activeMenu.getItemText(activeMenu.selectedIndex), false);
            return;
        }
        // Back unwinds one level: an open menu first, then an open text box, then the current
        // form.
        if (c == cmdBack) {
            if (menuState > 0) {
                switch (menuState) {
                    case 1:
                    case 2:
                    case 10:
                    case 29:
                        menuState = 0;
                        break;

                    // Sub-menus opened from a row menu return to that row's menu through
                    // showContactMenu.
                    case 3:
                    case 9:
                    case 25:
                    case 26:
                    case 27:
                        showContactMenu();
                        break;

                    case 7:
                        // The last item's tag shows which room list is up. A tag from 0 to 3 means
                        // the list built by showChatRooms, so Back goes up to the rooms-row menu.
                        // Any other ending means a page or search result, which Back replaces with
                        // the rebuilt first list.
                        if (activeMenu.getItemTag(activeMenu.getItemCount() - 1) <= 3 && activeMenu.getItemTag(activeMenu.getItemCount() - 1) != -1) {
                            menuState = 10;
                        } else {
                            showChatRooms();
                        }
                        break;

                    case 8:
                        // A returnState of -1 on the picker closes all menus.
                        menuState = menuGroups.returnState != -1 ? menuGroups.returnState : 0;
                        break;

                    case 21:
                        // An error dialog with returnState -1 leads back to the login form with
                        // the contact list cleared.
                        if (errorMenu.returnState == -1) {
                            screenState = 15;
                            ContactList.clearItems();
                            menuState = 0;
                        } else {
                            // Otherwise the previous menu comes back. The room list and the chat
                            // menu are rebuilt rather than reused.
                            menuState = errorMenu.returnState;
                            if (errorMenu.returnState == 7) {
                                showChatRooms();
                            } else if (errorMenu.returnState == 29) {
                                showRoomMenu();
                            }
                            // an IM failed to connect during login: disable it and try the next one
                            if (connectStep == 1) {
                                if (protocol == 85) {
                                    protocol = 86;
                                    saveSetting(4, 0);
                                    connect();
                                } else if (protocol == 86) {
                                    protocol = 87;
                                    saveSetting(5, 0);
                                    connect();
                                } else {
                                    saveSetting(7, 0);
                                    screenState = 10;
                                    menuState = 0;
                                }
                            }
                        }
                        break;

                    case 22:
                        // A confirm dialog built with returnState 24 (Remove IM) rebuilds the IM
                        // menu; other dialogs restore their saved menu state.
                        if (dialog.returnState == 24) {
                            showIMMenu();
                        } else {
                            menuState = dialog.returnState;
                        }
                        break;

                    case 23:
                        // Cancelling a progress overlay also cancels the network request and hides
                        // the overlay.
                        menuState = progressMenu.returnState;
                        networkClient.cancelRequest();
                        progressMenu.hide();
                        break;

                    case 24:
                        // Back from an IM's menu goes up to the IM chooser. connectStep 2 makes a
                        // later setup form return to the IM menu.
                        connectStep = 2;
                        activeMenu = new ListMenu(this, 27, "IMs", 0);
                        activeMenu.addItem(-1, "MSN", (byte) 1, null, -1);
                        activeMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
                        activeMenu.addItem(-1, "AIM", (byte) 1, null, -1);
                        menuState = 27;
                        break;

                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 35:
                        showRoomMenu();
                        break;

                    case 34:
                        menuState = 3;
                        break;
                }
            } else if (display.getCurrent() == textBox) {
                switch (pendingAction) {
                    case 0:
                    case 1:
                        showContactMenu();
                        break;

                    case 2:
                        pendingAction = 1;
                        // Reopens the message box with the saved body and sets pendingAction back
                        // to 1, so the next Continue is again the first SMS step.
                        showTextInput("SMS Message:", smsText != null ? smsText : "", 160, TextField.ANY);
                        return;

                    case 4:
                        screenState = 3;
                        break;

                    case 5:
                        pendingAction = 4;
                        showTextInput("Mobile Number", "", 320, TextField.PHONENUMBER);
                        return;

                    case 6:
                        screenState = 17;
                        break;

                    case 10:
                        menuState = 2;
                        break;

                    case 13:
                        screenState = 41;
                        break;

                    case 15:
                        screenState = 40;
                        break;

                    case 38:
                        showRoomMenu();
                        break;
                }
                display.setCurrent(this);
            } else if (menuState != -1 && screenState != 14 && screenState != 42) {
                switch (screenState) {
                    case 3:
                    case 17:
                    case 23:
                        showContactMenu();
                        screenState = 10;
                        break;

                    case 4:
                        // Add-by-username returns to the add-contact form when no chat is open, or
                        // to the chat when one is.
                        if (chatView.selected == -1) {
                            screenState = 3;
                        } else {
                            screenState = 6;
                        }
                        break;

                    case 5:
                    case 20:
                    case 25:
                        screenState = 10;
                        showAccountMenu();
                        break;

                    case 9:
                        if (chatView.selected != -1) {
                            showRoomMenu();
                        } else {
                            showContactMenu();
                            screenState = 10;
                        }
                        break;

                    case 11:
                    case 34:
                        showChatRooms();
                        break;

                    case 13:
                        screenState = 42;
                        break;

                    // During login (connectStep 0), declining setup turns that IM's setting off
                    // and resumes at step 3, which moves on to the next IM. From the IM menu
                    // (connectStep 2) it returns there and marks the connect chain finished.
                    case 22:
                        if (connectStep == 0) {
                            switch (protocol) {
                                case 85:
                                    saveSetting(4, 0);
                                    break;

                                case 86:
                                    saveSetting(5, 0);
                                    break;

                                case 87:
                                    saveSetting(7, 0);
                                    break;

                                default:
                                    break;
                            }
                            advanceLogin(3);
                        } else if (connectStep == 2) {
                            connectStep = 4;
                            screenState = 10;
                            showIMMenu();
                        }
                        break;

                    case 27:
                    case 29:
                        screenState = 25;
                        break;

                    case 38:
                        screenState = 20;
                        break;

                    case 40:
                        screenState = 41;
                        break;
                }
            } else {
                screenState = 15;
                menuState = 0;
            }
            repaint();
            return;
        }
        // Select acts only on enabled items. Menu-specific cases match on menuState; the row
        // menus, settings and account menu fall to the default branch, which matches the selected
        // item's text.
        if (c == cmdSelect) {
            ListMenu selectedMenu;
            if (!(selectedMenu = currentMenu()).isDisabled(selectedMenu.selectedIndex)) {
                String menuItem = selectedMenu.getItemText(selectedMenu.selectedIndex);
                switch (menuState) {
                    case 7:
                        // Tagged entries are actions: 1 full list, 2 search form, 3 create form, 4
                        // next page, 5 previous page. An untagged entry is a room; it is added to
                        // the recent list and then joined, and Back on the progress returns to the
                        // room list.
                        if (activeMenu.getItemTag(activeMenu.selectedIndex) != -1) {
                            if (activeMenu.getItemTag(activeMenu.selectedIndex) == 1) {
                                roomFilter = null;
                                showProgress("Chat Rooms", 0, "Retrieving...");
                                networkClient.sendRoomListRequest(null, -1, null);
                            } else if (activeMenu.getItemTag(activeMenu.selectedIndex) == 2) {
                                screenState = 34;
                                menuState = 0;
                            } else if (activeMenu.getItemTag(activeMenu.selectedIndex) == 3) {
                                roomFilter = null;
                                screenState = 11;
                                menuState = 0;
                            } else if (activeMenu.getItemTag(activeMenu.selectedIndex) == 4) {
                                showProgress("Chat Rooms", 0, "Retrieving...");
                                // Paging keeps any search filter and moves roomPage one step
                                // before sending the request.
                                networkClient.sendRoomListRequest(roomFilter != null ? roomFilter : null, ++roomPage, null);
                            } else if (activeMenu.getItemTag(activeMenu.selectedIndex) == 5) {
                                showProgress("Chat Rooms", 0, "Retrieving...");
                                networkClient.sendRoomListRequest(roomFilter != null ? roomFilter : null, --roomPage, null);
                            }
                            repaint();
                            return;
                        }
                        rememberRecentRoom(activeMenu.getItemText(activeMenu.selectedIndex));
                        showProgress("Chat Rooms", 7, "Joining Chat Room...");
                        networkClient.sendCommand((short) 703, activeMenu.getItemText(activeMenu.selectedIndex));
                        return;

                    case 9: {
                        // Presence item ids map to codes: 10 to 1, 11 to 4, 12 to 3 and 14 to 99.
                        // An unknown id sends 1.
                        int presenceCode = 1;
                        switch (activeMenu.getItemId(activeMenu.selectedIndex)) {
                            case 10:
                                presenceCode = 1;
                                break;

                            case 11:
                                presenceCode = 4;
                                break;

                            case 12:
                                presenceCode = 3;
                                break;

                            case 14:
                                presenceCode = 99;
                                break;
                        }
                        showProgress("Presence", 0, "Changing Presence...");
                        networkClient.sendStatusCode(presenceCode);
                        return;
                    }

                    case 25:
                        // Chat type by entry: 1 for the first entry, then 4, 6 and 5 for the three
                        // IM entries in menu order.
                        if (activeMenu.getItemText(activeMenu.selectedIndex).equals("mig33 chat")) {
                            chatView.upsertContact(currentContact, 1, 1);
                        } else if (activeMenu.getItemText(activeMenu.selectedIndex).equals("MSN chat")) {
                            chatView.upsertContact(currentContact, 4, 1);
                        } else if (activeMenu.getItemText(activeMenu.selectedIndex).equals("Yahoo! chat")) {
                            chatView.upsertContact(currentContact, 6, 1);
                        } else if (activeMenu.getItemText(activeMenu.selectedIndex).equals("AIM chat")) {
                            chatView.upsertContact(currentContact, 5, 1);
                        }
                        repaint();
                        return;

                    case 27:
                        // Sets protocol from the chosen IM and opens its menu. An unmatched text
                        // keeps the old protocol.
                        if (activeMenu.getItemText(activeMenu.selectedIndex).equals("MSN")) {
                            protocol = 85;
                        } else if (activeMenu.getItemText(activeMenu.selectedIndex).equals("Yahoo!")) {
                            protocol = 86;
                        } else if (activeMenu.getItemText(activeMenu.selectedIndex).equals("AIM")) {
                            protocol = 87;
                        }
                        showIMMenu();
                        repaint();
                        return;

                    case 29:
                        if (activeMenu.getItemText(activeMenu.selectedIndex).equals("List Users")) {
                            pendingAction = 40;
                            showProgress("List Users", menuState, "Listing room users...");
                            // List Users, Private Chat and Kick User all send the same request
                            // (707) with the room label. They differ only in pendingAction (40,
                            // 41, 39) and the progress title.
                            networkClient.sendCommand((short) 707, chatView.getChat(chatView.selected).label);
                        } else if (activeMenu.getItemText(activeMenu.selectedIndex).equals("Invite User")) {
                            activeMenu = new ListMenu(this, 32, "Invite User", 0);
                            synchronized (contactList) {
                                // Lists the entries up to the list's selectedIndex. It skips
                                // non-contacts, contacts without a username, contacts of type 99,
                                // and the logged-in user.
                                for (int i = 0; i <= contactList.selectedIndex; i++) {
                                    if (ContactList.itemAt(i).getKind() == 1 && ContactList.itemAt(i).getContactDetails().username != null && ContactList.itemAt(i).getContactDetails().usernameStatus != 99 && !ContactList.itemAt(i).getContactDetails().username.equals(ProtocolClient.loginData[0])) {
                                        activeMenu.addItem(-1, ContactList.itemAt(i).getContactDetails().username, (byte) 1, null, -1);
                                    }
                                }
                            }
                            // With no eligible contact, a warning opens whose returnState 29 makes
                            // Back rebuild the chat menu.
                            if (activeMenu.getItemCount() == 0) {
                                showDialog("None of your contacts are online.", pendingAction, "Warning", 29, screenState, 21);
                            } else {
                                menuState = 32;
                            }
                        } else if (activeMenu.getItemText(activeMenu.selectedIndex).equals("Private Chat")) {
                            pendingAction = 41;
                            showProgress("Private Chat", 29, "Retrieving...");
                            networkClient.sendCommand((short) 707, chatView.getChat(chatView.selected).label);
                        } else if (activeMenu.getItemText(activeMenu.selectedIndex).equals("Kick User")) {
                            pendingAction = 39;
                            showProgress("Kick User", 29, "Retrieving...");
                            networkClient.sendCommand((short) 707, chatView.getChat(chatView.selected).label);
                        } else if (activeMenu.getItemText(activeMenu.selectedIndex).equals("Leave Room")) {
                            showProgress("Leave Room", 0, "Processing...");
                            networkClient.sendCommand((short) 704, chatView.getChat(chatView.selected).label);
                        } else if (activeMenu.getItemText(activeMenu.selectedIndex).equals("Add to Contact List")) {
                            // In a chat with a username, the add form opens prefilled with that
                            // name. Otherwise the user list is requested with pendingAction 42, so
                            // a later pick in menuState 35 opens the add form for the chosen user.
                            if (chatView.getChat(chatView.selected).getUsername() != null) {
                                screen = new InfoScreen(this, "Add mig33 contact", 4, chatView.getChat(chatView.selected).getUsername());
                                screenState = 4;
                                menuState = 0;
                            } else {
                                pendingAction = 42;
                                showProgress("Group Chat", 0, "Retrieving User list...");
                                networkClient.sendCommand((short) 754, chatView.getChat(chatView.selected).label);
                            }
                        } else if (activeMenu.getItemText(activeMenu.selectedIndex).equals("Block User")) {
                            // Block asks first. Continue on the dialog (pendingAction 35) sends
                            // the block for this chat's username.
                            pendingAction = 35;
                            dialog = new ListMenu(this, 22, "Block User", menuState);
                            dialog.setErrorText((new StringBuffer("Are you sure you would like to block ")).append(chatView.getChat(chatView.selected).getUsername()).append(" ?").toString());
                            menuState = 22;
                        } else if (activeMenu.getItemText(activeMenu.selectedIndex).equals("Close Chat")) {
                            // A level-2 chat is left through a request; any other chat is only
                            // removed locally.
                            if (chatView.getChat(chatView.selected).level == 2) {
                                showProgress("Leave Room", 0, "Leaving Group Chat...");
                                networkClient.sendCommand((short) 753, chatView.getChat(chatView.selected).label);
                            } else {
                                chatView.removeSelected();
                                menuState = 0;
                            }
                        }
                        repaint();
                        return;

                    // Kicks the user picked from the room's user list.
                    case 30:
                        showProgress("Kick User", 0, "Request Kick...");
                        networkClient.sendKick(activeMenu.getItemText(activeMenu.selectedIndex), chatView.getChat(chatView.selected).label);
                        return;

                    case 31: {
                        // The first entry of the private-chat list asks for a typed username
                        // (pendingAction 38). Any other entry opens a chat with that user at once.
                        if (activeMenu.selectedIndex == 0) {
                            pendingAction = 38;
                            showTextInput("Enter Username", "", 320, TextField.ANY);
                            return;
                        }
                        // The picked name is stored both as the new contact's name and as its
                        // attribute 57.
                        ContactDetails newContact = new ContactDetails(activeMenu.getItemText(activeMenu.selectedIndex), 1, 1, 0);
                        newContact.setAttribute(57, activeMenu.getItemText(activeMenu.selectedIndex));
                        chatView.upsertContact(newContact, 1, 1);
                        menuState = 0;
                        repaint();
                        return;
                    }

                    case 32:
                        showProgress("Invite User", menuState, "Inviting user...");
                        // Passes a username only when the chat has no room label; a labelled chat
                        // sends null for it.
                        networkClient.sendGroupChatInvite(chatView.getChat(chatView.selected).label != null ? null : chatView.getChat(chatView.selected).getUsername(), activeMenu.getItemText(activeMenu.selectedIndex), chatView.getChat(chatView.selected).label);
                        return;

                    case 35:
                        if (pendingAction == 42) {
                            screen = new InfoScreen(this, "Add mig33 contact", 4, activeMenu.getItemText(activeMenu.selectedIndex));
                            screenState = 4;
                            menuState = 0;
                        }
                        repaint();
                        return;

                    default:
                        // Chat builds a chat-type menu from the contact's usable accounts, and
                        // chatType ends as the last IM added. With two or more entries the menu
                        // opens; otherwise the chat starts at once. Example: a contact with only
                        // the second IM's ID gives one entry and chatType 6.
                        if (menuItem.compareTo("Chat") == 0) {
                            int chatType = 1;
                            currentContact = ContactList.itemAt(ContactList.getFocusIndex()).getContactDetails();
                            activeMenu = new ListMenu(this, 25, "Chat", menuState);
                            if (currentContact.username != null && currentContact.usernameStatus != 99) {
                                activeMenu.addItem(-1, "mig33 chat", (byte) 1, null, -1);
                            }
                            if (msnEnabled && currentContact.msn != null && currentContact.msnStatus != 99) {
                                activeMenu.addItem(-1, "MSN chat", (byte) 1, null, -1);
                                chatType = 4;
                            }
                            if (yahooEnabled && currentContact.yahoo != null && currentContact.yahooStatus != 99) {
                                activeMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, -1);
                                chatType = 6;
                            }
                            if (aimEnabled && currentContact.aim != null && currentContact.aimStatus != 99) {
                                activeMenu.addItem(-1, "AIM chat", (byte) 1, null, -1);
                                chatType = 5;
                            }
                            if (activeMenu.getItemCount() > 1) {
                                menuState = 25;
                            } else {
                                chatView.upsertContact(currentContact, chatType, 1);
                            }
                            repaint();
                            return;
                        }
                        if (menuItem.compareTo("View Details") == 0) {
                            // Note that the first match needs a non-null username, so a null
                            // username falls through to the later label tests without filling
                            // anything.
                            currentContact = ContactList.itemAt(ContactList.getFocusIndex()).getContactDetails();
                            screen = new InfoScreen(this, "Contact Details", 9, null);
                            // Only text fields (type 0) are filled in, matched by their label. A
                            // contact's "Mobile Number" comes from its title field, and its MSN,
                            // Yahoo! and AIM IDs come from the fields msn, yahoo and aim.
                            for (int i = 0; i < screen.getItemCount(); i++) {
                                if (screen.getItemType(i) == 0) {
                                    if (screen.getItemLabel(i).compareTo("Display Name") == 0) {
                                        screen.setItemValue(i, currentContact.name);
                                    } else if (screen.getItemLabel(i).compareTo("mig33 Username") == 0 && currentContact.username != null) {
                                        if (currentContact.username != null) {
                                            screen.setItemValue(i, currentContact.username);
                                        }
                                    } else if (screen.getItemLabel(i).compareTo("Mobile Number") == 0) {
                                        if (currentContact.mobileNumber != null) {
                                            screen.setItemValue(i, currentContact.mobileNumber);
                                        }
                                    } else if (screen.getItemLabel(i).compareTo("MSN Username") == 0) {
                                        if (currentContact.msn != null) {
                                            screen.setItemValue(i, currentContact.msn);
                                        }
                                    } else if (screen.getItemLabel(i).compareTo("Yahoo! ID") == 0) {
                                        if (currentContact.yahoo != null) {
                                            screen.setItemValue(i, currentContact.yahoo);
                                        }
                                    } else if (screen.getItemLabel(i).compareTo("AIM Username") == 0 && currentContact.aim != null) {
                                        screen.setItemValue(i, currentContact.aim);
                                    }
                                }
                            }

                            screenState = 9;
                            menuState = 0;
                            repaint();
                            return;
                        }
                        // Sign In and Sign Out use the current protocol, and their progress
                        // returns to the IM menu on Back.
                        if (menuItem.compareTo("Sign In") == 0) {
                            showProgress("Connect", menuState, (new StringBuffer("Connecting to ")).append(getProtocolName()).toString());
                            networkClient.sendImRequest((short) 206, protocol != 85 ? protocol != 86 ? 3 : 4 : 2, 1, showOffline);
                            return;
                        }
                        if (menuItem.compareTo("Sign Out") == 0) {
                            showProgress("Disconnect", menuState, (new StringBuffer("Disconnecting from ")).append(getProtocolName()).toString());
                            networkClient.sendImRequest((short) 302, protocol != 85 ? protocol != 86 ? 3 : 4 : 2, -1, false);
                            return;
                        }
                        // Opens the setup form for the current IM, filled from imAccount fields
                        // 15-16, 18-19 or 21-22, or with "" where a field is absent. connectStep 2
                        // makes Back from that form return to the IM menu. While imAccount is
                        // null, the details are requested instead.
                        if (menuItem.compareTo("Add/Edit IM") == 0) {
                            connectStep = 2;
                            if (imAccount == null) {
                                showProgress("IM Details", menuState, "Retrieving IM Details...");
                                networkClient.sendEmpty((short) 905);
                                return;
                            }
                            if (protocol == 85) {
                                screen = new InfoScreen(this, "MSN Setup", 22, "MSN");
                                screen.setLoginFields(imAccount.getString(15) != null ? imAccount.getString(15) : "", imAccount.getString(16) != null ? imAccount.getString(16) : "");
                            } else if (protocol == 86) {
                                screen = new InfoScreen(this, "Yahoo! Setup", 22, "Yahoo!");
                                screen.setLoginFields(imAccount.getString(18) != null ? imAccount.getString(18) : "", imAccount.getString(19) != null ? imAccount.getString(19) : "");
                            } else if (protocol == 87) {
                                screen = new InfoScreen(this, "AIM Setup", 22, "AIM");
                                screen.setLoginFields(imAccount.getString(21) != null ? imAccount.getString(21) : "", imAccount.getString(22) != null ? imAccount.getString(22) : "");
                            }
                            screenState = 22;
                            menuState = 0;
                            repaint();
                            return;
                        }
                        // Opens the room list afresh and sends the recent-room string with the
                        // request.
                        if (menuItem.compareTo("Open Chat Rooms") == 0) {
                            roomFilter = null;
                            chatRooms.removeAllElements();
                            showProgress("Chat Rooms", 0, "Retrieving...");
                            networkClient.sendRoomListRequest(null, -1, loadRecentRooms());
                            return;
                        }
                        // Expand and Collapse change the focused group under the list's lock, the
                        // same lock the invite code takes to read the list.
                        if (menuItem.compareTo("Expand") == 0) {
                            synchronized (contactList) {
                                contactList.setCollapsed(false, ContactList.getFocusIndex());
                            }
                            menuState = 0;
                            repaint();
                            return;
                        }
                        if (menuItem.compareTo("Collapse") == 0) {
                            synchronized (contactList) {
                                contactList.setCollapsed(true, ContactList.getFocusIndex());
                                ContactList.setDirty(true);
                            }
                            menuState = 0;
                            repaint();
                            return;
                        }
                        // Delete asks first (pendingAction 21). The warning adds a sentence when
                        // the contact has either of the first two IM IDs.
                        if (menuItem.compareTo("Delete Contact") == 0) {
                            pendingAction = 21;
                            currentContact = ContactList.itemAt(ContactList.getFocusIndex()).getContactDetails();
                            dialog = new ListMenu(this, 22, "Delete Contact?", menuState);
                            dialog.setErrorText((new StringBuffer("You are about to delete \"")).append(currentContact.name).append("\" from your contact list.").append(currentContact.msn == null && currentContact.yahoo == null ? "" : "This will also delete this contact from your desktop IM.").toString());
                            menuState = 22;
                            repaint();
                            return;
                        }
                        if (menuItem.compareTo("Delete Group") == 0) {
                            currentGroup = ContactList.itemAt(ContactList.getFocusIndex()).getGroup();
                            // Only a group with childCount 0 can be deleted, and the last remaining
                            // group never can.
                            if (currentGroup.childCount == 0) {
                                if (contactList.getContacts().size() > 1) {
                                    pendingAction = 22;
                                    dialog = new ListMenu(this, 22, "Delete Group?", menuState);
                                    dialog.setErrorText((new StringBuffer("You are about to delete the group \"")).append(currentGroup.title).append("\" from your contact list.").toString());
                                    menuState = 22;
                                } else {
                                    showDialog("You must have at least one group.", pendingAction, "Warning", 2, screenState, 21);
                                }
                            } else {
                                showDialog("Group must be empty.", pendingAction, "Warning", 2, screenState, 21);
                            }
                            repaint();
                            return;
                        }
                        // Exit from a menu logs out through the server before anything closes.
                        if (menuItem.compareTo("Exit") == 0) {
                            showProgress("Logout", 0, "Logging out...");
                            networkClient.sendEmpty((short) 300);
                            return;
                        }
                        if (menuItem.compareTo("About mig33") == 0) {
                            screenState = 1;
                            menuState = 0;
                            repaint();
                            return;
                        }
                        // Make Call needs an active account; otherwise a dialog (pendingAction 23)
                        // leads to the activation form. The call form is prefilled with the
                        // focused contact's mobile number and originNumber.
                        if (menuItem.compareTo("Make Call") == 0) {
                            if (accountActive) {
                                boolean isContact = false;
                                screenState = 17;
                                menuState = 0;
                                screen = new InfoScreen(this, "Make Call", 17, null);
                                ContactItem contact = ContactList.itemAt(ContactList.getFocusIndex());
                                for (int i = 0; i < screen.getItemCount(); i++) {
                                    if (screen.getItemType(i) == 0) {
                                        if (screen.getItemLabel(i) != null && screen.getItemLabel(i).equals("Destination Number")) {
                                            if (contact.getKind() == 1 && contact.getContactDetails().mobileNumber != null) {
                                                screen.setItemValue(i, contact.getContactDetails().mobileNumber);
                                                isContact = true;
                                            }
                                        } else if (screen.getItemLabel(i) != null && screen.getItemLabel(i).equals("Origin Number")) {
                                            screen.setItemValue(i, originNumber);
                                            if (isContact) {
                                                // both numbers known: move focus to the next button
                                                while (screen.getItemType(i) != 5) {
                                                    i++;
                                                }
                                                screen.focusItem(i);
                                            }
                                        }
                                    }
                                }

                            } else {
                                activatePending = true;
                                dialog = new ListMenu(this, 22, "Info", menuState);
                                dialog.setErrorText("You need to activate your account first.");
                                menuState = 22;
                                pendingAction = 23;
                            }
                            repaint();
                            return;
                        }
                        if (menuItem.compareTo("Add Contact") == 0) {
                            screenState = 3;
                            menuState = 0;
                            repaint();
                            return;
                        }
                        if (menuItem.compareTo("Invite Friend") == 0) {
                            screenState = 23;
                            menuState = 0;
                            repaint();
                            return;
                        }
                        // Add Group and Rename Group share one text box. pendingAction 0 or 10
                        // later picks the request, and rename keeps the focused group in
                        // currentGroup.
                        if (menuItem.compareTo("Add Group") == 0 || menuItem.compareTo("Rename Group") == 0) {
                            if (menuItem.compareTo("Add Group") == 0) {
                                pendingAction = 0;
                            } else if (menuItem.compareTo("Rename Group") == 0) {
                                pendingAction = 10;
                                currentGroup = ContactList.itemAt(ContactList.getFocusIndex()).getGroup();
                            }
                            menuState = 0;
                            showTextInput(menuItem.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, TextField.ANY);
                            return;
                        }
                        // SMS is a two-box flow: message first (pendingAction 1), then the number,
                        // prefilled only when the focused row is a contact.
                        if (menuItem.compareTo("Send SMS") == 0) {
                            if (accountActive) {
                                pendingAction = 1;
                                currentContact = null;
                                currentGroup = null;
                                if (ContactList.itemAt(ContactList.getFocusIndex()).getKind() == 1) {
                                    currentContact = ContactList.itemAt(ContactList.getFocusIndex()).getContactDetails();
                                }
                                menuState = 0;
                                showTextInput("SMS Message", "", 160, TextField.ANY);
                                return;
                            }
                            activatePending = true;
                            pendingAction = 23;
                            dialog = new ListMenu(this, 22, "Info", menuState);
                            dialog.setErrorText("You need to activate your account first.");
                            menuState = 22;
                            repaint();
                            return;
                        }
                        if (menuItem.compareTo("Settings") == 0) {
                            menuState = 3;
                            menuSettings.resetSelection();
                            // The shown connection type is refreshed from MainApp's current mode
                            // every time Settings opens.
                            menuSettings.setItem(3, -1, "Current Conn.", (byte) 2, MainApp.connectionMode != MainApp.httpMode ? "TCP" : "HTTP", -1);
                            repaint();
                            return;
                        }
                        // Move to Group keeps the contact and opens the picker; Finish then sends
                        // the move with the chosen group.
                        if (menuItem.compareTo("Move to Group") == 0) {
                            currentContact = ContactList.itemAt(ContactList.getFocusIndex()).getContactDetails();
                            showGroupPicker("Add to Group", menuState);
                            menuState = 8;
                            repaint();
                            return;
                        }
                        if (menuItem.compareTo("Set Presence") == 0) {
                            activeMenu = new ListMenu(this, 9, "Presence", 0);
                            activeMenu.addItem(10, "Online", (byte) 1, null, -1);
                            activeMenu.addItem(11, "Away", (byte) 1, null, -1);
                            activeMenu.addItem(12, "Busy", (byte) 1, null, -1);
                            activeMenu.addItem(14, "Appear Offline", (byte) 1, null, -1);
                            menuState = 9;
                            repaint();
                            return;
                        }
                        if (menuItem.compareTo("Other IM") == 0) {
                            activeMenu = new ListMenu(this, 27, "IMs", 0);
                            activeMenu.addItem(-1, "MSN", (byte) 1, null, -1);
                            activeMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
                            activeMenu.addItem(-1, "AIM", (byte) 1, null, -1);
                            menuState = 27;
                            repaint();
                            return;
                        }
                        // Save Password toggles between 1 and 0, while Sound toggles between 1 and
                        // 2. Both labels are read back from the store, so any value other than 1
                        // shows OFF.
                        if (menuItem.compareTo("Save Password") == 0) {
                            saveSetting(1, loadSetting(1) == 1 ? 0 : 1);
                            menuSettings.setItem(0, -1, "Save Password", (byte) 1, loadSetting(1) != 1 ? "OFF" : "ON", -1);
                            menuState = 3;
                            repaint();
                            return;
                        }
                        if (menuItem.compareTo("Sound") == 0) {
                            saveSetting(2, loadSetting(2) == 1 ? 2 : 1);
                            menuSettings.setItem(1, -1, "Sound", (byte) 1, loadSetting(2) != 1 ? "OFF" : "ON", -1);
                            menuState = 3;
                            repaint();
                            return;
                        }
                        if (menuItem.compareTo("My Account") == 0) {
                            showAccountMenu();
                            repaint();
                            return;
                        }
                        if (menuItem.compareTo("My Balance") == 0) {
                            showProgress("Account Balance", menuState, "Retrieving Balance...");
                            networkClient.sendEmpty((short) 901);
                            return;
                        }
                        if (menuItem.compareTo("Change Password") == 0) {
                            screenState = 5;
                            menuState = 0;
                            repaint();
                            return;
                        }
                        if (menuItem.compareTo("Recharge") == 0) {
                            screenState = 25;
                            menuState = 0;
                            repaint();
                            return;
                        }
                        // Remove IM asks first. Its dialog's returnState 24 brings back the IM
                        // menu on Back.
                        if (menuItem.compareTo("Remove IM") == 0) {
                            pendingAction = 30;
                            dialog = new ListMenu(this, 22, "Remove IM", 24);
                            dialog.setErrorText((new StringBuffer("Removing ")).append(getProtocolName()).append(" IM will remove all ").append(getProtocolName()).append(" contacts as well as your login details for that messenger.").toString());
                            menuState = 22;
                            repaint();
                            return;
                        }
                        // The progress returns to Settings on Back.
                        if (menuItem.compareTo("Blocked Users") == 0) {
                            showProgress("Blocked Users", menuState, "Retrieving...");
                            networkClient.sendBlockListRequest();
                            return;
                        }
                        break;
                }
            }
            return;
        }
        // Write opens a message box with Send and Back (pendingAction 7). Send shares the Continue
        // path, so the text-box branch handles the message.
        if (c == cmdWrite) {
            pendingAction = 7;
            menuState = 0;
            textBox = new TextBox("", "", 320, TextField.ANY);
            textBox.addCommand(cmdSend);
            textBox.addCommand(cmdBack);
            textBox.setCommandListener(this);
            textBox.setTitle("Write Message:");
            display.setCurrent(textBox);
            currentCommand = cmdSend;
            return;
        }
        // Finish, Edit and Exit are handled here; only Continue and Send get past this block.
        if (c != cmdContinue && c != cmdSend) {
            if (c == cmdFinish) {
                // Finish closes the group picker by sending the step that opened it, using the
                // chosen group's id. That step is one of: add by number (screen 3, number in
                // smsText, display name still in the text box), move a contact (10), add by
                // username (4, with activatePending as the share flag), or accept a request (8).
                if (screenState == 3) {
                    if (screen.getItemLabel(screen.focusIndex).equals("Mobile Number")) {
                        showProgress("Add Contact", 8, "Processing...");
                        networkClient.sendAddContact(textBox.getString(), smsText, null, null, null, null, menuGroups.getItemTag(menuGroups.selectedIndex), false);
                    }
                } else if (screenState == 10) {
                    showProgress("Move to Group", 8, "Processing...");
                    networkClient.moveContactToGroup(currentContact.id, menuGroups.getItemTag(menuGroups.selectedIndex));
                } else if (screenState == 4) {
                    showProgress("Add Contact", 0, "Processing...");
                    networkClient.sendAddContact(null, null, smsText, null, null, null, menuGroups.getItemTag(menuGroups.selectedIndex), activatePending);
                } else if (screenState == 8) {
                    showProgress("Accept Contact", 0, "Processing...");
                    networkClient.sendAcceptContact(pendingRequests.firstElement().toString(), activatePending, shareMobile, menuGroups.getItemTag(menuGroups.selectedIndex));
                }
            } else if (c == cmdEdit) {
                // Edit opens a text box for the focused text or password field, or toggles a
                // checkbox (type 6). pendingAction marks which form the value belongs to, and the
                // box type follows the field label.
                pendingAction = 50;
                switch (screenState) {
                    case 4:
                    case 9:
                    case 15:
                    case 22:
                        if (screen.getItemType(screen.focusIndex) == 0 || screen.getItemType(screen.focusIndex) == 1) {
                            if (screenState == 9) {
                                pendingAction = 11;
                            } else if (screenState == 15) {
                                pendingAction = 9;
                            } else if (screenState == 22) {
                                pendingAction = 25;
                            }
                            showTextInput(screen.getItemLabel(screen.focusIndex), screen.getItemValue(screen.focusIndex) != null ? screen.getItemValue(screen.focusIndex) : "", 320, screen.getItemLabel(screen.focusIndex).equals("Mobile Number") ? TextField.PHONENUMBER : screen.getItemLabel(screen.focusIndex).equals("Password") ? TextField.PASSWORD : TextField.ANY);
                        } else if (screen.getItemType(screen.focusIndex) == 6) {
                            screen.setChecked(screen.focusIndex, !screen.isChecked(screen.focusIndex));
                            repaint();
                        }
                        return;

                    case 8:
                        popupScreen.setChecked(popupScreen.focusIndex, !popupScreen.isChecked(popupScreen.focusIndex));
                        repaint();
                        return;

                    default:
                        // Other forms pass MIDP constraint numbers directly: 3 is PHONENUMBER and
                        // 2 is NUMERIC. The call (17), resend (40) and forgot (14) forms also get
                        // their own pendingAction.
                        pendingAction = 27;
                        int inputConstraints = 0;
                        if (screenState == 23) {
                            if (screen.getItemLabel(screen.focusIndex).equals("Mobile Number")) {
                                inputConstraints = 3;
                            }
                        } else if (screenState == 17) {
                            pendingAction = 6;
                            inputConstraints = 3;
                        } else if (screenState == 29) {
                            if (!screen.getItemLabel(screen.focusIndex).equals("Name on Card") && !screen.getItemLabel(screen.focusIndex).equals("Credit Card Number")) {
                                inputConstraints = 2;
                            }
                        } else if (screenState == 40) {
                            pendingAction = 15;
                            inputConstraints = 3;
                        } else if (screenState == 14) {
                            pendingAction = 24;
                            inputConstraints = 3;
                        } else if (screenState == 38) {
                            if (!screen.getItemLabel(screen.focusIndex).equals("Recipient username")) {
                                inputConstraints = 2;
                            }
                        } else if (screenState == 13 && screen.getItemLabel(screen.focusIndex).equals("Port")) {
                            inputConstraints = 2;
                        }
                        showTextInput(screen.getItemLabel(screen.focusIndex), screen.getItemValue(screen.focusIndex) != null ? screen.getItemValue(screen.focusIndex) : "", 320, inputConstraints);
                        return;
                }
            } else if (c == cmdExit) {
                // Exit outside the login and start forms logs out first; on those two forms it
                // closes the app directly.
                if (screenState != 15 && screenState != 42) {
                    showProgress("Logout", 0, "Logging Out...");
                    networkClient.sendEmpty((short) 300);
                    return;
                }
                app.exit();
            }
            return;
        }
        // Continue on an open menu; the dialog's pendingAction says what to do.
        if (menuState > 0) {
            switch (pendingAction) {
                case 14:
                    announcement = null;
                    menuState = 0;
                    pendingAction = 0;
                    advanceLogin(3);
                    break;

                // Sends the typed number once a trailing NUL is removed. An empty box does
                // nothing.
                case 15:
                    if (textBox.getString() != null && textBox.getString().length() > 0) {
                        stripTrailingNul();
                        showProgress("Resend Code", 0, "Requesting Activation Code...");
                        networkClient.sendCommand((short) 205, textBox.getString());
                    }
                    return;

                case 16:
                case 26:
                case 44:
                    menuState = 0;
                    break;

                // During login this resumes the chain at step 1. After an action was blocked for
                // activation, it returns to the contact list instead.
                case 18:
                    if (!activatePending) {
                        advanceLogin(1);
                    } else {
                        activatePending = false;
                        screenState = 10;
                        menuState = 0;
                    }
                    break;

                case 19:
                    menuState = 3;
                    break;

                case 20:
                    advanceLogin(1);
                    break;

                case 21:
                    showProgress("Delete Contact", 0, "Processing...");
                    networkClient.sendCommandInt((short) 406, currentContact.id);
                    return;

                case 22:
                    showProgress("Delete Group", 0, "Processing...");
                    networkClient.sendCommandInt((short) 409, currentGroup.id);
                    return;

                case 23:
                    screenState = 41;
                    menuState = 0;
                    break;

                // Confirms a call-back request using smsText and callbackNumber, which are set
                // before the dialog appears.
                case 29:
                    showProgress("Make Call", 0, "Requesting CallBack...");
                    networkClient.sendCall(smsText, callbackNumber, 0);
                    break;

                // Removing an IM sets its username and password fields in imAccount to "" and
                // sends all accounts. connectStep 3 marks the removal.
                case 30:
                    connectStep = 3;
                    if (imAccount == null) {
                        imAccount = new Packet2((short) 906);
                    }
                    if (protocol == 85) {
                        showProgress("Remove IM", menuState, "Removing MSN...");
                        imAccount.addField(new PacketField(15, ""));
                        imAccount.addField(new PacketField(16, ""));
                    } else if (protocol == 86) {
                        showProgress("Remove IM", menuState, "Removing Yahoo!...");
                        imAccount.addField(new PacketField(18, ""));
                        imAccount.addField(new PacketField(19, ""));
                    } else if (protocol == 87) {
                        showProgress("Remove IM", menuState, "Removing AIM...");
                        imAccount.addField(new PacketField(21, ""));
                        imAccount.addField(new PacketField(22, ""));
                    }
                    networkClient.sendImAccounts();
                    break;

                case 34:
                    showAccountMenu();
                    break;

                case 35:
                    showProgress("Block User", 29, "Processing...");
                    networkClient.sendBlockUser(chatView.getChat(chatView.selected).getUsername(), true);
                    break;

                // A typed username for a private chat is stored in lower case, as both the name
                // and attribute 57.
                case 38:
                    if (textBox.getString() != null && textBox.getString().length() > 0) {
                        ContactDetails contact = new ContactDetails(textBox.getString().toLowerCase(), 1, 1, 0);
                        contact.setAttribute(57, textBox.getString().toLowerCase());
                        chatView.upsertContact(contact, 1, 1);
                        display.setCurrent(this);
                    }
                    break;

                case 43:
                    menuState = infoMenu.returnState;
                    break;

                // Second Continue of a two-step payment: it closes the dialog and runs the form
                // Continue again, where pendingAction 45 or 46 now sends the final request.
                case 45:
                case 46:
                    menuState = 0;
                    commandAction(cmdContinue, this);
                    break;

                default:
                    break;
            }
            repaint();
            return;
        }
        // Continue or Send from a text box, routed by pendingAction. Most cases store the value in
        // the focused form field and return to the canvas.
        if (display.getCurrent() == textBox) {
            switch (pendingAction) {
                case 0:
                case 10:
                    if (textBox.getString() != null && textBox.getString().length() > 0) {
                        if (pendingAction == 0) {
                            showProgress("Add Group", 0, "Processing...");
                            // Despite its name, sendAddGroup is the call made for Add Group.
                            networkClient.sendAddGroup(textBox.getString());
                            return;
                        }
                        if (pendingAction == 10) {
                            showProgress("Update", 0, "Processing...");
                            networkClient.renameGroup(textBox.getString(), currentGroup.id);
                        }
                    }
                    return;

                // First SMS step: keeps the body in smsText and asks for the number.
                case 1:
                    smsText = textBox.getString();
                    pendingAction = 2;
                    showTextInput("Mobile Number", currentContact != null && currentContact.mobileNumber != null ? currentContact.mobileNumber : "", 320, TextField.PHONENUMBER);
                    return;

                case 2:
                    if (textBox.getString() != null && textBox.getString().length() > 0) {
                        stripTrailingNul();
                        showProgress("SMS", 0, "Sending SMS...");
                        networkClient.sendPrivateMessage((short) 2, textBox.getString(), -1, smsText);
                    }
                    return;

                // First add-by-number step: the number moves into smsText and the display name is
                // asked for next. An empty box stays open.
                case 4:
                    if (textBox.getString().length() > 0) {
                        stripTrailingNul();
                        smsText = textBox.getString();
                        pendingAction = 5;
                        showTextInput("Display Name", "", 320, TextField.ANY);
                    }
                    return;

                // Last add-by-number step. With more than one group the picker opens and Finish
                // sends; with one group the contact goes straight into it.
                case 5:
                    if (showGroupPicker("Add to Group", menuState) > 1) {
                        menuState = 8;
                        break;
                    }
                    showProgress("Add Contact", 0, "Processing...");
                    networkClient.sendAddContact(textBox.getString(), smsText, null, null, null, null, menuGroups.getItemTag(0), false);
                    return;

                case 6:
                case 8:
                case 9:
                case 11:
                case 15:
                case 24:
                case 25:
                case 27:
                    // A box titled Username is stored in lower case; any other value is stored as
                    // typed, minus a trailing NUL on phone boxes.
                    if (textBox.getTitle().equals("Username")) {
                        screen.setItemValue(screen.focusIndex, textBox.getString().toLowerCase());
                        break;
                    }
                    stripTrailingNul();
                    screen.setItemValue(screen.focusIndex, textBox.getString());
                    break;

                // Send in a chat shows the message locally first, then sends it by room label,
                // contact id or username, in that order. For an id, the recipient field is picked
                // by chat type (1, 4, 5 or 6). Blank text keeps the box open.
                case 7: {
                    String text;
                    if ((text = textBox.getString().trim()).length() > 0) {
                        synchronized (chatView) {
                            ChatSession chat;
                            (chat = chatView.getChat(chatView.selected)).addMessage(0, ProtocolClient.loginData[0], text);
                            if (chat.label != null) {
                                networkClient.sendRoomMessage((short) chat.type, chat.label, text, chat.level);
                            } else if (chat.getId() != -1) {
                                String recipient = null;
                                switch (chat.type) {
                                    case 1:
                                        recipient = chat.getUsername();
                                        break;

                                    case 4:
                                        recipient = chat.getMsn();
                                        break;

                                    case 5:
                                        recipient = chat.getAim();
                                        break;

                                    case 6:
                                        recipient = chat.getYahoo();
                                        break;

                                    default:
                                        break;
                                }
                                networkClient.sendPrivateMessage((short) chat.type, recipient, chat.getId(), text);
                            } else if (chat.getUsername() != null) {
                                networkClient.sendPrivateMessage((short) chat.type, chat.getUsername(), -1, text);
                            }
                        }
                        screenState = 6;
                        break;
                    }
                    return;
                }

                case 13:
                    if (textBox.getString() != null && textBox.getString().length() > 0) {
                        showProgress("Activate Account", 0, "Processing...");
                        networkClient.sendCommand((short) 204, textBox.getString());
                    }
                    break;

                case 31:
                    if (textBox.getString() != null && textBox.getString().length() > 0) {
                        if (screen.getItemLabel(screen.focusIndex).equals("MSN")) {
                            showProgress("Add Contact", 0, "Processing...");
                            networkClient.sendAddContact(null, null, null, null, textBox.getString().trim(), null, -1, false);
                            return;
                        }
                        if (screen.getItemLabel(screen.focusIndex).equals("Yahoo!")) {
                            showProgress("Add Contact", 0, "Processing...");
                            networkClient.sendAddContact(null, null, null, null, null, textBox.getString().trim(), -1, false);
                            return;
                        }
                        if (screen.getItemLabel(screen.focusIndex).equals("AIM")) {
                            showProgress("Add Contact", 0, "Processing...");
                            networkClient.sendAddContact(null, null, null, textBox.getString().trim(), null, null, -1, false);
                        }
                    }
                    return;

                // Default field edit: the two username fields are stored in lower case, and
                // everything else as typed.
                case 50:
                    if (!screen.getItemLabel(screen.focusIndex).equals("mig33 Username") && !screen.getItemLabel(screen.focusIndex).equals("Recipient username")) {
                        screen.setItemValue(screen.focusIndex, textBox.getString());
                        break;
                    }
                    screen.setItemValue(screen.focusIndex, textBox.getString().toLowerCase());
                    break;

                default:
                    break;
            }
            display.setCurrent(this);
            repaint();
            return;
        }
        // Continue on a form. Specific button labels trigger their own action; any other button
        // submits the form once the fields pass the checks.
        switch (screenState) {
            case 3:
            case 4:
            case 5:
            case 9:
            case 11:
            case 13:
            case 14:
            case 15:
            case 17:
            case 22:
            case 23:
            case 25:
            case 27:
            case 29:
            case 34:
            case 38:
            case 40:
            case 41:
                // The error menu is made up front so the checks can fill in its text. It appears
                // only when a check fails.
                errorMenu = new ListMenu(this, 21, "Error", 0);
                // Each form has its own help topic number. A form not listed here sends nothing.
                if (screen.getItemLabel(screen.focusIndex).compareTo("Help?") == 0) {
                    if (screenState == 17) {
                        showProgress("Make Call", 0, "Retrieving help...");
                        networkClient.sendHelpRequest(4);
                    } else if (screenState == 11) {
                        showProgress("Create Room", 0, "Retrieving help...");
                        networkClient.sendHelpRequest(2);
                    } else if (screenState == 34) {
                        showProgress("Search Room", 0, "Retrieving help...");
                        networkClient.sendHelpRequest(1);
                    } else if (screenState == 27) {
                        showProgress("Voucher/Prepaid Card", 0, "Retrieving help...");
                        networkClient.sendHelpRequest(6);
                    } else if (screenState == 38) {
                        showProgress("Transfer credit", 0, "Retrieving help...");
                        networkClient.sendHelpRequest(17);
                    } else if (screenState == 29) {
                        showProgress("Credit Card", 0, "Retrieving help...");
                        networkClient.sendHelpRequest(3);
                    }
                } else if (screen.getItemLabel(screen.focusIndex).equals("mig33")) {
                    screenState = 4;
                } else {
                    // The Mobile Number button (type 5) starts the add-by-number text flow instead
                    // of submitting.
                    if (screen.getItemLabel(screen.focusIndex).equals("Mobile Number") && screen.getItemType(screen.focusIndex) == 5) {
                        pendingAction = 4;
                        showTextInput("Mobile Number", "", 320, TextField.PHONENUMBER);
                        return;
                    }
                    if (screen.getItemLabel(screen.focusIndex).equals("MSN")) {
                        pendingAction = 31;
                        showTextInput("MSN Username", "", 320, TextField.ANY);
                        return;
                    }
                    if (screen.getItemLabel(screen.focusIndex).equals("AIM")) {
                        pendingAction = 31;
                        showTextInput("AIM Username", "", 320, TextField.ANY);
                        return;
                    }
                    if (screen.getItemLabel(screen.focusIndex).equals("Yahoo!") && screenState == 3) {
                        pendingAction = 31;
                        showTextInput("Yahoo! ID", "", 320, TextField.ANY);
                        return;
                    }
                    if (screen.getItemLabel(screen.focusIndex).equals("Connection Type")) {
                        screenState = 42;
                        repaint();
                        return;
                    }
                    if (screen.getItemLabel(screen.focusIndex).equals("Enter Code")) {
                        pendingAction = 13;
                        showTextInput("Enter Code", "", 320, TextField.NUMERIC);
                        return;
                    }
                    if (screen.getItemLabel(screen.focusIndex).equals("Resend Code")) {
                        screenState = 40;
                    } else if (screen.getItemLabel(screen.focusIndex).equals("Remind me later")) {
                        // Remind me later: during login it skips the activation check and
                        // continues at step 2; after a blocked action it returns to the list.
                        if (!activatePending) {
                            advanceLogin(2);
                        } else {
                            activatePending = false;
                            screenState = 10;
                        }
                    } else if (screen.getItemLabel(screen.focusIndex).equals("Forgot Details")) {
                        screenState = 14;
                    } else if (screen.getItemLabel(screen.focusIndex).equals("Credit Card")) {
                        screenState = 29;
                    } else if (screen.getItemLabel(screen.focusIndex).equals("Voucher/Prepaid Card")) {
                        screenState = 27;
                    } else if (!screen.getItemLabel(screen.focusIndex).equals("Send Money")) {
                        // collect and validate the form fields
                        boolean valid = true;
                        boolean share = false;
                        String username = null;
                        String password = null;
                        String mobileNo = null;
                        String destination = null;
                        String origin = null;
                        String cardNumber = null;
                        String expiry = null;
                        String cvn = null;
                        String newPassword = null;
                        String roomName = null;
                        String email = null;
                        String fullName = null;
                        String msn = null;
                        String receipt = null;
                        String amount = null;
                        String yahoo = null;
                        String server = null;
                        String port = null;
                        String aim = null;
                        // Walks every item once. Text fields (type 0) and password fields (type 1)
                        // are matched by label, and checkboxes (type 6) by value. The first
                        // missing required field sets the error text and ends the walk. Several
                        // fields are optional on the details form (9).
                        for (int i = 0; i < screen.getItemCount(); i++) {
                            if (screen.getItemType(i) == 0) {
                                if (screen.getItemLabel(i).equals("Username") || screen.getItemLabel(i).equals("Recipient username")) {
                                    if (screen.getItemValue(i) == null || screen.getItemValue(i).length() <= 0) {
                                        valid = false;
                                        errorMenu.setErrorText("Username is required.");
                                        break;
                                    }
                                    username = screen.getItemValue(i);
                                    if (screenState == 15) {
                                        // On the login form the username also goes into email,
                                        // which is the value sendLogin receives.
                                        email = screen.getItemValue(i);
                                    }
                                } else if (screen.getItemLabel(i).equals("Display Name") || screen.getItemLabel(i).equals("Name on Card") || screen.getItemLabel(i).equals("Your name")) {
                                    if (screen.getItemValue(i) == null || screen.getItemValue(i).length() <= 0) {
                                        valid = false;
                                        errorMenu.setErrorText((new StringBuffer(String.valueOf(screen.getItemLabel(i)))).append(" is required.").toString());
                                        break;
                                    }
                                    fullName = screen.getItemValue(i);
                                } else if (screen.getItemLabel(i).equals("mig33 Username")) {
                                    if (screen.getItemValue(i) != null && screen.getItemValue(i).length() > 0) {
                                        email = screen.getItemValue(i);
                                    } else if (screenState != 9) {
                                        valid = false;
                                        errorMenu.setErrorText("mig33 Username is required.");
                                        break;
                                    }
                                } else if (screen.getItemLabel(i).equals(amountLabel)) {
                                    if (screen.getItemValue(i) != null && screen.getItemValue(i).length() > 0) {
                                        amount = screen.getItemValue(i);
                                    } else if (screenState != 9) {
                                        valid = false;
                                        errorMenu.setErrorText((new StringBuffer(String.valueOf(amountLabel))).append(" is required.").toString());
                                        break;
                                    }
                                } else if (screen.getItemLabel(i).equals("Receipt number")) {
                                    if (screen.getItemValue(i) != null && screen.getItemValue(i).length() > 0) {
                                        receipt = screen.getItemValue(i);
                                    } else if (screenState != 9) {
                                        valid = false;
                                        errorMenu.setErrorText("Receipt number is required.");
                                        break;
                                    }
                                } else if (screen.getItemLabel(i).equals("MSN Username")) {
                                    if (screen.getItemValue(i) != null && screen.getItemValue(i).length() > 0) {
                                        msn = screen.getItemValue(i);
                                    }
                                } else if (screen.getItemLabel(i).equals("AIM Username")) {
                                    if (screen.getItemValue(i) != null && screen.getItemValue(i).length() > 0) {
                                        aim = screen.getItemValue(i);
                                    }
                                } else if (screen.getItemLabel(i).equals("Yahoo! ID")) {
                                    if (screen.getItemValue(i) != null && screen.getItemValue(i).length() > 0) {
                                        yahoo = screen.getItemValue(i);
                                    }
                                } else if (screen.getItemLabel(i).equals("Password")) {
                                    if (screen.getItemValue(i) == null || screen.getItemValue(i).length() <= 0) {
                                        valid = false;
                                        errorMenu.setErrorText("Password is required.");
                                        break;
                                    }
                                    password = screen.getItemValue(i);
                                } else if (screen.getItemLabel(i).equals("Mobile Number")) {
                                    if (screen.getItemValue(i) != null && screen.getItemValue(i).length() > 0) {
                                        mobileNo = screen.getItemValue(i);
                                    } else if (screenState != 9) {
                                        valid = false;
                                        errorMenu.setErrorText("Mobile Number is required.");
                                        break;
                                    }
                                } else if (screen.getItemLabel(i).equals("Destination Number")) {
                                    if (screen.getItemValue(i) == null || screen.getItemValue(i).length() <= 0) {
                                        valid = false;
                                        errorMenu.setErrorText("Destination Number is required.");
                                        break;
                                    }
                                    destination = screen.getItemValue(i);
                                } else if (screen.getItemLabel(i).equals("Origin Number")) {
                                    if (screen.getItemValue(i) == null || screen.getItemValue(i).length() <= 0) {
                                        valid = false;
                                        errorMenu.setErrorText("Origin Number is required.");
                                        break;
                                    }
                                    origin = screen.getItemValue(i);
                                } else if (screen.getItemLabel(i).equals("Credit Card Number")) {
                                    if (screen.getItemValue(i) == null || screen.getItemValue(i).length() <= 0) {
                                        valid = false;
                                        errorMenu.setErrorText("Credit Card Number is required.");
                                        break;
                                    }
                                    cardNumber = screen.getItemValue(i);
                                } else if (screen.getItemLabel(i).equals("Expiry Date (MMYY)")) {
                                    if (screen.getItemValue(i) == null || screen.getItemValue(i).length() <= 0) {
                                        valid = false;
                                        errorMenu.setErrorText("Expiry Date (MMYY) is required.");
                                        break;
                                    }
                                    expiry = screen.getItemValue(i);
                                } else if (screen.getItemLabel(i).equals("Verification N0. (CVN)")) {
                                    if (screen.getItemValue(i) == null || screen.getItemValue(i).length() <= 0) {
                                        valid = false;
                                        errorMenu.setErrorText("Verification N0. (CVN) is required.");
                                        break;
                                    }
                                    cvn = screen.getItemValue(i);
                                } else if (screen.getItemLabel(i).equals("New Password")) {
                                    if (screen.getItemValue(i) == null || screen.getItemValue(i).length() <= 0) {
                                        valid = false;
                                        errorMenu.setErrorText("New Password is required.");
                                        break;
                                    }
                                    newPassword = screen.getItemValue(i);
                                } else if (screen.getItemLabel(i).equals("Room Name") || screen.getItemLabel(i).equals("New room name")) {
                                    if (screen.getItemValue(i) == null || screen.getItemValue(i).length() <= 0) {
                                        valid = false;
                                        errorMenu.setErrorText("Room Name is required.");
                                        break;
                                    }
                                    roomName = screen.getItemValue(i);
                                } else if (screen.getItemLabel(i).equals("Number")) {
                                    if (screen.getItemValue(i) == null || screen.getItemValue(i).length() <= 0) {
                                        valid = false;
                                        errorMenu.setErrorText("Number is required.");
                                        break;
                                    }
                                    // A Number field fills receipt as well, so both labels feed
                                    // the same request argument.
                                    receipt = screen.getItemValue(i);
                                } else if (screen.getItemLabel(i).equals("Server")) {
                                    if (screen.getItemValue(i) == null || screen.getItemValue(i).length() <= 0) {
                                        valid = false;
                                        errorMenu.setErrorText("Server is required.");
                                        break;
                                    }
                                    server = screen.getItemValue(i);
                                } else if (screen.getItemLabel(i).equals("Port")) {
                                    if (screen.getItemValue(i) == null || screen.getItemValue(i).length() <= 0) {
                                        valid = false;
                                        errorMenu.setErrorText("Port is required.");
                                        break;
                                    }
                                    port = screen.getItemValue(i);
                                }
                            } else if (screen.getItemType(i) == 1) {
                                if (screen.getItemLabel(i).equals("Password")) {
                                    if (screen.getItemValue(i) == null || screen.getItemValue(i).length() <= 0) {
                                        valid = false;
                                        errorMenu.setErrorText("Password is required.");
                                        break;
                                    }
                                    password = screen.getItemValue(i);
                                    if (screenState == 15) {
                                        password = screen.getItemValue(i).toString();
                                    }
                                }
                            } else if (screen.getItemType(i) == 6) {
                                // Checkbox side effects happen during the walk, so settings from
                                // boxes before a failed field are already stored.
                                if (screen.getItemValue(i).equals("TC")) {
                                    if (!screen.isChecked(i)) {
                                        valid = false;
                                        errorMenu.setErrorText("You must agree to the terms and conditions.");
                                        break;
                                    }
                                } else if (screen.getItemValue(i).equals("Share Mobile")) {
                                    share = screen.isChecked(i);
                                } else if (screen.getItemValue(i).equals("Save Password")) {
                                    saveSetting(1, screen.isChecked(i) ? 1 : 0);
                                    menuSettings.setItem(0, -1, "Save Password", (byte) 1, loadSetting(1) != 1 ? "OFF" : "ON", -1);
                                } else {
                                    // Any other checkbox stores an IM setting chosen by its label,
                                    // or setting 6 when no IM label matches. The show-offline box
                                    // also updates showOffline.
                                    int settingId;
                                    if (screen.getItemLabel(i).equals("MSN")) {
                                        settingId = 4;
                                    } else if (screen.getItemLabel(i).equals("Yahoo!")) {
                                        settingId = 5;
                                    } else if (screen.getItemLabel(i).equals("AIM")) {
                                        settingId = 7;
                                    } else {
                                        settingId = 6;
                                    }
                                    saveSetting(settingId, screen.isChecked(i) ? 1 : 0);
                                    if (screen.getItemLabel(i).equals("Show offline contacts")) {
                                        showOffline = screen.isChecked(i);
                                    }
                                }
                            }
                        }

                        if (valid) {
                            switch (screenState) {
                                // Add by username keeps the name in smsText and the share choice
                                // in activatePending for Finish, then opens the picker or adds to
                                // the only group.
                                case 4:
                                    smsText = email;
                                    activatePending = share;
                                    if (showGroupPicker("Add to Group", menuState) > 1) {
                                        menuState = 8;
                                        repaint();
                                        break;
                                    }
                                    showProgress("Add Contact", 0, "Processing...");
                                    networkClient.sendAddContact(null, null, email, null, null, null, menuGroups.getItemTag(0), share);
                                    break;

                                case 5:
                                    showProgress("Change Password", 0, "Changing password...");
                                    networkClient.sendChangePassword(password, newPassword);
                                    break;

                                case 9:
                                    showProgress("Update Details", 0, "Processing...");
                                    networkClient.sendUpdateContact(fullName, mobileNo, email, msn, yahoo, aim, currentContact.id, currentContact.group);
                                    break;

                                case 11:
                                    showProgress("Create Room", 0, "Processing...");
                                    networkClient.sendCommand((short) 705, roomName);
                                    break;

                                // Manual connection switches MainApp to socket mode with the typed
                                // server and port, then sends request 2 under a Testing Connection
                                // progress.
                                case 13:
                                    MainApp.connectionMode = MainApp.socketMode;
                                    ConnectionThread.host = server;
                                    ConnectionThread.port = port;
                                    showProgress("Ping", 0, "Testing Connection...");
                                    networkClient.sendEmpty((short) 2);
                                    break;

                                case 14:
                                    showProgress("Forgot Details", 0, "Requesting Info...");
                                    networkClient.sendForgotDetails(mobileNo);
                                    break;

                                case 15:
                                    showProgress("Login", 0, "Connecting...");
                                    networkClient.sendLogin(email, password);
                                    break;

                                case 17:
                                    showProgress("Make Call", 0, "Retrieving Info...");
                                    networkClient.sendCall(origin, destination, 1);
                                    break;

                                // Appends this IM's username, password and a zero byte field to
                                // imAccount, then sends all accounts.
                                case 22:
                                    if (imAccount == null) {
                                        imAccount = new Packet2((short) 906);
                                    }
                                    if (protocol == 85) {
                                        showProgress("MSN Setup", menuState, "Processing...");
                                        imAccount.addField(new PacketField(15, username));
                                        imAccount.addField(new PacketField(16, password));
                                        imAccount.addField(new PacketField(17, (byte) 0));
                                    } else if (protocol == 86) {
                                        showProgress("Yahoo! Setup", menuState, "Processing...");
                                        imAccount.addField(new PacketField(18, username));
                                        imAccount.addField(new PacketField(19, password));
                                        imAccount.addField(new PacketField(20, (byte) 0));
                                    } else if (protocol == 87) {
                                        showProgress("AIM Setup", menuState, "Processing...");
                                        imAccount.addField(new PacketField(21, username));
                                        imAccount.addField(new PacketField(22, password));
                                        imAccount.addField(new PacketField(23, (byte) 0));
                                    }
                                    networkClient.sendImAccounts();
                                    break;

                                case 23:
                                    showProgress("Invite Friend", 0, "Processing...");
                                    networkClient.sendInviteFriend(mobileNo, fullName);
                                    break;

                                case 27:
                                    showProgress("Voucher/Prepaid Card", 0, "Processing...");
                                    networkClient.sendRoomAction(5, null, null, null, null, null, null, receipt);
                                    break;

                                case 29: {
                                    // amount in cents
                                    String amountStr = "";
                                    // The focused button picks the amount. The first Continue
                                    // opens a confirm dialog (pendingAction 45) showing amountStr
                                    // / 100, e.g. 2000 shows 20; the dialog's Continue runs this
                                    // branch again with 45 and sends.
                                    if (screen.getItemLabel(screen.focusIndex).equals("Recharge AUD$10")) {
                                        amountStr = "1000";
                                    } else if (screen.getItemLabel(screen.focusIndex).equals("Recharge AUD$20")) {
                                        amountStr = "2000";
                                    } else if (screen.getItemLabel(screen.focusIndex).equals("Recharge AUD$50")) {
                                        amountStr = "5000";
                                    }
                                    if (pendingAction == 45) {
                                        showProgress("Recharge", 0, "Processing...");
                                        networkClient.sendRoomAction(3, cardNumber, expiry, amountStr, cvn, fullName, null, null);
                                        break;
                                    }
                                    pendingAction = 45;
                                    dialog = new ListMenu(this, 22, "Confirm", 0);
                                    dialog.setErrorText((new StringBuffer("You are about to recharge AUD$")).append(Integer.parseInt(amountStr) / 100).append(" through credit card.").toString());
                                    menuState = 22;
                                    break;
                                }

                                // Search keeps the name as roomFilter so paging stays within the
                                // search.
                                case 34:
                                    activeMenu = null;
                                    roomFilter = roomName;
                                    showProgress("Search Room", 0, "Retrieving Info...");
                                    networkClient.sendRoomListRequest(roomName, -1, null);
                                    break;

                                // Transfer takes two steps: mode 1 first with pendingAction 46
                                // set, then mode 2 after the confirming Continue. The amount is
                                // multiplied by 100, so 5 is sent as 500.
                                case 38:
                                    if (pendingAction == 46) {
                                        showProgress("Transfer credit", 0, "Transfering credit...");
                                        networkClient.sendTransferCredit(username, Integer.parseInt(amount) * 100, 2);
                                        break;
                                    }
                                    pendingAction = 46;
                                    showProgress("Transfer credit", 0, "Acquiring confirmation...");
                                    networkClient.sendTransferCredit(username, Integer.parseInt(amount) * 100, 1);
                                    break;

                                case 40:
                                    showProgress("Resend Code", 0, "Processing...");
                                    networkClient.sendCommand((short) 205, mobileNo);
                                    break;

                                default:
                                    break;
                            }
                        } else {
                            // A failed check shows the error menu prepared above.
                            menuState = 21;
                        }
                    } else {
                        // The Send Money button fetches help topic 16 instead of submitting.
                        showProgress("Recharge", 0, "Retrieving help...");
                        networkClient.sendHelpRequest(16);
                    }
                }
                repaint();
                return;

            case 8:
                // Allow reads the popup's checkboxes. activatePending becomes the add-to-list
                // choice and shareMobile the share choice, both true unless unchecked. Then the
                // picker opens, or the first group is used.
                if (popupScreen.getItemLabel(popupScreen.focusIndex).equals("Allow")) {
                    boolean share = false;
                    activatePending = true;
                    shareMobile = true;
                    for (int i = 0; i < popupScreen.getItemCount(); i++) {
                        if (popupScreen.getItemType(i) == 6) {
                            if (popupScreen.getItemValue(i).equals("Add to Contact List")) {
                                if (!popupScreen.isChecked(i)) {
                                    activatePending = false;
                                }
                            } else if (popupScreen.getItemValue(i).equals("Share Mobile") && !popupScreen.isChecked(i)) {
                                shareMobile = false;
                            }
                        }
                    }

                    if (showGroupPicker("Add to Group", menuState) > 1) {
                        menuState = 8;
                        display.setCurrent(this);
                        repaint();
                        return;
                    }
                    showProgress("Accept Contact", 0, "Processing...");
                    networkClient.sendAcceptContact(pendingRequests.firstElement().toString(), activatePending, shareMobile, menuGroups.getItemTag(0));
                    return;
                }
                // Reject sends request 414 with the first queued request.
                if (popupScreen.getItemLabel(popupScreen.focusIndex).equals("Reject")) {
                    showProgress("Contact Request", 0, "Processing...");
                    networkClient.sendCommand((short) 414, pendingRequests.firstElement().toString());
                    return;
                }
                break;

            case 20:
                // Account form: the Recharge button opens the recharge form (25), and any other
                // button the transfer form (38).
                if (screen.getItemLabel(screen.focusIndex).equals("Recharge")) {
                    screenState = 25;
                } else {
                    screenState = 38;
                }
                repaint();
                return;

            case 42:
                // Start or connection form. Manual opens server and port entry; HTTP is selected
                // and stored as setting 10; any other button selects socket mode without storing
                // it. Both of the last two then test the connection with request 2.
                if (screen.getItemLabel(screen.focusIndex).equals("Manual")) {
                    screenState = 13;
                    repaint();
                    return;
                }
                if (screen.getItemLabel(screen.focusIndex).equals("HTTP")) {
                    MainApp.connectionMode = MainApp.httpMode;
                    saveSetting(10, MainApp.connectionMode);
                } else {
                    MainApp.connectionMode = MainApp.socketMode;
                }
                showProgress("Connection", 0, "Connecting to Server...");
                networkClient.sendEmpty((short) 2);
                return;

            default:
                return;
        }
    }

    /**
     * Replaces the text box with a fresh one that carries Continue and Back, and makes Continue
     * the FIRE target. The removals target commands never added to the new box, so they have no
     * effect.
     */
    private void showTextInput(String title, String data, int maxSize, int constraints) {
        textBox = new TextBox(title, data, maxSize, constraints);
        textBox.setCommandListener(this);
        textBox.removeCommand(cmdEdit);
        textBox.removeCommand(cmdFinish);
        textBox.removeCommand(cmdSend);
        textBox.addCommand(cmdContinue);
        textBox.addCommand(cmdBack);
        display.setCurrent(textBox);
        currentCommand = cmdContinue;
    }

    /**
     * Passes keys to MultiME's global handler; this class's own key logic is in __keyPressed.
     */
    public void keyPressed(int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }

    /**
     * Maps menuState to its overlay: fixed menus for 1, 2, 3, 8 and 10, the dialog menus for 20 to
     * 23, and activeMenu for every other non-zero value such as 7, 9, 24 or 29.
     */
    private ListMenu currentMenu() {
        if (menuState == 0) {
            return null;
        }
        if (menuState == 3) {
            return menuSettings;
        }
        if (menuState == 1) {
            return menuMain;
        }
        if (menuState == 2) {
            return menuContacts;
        }
        if (menuState == 8) {
            return menuGroups;
        }
        if (menuState == 10) {
            return menuRooms;
        }
        if (menuState == 21) {
            return errorMenu;
        }
        if (menuState == 20) {
            return infoMenu;
        }
        if (menuState == 22) {
            return dialog;
        }
        if (menuState == 23) {
            return progressMenu;
        } else {
            return activeMenu;
        }
    }

    /**
     * Draws four black rows going down from (x, y). Row k runs from x - k to x + 1 + k, so the
     * shape widens by one pixel on each side per row. Example x 10, y 5: from 10-11 at y 5 down to
     * 7-14 at y 8.
     */
    public static void drawArrowLeft(Graphics g, int x, int y) {
        g.setColor(0, 0, 0);
        for (int i = 0; i < 4; i++) {
            g.drawLine(x, y, x + 1 + 2 * i, y);
            x--;
            y++;
        }

    }

    /**
     * Draws four black rows going down from (x, y). Row k runs from x + k to x + 7 - k, so each
     * row is one pixel narrower on each side. Example x 10: 10-17, 11-16, 12-15, then 13-14.
     */
    public static void drawArrowRight(Graphics g, int x, int y) {
        g.setColor(0, 0, 0);
        for (int i = 3; i >= 0; i--) {
            g.drawLine(x, y, x + 1 + 2 * i, y);
            x++;
            y++;
        }

    }

    /**
     * Animator loop with no exit. While busy it flips blinkOn and repaints just the header every
     * 750 ms; otherwise it waits on the canvas for up to 30 seconds, and beginBusy's notify ends
     * that wait early.
     */
    public final void run() {
        do {
            if (busy) {
                blinkOn = !blinkOn;
                repaint(0, 0, screenWidth, headerHeight);
                try {
                    Thread.sleep(750L);
                    continue;
                } catch (Exception exception) {
                    continue;
                }
            }
            synchronized (this) {
                try {
                    wait(30000L);
                } catch (Exception _ex) {
                }
            }
        } while (true);
    }

    /**
     * Sets the static fields back to the same defaults the static initializer gives them. It must
     * run after staticSuperCleaningRoutine before the class is used again, since that routine sets
     * iconCache and measureGraphics to null.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("w");
        msnEnabled = false;
        yahooEnabled = false;
        aimEnabled = false;
        msnSaved = false;
        yahooSaved = false;
        aimSaved = false;
        showOffline = false;
        announcement = null;
        infoText = null;
        pendingError = null;
        pendingNotice = null;
        iconCache = new Hashtable();
        pendingAction = 0;
        borderWidth = 2;
        smsText = "";
        callbackNumber = "";
        activatePending = false;
        shareMobile = false;
        blankText = "";
        amountLabel = "Amount (AUD$)";
        measureGraphics = Image.createImage(1, 1).getGraphics();
    }

    /**
     * Key logic by game action. UP and DOWN move in the open menu, or otherwise scroll a popup or
     * chat, move in the contact list, or step through form items. LEFT and RIGHT switch chats on
     * the list or chat screen. FIRE runs currentCommand, and other keys scroll the list.
     */
    public void __keyPressed(int keyCode) {
        switch (getGameAction(keyCode)) {
            case UP:
                if (menuState > 0) {
                    currentMenu().moveUp();
                    repaint();
                    return;
                }
                switch (screenState) {
                    case 1:
                    case 12:
                    case 18:
                    case 26:
                    case 28:
                    case 35:
                    case 37:
                    case 39:
                        popupScreen.scrollUp();
                        repaint();
                        return;

                    case 6:
                        // A chat repaints its area only when the scroll actually moved.
                        if (chatView.getChat(chatView.selected).scrollUp()) {
                            repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
                        }
                        return;

                    case 10:
                        contactList.moveSelectionUp();
                        repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
                        return;

                    default:
                        ((screenState != 8 ? screen : popupScreen)).previousItem();
                        repaint();
                        return;
                }

            case LEFT:
                if (menuState == 0 && (screenState == 10 || screenState == 6)) {
                    // moveSelection(1) and moveSelection(2) switch the selected chat, but only
                    // while no menu is up.
                    chatView.moveSelection(1);
                    repaint();
                    return;
                }
                break;

            case RIGHT:
                if (menuState == 0 && (screenState == 10 || screenState == 6)) {
                    chatView.moveSelection(2);
                    repaint();
                    return;
                }
                break;

            case DOWN:
                if (menuState > 0) {
                    currentMenu().moveDown();
                    repaint();
                    return;
                }
                switch (screenState) {
                    case 1:
                    case 12:
                    case 18:
                    case 26:
                    case 28:
                    case 35:
                    case 37:
                    case 39:
                        popupScreen.scrollDown();
                        repaint();
                        return;

                    case 6:
                        if (chatView.getChat(chatView.selected).scrollDown()) {
                            repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
                        }
                        return;

                    case 10:
                        contactList.moveSelectionDown();
                        repaint(0, headerHeight, screenWidth, screenHeight - headerHeight);
                        return;

                    default:
                        ((screenState != 8 ? screen : popupScreen)).nextItem();
                        repaint();
                        return;
                }

            case FIRE:
                // FIRE on a list row opens that row's menu and runs Select on it straight away, so
                // one press acts on the menu's reset selection.
                if (screenState == 10 && menuState == 0) {
                    if (ContactList.itemAt(ContactList.getFocusIndex()).getKind() == 3) {
                        menuState = 10;
                        menuRooms.resetSelection();
                    } else if (ContactList.itemAt(ContactList.getFocusIndex()).getKind() == 1) {
                        menuState = 1;
                        menuMain.resetSelection();
                    } else if (ContactList.itemAt(ContactList.getFocusIndex()).getKind() == 0) {
                        menuState = 2;
                        menuContacts.resetSelection();
                    }
                    commandAction(cmdMenu, this);
                    commandAction(cmdSelect, this);
                    return;
                }
                // Elsewhere FIRE stands in for the primary soft key chosen by the last paint or
                // text box.
                if (currentCommand != null) {
                    commandAction(currentCommand, this);
                    return;
                }
                break;

            default:
                // number keys navigate the contact list
                if (menuState == 0 && screenState == 10) {
                    // Codes 51, 57, 49 and 55 are MIDP's KEY_NUM3, KEY_NUM9, KEY_NUM1 and
                    // KEY_NUM7. They map to scrollUp, scrollDown, scrollToTop and fitBottom.
                    if (keyCode == 51) {
                        contactList.scrollUp();
                    } else if (keyCode == 57) {
                        contactList.scrollDown();
                    } else if (keyCode == 49) {
                        contactList.scrollToTop();
                    } else if (keyCode == 55) {
                        contactList.fitBottom();
                    }
                    repaint();
                }
                break;
        }
    }

    /**
     * Repeats and releases go to MultiME; __keyRepeated and __keyReleased do nothing.
     */
    public void keyRepeated(int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(int keyCode) {
    }

    public void keyReleased(int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(int keyCode) {
    }

    /**
     * Sets every static field to zero, false or null, including the sizes and the icon cache.
     * Until staticClinitSuperClone runs again, getIcon and the constructor cannot work, since both
     * need iconCache and measureGraphics.
     */
    public static void staticSuperCleaningRoutine() {
        screenWidth = 0;
        screenHeight = 0;
        headerHeight = 0;
        chatHeight = 0;
        originNumber = null;
        accountActive = false;
        msnEnabled = false;
        yahooEnabled = false;
        aimEnabled = false;
        msnSaved = false;
        yahooSaved = false;
        aimSaved = false;
        showOffline = false;
        announcement = null;
        infoText = null;
        pendingError = null;
        pendingNotice = null;
        iconCache = null;
        pendingAction = 0;
        borderWidth = 0;
        smsText = null;
        callbackNumber = null;
        activatePending = false;
        shareMobile = false;
        screenState = 0;
        blankText = null;
        amountLabel = null;
        measureGraphics = null;
    }

}
