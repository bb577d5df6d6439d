/*
 * Drives the whole user interface from one Canvas: screenId picks the full screen (a FormScreen,
 * the contact list or an open chat) and screenState picks an overlaid MenuScreen, 0 meaning none.
 * paint rebuilds the form for the current id when needed, draws the overlay chosen by
 * getActiveMenu and then resets the soft keys. commandAction and __keyPressed turn key presses
 * into changes of those two values and into ServerSession requests, with a progress overlay while
 * a request is out; pendingAction records what a later Continue, Send or Back means. Settings
 * persist in one-record stores, and a thread blinks the header while busyCount is positive.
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
import javax.microedition.lcdui.Screen;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import multime.FakeDisplay;
import multime.MultiME;
import multime.misc.PublicKeys;

/**
 * Acts as the CommandListener both for itself and for each TextBox it opens, so commandAction
 * tells the two apart by testing display.getCurrent() == textBox. The Runnable side is the blink
 * loop in run(), started at the end of the constructor on uiThread.
 */
public final class MainCanvas extends Canvas
implements CommandListener, Runnable, PublicKeys {

    public static int canvasWidth;
    public static int canvasHeight;
    /**
     * Set once in the constructor to fontHeight + 4; contentHeight is the rest of the canvas below
     * it. For a 176x208 canvas and an 11-pixel font metric, contentTop is 15 and contentHeight
     * 193, and both values position the content box and the overlays in paint.
     */
    public static int contentTop;
    public static int contentHeight;
    // queued contact requests
    public Vector requestQueue = new Vector();
    /**
     * Passed to FakeDisplay.getDisplay and to ServerSession in the constructor; its quit() is what
     * Exit calls on the Login screen and on screen 42.
     */
    private com.projectgoth.Roshan.Client midlet;
    // open chats
    public ChatController chatController = null;
    // dedicated instance of contactlist
    private ContactList3 contactList = null;
    // currently displayed form
    public FormScreen currentForm = null;
    // form for contact requests and the about screen
    public FormScreen requestForm = null;
    // temporary holder for currently selected contact group
    public ContactGroup selectedGroup;
    // temporary data holder for current contact being dealt with
    public Profile selectedContact;
    // room list entries
    public Vector chatRooms = new Vector();
    // number of pending operations keeping the blinker on
    public int busyCount = 0;
    // blinker animation
    public boolean blinkActive = false;
    // current instant messenger being dealt with
    public int imNetwork = 1;
    /**
     * Copied into the Origin Number field each time the Make Call form is opened from a menu, so
     * it must be set before that menu entry is used or the field stays null.
     */
    public static String originNumber;
    // indicates if the user's account has been activated
    public static boolean accountActivated;
    // indicates which IM networks are enabled
    public static boolean msnEnabled;
    public static boolean yahooEnabled;
    public static boolean aimEnabled;
    // indicates which imNetworks are connected
    public static boolean msnConnected;
    public static boolean yahooConnected;
    public static boolean aimConnected;
    // indicates whether or not to show offline contacts (determined by user)
    public static boolean showOffline;
    /**
     * Shown once by advanceLogin at step 2 as a notice; Continue on that notice (pendingAction 14)
     * sets this back to null before login resumes at step 3, so the step is not repeated.
     */
    public static String announcement;
    /**
     * Picked up by the next paint that is not opening a contact request and does not find the text
     * box on screen; it is shown as a notify dialog and then set to null, so each message appears
     * once.
     */
    public static String infoMessage;
    public static String reserveText;
    public static String currency;
    // current page of the room list
    public int roomPage = 1;
    // search text for room names
    private String roomSearchText;
    // indicates which phase of the connection process we are in
    public int connectState = 0;
    private Thread uiThread;
    /**
     * Maps Integer keys to Images: keys 0 to 39 hold 12x12 tiles cut from the icon sheet on first
     * use by getIcon, key 40 holds the separate image loaded in the constructor.
     */
    public static Hashtable imageCache;
    // toggled on every blink
    public boolean blinkState = false;
    /**
     * Selects the overlay: 1 contact menu, 2 group menu, 3 settings, 8 group chooser, 10 rooms
     * menu, 20 notice, 21 error, 22 confirm, 23 progress; any other positive value shows
     * activeMenu. Any value above 0 also makes paint offer the overlay's commands instead of the
     * screen's.
     */
    public int screenState = 0;
    // action to perform when advancing or finish text editing
    public static int pendingAction;
    // message box
    private TextBox textBox;
    // current LCDUI display
    public FakeDisplay display;
    /**
     * Width in pixels of the blue margin around the white content box and of the inset used for
     * clipping; 2 from the static setup, and 0 after staticSuperCleaningRoutine.
     */
    public static int padding;
    // temporary text that can be used to store anything
    public static String inputText;
    /**
     * Second number handed to makeCall when a confirmation with pendingAction 29 is continued; the
     * first is inputText.
     */
    public static String callbackNumber;
    // flag reused for activation prompts and the add-to-contact-list choice
    private static boolean pendingActivation;
    // indicates whether or not the user wants his/her mobile # shared in a contact request
    private static boolean acceptShareMobile;
    // currently active screen in lcdui
    public static int screenId;
    public static String balanceText;
    // IM details (messenger logins)
    public Packet imAccount = null;

    private Command closeCommand;
    private Command menuCommand;
    private Command writeCommand;
    private Command backCommand;
    private Command selectCommand;
    private Command continueCommand;
    private Command sendCommand;
    private Command editCommand;
    private Command finishCommand;
    private Command exitCommand;
    // default command is assigned to enter key
    private Command defaultCommand;
    private Command unblockCommand;
    /**
     * Labelled with a single space and returned from at the top of commandAction; paint adds it
     * beside Close or Back on screens whose only real command is that one.
     */
    private Command emptyCommand;

    /**
     * The five fixed menus map to screenState 1, 2, 3, 8 and 10 in getActiveMenu. All but
     * groupChooser are built once in the constructor; chooseGroup replaces groupChooser each time
     * it runs, with a new return state.
     */
    private MenuScreen chatMenu;
    private MenuScreen groupMenu;
    private MenuScreen settingsMenu;
    private MenuScreen groupChooser;
    private MenuScreen roomsMenu;
    // current confirm dialog
    public MenuScreen confirmDialog;
    // current menu used
    public MenuScreen activeMenu;
    // current progress dialog
    public MenuScreen progressDialog = null;
    // current error dialog
    public MenuScreen errorDialog = null;
    // current notification dialog
    public MenuScreen notifyDialog = null;

    /**
     * Matched against form labels to find the amount field during validation and reused in its
     * required-field message, so it must equal the label FormScreen gives that field.
     */
    public static String amountLabel;
    /**
     * Started in the constructor; commandAction sends its requests through it, usually right after
     * showNotice has put up the progress overlay, and Back on that overlay calls its cancel().
     */
    private ServerSession connection;
    public static Graphics measureGraphics;
    public int fontHeight = 0;

    static {
        // Same assignments as staticClinitSuperClone; a default changed here must be changed there
        // too, or the two setups will leave the statics in different states.
        MultiME.classLoaded("bm");
        msnEnabled = false;
        yahooEnabled = false;
        aimEnabled = false;
        msnConnected = false;
        yahooConnected = false;
        aimConnected = false;
        showOffline = false;
        announcement = null;
        infoMessage = null;
        reserveText = null;
        currency = null;
        imageCache = new Hashtable();
        pendingAction = 0;
        padding = 2;
        inputText = "";
        callbackNumber = "";
        pendingActivation = false;
        acceptShareMobile = false;
        balanceText = "";
        amountLabel = "Amount (AUD$)";
        // A Graphics from a 1x1 off-screen image lets the constructor read font metrics before any
        // paint call; measureFontHeight and fitText both take a Graphics for that purpose.
        measureGraphics = Image.createImage(1, 1).getGraphics();
    }

    /**
     * Order matters here: the font is measured before the layout fields are derived, contactList
     * exists before chatController and ServerSession receive it, the menus are built before the
     * connection is started, and the blink thread starts last, once canvasWidth and contentTop are
     * set. Which first screen appears depends on whether credentials were stored.
     */
    public MainCanvas(com.projectgoth.Roshan.Client midlet) {
        this.midlet = midlet;
        canvasWidth = getWidth();
        canvasHeight = getHeight();
        // fontHeight, and therefore contentTop and contentHeight, follow this small proportional
        // font.
        measureGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        fontHeight = measureFontHeight(measureGraphics);
        contentTop = fontHeight + 4;
        contentHeight = canvasHeight - contentTop;
        contactList = new ContactList3(this);
        chatController = new ChatController(this, contactList);
        // All positive actions share type OK and priority 1; which of them is visible is decided
        // per paint, so only one set is on screen at a time.
        sendCommand = new Command("Send", Command.OK, 1);
        menuCommand = new Command("Menu", Command.OK, 1);
        selectCommand = new Command("Select", Command.OK, 1);
        editCommand = new Command("Edit", Command.OK, 1);
        continueCommand = new Command("Continue", Command.OK, 1);
        finishCommand = new Command("Finish", Command.OK, 1);
        unblockCommand = new Command("Unblock", Command.OK, 1);
        emptyCommand = new Command(" ", Command.OK, 1);
        // Write, Close, Back and Exit are back-type keys; the others are positive actions.
        writeCommand = new Command("Write", Command.BACK, 1);
        closeCommand = new Command("Close", Command.BACK, 1);
        backCommand = new Command("Back", Command.BACK, 1);
        exitCommand = new Command("Exit", Command.BACK, 1);
        setCommandListener(this);
        // The display wrapper is taken from the midlet once; setCurrent on it switches between
        // this canvas and text boxes throughout the class.
        display = FakeDisplay.getDisplay(this.midlet);
        try {
            // Key 40 is filled here and never by cacheIcon; if loading throws, the exception is
            // dropped and getIcon(40) returns null.
            imageCache.put(new Integer(40), MultiME.createImage("/k.png", "bm"));
        } catch (Exception _ex) {
        }
        // Entries with null labels sit between groups of actions. Index 0 is rewritten with
        // setItem each time Menu is pressed on a contact, so it must stay first, and the select
        // handler dispatches on the label text, so each label must match its comparison there
        // exactly.
        chatMenu = new MenuScreen(this, 1, "Menu", 0);
        chatMenu.addItem(-1, "Chat", (byte) 1, null, -1);
        chatMenu.addItem(-1, null, (byte) 1, null, -1);
        chatMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        chatMenu.addItem(-1, null, (byte) 1, null, -1);
        chatMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        chatMenu.addItem(-1, "View Details", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Delete Contact", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Move to Group", (byte) 1, null, -1);
        chatMenu.addItem(-1, null, (byte) 1, null, -1);
        chatMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        chatMenu.addItem(-1, "Exit", (byte) 1, null, -1);
        // Same layout as chatMenu but for groups; index 0 is switched between Collapse and Expand,
        // and flagged 2 as Expand for an empty group, each time Menu is pressed on a group entry.
        groupMenu = new MenuScreen(this, 2, "Menu", 0);
        groupMenu.addItem(-1, "Collapse", (byte) 1, null, -1);
        groupMenu.addItem(-1, null, (byte) 1, null, -1);
        groupMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        groupMenu.addItem(-1, null, (byte) 1, null, -1);
        groupMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Rename Group", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Delete Group", (byte) 1, null, -1);
        groupMenu.addItem(-1, null, (byte) 1, null, -1);
        groupMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        groupMenu.addItem(-1, "Exit", (byte) 1, null, -1);
        // Shown for list entries of type 3; selecting its first entry clears chatRooms and
        // requests the first room listing together with the recent room names.
        roomsMenu = new MenuScreen(this, 10, "Menu", 0);
        roomsMenu.addItem(-1, "Open Chat Rooms", (byte) 1, null, -1);
        roomsMenu.addItem(-1, null, (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        roomsMenu.addItem(-1, null, (byte) 1, null, -1);
        roomsMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        roomsMenu.addItem(-1, null, (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        roomsMenu.addItem(-1, "Exit", (byte) 1, null, -1);
        // Indices 0, 1 and 3 are later replaced by setItem (Save Password, Sound and the
        // connection entry), so their positions are fixed. Values come from readSetting, which on
        // a fresh install seeds both stores with 1 and so shows ON.
        settingsMenu = new MenuScreen(this, 3, "Settings", 0);
        settingsMenu.addItem(-1, "Save Password", (byte) 1, readSetting(1) == 1 ? "ON" : "OFF", -1);
        settingsMenu.addItem(-1, "Sound", (byte) 1, readSetting(2) == 1 ? "ON" : "OFF", -1);
        settingsMenu.addItem(-1, "Blocked Users", (byte) 1, null, -1);
        // Carries flag 2, the value commandAction also gives Chat and Expand when they must not be
        // chosen; its value text is refreshed from the midlet's connection mode each time Settings
        // is opened.
        settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
        settingsMenu.addItem(-1, "About mig33", (byte) 1, null, -1);
        connection = new ServerSession(this, this.midlet, contactList, chatController);
        connection.start();
        // loadCredentials fills ServerSession.creds. With saved credentials the Login form (15)
        // opens prefilled, with the password only when setting 1 reads non-zero; otherwise the
        // first-run screen 42 opens.
        if (ServerSession.loadCredentials()) {
            currentForm = new FormScreen(this, "mig33", 15, null);
            currentForm.fillCredentials(ServerSession.creds[0], readSetting(1) == 0 ? null : ServerSession.creds[1]);
            screenId = 15;
        } else {
            currentForm = new FormScreen(this, "mig33", 42, null);
            screenId = 42;
        }
        // Started last because run() repaints a strip sized from canvasWidth and contentTop, which
        // are only valid after the lines above.
        uiThread = new Thread(this);
        uiThread.start();
    }

    /**
     * Uses the font's baseline position as the line height and falls back to the full height when
     * the baseline is 4 or less: baseline 11 with height 14 gives 11, baseline 0 gives 14.
     */
    public static int measureFontHeight(Graphics graphics) {
        return graphics.getFont().getBaselinePosition() <= 4 ? graphics.getFont().getHeight() : graphics.getFont().getBaselinePosition();
    }

    /**
     * Returns null outside 0 to 40. Icon i comes from the sheet at x = i/5*12, y = i%5*12, five
     * 12-pixel icons per column: icon 7 is cut from x 12, y 24. Each tile is cut once and then
     * served from imageCache.
     */
    public static Image getIcon(int i) {
        if (i < 0 || i > 40) {
            return null;
        }
        // Key 40 is excluded because it is the separately loaded image, not a tile of the sheet.
        if (i != 40 && imageCache.get(new Integer(i)) == null) {
            cacheIcon(i / 5 * 12, i % 5 * 12, new Integer(i));
        }
        return (Image) imageCache.get(new Integer(i));
    }

    // cuts a 12x12 icon out of the icon sheet
    private static void cacheIcon(int i, int j, Integer integer) {
        // The sheet is loaded again on every call; only the cut tile is cached, so each icon costs
        // one load the first time it is requested.
        Image image1 = null;
        try {
            image1 = MultiME.createImage("/j.png", "bm");
        } catch (Exception exception) {
        }

        // A fresh mutable image is needed because drawing needs a Graphics, which only mutable
        // images provide.
        Image image2 = Image.createImage(12, 12);
        Graphics graphics = image2.getGraphics();
        // Drawing at negative offsets moves the wanted tile to 0,0 of the 12x12 image.
        graphics.drawImage(image1, -i, -j, Graphics.TOP | Graphics.LEFT);
        imageCache.put(integer, image2);
    }

    /**
     * Each call adds one to busyCount and must be matched by one stopAnimation. notify() wakes
     * run() out of its 30-second wait so blinking starts at once; notify needs the object's
     * monitor, hence the synchronized block.
     */
    public final void startAnimation() {
        synchronized (this) {
            busyCount++;
            blinkActive = true;
            try {
                notify();
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Blinking stops only when busyCount falls to 0 or below, so two overlapping operations keep
     * it on until both have stopped; run() notices the cleared flag after its current 750 ms sleep
     * and goes back to waiting.
     */
    public final void stopAnimation() {
        synchronized (this) {
            busyCount--;
            if (busyCount <= 0) {
                blinkActive = false;
            }
        }
    }

    /**
     * Label for imNetwork codes 85, 86 and 87, and null for any other value; used in progress
     * texts, the Remove IM warning and as the extra argument of the setup form.
     */
    private String getNetworkName() {
        if (imNetwork == 85) {
            return "MSN";
        }
        if (imNetwork == 86) {
            return "Yahoo!";
        }
        if (imNetwork == 87) {
            return "AIM";
        } else {
            return null;
        }
    }

    /**
     * Runs in three phases: decide what to show (a queued contact request, a pending info message,
     * the form for screenId), draw it with any overlay on top, then remove every command and add
     * back the set for the current screenState or screenId, also setting defaultCommand, which
     * FIRE triggers.
     */
    public final void paint(Graphics graphics) {
        // A queued contact request takes over only from the contact list (10) or a chat (6): the
        // head of requestQueue is shown on screen 8 and the overlay is closed. The element stays
        // queued; Allow and Reject later read the same first element.
        if (!requestQueue.isEmpty() && (screenId == 10 || screenId == 6)) {
            synchronized (requestQueue) {
                requestForm = new FormScreen(this, "Contact Request", 8, requestQueue.elementAt(0).toString());
                screenId = 8;
                screenState = 0;
            }
        } else if (infoMessage != null && display.getCurrent() != textBox) {
            showMessage(infoMessage, 43, "Info", 0, screenId, 20);
            infoMessage = null;
        }
        // Ids 10 and 6 are the contact list and the chat view; every other id is painted as a
        // form.
        if (screenId != 10 && screenId != 6) {
            // Forms are created lazily: setting screenId and repainting yields a fresh empty form,
            // while code that builds currentForm itself with the same formId, such as the
            // prefilled form 4 from a chat, keeps its form because the ids match. Ids without a
            // case here leave currentForm as it is.
            if (currentForm == null || currentForm.formId != screenId) {
                switch (screenId) {
                    case 3:
                        currentForm = new FormScreen(this, "Add Contact", screenId, null);
                        break;

                    case 4:
                        currentForm = new FormScreen(this, "Add mig33 contact", screenId, null);
                        break;

                    case 5:
                        currentForm = new FormScreen(this, "Change Password", screenId, null);
                        break;

                    case 9:
                        currentForm = new FormScreen(this, "Contact Details", screenId, null);
                        break;

                    case 11:
                        currentForm = new FormScreen(this, "Create Room", screenId, null);
                        break;

                    case 13:
                        currentForm = new FormScreen(this, "Connection Type", screenId, null);
                        break;

                    case 14:
                        currentForm = new FormScreen(this, "Forgot Details", screenId, null);
                        break;

                    case 15:
                        currentForm = new FormScreen(this, "Login", screenId, null);
                        // The Login form reloads stored credentials each time it is rebuilt; the
                        // password is filled only when Save Password reads 1.
                        ServerSession.loadCredentials();
                        currentForm.fillCredentials(ServerSession.creds[0], readSetting(1) == 1 ? ServerSession.creds[1] : null);
                        break;

                    case 17:
                        currentForm = new FormScreen(this, "Make Call", screenId, null);
                        break;

                    case 20:
                        currentForm = new FormScreen(this, "My Account", screenId, null);
                        break;

                    case 22:
                        // Title and the FormScreen argument both follow imNetwork, so imNetwork
                        // must be set before screenId becomes 22 and currentForm is cleared, as
                        // advanceLogin does.
                        currentForm = new FormScreen(this, imNetwork == 85 ? "MSN Setup" : imNetwork == 86 ? "Yahoo! Setup" : "AIM Setup", screenId, getNetworkName());
                        break;

                    case 23:
                        currentForm = new FormScreen(this, "Invite Friend", screenId, null);
                        break;

                    case 25:
                        currentForm = new FormScreen(this, "Recharge", screenId, null);
                        break;

                    case 27:
                        currentForm = new FormScreen(this, "Voucher/Prepaid Card", screenId, null);
                        break;

                    case 29:
                        currentForm = new FormScreen(this, "Credit Card", screenId, null);
                        break;

                    case 34:
                        currentForm = new FormScreen(this, "Search Room", screenId, null);
                        break;

                    case 38:
                        currentForm = new FormScreen(this, "Transfer credit", screenId, null);
                        break;

                    case 40:
                        currentForm = new FormScreen(this, "Resend Code", screenId, null);
                        break;

                    case 41:
                        currentForm = new FormScreen(this, "Activate Account", screenId, null);
                        break;

                    case 42:
                        // Reads the title from the form being replaced: coming from Login (15) the
                        // new screen is titled "Connection Type", otherwise it gets the first-run
                        // title; the command code below chooses Back or Exit from that title.
                        currentForm = new FormScreen(this, currentForm.formId == 15 ? "Connection Type" : "mig33", screenId, null);
                        break;

                    default:
                        break;
                }
            }
            // Only ids 8 and 1 build requestForm here; the other info screens (12, 18, 26, 28, 35,
            // 37, 39) paint whatever requestForm already holds.
            if (requestForm == null || requestForm.formId != screenId) {
                if (screenId == 8) {
                    requestForm = new FormScreen(this, "Contact Request", screenId, " ");
                } else if (screenId == 1) {
                    requestForm = new FormScreen(this, "About mig33", screenId, null);
                }
            }
            // Info screens and the contact request are drawn from requestForm, all other form
            // screens from currentForm.
            switch (screenId) {
                case 1:
                case 8:
                case 12:
                case 18:
                case 26:
                case 28:
                case 35:
                case 37:
                case 39:
                    requestForm.paint(graphics);
                    break;

                default:
                    currentForm.paint(graphics);
                    break;
            }
        } else {
            // List and chat layout: header, a light blue panel under it, a white box inset by
            // padding on every side, and a clip to that box so the list or chat cannot draw over
            // the frame. With width 176 and padding 2 the box covers x 2 to 173.
            chatController.paintHeader(graphics);
            graphics.setColor(142, 179, 231);
            graphics.fillRect(0, contentTop, canvasWidth, canvasHeight - contentTop);
            graphics.setColor(255, 255, 255);
            graphics.fillRect(padding, contentTop + padding, canvasWidth - 2 * padding, contentHeight - 2 * padding);
            graphics.setClip(padding, contentTop + padding, canvasWidth - 2 * padding, contentHeight - 2 * padding);
            // currentIndex -1 means no chat is selected, so the contact list is drawn instead of a
            // conversation.
            if (chatController.currentIndex == -1) {
                contactList.paint(graphics);
            } else {
                chatController.getChat(chatController.currentIndex).paint(graphics);
            }
            // Dark lines on the left and top and lighter ones on the right and bottom outline the
            // white box along its edge coordinates, drawn after the content so they stay visible.
            graphics.setColor(51, 85, 153);
            graphics.drawLine(padding, contentTop + contentHeight - padding, padding, contentTop + padding);
            graphics.drawLine(padding, contentTop + padding, canvasWidth - padding, contentTop + padding);
            graphics.setColor(136, 170, 221);
            graphics.drawLine(canvasWidth - padding, contentTop + padding, canvasWidth - padding, contentTop + contentHeight - padding);
            graphics.drawLine(canvasWidth - padding, contentTop + contentHeight - padding, padding, contentTop + contentHeight - padding);
        }
        // The overlay gets a grey shadow offset by 3 pixels and is then clipped to and drawn in a
        // box centred in the content area. For width 176, menu width 120, contentHeight 193, menu
        // height 80 and contentTop 15, the menu starts at (28, 71) and the shadow at (31, 74).
        graphics.setColor(160, 160, 160);
        MenuScreen menuscreen;
        if ((menuscreen = getActiveMenu()) != null) {
            graphics.fillRect((canvasWidth - menuscreen.width) / 2 + 3, (contentHeight - menuscreen.height) / 2 + contentTop + 3, menuscreen.width, menuscreen.height);
            graphics.setClip((canvasWidth - menuscreen.width) / 2, (contentHeight - menuscreen.height) / 2 + contentTop, menuscreen.width, menuscreen.height);
            menuscreen.paint(graphics);
        }
        // Every command is removed first, so each paint leaves exactly the set chosen below;
        // removing a command that is not present has no effect.
        removeCommand(selectCommand);
        removeCommand(menuCommand);
        removeCommand(writeCommand);
        removeCommand(closeCommand);
        removeCommand(finishCommand);
        removeCommand(editCommand);
        removeCommand(continueCommand);
        removeCommand(exitCommand);
        removeCommand(backCommand);
        removeCommand(unblockCommand);
        removeCommand(emptyCommand);
        // An open overlay decides the commands regardless of screenId: error, progress and state
        // 33 offer Back as default beside the blank key, a notice offers Continue, the group
        // chooser Finish, a confirm Continue, the blocked list Unblock, and other menus Select;
        // each except the notice also gets Back.
        if (screenState > 0) {
            switch (screenState) {
                case 8:
                    addCommand(finishCommand);
                    defaultCommand = finishCommand;
                    break;

                case 20:
                    addCommand(continueCommand);
                    defaultCommand = continueCommand;
                    // Returns before the shared Back below, so a notice can only be continued,
                    // never dismissed.
                    return;

                case 21:
                case 23:
                case 33:
                    addCommand(emptyCommand);
                    addCommand(backCommand);
                    defaultCommand = backCommand;
                    break;

                case 22:
                    addCommand(continueCommand);
                    defaultCommand = continueCommand;
                    break;

                case 34:
                    addCommand(unblockCommand);
                    defaultCommand = unblockCommand;
                    break;

                default:
                    addCommand(selectCommand);
                    defaultCommand = selectCommand;
                    break;
            }
            // For states that already added Back this second call has no effect, since a
            // Displayable holds each Command once.
            addCommand(backCommand);
            return;
        }
        // No overlay: commands follow the screen. Info screens get Close, forms get Continue on a
        // button item (type 5) or Edit on other items, the chat view gets Menu and Write, the
        // contact list only Menu.
        switch (screenId) {
            case 1:
            case 12:
            case 18:
            case 26:
            case 28:
            case 35:
            case 37:
            case 39:
                addCommand(emptyCommand);
                addCommand(closeCommand);
                defaultCommand = closeCommand;
                return;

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
                // The soft key follows the focused item, and __keyPressed repaints after each
                // cursor move, so moving onto a button turns Edit into Continue.
                if (currentForm.getItemType(currentForm.selectedIndex) == 5) {
                    addCommand(continueCommand);
                    defaultCommand = continueCommand;
                } else {
                    addCommand(editCommand);
                    defaultCommand = editCommand;
                }
                if (screenId != 41 && screenId != 15 && screenId != 42) {
                    addCommand(backCommand);
                }
                // && binds tighter than ||: Exit appears on Login, and on screen 42 only under its
                // first-run title; titled "Connection Type" it gets Back, which the Back handler
                // turns into a return to Login.
                if (screenId == 15 || screenId == 42 && currentForm.title.equals("mig33")) {
                    addCommand(exitCommand);
                } else if (screenId == 42 && currentForm.title.equals("Connection Type")) {
                    addCommand(backCommand);
                }
                return;

            // Write is the default, so FIRE in a chat opens the message box.
            case 6:
                addCommand(menuCommand);
                addCommand(writeCommand);
                defaultCommand = writeCommand;
                return;

            case 8:
                if (requestForm.getItemType(requestForm.selectedIndex) == 5) {
                    addCommand(continueCommand);
                    defaultCommand = continueCommand;
                } else {
                    addCommand(editCommand);
                    defaultCommand = editCommand;
                }
                addCommand(backCommand);
                return;

            // Menu is the default on the contact list, but FIRE there is handled separately in
            // __keyPressed before defaultCommand is consulted.
            case 10:
                addCommand(menuCommand);
                defaultCommand = menuCommand;
                return;

            default:
                return;
        }
    }

    /**
     * Settings are one-record stores holding a decimal string, keyed by id 1, 2, 4, 5, 6, 7 or 10.
     * A missing record is created with a default and that default returned: 1 for ids 1 and 2, the
     * current connected flag for 4, 5 and 7, 0 for 6. On a fresh install readSetting(1) stores "1"
     * and returns 1, so Save Password starts ON.
     */
    public static int readSetting(int i) {
        int j = 1;
        RecordStore recordStore = null;
        try {
            switch (i) {
                case 1:
                    recordStore = MultiME.openRecordStore("Save Password", true, "bm");
                    break;

                case 2:
                    recordStore = MultiME.openRecordStore("Sound", true, "bm");
                    break;

                case 4:
                    recordStore = MultiME.openRecordStore("MSN", true, "bm");
                    break;

                case 5:
                    recordStore = MultiME.openRecordStore("Yahoo!", true, "bm");
                    break;

                case 6:
                    recordStore = MultiME.openRecordStore("Show offline contacts", true, "bm");
                    break;

                case 7:
                    recordStore = MultiME.openRecordStore("AIM", true, "bm");
                    break;

                case 10:
                    recordStore = MultiME.openRecordStore("TCP", true, "bm");
                    break;
            }
            // An empty store means the setting was never written; seeding it here is what lets
            // writeSetting use setRecord for these ids.
            if (recordStore.getNumRecords() == 0) {
                if (i == 4) {
                    j = msnConnected ? 1 : 0;
                } else if (i == 5) {
                    j = yahooConnected ? 1 : 0;
                } else if (i == 6) {
                    j = 0;
                } else if (i == 7) {
                    j = aimConnected ? 1 : 0;
                } else if (i == 10) {
                    // No record is seeded for id 10, so -1 comes back until a mode is first
                    // written; writeSetting adds the record on that first write.
                    return -1;
                }
                byte abyte0[] = (new StringBuffer()).append(j).toString().getBytes();
                recordStore.addRecord(abyte0, 0, abyte0.length);
                return j;
            }
            // Record ids start at 1, so record 1 is the single value; if parsing throws, the
            // exception is dropped and j, still 1, is returned.
            j = Integer.parseInt(new String(recordStore.getRecord(1)));
        } catch (Exception exception) {
        } finally {
            // The store is closed on every path, including the early returns inside the try.
            closeStore(recordStore);
        }
        return j;
    }

    /**
     * Stores j as decimal text in record 1 of the store for setting id i; any exception is dropped
     * and the store is still closed.
     */
    public static void writeSetting(int i, int j) {
        RecordStore recordStore = null;
        try {
            switch (i) {
                case 1:
                    recordStore = MultiME.openRecordStore("Save Password", true, "bm");
                    break;

                case 2:
                    recordStore = MultiME.openRecordStore("Sound", true, "bm");
                    break;

                case 4:
                    recordStore = MultiME.openRecordStore("MSN", true, "bm");
                    break;

                case 5:
                    recordStore = MultiME.openRecordStore("Yahoo!", true, "bm");
                    break;

                case 6:
                    recordStore = MultiME.openRecordStore("Show offline contacts", true, "bm");
                    break;

                case 7:
                    recordStore = MultiME.openRecordStore("AIM", true, "bm");
                    break;

                case 10:
                    recordStore = MultiME.openRecordStore("TCP", true, "bm");
                    break;
            }
            byte abyte0[] = (new StringBuffer()).append(j).toString().getBytes();
            // Only id 10 may start empty, because readSetting never seeds it; other ids rely on an
            // earlier readSetting having created record 1, otherwise setRecord throws and nothing
            // is stored.
            if (i == 10 && recordStore.getNumRecords() == 0) {
                recordStore.addRecord(abyte0, 0, abyte0.length);
            } else {
                recordStore.setRecord(1, abyte0, 0, abyte0.length);
            }
        } catch (Exception exception) {
        } finally {
            closeStore(recordStore);
        }
    }

    /**
     * Returns record 1 of the Server store (1) or the Port store (2) as text, or null when the
     * store is empty or any step throws.
     */
    public static String readRecordText(int i) {
        RecordStore recordStore = null;
        try {
            switch (i) {
                case 1:
                    recordStore = MultiME.openRecordStore("Server", true, "bm");
                    break;

                case 2:
                    recordStore = MultiME.openRecordStore("Port", true, "bm");
                    break;
            }
            String s;
            if (recordStore.getNumRecords() == 0) {
                s = null;
            } else {
                s = new String(recordStore.getRecord(1));
            }
            return s;
        } catch (Exception exception) {
        } finally {
            closeStore(recordStore);
        }
        return null;
    }

    /**
     * Adds record 1 on the first write and overwrites it afterwards, so each store keeps exactly
     * one value.
     */
    public static void writeRecordText(int i, String s) {
        RecordStore recordStore = null;
        try {
            switch (i) {
                case 1:
                    recordStore = MultiME.openRecordStore("Server", true, "bm");
                    break;

                case 2:
                    recordStore = MultiME.openRecordStore("Port", true, "bm");
                    break;
            }
            byte abyte0[] = s.getBytes();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(abyte0, 0, abyte0.length);
            } else {
                recordStore.setRecord(1, abyte0, 0, abyte0.length);
            }
        } catch (Exception exception) {
        } finally {
            closeStore(recordStore);
        }
    }

    /**
     * Accepts null so finally blocks can call it when opening failed; errors from closing are
     * dropped.
     */
    public static void closeStore(RecordStore recordstore) {
        try {
            if (recordstore != null) {
                recordstore.closeRecordStore();
            }
        } catch (Exception exception) {
        }
    }

    // keeps the last five distinct names, dropping the oldest
    public static void addRecentName(String s) {
        RecordStore recordstore = null;
        RecordEnumeration recordenumeration = null;
        try {
            recordstore = MultiME.openRecordStore("frms", true, "bm");
            recordenumeration = recordstore.enumerateRecords(null, null, false);
            // Walks every record through the enumeration; an exact match returns at once without
            // touching the store, so choosing a known room again does not make it newer.
            for (int i = 1; i <= recordstore.getNumRecords(); i++) {
                if (s.compareTo(new String(recordenumeration.nextRecord())) == 0) {
                    return;
                }
            }
            // Rewinds the enumeration, which the duplicate scan consumed, before it is walked
            // again for the oldest id.
            recordenumeration.reset();
            // At the 5-record limit, the record with the least id (the oldest) is deleted before
            // the new one is added.
            if (recordstore.getNumRecords() >= 5) {
                // Example: with records 3 to 7 stored, id 3 is the smallest and is deleted, and
                // the new name is added as id 8, leaving five records.
                int oldest = recordenumeration.nextRecordId();
                while (recordenumeration.hasNextElement()) {
                    oldest = Math.min(oldest, recordenumeration.nextRecordId());
                }
                recordstore.deleteRecord(oldest);
            }
            recordstore.addRecord(s.getBytes(), 0, s.getBytes().length);
        } catch (Exception exception) {
        } finally {
            // Runs on every path, including the early return for a duplicate: the store is closed
            // first and then the enumeration destroyed.
            closeStore(recordstore);
            if (recordenumeration != null) {
                recordenumeration.destroy();
            }
        }
    }

    /**
     * Builds a string with ";" before each stored name, so two names a and b give ";a;b"; returns
     * "" when the store does not exist, since it is opened without create. The result goes to
     * requestRooms when the room list is first opened.
     */
    private static String loadRecentNames() {
        String s = "";
        RecordStore recordstore = null;
        RecordEnumeration recordenumeration = null;
        try {
            recordstore = MultiME.openRecordStore("frms", false, "bm");
            recordenumeration = recordstore.enumerateRecords(null, null, false);
            while (recordenumeration.hasNextElement()) {
                s = (new StringBuffer(String.valueOf(s))).append(";").append(new String(recordenumeration.nextRecord())).toString();
            }
        } catch (Exception exception) {
        } finally {
            closeStore(recordstore);
            if (recordenumeration != null) {
                recordenumeration.destroy();
            }
        }
        return s;
    }

    /**
     * s is the text, i the pendingAction that Continue will act on, s1 the title, j the state the
     * dialog returns to, k the screenId to show and l the dialog kind: 20 builds notifyDialog, any
     * other value errorDialog. Setting screenState to l lets getActiveMenu return the new dialog;
     * this method does not repaint.
     */
    public final void showMessage(String s, int i, String s1, int j, int k, int l) {
        pendingAction = i;
        screenId = k;
        if (l == 20) {
            notifyDialog = new MenuScreen(this, l, s1, j);
            notifyDialog.setText(s);
        } else {
            errorDialog = new MenuScreen(this, l, s1, j);
            errorDialog.setText(s);
        }
        screenState = l;
    }

    /**
     * Opens the progress overlay (state 23) with return state i and brings the canvas back in
     * front of any text box. Back on it restores i, cancels the request through ServerSession and
     * stops the progress animation.
     */
    private synchronized void showNotice(String s, int i, String s1) {
        screenState = 23;
        progressDialog = new MenuScreen(this, 23, s, i);
        progressDialog.setText(s1);
        display.setCurrent(this);
        progressDialog.startProgress();
    }

    /**
     * Builds the account menu for imNetwork with the current screenState as its return state;
     * Remove IM gets flag 2 while that network is not connected, because i stays 0. Back from it
     * opens the network chooser.
     */
    public final synchronized void showAccountMenu() {
        String s = null;
        int i = 0;
        if (imNetwork == 85) {
            s = "MSN";
            if (msnConnected) {
                i = 1;
            }
        } else if (imNetwork == 86) {
            s = "Yahoo!";
            if (yahooConnected) {
                i = 1;
            }
        } else if (imNetwork == 87) {
            s = "AIM";
            if (aimConnected) {
                i = 1;
            }
        }
        activeMenu = new MenuScreen(this, 24, s, screenState);
        activeMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
        activeMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
        activeMenu.addItem(-1, null, (byte) 1, null, -1);
        activeMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
        activeMenu.addItem(-1, "Remove IM", i == 0 ? (byte) 2 : (byte) 1, null, -1);
        screenState = 24;
    }

    /**
     * Post-login steps resumed from step i: 0 warns when the stored mode is TCP but HTTP is in
     * use, 1 sends an unactivated account to form 41, 2 shows the announcement, 3 opens the setup
     * form of the first network switched on but not connected, or else starts connecting. Each
     * dialog's Continue resumes at the next step: the warning (pendingAction 20) at 1, the
     * announcement (14) at 3.
     */
    public final synchronized void advanceLogin(int i) {
        if (i == 0 && readSetting(10) == com.projectgoth.Roshan.Client.TCP && com.projectgoth.Roshan.Client.connectionMode == com.projectgoth.Roshan.Client.HTTP) {
            showMessage("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, screenId, 20);
            return;
        }
        if (i <= 1 && !accountActivated) {
            screenId = 41;
            // Cleared so that "Remind me later" on form 41 resumes login at step 2 instead of
            // returning to the contact list.
            pendingActivation = false;
            return;
        }
        if (i <= 2 && announcement != null) {
            showMessage(announcement, 14, "Announcement", 0, screenId, 20);
            return;
        }
        if (i <= 3) {
            imNetwork = 85;
            connectState = 0;
            screenState = 0;
            // Networks are checked in the order 85, 86, 87; currentForm is set to null so paint
            // builds a fresh setup form titled for the chosen network. Back on that form writes
            // the network's setting 0 and calls advanceLogin(3) again, which moves to the next
            // one.
            if (readSetting(4) == 1 && !msnConnected) {
                screenId = 22;
                currentForm = null;
                imNetwork = 85;
                return;
            }
            if (readSetting(5) == 1 && !yahooConnected) {
                screenId = 22;
                currentForm = null;
                imNetwork = 86;
                return;
            }
            if (readSetting(7) == 1 && !aimConnected) {
                screenId = 22;
                currentForm = null;
                imNetwork = 87;
                return;
            }
            // Reached when no network is both switched on and unconnected: connectState 1 marks
            // the automatic connect phase, and connectNetwork starts from network 85.
            connectState = 1;
            screenId = 10;
            imNetwork = 85;
            connectNetwork();
        }
    }

    /**
     * Connects the first network at or after imNetwork whose setting is 1, sending client code 2,
     * 4 or 3 for networks 85, 86 or 87. Example: imNetwork 86 with settings 4=1, 5=0, 7=1 skips 85
     * and 86 and connects 87. With none left the phase ends with connectState 4 on the contact
     * list.
     */
    public final synchronized void connectNetwork() {
        if (readSetting(4) == 1 && imNetwork == 85) {
            showNotice("Connect", 0, "Connecting to MSN");
            connection.sendImRequest((short) 206, 2, 1, showOffline);
            return;
        }
        // The <= tests let the checks fall through to later networks, which is how the error Back
        // handler continues after moving imNetwork on by one.
        if (readSetting(5) == 1 && imNetwork <= 86) {
            showNotice("Connect", 0, "Connecting to Yahoo!");
            connection.sendImRequest((short) 206, 4, 1, showOffline);
            return;
        }
        if (readSetting(7) == 1 && imNetwork <= 87) {
            showNotice("Connect", 0, "Connecting to AIM");
            connection.sendImRequest((short) 206, 3, 1, showOffline);
            return;
        } else {
            connectState = 4;
            screenId = 10;
            screenState = 0;
            return;
        }
    }

    /**
     * Returns s unchanged if it fits in i pixels, else the longest prefix that still fits with
     * "..." appended, keeping at least one character. With 6-pixel characters, a 9-pixel "..." and
     * i = 50, prefixes up to 41 pixels fit, so six characters are kept: 36 + 9 = 45.
     */
    public static String fitText(String s, int i, Graphics graphics) {
        if (graphics.getFont().stringWidth(s) <= i) {
            return s;
        }
        int j;
        // The loop tests the prefix one character longer than j, so when it stops j is the last
        // length known to fit.
        for (j = 1; j < s.length() && graphics.getFont().stringWidth(s.substring(0, j + 1)) <= i - graphics.getFont().stringWidth("..."); j++) {
        }
        return s.substring(0, j).concat("...");
    }

    public final void showPresenceChange(int contactId, int presence) {
        chatController.showPresenceChange(contactId, presence);
    }

    // drops a trailing NUL left by phone number input
    private void trimTextBox() {
        // Constraint 3 is TextField.PHONENUMBER; only number boxes are trimmed, and callers run
        // this before reading the string.
        if (textBox.getConstraints() == 3) {
            if (textBox.getString().length() > 0 && textBox.getString().charAt(textBox.getString().length() - 1) == '\0') {
                textBox.setString(textBox.getString().substring(0, textBox.getString().length() - 1));
            }
        }
    }

    /**
     * Each Packet in chatRooms becomes a row with key 0 and id -1, its field 1 as label and
     * "(field 4/field 3)" as value, followed by a blank row and three actions with ids 1 to 3. The
     * select handler joins a room for id -1 and dispatches on the id otherwise.
     */
    private void showChatRooms() {
        // Opening the default list always restarts paging at page 1, so later next and previous
        // requests count from there.
        roomPage = 1;
        activeMenu = new MenuScreen(this, 7, "Chat Rooms", 0);
        for (int i = 0; i < chatRooms.size(); i++) {
            Packet packet = (Packet) chatRooms.elementAt(i);
            activeMenu.addItem(0, packet.getString(1), (byte) 1, (new StringBuffer()).append("(").append(packet.getInt(4)).append("/").append(packet.getInt(3)).append(")").toString(), -1);
        }
        activeMenu.addItem(-1, null, (byte) 1, null, -1);
        // Because the last row has id 3, Back on this list returns to the rooms menu; listings
        // whose last row is a room or carries an id above 3 return to this list instead.
        activeMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
        activeMenu.addItem(-1, "Search", (byte) 1, null, 2);
        activeMenu.addItem(-1, "Create Room", (byte) 1, null, 3);
        screenId = 10;
        screenState = 7;
    }

    private void showMyAccount() {
        screenState = 26;
        activeMenu = new MenuScreen(this, 26, "My Account", 0);
        activeMenu.addItem(-1, "My Balance", (byte) 1, null, -1);
        activeMenu.addItem(-1, "Recharge", (byte) 1, null, -1);
        activeMenu.addItem(-1, "Change Password", (byte) 1, null, -1);
    }

    /**
     * Rebuilds groupChooser with one row per group, the group's id as item id and i as return
     * state. The returned count lets callers skip the chooser: with one group they use
     * getItemId(0) directly, with more they show state 8 and wait for Finish.
     */
    private int chooseGroup(String s, int i) {
        groupChooser = new MenuScreen(this, 8, s, i);
        Vector vector = contactList.getGroups();
        for (int j = 0; j < vector.size(); j++) {
            groupChooser.addItem(-1, ((ContactGroup) vector.elementAt(j)).name, (byte) 1, null, ((ContactGroup) vector.elementAt(j)).id);
        }
        return groupChooser.getItemCount();
    }

    /**
     * The menu depends on the current chat's type: 3 gets room actions, 2 group-chat actions,
     * anything else private-chat actions, where Add to Contact List needs a chat without a contact
     * id and Invite and Block need a username. setCurrent is called because the menu can be
     * reached from Back in a text box.
     */
    private void showRoomMenu() {
        MessageRenderer session = chatController.getChat(chatController.currentIndex);
        screenState = 29;
        activeMenu = new MenuScreen(this, 29, "Menu", 0);
        if (session.chatType == 3) {
            activeMenu.addItem(-1, "List Users", (byte) 1, null, -1);
            activeMenu.addItem(-1, "Private Chat", (byte) 1, null, -1);
            activeMenu.addItem(-1, "Kick User", (byte) 1, null, -1);
            activeMenu.addItem(-1, "Leave Room", (byte) 1, null, -1);
        } else if (session.chatType == 2) {
            activeMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            activeMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
            activeMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
        } else {
            if (session.getContactId() == -1) {
                activeMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            }
            if (session.getUsername() != null) {
                activeMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
                activeMenu.addItem(-1, "Block User", (byte) 1, null, -1);
            }
            activeMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
        }
        display.setCurrent(this);
    }

    /**
     * Reopens the menu for the kind of contact-list entry selected: a group (0) gets state 2, a
     * contact (1) state 1, type 3 state 10; other types leave screenState unchanged. Back uses it
     * to return from a submenu or text box to the menu it came from.
     */
    private void resetSelection() {
        switch (ContactList3.getEntry(ContactList3.getSelectedIndex()).getType()) {
            case 0:
                screenState = 2;
                return;

            case 1:
                screenState = 1;
                return;

            case 3:
                screenState = 10;
                break;

            default:
                break;
        }
    }

    /**
     * Dispatch runs top-down on the command object: Close, Menu, Unblock, Back, Select, then
     * Write, Continue or Send, Finish, Edit and Exit. Within each, screenState decides while an
     * overlay is open, display.getCurrent() while a text box is shown, and screenId otherwise;
     * many branches end in a repaint or in showNotice followed by a ServerSession request.
     */
    public final void commandAction(Command command, Displayable displayable) {
        // MultiME may consume the command first, in which case nothing below runs.
        if (MultiME.previewCommandAction(this, command, displayable)) {
            return;
        }
        if (command == emptyCommand) {
            return;
        }
        // Close leaves an info screen for the screen it belongs to: About returns to the contact
        // list with settings reopened, 18 to whichever form currentForm holds, and the rest to
        // fixed forms (12 to 11, 26 to 29, 28 to 27, 35 to 34, 37 to 25, 39 to 38).
        if (command == closeCommand) {
            switch (screenId) {
                case 1:
                    screenId = 10;
                    screenState = 3;
                    break;

                case 12:
                    screenId = 11;
                    break;

                case 18:
                    screenId = currentForm.formId;
                    break;

                case 26:
                    screenId = 29;
                    break;

                case 28:
                    screenId = 27;
                    break;

                case 35:
                    screenId = 34;
                    break;

                case 37:
                    screenId = 25;
                    break;

                case 39:
                    screenId = 38;
                    break;

                default:
                    break;
            }
            repaint();
            return;
        }
        if (command == menuCommand) {
            if (screenId == 6) {
                showRoomMenu();
            } else if (screenId == 10) {
                // The selected entry's type picks the menu, and its first row is refreshed before
                // showing: a group offers Expand or Collapse from its state, with Expand flagged 2
                // when the group is empty; a contact's Chat row is flagged 2 unless hasContent()
                // is true and its status is not 99.
                ItemHolder itemholder = ContactList3.getEntry(ContactList3.getSelectedIndex());
                if (itemholder.getType() == 3) {
                    screenState = 10;
                    roomsMenu.resetCursor();
                } else if (itemholder.getType() == 0) {
                    if (itemholder.getGroup().contactCount == 0) {
                        groupMenu.setItem(0, -1, "Expand", (byte) 2, null, -1);
                    } else {
                        groupMenu.setItem(0, -1, itemholder.getGroup().collapsed ? "Expand" : "Collapse", (byte) 1, null, -1);
                    }
                    screenState = 2;
                    groupMenu.resetCursor();
                } else if (itemholder.getType() == 1) {
                    chatMenu.setItem(0, -1, "Chat", itemholder.getContact().hasContent() && itemholder.getContact().status != 99 ? (byte) 1 : (byte) 2, null, -1);
                    screenState = 1;
                    chatMenu.resetCursor();
                }
            }
            repaint();
            return;
        }
        // Unblocks the user named by the focused row of the blocked list; the progress overlay
        // returns to that list's state when cancelled.
        if (command == unblockCommand) {
            showNotice("Blocked Users", screenState, (new StringBuffer()).append("Unblocking ").append(activeMenu.getLabel(activeMenu.selectedIndex)).toString());
            connection.setUserBlocked(activeMenu.getLabel(activeMenu.selectedIndex), false);
            return;
        }
        // Back first closes an overlay, then a text box, then the login side screens, and
        // otherwise steps from the current form to its parent screen.
        if (command == backCommand) {
            if (screenState > 0) {
                switch (screenState) {
                    // Top-level menus close; submenus opened from them (settings, presence, chat
                    // chooser, My Account, network chooser) reopen the entry's menu through
                    // resetSelection.
                    case 1:
                    case 2:
                    case 10:
                    case 29:
                        screenState = 0;
                        break;

                    case 3:
                    case 9:
                    case 25:
                    case 26:
                    case 27:
                        resetSelection();
                        break;

                    // The id of the last row tells the listings apart: the default list ends with
                    // Create Room (3) and goes back to the rooms menu; other listings, ending in a
                    // room row (-1) or a paging row above 3, go back to the default list.
                    case 7:
                        if (activeMenu.getItemId(activeMenu.getItemCount() - 1) > 3 || activeMenu.getItemId(activeMenu.getItemCount() - 1) == -1) {
                            showChatRooms();
                        } else {
                            screenState = 10;
                        }
                        break;

                    case 8:
                        // Return state -1 stands for none and maps to 0, closing the overlay.
                        screenState = groupChooser.returnState == -1 ? 0 : groupChooser.returnState;
                        break;

                    case 21:
                        // An error with return state -1 ends the session view: back to Login with
                        // the contact list cleared. Otherwise the saved state is restored, and
                        // returning to 7 or 29 rebuilds the room list or room menu into activeMenu
                        // before it shows.
                        if (errorDialog.returnState == -1) {
                            screenId = 15;
                            ContactList3.clear();
                            screenState = 0;
                        } else {
                            screenState = errorDialog.returnState;
                            if (errorDialog.returnState == 7) {
                                showChatRooms();
                            } else if (errorDialog.returnState == 29) {
                                showRoomMenu();
                            }
                            // During automatic connecting (connectState 1), dismissing an error
                            // switches the current network's setting off and tries the next: after
                            // 85, setting 4 is written 0, imNetwork becomes 86 and connectNetwork
                            // runs again; after 87 the contact list is shown.
                            if (connectState == 1) {
                                if (imNetwork == 85) {
                                    imNetwork = 86;
                                    writeSetting(4, 0);
                                    connectNetwork();
                                } else if (imNetwork == 86) {
                                    imNetwork = 87;
                                    writeSetting(5, 0);
                                    connectNetwork();
                                } else {
                                    writeSetting(7, 0);
                                    screenId = 10;
                                    screenState = 0;
                                }
                            }
                        }
                        break;

                    case 22:
                        // A confirm with return state 24, as Remove IM uses, rebuilds the account
                        // menu; other confirms simply restore their saved state.
                        if (confirmDialog.returnState == 24) {
                            showAccountMenu();
                        } else {
                            screenState = confirmDialog.returnState;
                        }
                        break;

                    // Cancelling a progress overlay restores its return state, cancels the pending
                    // ServerSession request and stops the progress animation.
                    case 23:
                        screenState = progressDialog.returnState;
                        connection.cancel();
                        progressDialog.stopProgress();
                        break;

                    // Back from a network's account menu goes up to the network chooser and sets
                    // connectState 2, the mode in which Back on the setup form returns to the
                    // account menu.
                    case 24:
                        connectState = 2;
                        activeMenu = new MenuScreen(this, 27, "IMs", 0);
                        activeMenu.addItem(-1, "MSN", (byte) 1, null, -1);
                        activeMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
                        activeMenu.addItem(-1, "AIM", (byte) 1, null, -1);
                        screenState = 27;
                        break;

                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 35:
                        showRoomMenu();
                        break;

                    case 34:
                        screenState = 3;
                        break;

                    default:
                        break;
                }
            } else if (display.getCurrent() == textBox) {
                switch (pendingAction) {
                    case 0:
                    case 1:
                        resetSelection();
                        break;

                    case 2:
                        pendingAction = 1;
                        showTextInput("SMS Message:", inputText != null ? inputText : "", 160, TextField.ANY);
                        return;

                    case 4:
                        screenId = 3;
                        break;

                    case 5:
                        pendingAction = 4;
                        showTextInput("Mobile Number", "", 320, TextField.PHONENUMBER);
                        return;

                    case 6:
                        screenId = 17;
                        break;

                    case 10:
                        screenState = 2;
                        break;

                    case 13:
                        screenId = 41;
                        break;

                    case 15:
                        screenId = 40;
                        break;

                    case 38:
                        showRoomMenu();
                        break;

                    default:
                        break;
                }
                display.setCurrent(this);
            } else if (screenState == -1 || screenId == 14 || screenId == 42) {
                screenId = 15;
                screenState = 0;
            } else {
                switch (screenId) {
                    case 3:
                    case 17:
                    case 23:
                        resetSelection();
                        screenId = 10;
                        break;

                    // Form 4 returns to the chat when one is open, since the chat menu can open
                    // it, otherwise to Add Contact (3).
                    case 4:
                        if (chatController.currentIndex == -1) {
                            screenId = 3;
                        } else {
                            screenId = 6;
                        }
                        break;

                    // Change Password, My Account and Recharge return to the contact list with the
                    // My Account menu open.
                    case 5:
                    case 20:
                    case 25:
                        screenId = 10;
                        showMyAccount();
                        break;

                    case 9:
                        if (chatController.currentIndex != -1) {
                            showRoomMenu();
                        } else {
                            resetSelection();
                            screenId = 10;
                        }
                        break;

                    case 11:
                    case 34:
                        showChatRooms();
                        break;

                    case 13:
                        screenId = 42;
                        break;

                    case 22:
                        // During login (connectState 0) Back declines this network: its setting is
                        // written 0 and advanceLogin(3) moves to the next enabled network or
                        // starts connecting. In the account-menu flow (connectState 2) it returns
                        // to that menu.
                        if (connectState == 0) {
                            switch (imNetwork) {
                                case 85:
                                    writeSetting(4, 0);
                                    break;

                                case 86:
                                    writeSetting(5, 0);
                                    break;

                                case 87:
                                    writeSetting(7, 0);
                                    break;

                                default:
                                    break;
                            }
                            advanceLogin(3);
                        } else if (connectState == 2) {
                            connectState = 4;
                            screenId = 10;
                            showAccountMenu();
                        }
                        break;

                    // Card and voucher forms return to Recharge (25), the transfer form to My
                    // Account (20), Resend Code to activation (41).
                    case 27:
                    case 29:
                        screenId = 25;
                        break;

                    case 38:
                        screenId = 20;
                        break;

                    case 40:
                        screenId = 41;
                        break;

                    default:
                        break;
                }
            }
            repaint();
            return;
        }
        // Select acts on the focused row of whatever getActiveMenu returns, and rows reported
        // disabled do nothing. Built lists are dispatched by screenState; the fixed menus fall
        // into the default branch, which compares the row label.
        if (command == selectCommand) {
            MenuScreen menuscreen;
            if (!(menuscreen = getActiveMenu()).isDisabled(menuscreen.selectedIndex)) {
                String s = menuscreen.getLabel(menuscreen.selectedIndex);
                switch (screenState) {
                    case 7:
                        // Room rows carry id -1 and join that room; ids 1 to 5 are actions: 1 asks
                        // for an unfiltered listing, 2 opens the search form, 3 the create form, 4
                        // and 5 request the next or previous page, both repeating roomSearchText.
                        if (activeMenu.getItemId(activeMenu.selectedIndex) != -1) {
                            if (activeMenu.getItemId(activeMenu.selectedIndex) == 1) {
                                roomSearchText = null;
                                showNotice("Chat Rooms", 0, "Retrieving...");
                                connection.requestRooms(null, -1, null);
                            } else if (activeMenu.getItemId(activeMenu.selectedIndex) == 2) {
                                screenId = 34;
                                screenState = 0;
                            } else if (activeMenu.getItemId(activeMenu.selectedIndex) == 3) {
                                roomSearchText = null;
                                screenId = 11;
                                screenState = 0;
                            } else if (activeMenu.getItemId(activeMenu.selectedIndex) == 4) {
                                showNotice("Chat Rooms", 0, "Retrieving...");
                                connection.requestRooms(roomSearchText != null ? roomSearchText : null, ++roomPage, null);
                            } else if (activeMenu.getItemId(activeMenu.selectedIndex) == 5) {
                                showNotice("Chat Rooms", 0, "Retrieving...");
                                connection.requestRooms(roomSearchText != null ? roomSearchText : null, --roomPage, null);
                            }
                            repaint();
                            return;
                        }
                        // The joined name goes into the recent-names store first, which later
                        // feeds the string sent with Open Chat Rooms; the progress overlay returns
                        // to the list if cancelled.
                        addRecentName(activeMenu.getLabel(activeMenu.selectedIndex));
                        showNotice("Chat Rooms", 7, "Joining Chat Room...");
                        connection.sendRequest((short) 703, activeMenu.getLabel(activeMenu.selectedIndex));
                        return;

                    case 9: {
                        // Maps the presence row key to the value sent: 10 to 1, 11 to 4, 12 to 3,
                        // 14 to 99, and 1 for any other key.
                        int i = 1;
                        switch (activeMenu.getItemKey(activeMenu.selectedIndex)) {
                            case 10:
                                i = 1;
                                break;

                            case 11:
                                i = 4;
                                break;

                            case 12:
                                i = 3;
                                break;

                            case 14:
                                i = 99;
                                break;

                            default:
                                break;
                        }
                        showNotice("Presence", 0, "Changing Presence...");
                        connection.setPresence(i);
                        return;
                    }

                    // The chosen row becomes the chat's message type (1, 4, 6 or 5); the send path
                    // for typed messages switches on the same values to pick which of the
                    // contact's names receives them.
                    case 25:
                        if (activeMenu.getLabel(activeMenu.selectedIndex).equals("mig33 chat")) {
                            chatController.openChat(selectedContact, 1, 1);
                        } else if (activeMenu.getLabel(activeMenu.selectedIndex).equals("MSN chat")) {
                            chatController.openChat(selectedContact, 4, 1);
                        } else if (activeMenu.getLabel(activeMenu.selectedIndex).equals("Yahoo! chat")) {
                            chatController.openChat(selectedContact, 6, 1);
                        } else if (activeMenu.getLabel(activeMenu.selectedIndex).equals("AIM chat")) {
                            chatController.openChat(selectedContact, 5, 1);
                        }
                        repaint();
                        return;

                    // Sets imNetwork from the row label (85, 86 or 87) and shows that network's
                    // account menu.
                    case 27:
                        if (activeMenu.getLabel(activeMenu.selectedIndex).equals("MSN")) {
                            imNetwork = 85;
                        } else if (activeMenu.getLabel(activeMenu.selectedIndex).equals("Yahoo!")) {
                            imNetwork = 86;
                        } else if (activeMenu.getLabel(activeMenu.selectedIndex).equals("AIM")) {
                            imNetwork = 87;
                        }
                        showAccountMenu();
                        repaint();
                        return;

                    case 29:
                        if (activeMenu.getLabel(activeMenu.selectedIndex).equals("List Users")) {
                            // List Users, Private Chat and Kick User all send request 707 with the
                            // room name; only pendingAction (40, 41, 39), the overlay title and
                            // the return state differ between them.
                            pendingAction = 40;
                            showNotice("List Users", screenState, "Listing room users...");
                            connection.sendRequest((short) 707, chatController.getChat(chatController.currentIndex).roomName);
                        } else if (activeMenu.getLabel(activeMenu.selectedIndex).equals("Invite User")) {
                            activeMenu = new MenuScreen(this, 32, "Invite User", 0);
                            // Builds the invite list under the contactList lock while reading
                            // bottomIndex and the entries: rows need a username, presence other
                            // than 99 and a name different from creds[0]. With no rows a warning
                            // returns to the room menu.
                            synchronized (contactList) {
                                for (int j = 0; j <= contactList.bottomIndex; j++) {
                                    if (ContactList3.getEntry(j).getType() == 1 && ContactList3.getEntry(j).getContact().username != null && ContactList3.getEntry(j).getContact().presence != 99 && !ContactList3.getEntry(j).getContact().username.equals(ServerSession.creds[0])) {
                                        activeMenu.addItem(-1, ContactList3.getEntry(j).getContact().username, (byte) 1, null, -1);
                                    }
                                }
                            }
                            if (activeMenu.getItemCount() == 0) {
                                showMessage("None of your contacts are online.", pendingAction, "Warning", 29, screenId, 21);
                            } else {
                                screenState = 32;
                            }
                        } else if (activeMenu.getLabel(activeMenu.selectedIndex).equals("Private Chat")) {
                            pendingAction = 41;
                            showNotice("Private Chat", 29, "Retrieving...");
                            connection.sendRequest((short) 707, chatController.getChat(chatController.currentIndex).roomName);
                        } else if (activeMenu.getLabel(activeMenu.selectedIndex).equals("Kick User")) {
                            pendingAction = 39;
                            showNotice("Kick User", 29, "Retrieving...");
                            connection.sendRequest((short) 707, chatController.getChat(chatController.currentIndex).roomName);
                        } else if (activeMenu.getLabel(activeMenu.selectedIndex).equals("Leave Room")) {
                            showNotice("Leave Room", 0, "Processing...");
                            connection.sendRequest((short) 704, chatController.getChat(chatController.currentIndex).roomName);
                        } else if (activeMenu.getLabel(activeMenu.selectedIndex).equals("Add to Contact List")) {
                            // A private chat with a username opens form 4 prefilled; paint keeps
                            // it because its formId already equals screenId. A group chat has
                            // none, so request 754 fetches its users with pendingAction 42, and a
                            // pick in state 35 opens the same form.
                            if (chatController.getChat(chatController.currentIndex).getUsername() != null) {
                                currentForm = new FormScreen(this, "Add mig33 contact", 4, chatController.getChat(chatController.currentIndex).getUsername());
                                screenId = 4;
                                screenState = 0;
                            } else {
                                pendingAction = 42;
                                showNotice("Group Chat", 0, "Retrieving User list...");
                                connection.sendRequest((short) 754, chatController.getChat(chatController.currentIndex).roomName);
                            }
                        } else if (activeMenu.getLabel(activeMenu.selectedIndex).equals("Block User")) {
                            // pendingAction 35 makes Continue on this confirm block the chat's
                            // username with a progress overlay returning to the room menu.
                            pendingAction = 35;
                            confirmDialog = new MenuScreen(this, 22, "Block User", screenState);
                            confirmDialog.setText((new StringBuffer()).append("Are you sure you would like to block ").append(chatController.getChat(chatController.currentIndex).getUsername()).append(" ?").toString());
                            screenState = 22;
                        } else if (activeMenu.getLabel(activeMenu.selectedIndex).equals("Close Chat")) {
                            // Group chats (type 2) are left through request 753; other chats close
                            // locally without any request.
                            if (chatController.getChat(chatController.currentIndex).chatType == 2) {
                                showNotice("Leave Room", 0, "Leaving Group Chat...");
                                connection.sendRequest((short) 753, chatController.getChat(chatController.currentIndex).roomName);
                            } else {
                                chatController.closeChat();
                                screenState = 0;
                            }
                        }
                        repaint();
                        return;

                    case 30:
                        showNotice("Kick User", 0, "Request Kick...");
                        connection.kickUser(activeMenu.getLabel(activeMenu.selectedIndex), chatController.getChat(chatController.currentIndex).roomName);
                        return;

                    case 31:
                        // Row 0 asks for a username (pendingAction 38); other rows open a private
                        // chat with a Profile built from the row label, which is also stored as
                        // field 57.
                        if (activeMenu.selectedIndex == 0) {
                            pendingAction = 38;
                            showTextInput("Enter Username", "", 320, TextField.ANY);
                            return;
                        } else {
                            Profile profile;
                            (profile = new Profile(activeMenu.getLabel(activeMenu.selectedIndex), 1, 1, 0)).setField(57, activeMenu.getLabel(activeMenu.selectedIndex));
                            chatController.openChat(profile, 1, 1);
                            screenState = 0;
                            repaint();
                            return;
                        }

                    case 32:
                        showNotice("Invite User", screenState, "Inviting user...");
                        // For a room chat the first argument is null; otherwise it is the chat's
                        // username, sent with the chosen contact and the room name.
                        connection.inviteUser(chatController.getChat(chatController.currentIndex).roomName != null ? null : chatController.getChat(chatController.currentIndex).getUsername(), activeMenu.getLabel(activeMenu.selectedIndex), chatController.getChat(chatController.currentIndex).roomName);
                        return;

                    case 35:
                        // Only the user list fetched for Add to Contact List (pendingAction 42)
                        // acts on a pick here; other lists in state 35 just repaint.
                        if (pendingAction == 42) {
                            currentForm = new FormScreen(this, "Add mig33 contact", 4, activeMenu.getLabel(activeMenu.selectedIndex));
                            screenId = 4;
                            screenState = 0;
                        }
                        repaint();
                        return;

                    default:
                        // Offers one row per network the contact is reachable on; k ends as the
                        // message type of the last row added. With a single row the chat opens at
                        // once, so only network 86 being reachable gives k = 6; with two or more
                        // rows the chooser (state 25) opens.
                        if (s.compareTo("Chat") == 0) {
                            int k = 1;
                            selectedContact = ContactList3.getEntry(ContactList3.getSelectedIndex()).getContact();
                            activeMenu = new MenuScreen(this, 25, "Chat", screenState);
                            if (selectedContact.username != null && selectedContact.presence != 99) {
                                activeMenu.addItem(-1, "mig33 chat", (byte) 1, null, -1);
                            }
                            if (msnEnabled && selectedContact.msnUsername != null && selectedContact.msnPresence != 99) {
                                activeMenu.addItem(-1, "MSN chat", (byte) 1, null, -1);
                                k = 4;
                            }
                            if (yahooEnabled && selectedContact.yahooId != null && selectedContact.yahooPresence != 99) {
                                activeMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, -1);
                                k = 6;
                            }
                            if (aimEnabled && selectedContact.aimUsername != null && selectedContact.aimPresence != 99) {
                                activeMenu.addItem(-1, "AIM chat", (byte) 1, null, -1);
                                k = 5;
                            }
                            if (activeMenu.getItemCount() > 1) {
                                screenState = 25;
                            } else {
                                chatController.openChat(selectedContact, k, 1);
                            }
                            repaint();
                            return;
                        }
                        // Copies the selected contact into the text items (type 0) of a new
                        // details form, matching by label; contact fields that are null leave the
                        // item as built.
                        if (s.compareTo("View Details") == 0) {
                            selectedContact = ContactList3.getEntry(ContactList3.getSelectedIndex()).getContact();
                            currentForm = new FormScreen(this, "Contact Details", 9, null);
                            for (int l = 0; l < currentForm.getItemCount(); l++) {
                                if (currentForm.getItemType(l) == 0) {
                                    if (currentForm.getLabel(l).compareTo("Display Name") == 0) {
                                        currentForm.setValue(l, selectedContact.name);
                                    } else if (currentForm.getLabel(l).compareTo("mig33 Username") == 0 && selectedContact.username != null) {
                                        if (selectedContact.username != null) {
                                            currentForm.setValue(l, selectedContact.username);
                                        }
                                    } else if (currentForm.getLabel(l).compareTo("Mobile Number") == 0) {
                                        if (selectedContact.mobileNumber != null) {
                                            currentForm.setValue(l, selectedContact.mobileNumber);
                                        }
                                    } else if (currentForm.getLabel(l).compareTo("MSN Username") == 0) {
                                        if (selectedContact.msnUsername != null) {
                                            currentForm.setValue(l, selectedContact.msnUsername);
                                        }
                                    } else if (currentForm.getLabel(l).compareTo("Yahoo! ID") == 0) {
                                        if (selectedContact.yahooId != null) {
                                            currentForm.setValue(l, selectedContact.yahooId);
                                        }
                                    } else if (currentForm.getLabel(l).compareTo("AIM Username") == 0 && selectedContact.aimUsername != null) {
                                        currentForm.setValue(l, selectedContact.aimUsername);
                                    }
                                }
                            }

                            screenId = 9;
                            screenState = 0;
                            repaint();
                            return;
                        }
                        if (s.compareTo("Sign In") == 0) {
                            showNotice("Connect", screenState, (new StringBuffer()).append("Connecting to ").append(getNetworkName()).toString());
                            // Networks 85, 86 and 87 map to client codes 2, 4 and 3, as in
                            // connectNetwork; sign-in sends request 206 with the showOffline flag,
                            // sign-out 302 with -1 and false.
                            connection.sendImRequest((short) 206, imNetwork == 85 ? 2 : imNetwork == 86 ? 4 : 3, 1, showOffline);
                            return;
                        }
                        if (s.compareTo("Sign Out") == 0) {
                            showNotice("Disconnect", screenState, (new StringBuffer()).append("Disconnecting from ").append(getNetworkName()).toString());
                            connection.sendImRequest((short) 302, imNetwork == 85 ? 2 : imNetwork == 86 ? 4 : 3, -1, false);
                            return;
                        }
                        if (s.compareTo("Add/Edit IM") == 0) {
                            connectState = 2;
                            // Login details are fetched first with command 905 when imAccount is
                            // not loaded; once it is, the form is built here prefilled from fields
                            // 15/16, 18/19 or 21/22, the ids the setup form writes on save.
                            if (imAccount == null) {
                                showNotice("IM Details", screenState, "Retrieving IM Details...");
                                connection.sendCommand((short) 905);
                                return;
                            }
                            if (imNetwork == 85) {
                                currentForm = new FormScreen(this, "MSN Setup", 22, "MSN");
                                currentForm.fillCredentials(imAccount.getString(15) != null ? imAccount.getString(15) : "", imAccount.getString(16) != null ? imAccount.getString(16) : "");
                            } else if (imNetwork == 86) {
                                currentForm = new FormScreen(this, "Yahoo! Setup", 22, "Yahoo!");
                                currentForm.fillCredentials(imAccount.getString(18) != null ? imAccount.getString(18) : "", imAccount.getString(19) != null ? imAccount.getString(19) : "");
                            } else if (imNetwork == 87) {
                                currentForm = new FormScreen(this, "AIM Setup", 22, "AIM");
                                currentForm.fillCredentials(imAccount.getString(21) != null ? imAccount.getString(21) : "", imAccount.getString(22) != null ? imAccount.getString(22) : "");
                            }
                            screenId = 22;
                            screenState = 0;
                            repaint();
                            return;
                        }
                        // Clears the old rows and sends loadRecentNames() with the first listing
                        // request.
                        if (s.compareTo("Open Chat Rooms") == 0) {
                            roomSearchText = null;
                            chatRooms.removeAllElements();
                            showNotice("Chat Rooms", 0, "Retrieving...");
                            connection.requestRooms(null, -1, loadRecentNames());
                            return;
                        }
                        // Expand and collapse both change the list under its lock and close the
                        // overlay.
                        if (s.compareTo("Expand") == 0) {
                            synchronized (contactList) {
                                contactList.setCollapsed(false, ContactList3.getSelectedIndex());
                            }
                            screenState = 0;
                            repaint();
                            return;
                        }
                        if (s.compareTo("Collapse") == 0) {
                            synchronized (contactList) {
                                contactList.setCollapsed(true, ContactList3.getSelectedIndex());
                                ContactList3.setNeedsRedraw(true);
                            }
                            screenState = 0;
                            repaint();
                            return;
                        }
                        // pendingAction 21 makes Continue send request 406 with this contact's id;
                        // the extra sentence is added when the contact has a network 85 or 86
                        // name.
                        if (s.compareTo("Delete Contact") == 0) {
                            pendingAction = 21;
                            selectedContact = ContactList3.getEntry(ContactList3.getSelectedIndex()).getContact();
                            confirmDialog = new MenuScreen(this, 22, "Delete Contact?", screenState);
                            confirmDialog.setText((new StringBuffer()).append("You are about to delete \"").append(selectedContact.name).append("\" from your contact list.").append(selectedContact.msnUsername == null && selectedContact.yahooId == null ? "" : "This will also delete this contact from your desktop IM.").toString());
                            screenState = 22;
                            repaint();
                            return;
                        }
                        if (s.compareTo("Delete Group") == 0) {
                            selectedGroup = ContactList3.getEntry(ContactList3.getSelectedIndex()).getGroup();
                            // A group can be deleted only when it is empty and is not the last
                            // group; each refusal shows a warning that returns to the group menu.
                            if (selectedGroup.contactCount == 0) {
                                if (contactList.getGroups().size() > 1) {
                                    pendingAction = 22;
                                    confirmDialog = new MenuScreen(this, 22, "Delete Group?", screenState);
                                    confirmDialog.setText((new StringBuffer()).append("You are about to delete the group \"").append(selectedGroup.name).append("\" from your contact list.").toString());
                                    screenState = 22;
                                } else {
                                    showMessage("You must have at least one group.", pendingAction, "Warning", 2, screenId, 21);
                                }
                            } else {
                                showMessage("Group must be empty.", pendingAction, "Warning", 2, screenId, 21);
                            }
                            repaint();
                            return;
                        }
                        if (s.compareTo("Exit") == 0) {
                            showNotice("Logout", 0, "Logging out...");
                            connection.sendCommand((short) 300);
                            return;
                        }
                        if (s.compareTo("About mig33") == 0) {
                            screenId = 1;
                            screenState = 0;
                            repaint();
                            return;
                        }
                        // Needs an activated account. The form's Destination Number is filled from
                        // the selected contact's mobile number and Origin Number from
                        // originNumber; when a destination was filled the cursor jumps forward to
                        // the next button, so Continue places the call at once.
                        if (s.compareTo("Make Call") == 0) {
                            if (accountActivated) {
                                int i1 = 0;
                                screenId = 17;
                                screenState = 0;
                                currentForm = new FormScreen(this, "Make Call", 17, null);
                                ItemHolder itemholder = ContactList3.getEntry(ContactList3.getSelectedIndex());
                                for (int j1 = 0; j1 < currentForm.getItemCount(); j1++) {
                                    if (currentForm.getItemType(j1) == 0) {
                                        if (currentForm.getLabel(j1) != null && currentForm.getLabel(j1).equals("Destination Number")) {
                                            if (itemholder.getType() == 1 && itemholder.getContact().mobileNumber != null) {
                                                currentForm.setValue(j1, itemholder.getContact().mobileNumber);
                                                i1 = 1;
                                            }
                                            // Skips the Origin Number check for the item just
                                            // handled.
                                            continue;
                                        }
                                        if (currentForm.getLabel(j1) != null && currentForm.getLabel(j1).equals("Origin Number")) {
                                            currentForm.setValue(j1, originNumber);
                                            if (i1 != 0) {
                                                // move the cursor to the next button
                                                for (; currentForm.getItemType(j1) != 5; j1++) {
                                                }
                                                currentForm.select(j1);
                                            }
                                        }
                                    }
                                }

                            } else {
                                // Unactivated users get a confirm whose Continue (pendingAction
                                // 23) opens activation form 41; pendingActivation true makes
                                // "Remind me later" there return to the contact list instead of
                                // resuming login.
                                pendingActivation = true;
                                confirmDialog = new MenuScreen(this, 22, "Info", screenState);
                                confirmDialog.setText("You need to activate your account first.");
                                screenState = 22;
                                pendingAction = 23;
                            }
                            repaint();
                            return;
                        }
                        if (s.compareTo("Add Contact") == 0) {
                            screenId = 3;
                            screenState = 0;
                            repaint();
                            return;
                        }
                        if (s.compareTo("Invite Friend") == 0) {
                            screenId = 23;
                            screenState = 0;
                            repaint();
                            return;
                        }
                        // pendingAction 0 adds a group and 10 renames the selected one; the
                        // text-box Continue handler reads the name and sends the matching request,
                        // and keeps the box open while it is empty.
                        if (s.compareTo("Add Group") == 0 || s.compareTo("Rename Group") == 0) {
                            if (s.compareTo("Add Group") == 0) {
                                pendingAction = 0;
                            } else if (s.compareTo("Rename Group") == 0) {
                                pendingAction = 10;
                                selectedGroup = ContactList3.getEntry(ContactList3.getSelectedIndex()).getGroup();
                            }
                            screenState = 0;
                            showTextInput(s.equals("Add Group") ? "Group Name" : "New Group Name", "", 320, TextField.ANY);
                            return;
                        }
                        if (s.compareTo("Send SMS") == 0) {
                            if (accountActivated) {
                                pendingAction = 1;
                                // Cleared so a group entry gives no number to prefill; the flow
                                // then asks for the message text (pendingAction 1) and afterwards
                                // the number (2).
                                selectedContact = null;
                                selectedGroup = null;
                                if (ContactList3.getEntry(ContactList3.getSelectedIndex()).getType() == 1) {
                                    selectedContact = ContactList3.getEntry(ContactList3.getSelectedIndex()).getContact();
                                }
                                screenState = 0;
                                showTextInput("SMS Message", "", 160, TextField.ANY);
                                return;
                            } else {
                                pendingActivation = true;
                                pendingAction = 23;
                                confirmDialog = new MenuScreen(this, 22, "Info", screenState);
                                confirmDialog.setText("You need to activate your account first.");
                                screenState = 22;
                                repaint();
                                return;
                            }
                        }
                        if (s.compareTo("Settings") == 0) {
                            screenState = 3;
                            settingsMenu.resetCursor();
                            // The connection entry is refreshed from the midlet's current
                            // connection mode each time settings open.
                            settingsMenu.setItem(3, -1, "Current Conn.", (byte) 2, com.projectgoth.Roshan.Client.connectionMode == com.projectgoth.Roshan.Client.HTTP ? "HTTP" : "TCP", -1);
                            repaint();
                            return;
                        }
                        // Finish on the chooser sends moveContact for this contact, routed there
                        // because screenId is still 10.
                        if (s.compareTo("Move to Group") == 0) {
                            selectedContact = ContactList3.getEntry(ContactList3.getSelectedIndex()).getContact();
                            chooseGroup("Add to Group", screenState);
                            screenState = 8;
                            repaint();
                            return;
                        }
                        if (s.compareTo("Set Presence") == 0) {
                            activeMenu = new MenuScreen(this, 9, "Presence", 0);
                            activeMenu.addItem(10, "Online", (byte) 1, null, -1);
                            activeMenu.addItem(11, "Away", (byte) 1, null, -1);
                            activeMenu.addItem(12, "Busy", (byte) 1, null, -1);
                            activeMenu.addItem(14, "Appear Offline", (byte) 1, null, -1);
                            screenState = 9;
                            repaint();
                            return;
                        }
                        if (s.compareTo("Other IM") == 0) {
                            activeMenu = new MenuScreen(this, 27, "IMs", 0);
                            activeMenu.addItem(-1, "MSN", (byte) 1, null, -1);
                            activeMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
                            activeMenu.addItem(-1, "AIM", (byte) 1, null, -1);
                            screenState = 27;
                            repaint();
                            return;
                        }
                        // Toggles between 0 and 1 and relabels from a fresh read, so the label
                        // shows what the store now holds.
                        if (s.compareTo("Save Password") == 0) {
                            writeSetting(1, readSetting(1) == 1 ? 0 : 1);
                            settingsMenu.setItem(0, -1, "Save Password", (byte) 1, readSetting(1) == 1 ? "ON" : "OFF", -1);
                            screenState = 3;
                            repaint();
                            return;
                        }
                        if (s.compareTo("Sound") == 0) {
                            // The stored value alternates between 1 and 2, and only 1 is shown as
                            // ON.
                            writeSetting(2, readSetting(2) == 1 ? 2 : 1);
                            settingsMenu.setItem(1, -1, "Sound", (byte) 1, readSetting(2) == 1 ? "ON" : "OFF", -1);
                            screenState = 3;
                            repaint();
                            return;
                        }
                        if (s.compareTo("My Account") == 0) {
                            showMyAccount();
                            repaint();
                            return;
                        }
                        if (s.compareTo("My Balance") == 0) {
                            showNotice("Account Balance", screenState, "Retrieving Balance...");
                            connection.sendCommand((short) 901);
                            return;
                        }
                        if (s.compareTo("Change Password") == 0) {
                            screenId = 5;
                            screenState = 0;
                            repaint();
                            return;
                        }
                        if (s.compareTo("Recharge") == 0) {
                            screenId = 25;
                            screenState = 0;
                            repaint();
                            return;
                        }
                        // Return state 24 brings the account menu back if the confirm is
                        // cancelled; Continue (pendingAction 30) clears the network's login fields
                        // and saves them.
                        if (s.compareTo("Remove IM") == 0) {
                            pendingAction = 30;
                            confirmDialog = new MenuScreen(this, 22, "Remove IM", 24);
                            confirmDialog.setText((new StringBuffer()).append("Removing ").append(getNetworkName()).append(" IM will remove all ").append(getNetworkName()).append(" contacts as well as your login details for that messenger.").toString());
                            screenState = 22;
                            repaint();
                            return;
                        }
                        if (s.compareTo("Blocked Users") == 0) {
                            showNotice("Blocked Users", screenState, "Retrieving...");
                            connection.requestBlockedUsers();
                            return;
                        }
                        break;
                }
            }
        } else {
            // Opens the message box directly rather than through showTextInput, so it carries Send
            // instead of Continue; both commands reach the same handler, which routes on
            // pendingAction 7.
            if (command == writeCommand) {
                pendingAction = 7;
                screenState = 0;
                textBox = new TextBox("", "", 320, TextField.ANY);
                textBox.addCommand(sendCommand);
                textBox.addCommand(backCommand);
                textBox.setCommandListener(this);
                textBox.setTitle("Write Message:");
                display.setCurrent(textBox);
                defaultCommand = sendCommand;
                return;
            }
            if (command == continueCommand || command == sendCommand) {
                // With an overlay open, Continue resolves the dialog according to pendingAction
                // and then repaints.
                if (screenState > 0) {
                    switch (pendingAction) {
                        case 14:
                            announcement = null;
                            screenState = 0;
                            pendingAction = 0;
                            advanceLogin(3);
                            break;

                        case 15:
                            if (textBox.getString() != null && textBox.getString().length() > 0) {
                                trimTextBox();
                                showNotice("Resend Code", 0, "Requesting Activation Code...");
                                connection.sendRequest((short) 205, textBox.getString());
                            }
                            return;

                        case 16:
                        case 26:
                        case 44:
                            screenState = 0;
                            break;

                        // pendingActivation decides: false resumes login at step 1, true, set when
                        // a menu action demanded activation, clears the flag and returns to the
                        // contact list.
                        case 18:
                            if (!pendingActivation) {
                                advanceLogin(1);
                            } else {
                                pendingActivation = false;
                                screenId = 10;
                                screenState = 0;
                            }
                            break;

                        case 19:
                            screenState = 3;
                            break;

                        case 20:
                            advanceLogin(1);
                            break;

                        case 21:
                            showNotice("Delete Contact", 0, "Processing...");
                            connection.sendIdRequest((short) 406, selectedContact.id);
                            return;

                        case 22:
                            showNotice("Delete Group", 0, "Processing...");
                            connection.sendIdRequest((short) 409, selectedGroup.id);
                            return;

                        case 23:
                            screenId = 41;
                            screenState = 0;
                            break;

                        // Second stage of a call: inputText and callbackNumber are sent with flag
                        // 0, while the Make Call form itself submits with flag 1.
                        case 29:
                            showNotice("Make Call", 0, "Requesting CallBack...");
                            connection.makeCall(inputText, callbackNumber, 0);
                            break;

                        // connectState 3 marks removal; the network's two login fields are added
                        // as empty strings to imAccount, created if still null, and sent with
                        // saveImDetails.
                        case 30:
                            connectState = 3;
                            if (imAccount == null) {
                                imAccount = new Packet((short) 906);
                            }
                            if (imNetwork == 85) {
                                showNotice("Remove IM", screenState, "Removing MSN...");
                                imAccount.addItem(new DataItem(15, ""));
                                imAccount.addItem(new DataItem(16, ""));
                            } else if (imNetwork == 86) {
                                showNotice("Remove IM", screenState, "Removing Yahoo!...");
                                imAccount.addItem(new DataItem(18, ""));
                                imAccount.addItem(new DataItem(19, ""));
                            } else if (imNetwork == 87) {
                                showNotice("Remove IM", screenState, "Removing AIM...");
                                imAccount.addItem(new DataItem(21, ""));
                                imAccount.addItem(new DataItem(22, ""));
                            }
                            connection.saveImDetails();
                            break;

                        case 34:
                            showMyAccount();
                            break;

                        case 35:
                            showNotice("Block User", 29, "Processing...");
                            connection.setUserBlocked(chatController.getChat(chatController.currentIndex).getUsername(), true);
                            break;

                        // Opens a private chat with the typed name in lower case and brings the
                        // canvas back in front of the text box.
                        case 38:
                            if (textBox.getString() != null && textBox.getString().length() > 0) {
                                Profile profile1;
                                (profile1 = new Profile(textBox.getString().toLowerCase(), 1, 1, 0)).setField(57, textBox.getString().toLowerCase());
                                chatController.openChat(profile1, 1, 1);
                                display.setCurrent(this);
                            }
                            break;

                        case 43:
                            screenState = notifyDialog.returnState;
                            break;

                        // Confirm for a credit recharge (45) or credit transfer (46): the overlay
                        // is closed and Continue is run again, which reaches the form branch with
                        // pendingAction already set and so sends the real request instead of
                        // asking once more.
                        case 45:
                        case 46:
                            screenState = 0;
                            commandAction(continueCommand, this);
                            break;

                        default:
                            break;
                    }
                    repaint();
                    return;
                }
                // A text box is current: its value is consumed according to pendingAction, and in
                // several cases empty input returns while the box stays on screen.
                if (display.getCurrent() == textBox) {
                    switch (pendingAction) {
                        case 0:
                        case 10:
                            if (textBox.getString() != null && textBox.getString().length() > 0) {
                                if (pendingAction == 0) {
                                    showNotice("Add Group", 0, "Processing...");
                                    connection.addGroup(textBox.getString());
                                    return;
                                }
                                if (pendingAction == 10) {
                                    showNotice("Update", 0, "Processing...");
                                    connection.renameGroup(textBox.getString(), selectedGroup.id);
                                }
                            }
                            return;

                        // Keeps the message in inputText and asks for the number, prefilled from
                        // the selected contact's mobile number when there is one.
                        case 1:
                            inputText = textBox.getString();
                            pendingAction = 2;
                            showTextInput("Mobile Number", selectedContact != null && selectedContact.mobileNumber != null ? selectedContact.mobileNumber : "", 320, TextField.PHONENUMBER);
                            return;

                        // Sends request type 2 to the typed number with contact id -1 and the
                        // saved message, after trimming a trailing NUL from the number.
                        case 2:
                            if (textBox.getString() != null && textBox.getString().length() > 0) {
                                trimTextBox();
                                showNotice("SMS", 0, "Sending SMS...");
                                connection.sendMessage((short) 2, textBox.getString(), -1, inputText);
                            }
                            return;

                        // Add by mobile: the number goes to inputText, then the display name is
                        // asked for with pendingAction 5.
                        case 4:
                            if (textBox.getString().length() > 0) {
                                trimTextBox();
                                inputText = textBox.getString();
                                pendingAction = 5;
                                showTextInput("Display Name", "", 320, TextField.ANY);
                            }
                            return;

                        // With several groups the chooser opens, and Finish then calls addContact
                        // reading the name from this same textBox, which is still set because no
                        // new box is made; with one group the contact is added to it at once.
                        case 5:
                            if (chooseGroup("Add to Group", screenState) > 1) {
                                screenState = 8;
                                break;
                            }
                            showNotice("Add Contact", 0, "Processing...");
                            connection.addContact(textBox.getString(), inputText, null, null, null, null, groupChooser.getItemId(0), false);
                            return;

                        // Plain form-field edits: text typed in a box titled "Username" is
                        // lower-cased, other values lose a trailing NUL from number boxes, and the
                        // result goes into the focused form item.
                        case 6:
                        case 8:
                        case 9:
                        case 11:
                        case 15:
                        case 24:
                        case 25:
                        case 27:
                            if (((Screen) textBox).getTitle().equals("Username")) {
                                currentForm.setValue(currentForm.selectedIndex, textBox.getString().toLowerCase());
                                break;
                            }
                            trimTextBox();
                            currentForm.setValue(currentForm.selectedIndex, textBox.getString());
                            break;

                        // Empty or blank messages are dropped and the box stays open. A message is
                        // first added to the open chat as sent by creds[0], then sent by room name
                        // for rooms, by network name and contact id for contacts, or by username
                        // otherwise.
                        case 7: {
                            String message;
                            if ((message = textBox.getString().trim()).length() > 0) {
                                synchronized (chatController) {
                                    MessageRenderer session;
                                    (session = chatController.getChat(chatController.currentIndex)).addMessage(0, ServerSession.creds[0], message);
                                    if (session.roomName != null) {
                                        connection.sendRoomMessage((short) session.messageType, session.roomName, message, session.chatType);
                                    } else if (session.getContactId() != -1) {
                                        // The message type selects which of the contact's names is
                                        // the recipient: 1 username, 4, 5 or 6 one of the network
                                        // names.
                                        String recipient = null;
                                        switch (session.messageType) {
                                            case 1:
                                                recipient = session.getUsername();
                                                break;

                                            case 4:
                                                recipient = session.getMsnUsername();
                                                break;

                                            case 5:
                                                recipient = session.getAimUsername();
                                                break;

                                            case 6:
                                                recipient = session.getYahooId();
                                                break;

                                            default:
                                                break;
                                        }
                                        connection.sendMessage((short) session.messageType, recipient, session.getContactId(), message);
                                    } else if (session.getUsername() != null) {
                                        connection.sendMessage((short) session.messageType, session.getUsername(), -1, message);
                                    }
                                }
                                screenId = 6;
                                break;
                            }
                            return;
                        }

                        case 13:
                            if (textBox.getString() != null && textBox.getString().length() > 0) {
                                showNotice("Activate Account", 0, "Processing...");
                                connection.sendRequest((short) 204, textBox.getString());
                            }
                            break;

                        // The focused form row decides the addContact slot: the typed name goes in
                        // slot 5 for the row labelled for network 85, slot 6 for 86 and slot 4 for
                        // 87, always with group -1.
                        case 31:
                            if (textBox.getString() != null && textBox.getString().length() > 0) {
                                if (currentForm.getLabel(currentForm.selectedIndex).equals("MSN")) {
                                    showNotice("Add Contact", 0, "Processing...");
                                    connection.addContact(null, null, null, null, textBox.getString().trim(), null, -1, false);
                                    return;
                                }
                                if (currentForm.getLabel(currentForm.selectedIndex).equals("Yahoo!")) {
                                    showNotice("Add Contact", 0, "Processing...");
                                    connection.addContact(null, null, null, null, null, textBox.getString().trim(), -1, false);
                                    return;
                                }
                                if (currentForm.getLabel(currentForm.selectedIndex).equals("AIM")) {
                                    showNotice("Add Contact", 0, "Processing...");
                                    connection.addContact(null, null, null, textBox.getString().trim(), null, null, -1, false);
                                }
                            }
                            return;

                        // Generic edit (pendingAction 50): username fields are lower-cased, other
                        // values stored as typed.
                        case 50:
                            if (!currentForm.getLabel(currentForm.selectedIndex).equals("mig33 Username") && !currentForm.getLabel(currentForm.selectedIndex).equals("Recipient username")) {
                                currentForm.setValue(currentForm.selectedIndex, textBox.getString());
                            } else {
                                currentForm.setValue(currentForm.selectedIndex, textBox.getString().toLowerCase());
                            }
                            break;

                        default:
                            break;
                    }
                    // Every case that breaks instead of returning brings the canvas back and
                    // repaints it.
                    display.setCurrent(this);
                    repaint();
                    return;
                }
                // No overlay and no text box: the focused item of the current form decides. A
                // Help? item requests help for the screen, navigation buttons switch screenId, and
                // any other button validates the fields and sends the screen's request.
                switch (screenId) {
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
                        // Prebuilt with return state 0, so a failed check only needs setText and
                        // screenState 21 to show it.
                        errorDialog = new MenuScreen(this, 21, "Error", 0);
                        // Help topics per screen: 17 asks for 4, 11 for 2, 34 for 1, 27 for 6, 38
                        // for 17 and 29 for 3.
                        if (currentForm.getLabel(currentForm.selectedIndex).compareTo("Help?") == 0) {
                            if (screenId == 17) {
                                showNotice("Make Call", 0, "Retrieving help...");
                                connection.requestHelp(4);
                            } else if (screenId == 11) {
                                showNotice("Create Room", 0, "Retrieving help...");
                                connection.requestHelp(2);
                            } else if (screenId == 34) {
                                showNotice("Search Room", 0, "Retrieving help...");
                                connection.requestHelp(1);
                            } else if (screenId == 27) {
                                showNotice("Voucher/Prepaid Card", 0, "Retrieving help...");
                                connection.requestHelp(6);
                            } else if (screenId == 38) {
                                showNotice("Transfer credit", 0, "Retrieving help...");
                                connection.requestHelp(17);
                            } else if (screenId == 29) {
                                showNotice("Credit Card", 0, "Retrieving help...");
                                connection.requestHelp(3);
                            }
                        } else if (currentForm.getLabel(currentForm.selectedIndex).equals("mig33")) {
                            screenId = 4;
                        } else {
                            // Buttons that need more input open a text box instead: a Mobile
                            // Number button starts the add-by-number flow (pendingAction 4),
                            // network buttons ask for that network's name (31), Enter Code asks
                            // for the activation code (13).
                            if (currentForm.getLabel(currentForm.selectedIndex).equals("Mobile Number") && currentForm.getItemType(currentForm.selectedIndex) == 5) {
                                pendingAction = 4;
                                showTextInput("Mobile Number", "", 320, TextField.PHONENUMBER);
                                return;
                            }
                            if (currentForm.getLabel(currentForm.selectedIndex).equals("MSN")) {
                                pendingAction = 31;
                                showTextInput("MSN Username", "", 320, TextField.ANY);
                                return;
                            }
                            if (currentForm.getLabel(currentForm.selectedIndex).equals("AIM")) {
                                pendingAction = 31;
                                showTextInput("AIM Username", "", 320, TextField.ANY);
                                return;
                            }
                            // The network 86 button reacts only on Add Contact (3).
                            if (currentForm.getLabel(currentForm.selectedIndex).equals("Yahoo!") && screenId == 3) {
                                pendingAction = 31;
                                showTextInput("Yahoo! ID", "", 320, TextField.ANY);
                                return;
                            }
                            if (currentForm.getLabel(currentForm.selectedIndex).equals("Connection Type")) {
                                screenId = 42;
                                repaint();
                                return;
                            }
                            if (currentForm.getLabel(currentForm.selectedIndex).equals("Enter Code")) {
                                pendingAction = 13;
                                showTextInput("Enter Code", "", 320, TextField.NUMERIC);
                                return;
                            }
                            if (currentForm.getLabel(currentForm.selectedIndex).equals("Resend Code")) {
                                screenId = 40;
                            } else if (currentForm.getLabel(currentForm.selectedIndex).equals("Remind me later")) {
                                // "Remind me later" resumes login at step 2 unless activation was
                                // demanded by a menu action; then it clears the flag and returns
                                // to the contact list.
                                if (!pendingActivation) {
                                    advanceLogin(2);
                                } else {
                                    pendingActivation = false;
                                    screenId = 10;
                                }
                            } else if (currentForm.getLabel(currentForm.selectedIndex).equals("Forgot Details")) {
                                screenId = 14;
                            } else if (currentForm.getLabel(currentForm.selectedIndex).equals("Credit Card")) {
                                screenId = 29;
                            } else if (currentForm.getLabel(currentForm.selectedIndex).equals("Voucher/Prepaid Card")) {
                                screenId = 27;
                            } else if (!currentForm.getLabel(currentForm.selectedIndex).equals("Send Money")) {
                                // validate and collect the form fields
                                boolean valid = true;
                                // Values collected from the form; each stays null unless its
                                // labelled field is present and filled in.
                                boolean shareMobile = false;
                                String username = null;
                                String password = null;
                                String mobile = null;
                                String destination = null;
                                String origin = null;
                                String cardNumber = null;
                                String expiryDate = null;
                                String verificationNumber = null;
                                String newPassword = null;
                                String roomName = null;
                                String migUsername = null;
                                String displayName = null;
                                String msnUsername = null;
                                String voucherNumber = null;
                                String amount = null;
                                String yahooId = null;
                                String server = null;
                                String port = null;
                                String aimUsername = null;
                                // Checks items in order and stops at the first failure, whose
                                // message is already in errorDialog. Text items (type 0) are
                                // matched by label, password items (1) by the label "Password",
                                // checkboxes (6) by their value. Screen 9 lets its optional text
                                // fields stay empty.
                                for (int idx = 0; idx < currentForm.getItemCount(); idx++) {
                                    if (currentForm.getItemType(idx) == 0) {
                                        if (currentForm.getLabel(idx).equals("Username") || currentForm.getLabel(idx).equals("Recipient username")) {
                                            // "Username" and "Recipient username" share one check;
                                            // on Login the value is also kept as the login name.
                                            if (currentForm.getValue(idx) == null || currentForm.getValue(idx).length() <= 0) {
                                                valid = false;
                                                errorDialog.setText("Username is required.");
                                                break;
                                            }
                                            username = currentForm.getValue(idx);
                                            if (screenId == 15) {
                                                migUsername = currentForm.getValue(idx);
                                            }
                                        } else if (currentForm.getLabel(idx).equals("Display Name") || currentForm.getLabel(idx).equals("Name on Card") || currentForm.getLabel(idx).equals("Your name")) {
                                            if (currentForm.getValue(idx) == null || currentForm.getValue(idx).length() <= 0) {
                                                valid = false;
                                                errorDialog.setText((new StringBuffer(String.valueOf(currentForm.getLabel(idx)))).append(" is required.").toString());
                                                break;
                                            }
                                            displayName = currentForm.getValue(idx);
                                        } else if (currentForm.getLabel(idx).equals("mig33 Username")) {
                                            if (currentForm.getValue(idx) != null && currentForm.getValue(idx).length() > 0) {
                                                migUsername = currentForm.getValue(idx);
                                            } else if (screenId != 9) {
                                                valid = false;
                                                errorDialog.setText("mig33 Username is required.");
                                                break;
                                            }
                                        } else if (currentForm.getLabel(idx).equals(amountLabel)) {
                                            if (currentForm.getValue(idx) != null && currentForm.getValue(idx).length() > 0) {
                                                amount = currentForm.getValue(idx);
                                            } else if (screenId != 9) {
                                                valid = false;
                                                errorDialog.setText((new StringBuffer(String.valueOf(amountLabel))).append(" is required.").toString());
                                                break;
                                            }
                                        } else if (currentForm.getLabel(idx).equals("Receipt number")) {
                                            if (currentForm.getValue(idx) != null && currentForm.getValue(idx).length() > 0) {
                                                voucherNumber = currentForm.getValue(idx);
                                            } else if (screenId != 9) {
                                                valid = false;
                                                errorDialog.setText("Receipt number is required.");
                                                break;
                                            }
                                        } else if (currentForm.getLabel(idx).equals("MSN Username")) {
                                            if (currentForm.getValue(idx) != null && currentForm.getValue(idx).length() > 0) {
                                                msnUsername = currentForm.getValue(idx);
                                            }
                                        } else if (currentForm.getLabel(idx).equals("AIM Username")) {
                                            if (currentForm.getValue(idx) != null && currentForm.getValue(idx).length() > 0) {
                                                aimUsername = currentForm.getValue(idx);
                                            }
                                        } else if (currentForm.getLabel(idx).equals("Yahoo! ID")) {
                                            if (currentForm.getValue(idx) != null && currentForm.getValue(idx).length() > 0) {
                                                yahooId = currentForm.getValue(idx);
                                            }
                                        } else if (currentForm.getLabel(idx).equals("Password")) {
                                            if (currentForm.getValue(idx) == null || currentForm.getValue(idx).length() <= 0) {
                                                valid = false;
                                                errorDialog.setText("Password is required.");
                                                break;
                                            }
                                            password = currentForm.getValue(idx);
                                        } else if (currentForm.getLabel(idx).equals("Mobile Number")) {
                                            if (currentForm.getValue(idx) != null && currentForm.getValue(idx).length() > 0) {
                                                mobile = currentForm.getValue(idx);
                                            } else if (screenId != 9) {
                                                valid = false;
                                                errorDialog.setText("Mobile Number is required.");
                                                break;
                                            }
                                        } else if (currentForm.getLabel(idx).equals("Destination Number")) {
                                            if (currentForm.getValue(idx) == null || currentForm.getValue(idx).length() <= 0) {
                                                valid = false;
                                                errorDialog.setText("Destination Number is required.");
                                                break;
                                            }
                                            destination = currentForm.getValue(idx);
                                        } else if (currentForm.getLabel(idx).equals("Origin Number")) {
                                            if (currentForm.getValue(idx) == null || currentForm.getValue(idx).length() <= 0) {
                                                valid = false;
                                                errorDialog.setText("Origin Number is required.");
                                                break;
                                            }
                                            origin = currentForm.getValue(idx);
                                        } else if (currentForm.getLabel(idx).equals("Credit Card Number")) {
                                            if (currentForm.getValue(idx) == null || currentForm.getValue(idx).length() <= 0) {
                                                valid = false;
                                                errorDialog.setText("Credit Card Number is required.");
                                                break;
                                            }
                                            cardNumber = currentForm.getValue(idx);
                                        } else if (currentForm.getLabel(idx).equals("Expiry Date (MMYY)")) {
                                            if (currentForm.getValue(idx) == null || currentForm.getValue(idx).length() <= 0) {
                                                valid = false;
                                                errorDialog.setText("Expiry Date (MMYY) is required.");
                                                break;
                                            }
                                            expiryDate = currentForm.getValue(idx);
                                        } else if (currentForm.getLabel(idx).equals("Verification N0. (CVN)")) {
                                            if (currentForm.getValue(idx) == null || currentForm.getValue(idx).length() <= 0) {
                                                valid = false;
                                                errorDialog.setText("Verification N0. (CVN) is required.");
                                                break;
                                            }
                                            verificationNumber = currentForm.getValue(idx);
                                        } else if (currentForm.getLabel(idx).equals("New Password")) {
                                            if (currentForm.getValue(idx) == null || currentForm.getValue(idx).length() <= 0) {
                                                valid = false;
                                                errorDialog.setText("New Password is required.");
                                                break;
                                            }
                                            newPassword = currentForm.getValue(idx);
                                        } else if (currentForm.getLabel(idx).equals("Room Name") || currentForm.getLabel(idx).equals("New room name")) {
                                            if (currentForm.getValue(idx) == null || currentForm.getValue(idx).length() <= 0) {
                                                valid = false;
                                                errorDialog.setText("Room Name is required.");
                                                break;
                                            }
                                            roomName = currentForm.getValue(idx);
                                        } else if (currentForm.getLabel(idx).equals("Number")) {
                                            if (currentForm.getValue(idx) == null || currentForm.getValue(idx).length() <= 0) {
                                                valid = false;
                                                errorDialog.setText("Number is required.");
                                                break;
                                            }
                                            voucherNumber = currentForm.getValue(idx);
                                        } else if (currentForm.getLabel(idx).equals("Server")) {
                                            if (currentForm.getValue(idx) == null || currentForm.getValue(idx).length() <= 0) {
                                                valid = false;
                                                errorDialog.setText("Server is required.");
                                                break;
                                            }
                                            server = currentForm.getValue(idx);
                                        } else if (currentForm.getLabel(idx).equals("Port")) {
                                            if (currentForm.getValue(idx) == null || currentForm.getValue(idx).length() <= 0) {
                                                valid = false;
                                                errorDialog.setText("Port is required.");
                                                break;
                                            }
                                            port = currentForm.getValue(idx);
                                        }
                                    } else if (currentForm.getItemType(idx) == 1) {
                                        // Password items on Login are read the same way; the value
                                        // is also the login password passed to connection.login.
                                        if (currentForm.getLabel(idx).equals("Password")) {
                                            if (currentForm.getValue(idx) == null || currentForm.getValue(idx).length() <= 0) {
                                                valid = false;
                                                errorDialog.setText("Password is required.");
                                                break;
                                            }
                                            password = currentForm.getValue(idx);
                                            if (screenId == 15) {
                                                password = currentForm.getValue(idx).toString();
                                            }
                                        }
                                    } else if (currentForm.getItemType(idx) == 6) {
                                        // The terms checkbox must be checked; the others store
                                        // choices. Save Password is written as soon as it is
                                        // reached, even when a later field then fails.
                                        if (currentForm.getValue(idx).equals("TC")) {
                                            if (!currentForm.isChecked(idx)) {
                                                valid = false;
                                                errorDialog.setText("You must agree to the terms and conditions.");
                                                break;
                                            }
                                        } else if (currentForm.getValue(idx).equals("Share Mobile")) {
                                            shareMobile = currentForm.isChecked(idx);
                                        } else if (currentForm.getValue(idx).equals("Save Password")) {
                                            writeSetting(1, currentForm.isChecked(idx) ? 1 : 0);
                                            settingsMenu.setItem(0, -1, "Save Password", (byte) 1, readSetting(1) == 1 ? "ON" : "OFF", -1);
                                        } else {
                                            // Any other checkbox is a per-network setting chosen
                                            // by label (4, 5 or 7), falling back to setting 6,
                                            // whose change also updates showOffline.
                                            int settingId;
                                            if (currentForm.getLabel(idx).equals("MSN")) {
                                                settingId = 4;
                                            } else if (currentForm.getLabel(idx).equals("Yahoo!")) {
                                                settingId = 5;
                                            } else if (currentForm.getLabel(idx).equals("AIM")) {
                                                settingId = 7;
                                            } else {
                                                settingId = 6;
                                            }
                                            writeSetting(settingId, currentForm.isChecked(idx) ? 1 : 0);
                                            if (currentForm.getLabel(idx).equals("Show offline contacts")) {
                                                showOffline = currentForm.isChecked(idx);
                                            }
                                        }
                                    }
                                }
                                // Valid input: the request for the current screen is sent, in most
                                // cases after showNotice.
                                if (valid) {
                                    switch (screenId) {
                                        case 4:
                                            // inputText and pendingActivation keep the username
                                            // and share choice for the Finish handler when a group
                                            // has to be chosen first.
                                            inputText = migUsername;
                                            pendingActivation = shareMobile;
                                            if (chooseGroup("Add to Group", screenState) > 1) {
                                                screenState = 8;
                                                repaint();
                                                break;
                                            }
                                            showNotice("Add Contact", 0, "Processing...");
                                            connection.addContact(null, null, migUsername, null, null, null, groupChooser.getItemId(0), shareMobile);
                                            break;

                                        case 5:
                                            showNotice("Change Password", 0, "Changing password...");
                                            connection.changePassword(password, newPassword);
                                            break;

                                        case 9:
                                            showNotice("Update Details", 0, "Processing...");
                                            connection.updateContact(displayName, mobile, migUsername, msnUsername, yahooId, aimUsername, selectedContact.id, selectedContact.groupId);
                                            break;

                                        case 11:
                                            showNotice("Create Room", 0, "Processing...");
                                            connection.sendRequest((short) 705, roomName);
                                            break;

                                        case 13:
                                            // Manual connection: switches the midlet to TCP with
                                            // the typed host and port, which are not stored here,
                                            // and tests them with command 2.
                                            com.projectgoth.Roshan.Client.connectionMode = com.projectgoth.Roshan.Client.TCP;
                                            ServerConnection.host = server;
                                            ServerConnection.port = port;
                                            showNotice("Ping", 0, "Testing Connection...");
                                            connection.sendCommand((short) 2);
                                            break;

                                        case 14:
                                            showNotice("Forgot Details", 0, "Requesting Info...");
                                            connection.requestDetails(mobile);
                                            break;

                                        case 15:
                                            showNotice("Login", 0, "Connecting...");
                                            connection.login(migUsername, password);
                                            break;

                                        case 17:
                                            showNotice("Make Call", 0, "Retrieving Info...");
                                            connection.makeCall(origin, destination, 1);
                                            break;

                                        case 22:
                                            // Setup adds the login fields for imNetwork (15/16 for
                                            // 85, 18/19 for 86, 21/22 for 87) plus a third byte
                                            // field of 0 to imAccount, created if null, then
                                            // saves.
                                            if (imAccount == null) {
                                                imAccount = new Packet((short) 906);
                                            }
                                            if (imNetwork == 85) {
                                                showNotice("MSN Setup", screenState, "Processing...");
                                                imAccount.addItem(new DataItem(15, username));
                                                imAccount.addItem(new DataItem(16, password));
                                                imAccount.addItem(new DataItem(17, (byte) 0));
                                            } else if (imNetwork == 86) {
                                                showNotice("Yahoo! Setup", screenState, "Processing...");
                                                imAccount.addItem(new DataItem(18, username));
                                                imAccount.addItem(new DataItem(19, password));
                                                imAccount.addItem(new DataItem(20, (byte) 0));
                                            } else if (imNetwork == 87) {
                                                showNotice("AIM Setup", screenState, "Processing...");
                                                imAccount.addItem(new DataItem(21, username));
                                                imAccount.addItem(new DataItem(22, password));
                                                imAccount.addItem(new DataItem(23, (byte) 0));
                                            }
                                            connection.saveImDetails();
                                            break;

                                        case 23:
                                            showNotice("Invite Friend", 0, "Processing...");
                                            connection.inviteFriend(mobile, displayName);
                                            break;

                                        case 27:
                                            showNotice("Voucher/Prepaid Card", 0, "Processing...");
                                            connection.recharge(5, null, null, null, null, null, null, voucherNumber);
                                            break;

                                        case 29: {
                                            // Amounts are sent in cents: the "Recharge AUD$10"
                                            // button gives "1000", shown in the confirm as
                                            // 1000/100 = 10. The first press asks to confirm
                                            // (pendingAction 45); the confirm's Continue reruns
                                            // this path and sends recharge mode 3.
                                            String rechargeAmount = "";
                                            if (currentForm.getLabel(currentForm.selectedIndex).equals("Recharge AUD$10")) {
                                                rechargeAmount = "1000";
                                            } else if (currentForm.getLabel(currentForm.selectedIndex).equals("Recharge AUD$20")) {
                                                rechargeAmount = "2000";
                                            } else if (currentForm.getLabel(currentForm.selectedIndex).equals("Recharge AUD$50")) {
                                                rechargeAmount = "5000";
                                            }
                                            if (pendingAction == 45) {
                                                showNotice("Recharge", 0, "Processing...");
                                                connection.recharge(3, cardNumber, expiryDate, rechargeAmount, verificationNumber, displayName, null, null);
                                                break;
                                            }
                                            pendingAction = 45;
                                            confirmDialog = new MenuScreen(this, 22, "Confirm", 0);
                                            confirmDialog.setText((new StringBuffer("You are about to recharge AUD$")).append(Integer.parseInt(rechargeAmount) / 100).append(" through credit card.").toString());
                                            screenState = 22;
                                            break;
                                        }

                                        case 34:
                                            activeMenu = null;
                                            // The search text is kept so paging requests (ids 4
                                            // and 5) repeat the same search.
                                            roomSearchText = roomName;
                                            showNotice("Search Room", 0, "Retrieving Info...");
                                            connection.requestRooms(roomName, -1, null);
                                            break;

                                        case 38:
                                            // Transfer runs in two passes: the first press
                                            // requests mode 1 and sets pendingAction 46, and a
                                            // rerun through a confirm sends mode 2. Amounts are
                                            // whole units times 100, so "5" becomes 500.
                                            if (pendingAction == 46) {
                                                showNotice("Transfer credit", 0, "Transfering credit...");
                                                connection.transferCredit(username, Integer.parseInt(amount) * 100, 2);
                                                break;
                                            }
                                            pendingAction = 46;
                                            showNotice("Transfer credit", 0, "Acquiring confirmation...");
                                            connection.transferCredit(username, Integer.parseInt(amount) * 100, 1);
                                            break;

                                        case 40:
                                            showNotice("Resend Code", 0, "Processing...");
                                            connection.sendRequest((short) 205, mobile);
                                            break;

                                        default:
                                            break;
                                    }
                                } else {
                                    // Shows the prebuilt error dialog with the message set by the
                                    // failing check.
                                    screenState = 21;
                                }
                            } else {
                                // The Send Money button only requests help topic 16.
                                showNotice("Recharge", 0, "Retrieving help...");
                                connection.requestHelp(16);
                            }
                        }
                        repaint();
                        return;

                    case 8:
                        // Allow reads the request form's checkboxes: pendingActivation becomes the
                        // add-to-list choice and acceptShareMobile the share choice, both true
                        // unless unchecked. With more than one group the chooser opens and Finish
                        // completes the accept; otherwise the first group's id is used.
                        if (requestForm.getLabel(requestForm.selectedIndex).equals("Allow")) {
                            pendingActivation = true;
                            acceptShareMobile = true;
                            for (int l2 = 0; l2 < requestForm.getItemCount(); l2++) {
                                if (requestForm.getItemType(l2) == 6) {
                                    if (requestForm.getValue(l2).equals("Add to Contact List")) {
                                        if (!requestForm.isChecked(l2)) {
                                            pendingActivation = false;
                                        }
                                        continue;
                                    }
                                    if (requestForm.getValue(l2).equals("Share Mobile") && !requestForm.isChecked(l2)) {
                                        acceptShareMobile = false;
                                    }
                                }
                            }

                            if (chooseGroup("Add to Group", screenState) > 1) {
                                screenState = 8;
                                display.setCurrent(this);
                                repaint();
                                return;
                            }
                            showNotice("Accept Contact", 0, "Processing...");
                            connection.acceptContact(requestQueue.firstElement().toString(), pendingActivation, acceptShareMobile, groupChooser.getItemId(0));
                            return;
                        }
                        // Reject sends request 414 with the requester taken from the head of the
                        // queue.
                        if (requestForm.getLabel(requestForm.selectedIndex).equals("Reject")) {
                            showNotice("Contact Request", 0, "Processing...");
                            connection.sendRequest((short) 414, requestQueue.firstElement().toString());
                            return;
                        }
                        break;

                    // Any button other than Recharge on My Account opens the transfer form (38).
                    case 20:
                        if (currentForm.getLabel(currentForm.selectedIndex).equals("Recharge")) {
                            screenId = 25;
                        } else {
                            screenId = 38;
                        }
                        repaint();
                        return;

                    case 42:
                        // Manual opens form 13; HTTP is stored as setting 10, while the other
                        // choice sets TCP without storing it; both then test the connection with
                        // command 2.
                        if (currentForm.getLabel(currentForm.selectedIndex).equals("Manual")) {
                            screenId = 13;
                            repaint();
                            return;
                        } else {
                            if (currentForm.getLabel(currentForm.selectedIndex).equals("HTTP")) {
                                com.projectgoth.Roshan.Client.connectionMode = com.projectgoth.Roshan.Client.HTTP;
                                writeSetting(10, com.projectgoth.Roshan.Client.connectionMode);
                            } else {
                                com.projectgoth.Roshan.Client.connectionMode = com.projectgoth.Roshan.Client.TCP;
                            }
                            showNotice("Connection", 0, "Connecting to Server...");
                            connection.sendCommand((short) 2);
                            return;
                        }

                    default:
                        return;
                }
            } else if (command == finishCommand) {
                // Finish completes a group choice, routed by screenId: 3 adds a contact by number
                // (name from textBox, number from inputText), 10 moves selectedContact, 4 adds by
                // username with the share flag held in pendingActivation, 8 accepts the queued
                // request.
                if (screenId == 3) {
                    if (currentForm.getLabel(currentForm.selectedIndex).equals("Mobile Number")) {
                        showNotice("Add Contact", 8, "Processing...");
                        connection.addContact(textBox.getString(), inputText, null, null, null, null, groupChooser.getItemId(groupChooser.selectedIndex), false);
                        return;
                    }
                } else {
                    if (screenId == 10) {
                        showNotice("Move to Group", 8, "Processing...");
                        connection.moveContact(selectedContact.id, groupChooser.getItemId(groupChooser.selectedIndex));
                        return;
                    }
                    if (screenId == 4) {
                        showNotice("Add Contact", 0, "Processing...");
                        connection.addContact(null, null, inputText, null, null, null, groupChooser.getItemId(groupChooser.selectedIndex), pendingActivation);
                        return;
                    }
                    if (screenId == 8) {
                        showNotice("Accept Contact", 0, "Processing...");
                        connection.acceptContact(requestQueue.firstElement().toString(), pendingActivation, acceptShareMobile, groupChooser.getItemId(groupChooser.selectedIndex));
                        return;
                    }
                }
            } else if (command == editCommand) {
                // 50 is the default edit action; the branches below override it where Back or
                // Continue need a screen-specific value.
                pendingAction = 50;
                switch (screenId) {
                    case 4:
                    case 9:
                    case 15:
                    case 22:
                        // Checkboxes toggle in place and other non-text items do nothing. Text
                        // edits get a pendingAction per form (9 uses 11, 15 uses 9, 22 uses 25, 4
                        // keeps 50) and a box constraint from the label.
                        if (currentForm.getItemType(currentForm.selectedIndex) != 0 && currentForm.getItemType(currentForm.selectedIndex) != 1) {
                            if (currentForm.getItemType(currentForm.selectedIndex) == 6) {
                                currentForm.setChecked(currentForm.selectedIndex, !currentForm.isChecked(currentForm.selectedIndex));
                                repaint();
                                return;
                            }
                            break;
                        }
                        if (screenId == 9) {
                            pendingAction = 11;
                        } else if (screenId == 15) {
                            pendingAction = 9;
                        } else if (screenId == 22) {
                            pendingAction = 25;
                        }
                        showTextInput(currentForm.getLabel(currentForm.selectedIndex), currentForm.getValue(currentForm.selectedIndex) != null ? currentForm.getValue(currentForm.selectedIndex) : "", 320,
                                currentForm.getLabel(currentForm.selectedIndex).equals("Mobile Number") ? TextField.PHONENUMBER : currentForm.getLabel(currentForm.selectedIndex).equals("Password") ? TextField.PASSWORD : TextField.ANY);
                        return;

                    case 8:
                        requestForm.setChecked(requestForm.selectedIndex, !requestForm.isChecked(requestForm.selectedIndex));
                        repaint();
                        return;

                    // Other forms edit with pendingAction 27 and a constraint per screen: phone
                    // numbers for call (pendingAction 6), resend (15) and forgot-details (24)
                    // boxes, and numeric input for card fields other than name and card number,
                    // for transfer amounts and for the port.
                    default: {
                        pendingAction = 27;
                        int constraints = TextField.ANY;
                        if (screenId == 23) {
                            if (currentForm.getLabel(currentForm.selectedIndex).equals("Mobile Number")) {
                                constraints = TextField.PHONENUMBER;
                            }
                        } else if (screenId == 17) {
                            pendingAction = 6;
                            constraints = TextField.PHONENUMBER;
                        } else if (screenId == 29) {
                            if (!currentForm.getLabel(currentForm.selectedIndex).equals("Name on Card") && !currentForm.getLabel(currentForm.selectedIndex).equals("Credit Card Number")) {
                                // 2 is TextField.NUMERIC.
                                constraints = 2;
                            }
                        } else if (screenId == 40) {
                            pendingAction = 15;
                            constraints = TextField.PHONENUMBER;
                        } else if (screenId == 14) {
                            pendingAction = 24;
                            constraints = TextField.PHONENUMBER;
                        } else if (screenId == 38) {
                            if (!currentForm.getLabel(currentForm.selectedIndex).equals("Recipient username")) {
                                constraints = TextField.NUMERIC;
                            }
                        } else if (screenId == 13 && currentForm.getLabel(currentForm.selectedIndex).equals("Port")) {
                            constraints = TextField.NUMERIC;
                        }
                        showTextInput(currentForm.getLabel(currentForm.selectedIndex), currentForm.getValue(currentForm.selectedIndex) != null ? currentForm.getValue(currentForm.selectedIndex) : "", 320, constraints);
                        return;
                    }
                }
            } else if (command == exitCommand) {
                // Outside Login and screen 42, Exit logs out with command 300 behind a progress
                // overlay; on those two screens the midlet quits directly.
                if (screenId != 15 && screenId != 42) {
                    showNotice("Logout", 0, "Logging Out...");
                    connection.sendCommand((short) 300);
                    return;
                }
                midlet.quit();
            }
        }
    }

    /**
     * Opens a fresh TextBox with title s, initial text s1, maximum size i and constraints j,
     * fitted with Continue and Back. Replacing textBox is what makes display.getCurrent() ==
     * textBox route later commands to the text-box branch.
     */
    private void showTextInput(String s, String s1, int i, int j) {
        textBox = new TextBox(s, s1, i, j);
        textBox.setCommandListener(this);
        textBox.removeCommand(editCommand);
        textBox.removeCommand(finishCommand);
        textBox.removeCommand(sendCommand);
        textBox.addCommand(continueCommand);
        textBox.addCommand(backCommand);
        display.setCurrent(textBox);
        defaultCommand = continueCommand;
    }

    /**
     * Forwards key presses to MultiME.globalKeyPressed instead of handling them here; the canvas's
     * own key logic is in __keyPressed.
     */
    public void keyPressed(int i) {
        MultiME.globalKeyPressed(this, i);
    }

    /**
     * Maps screenState to its menu: 0 none, fixed fields for 1, 2, 3, 8, 10 and 20 to 23, and
     * activeMenu for any other value, so states served by activeMenu must build it before
     * screenState is set.
     */
    private MenuScreen getActiveMenu() {
        return screenState == 0 ? null : screenState == 3 ? settingsMenu : screenState == 1 ? chatMenu : screenState == 2 ? groupMenu : screenState == 8 ? groupChooser : screenState == 10 ? roomsMenu : screenState == 21 ? errorDialog : screenState == 20 ? notifyDialog : screenState == 22 ? confirmDialog : screenState == 23 ? progressDialog : activeMenu;
    }

    /**
     * Draws four rows from y downward whose widths grow 2, 4, 6 and 8 pixels around x; for x 10, y
     * 20 the rows span 10-11, 9-12, 8-13 and 7-14.
     */
    public static void drawLeftTriangle(Graphics graphics, int i, int j) {
        graphics.setColor(0, 0, 0);
        for (int k = 0; k < 4; k++) {
            graphics.drawLine(i, j, i + 1 + 2 * k, j);
            i--;
            j++;
        }
    }

    /**
     * Rows from y downward shrink 8, 6, 4 and 2 pixels; for x 10, y 20 they span 10-17, 11-16,
     * 12-15 and 13-14.
     */
    public static void drawRightTriangle(Graphics graphics, int i, int j) {
        graphics.setColor(0, 0, 0);
        for (int k = 3; k >= 0; k--) {
            graphics.drawLine(i, j, i + 1 + 2 * k, j);
            i++;
            j++;
        }
    }

    /**
     * While blinkActive it flips blinkState every 750 ms and repaints only the header strip;
     * otherwise it waits up to 30 s, or until startAnimation notifies, and checks again. The loop
     * never ends.
     */
    public final void run() {
        do {
            if (blinkActive) {
                blinkState = !blinkState;
                repaint(0, 0, canvasWidth, contentTop);
                try {
                    Thread.sleep(750L);
                    continue;
                } catch (Exception exception) {
                }

            } else {
                synchronized (this) {
                    try {
                        wait(30000L);
                    } catch (Exception exception1) {
                    }
                }
            }
        } while (true);
    }

    /**
     * Repeats the static initializer's assignments, leaving the layout fields, originNumber,
     * accountActivated and screenId as they are.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bm");
        msnEnabled = false;
        yahooEnabled = false;
        aimEnabled = false;
        msnConnected = false;
        yahooConnected = false;
        aimConnected = false;
        showOffline = false;
        announcement = null;
        infoMessage = null;
        reserveText = null;
        currency = null;
        imageCache = new Hashtable();
        pendingAction = 0;
        padding = 2;
        inputText = "";
        callbackNumber = "";
        pendingActivation = false;
        acceptShareMobile = false;
        balanceText = "";
        amountLabel = "Amount (AUD$)";
        measureGraphics = Image.createImage(1, 1).getGraphics();
    }

    /**
     * Game-action handling: UP and DOWN move the overlay cursor if one is open, otherwise scroll
     * info text, the chat or the contact list, or move the form cursor; LEFT and RIGHT switch
     * chats; FIRE runs defaultCommand except on the bare contact list.
     */
    public void __keyPressed(int i) {
        switch (getGameAction(i)) {
            case UP:
                if (screenState > 0) {
                    getActiveMenu().moveUp();
                    repaint();
                    return;
                }
                switch (screenId) {
                    case 1:
                    case 12:
                    case 18:
                    case 26:
                    case 28:
                    case 35:
                    case 37:
                    case 39:
                        requestForm.scrollUp();
                        repaint();
                        return;

                    // The chat and the contact list repaint only the content area, and a chat only
                    // when it actually scrolled.
                    case 6:
                        if (chatController.getChat(chatController.currentIndex).scrollUp()) {
                            repaint(0, contentTop, canvasWidth, canvasHeight - contentTop);
                        }
                        return;

                    case 10:
                        contactList.selectPrevious();
                        repaint(0, contentTop, canvasWidth, canvasHeight - contentTop);
                        return;

                    default:
                        FormScreen formscreen;
                        (formscreen = screenId == 8 ? requestForm : currentForm).moveUp();
                        repaint();
                        return;
                }

            case LEFT:
                if (screenState == 0) {
                    if (screenId == 10 || screenId == 6) {
                        // Direction argument 1 for LEFT and 2 for RIGHT; only on the list or a
                        // chat with no overlay open.
                        chatController.switchChat(1);
                        repaint();
                        return;
                    }
                }
                break;

            case RIGHT:
                if (screenState == 0) {
                    if (screenId == 10 || screenId == 6) {
                        chatController.switchChat(2);
                        repaint();
                        return;
                    }
                }
                break;

            case DOWN:
                if (screenState > 0) {
                    getActiveMenu().moveDown();
                    repaint();
                    return;
                }
                switch (screenId) {
                    case 1:
                    case 12:
                    case 18:
                    case 26:
                    case 28:
                    case 35:
                    case 37:
                    case 39:
                        requestForm.scrollDown();
                        repaint();
                        return;

                    case 6:
                        if (chatController.getChat(chatController.currentIndex).scrollDown()) {
                            repaint(0, contentTop, canvasWidth, canvasHeight - contentTop);
                        }
                        return;

                    case 10:
                        contactList.selectNext();
                        repaint(0, contentTop, canvasWidth, canvasHeight - contentTop);
                        return;

                    default:
                        FormScreen formscreen1;
                        (formscreen1 = screenId == 8 ? requestForm : currentForm).moveDown();
                        repaint();
                        return;
                }

            case FIRE:
                // FIRE on the contact list without an overlay runs the entry's menu at once:
                // screenState is set by type, Menu refreshes the first row and cursor, and Select
                // runs the row the cursor rests on, so a disabled row leaves the menu open
                // instead.
                if (screenId == 10 && screenState == 0) {
                    if (ContactList3.getEntry(ContactList3.getSelectedIndex()).getType() == 3) {
                        screenState = 10;
                        roomsMenu.resetCursor();
                    } else if (ContactList3.getEntry(ContactList3.getSelectedIndex()).getType() == 1) {
                        screenState = 1;
                        chatMenu.resetCursor();
                    } else if (ContactList3.getEntry(ContactList3.getSelectedIndex()).getType() == 0) {
                        screenState = 2;
                        groupMenu.resetCursor();
                    }
                    commandAction(menuCommand, this);
                    commandAction(selectCommand, this);
                    return;
                }
                if (defaultCommand != null) {
                    commandAction(defaultCommand, this);
                    return;
                }
                break;

            // Other keys on the bare contact list: KEY_NUM3 (51) scrolls up, KEY_NUM9 (57) down,
            // KEY_NUM1 (49) to the top, KEY_NUM7 (55) calls computeVisibleRange.
            default:
                if (screenState == 0 && screenId == 10) {
                    if (i == 51) {
                        contactList.scrollUp();
                    } else if (i == 57) {
                        contactList.scrollDown();
                    } else if (i == 49) {
                        contactList.scrollToTop();
                    } else if (i == 55) {
                        contactList.computeVisibleRange();
                    }
                    repaint();
                }
                break;
        }
    }

    /**
     * Repeats and releases are forwarded to MultiME; the canvas's own handlers for them,
     * __keyRepeated and __keyReleased, do nothing.
     */
    public void keyRepeated(int i) {
        MultiME.globalKeyRepeated(this, i);
    }

    public void __keyRepeated(int i) {
    }

    public void keyReleased(int i) {
        MultiME.globalKeyReleased(this, i);
    }

    public void __keyReleased(int i) {
    }

    /**
     * Resets every static to zero, false or null, including imageCache and measureGraphics; the
     * static setup in staticClinitSuperClone must run again before getIcon or the constructor can
     * be used.
     */
    public static void staticSuperCleaningRoutine() {
        canvasWidth = 0;
        canvasHeight = 0;
        contentTop = 0;
        contentHeight = 0;
        originNumber = null;
        accountActivated = false;
        msnEnabled = false;
        yahooEnabled = false;
        aimEnabled = false;
        msnConnected = false;
        yahooConnected = false;
        aimConnected = false;
        showOffline = false;
        announcement = null;
        infoMessage = null;
        reserveText = null;
        currency = null;
        imageCache = null;
        pendingAction = 0;
        padding = 0;
        inputText = null;
        callbackNumber = null;
        pendingActivation = false;
        acceptShareMobile = false;
        screenId = 0;
        balanceText = null;
        amountLabel = null;
        measureGraphics = null;
    }
}
