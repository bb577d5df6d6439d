/*
 * Drives the messenger's whole phone UI from one Canvas. It paints either the roster or an open
 * chat under the tab strip (pages 10 and 6), or a form page chosen by currentPage, and draws the
 * popup chosen by screenState on top. Soft-key commands and key presses arrive in commandAction
 * and __keyPressed, which change currentPage, screenState and subAction, open a TextBox for
 * typing, and pass network requests to the ProtocolThread built in the constructor. paint then
 * rebuilds the soft keys to match the new state, while subAction carries the current step of
 * multi-screen flows such as Send SMS or add-contact across these calls. Integer and string
 * settings live in one-record RecordStores handled by the static helpers, and a second thread
 * blinks the header while blinkCount is above zero.
 */
package unnamed;

import com.projectgoth.Roshan.Main;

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
 * The public fields are the shared state: the ProtocolThread, ContactList4 and ChatController2
 * built here all receive this instance, and painting, key handling and command handling all read
 * and change the same currentPage, screenState and subAction. Non-final statics get their start
 * values in the static block, are cleared by staticSuperCleaningRoutine and are set again by
 * staticClinitSuperClone.
 */
public final class MainCanvas2 extends Canvas implements CommandListener, Runnable, PublicKeys {
    /**
     * Canvas width and height in pixels, captured once by the constructor and used for all layout.
     * staticSuperCleaningRoutine sets them back to 0.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Top edge of the body area. The header strip above it is fontHeight + 4 pixels tall and holds
     * the chat tabs, and the blink thread repaints only that strip.
     */
    public static int menuTop;
    /**
     * Pixel height below the header, computed as screenHeight - menuTop: a 208-pixel screen with
     * menuTop 15 gives 193. Popups are centred vertically inside this height.
     */
    public static int bodyHeight;

    /**
     * Pending contact-request names. While the vector is not empty, the next paint of page 10 or 6
     * switches to page 8 for element 0, and Allow, Reject and Finish on that page all send element
     * 0. paint locks on the vector while it reads that element.
     */
    public Vector contactRequests = new Vector();

    private Main mainApp;
    /**
     * Chat tab strip. Its selected index is -1 while the roster is shown; otherwise it names the
     * tab whose ChatPanel is painted and is addressed by Write, the room popup and chat scrolling.
     */
    public ChatController2 chatTabs = null;

    /**
     * Contact list, painted when no chat tab is selected. Code here that walks it for invites or
     * collapses a group locks on this object first.
     */
    private ContactList4 roster = null;
    /**
     * Form behind the current editable page. paint rebuilds it whenever its formId no longer
     * equals currentPage, so changing currentPage, or setting this to null, is enough to get a
     * fresh empty form. Code that needs preset values builds the form itself with the matching id
     * before repainting.
     */
    public FormScreen2 currentForm = null;
    /**
     * Form for the read-only pages (1, 12, 18, 26, 28, 35, 37, 39) and for the contact-request
     * page 8. paint builds it itself only for pages 1 and 8; for the others it paints whatever
     * this field already holds.
     */
    public FormScreen2 infoForm = null;
    /**
     * Group captured when Rename Group or Delete Group starts. The later text prompt or confirm
     * step reads its id from here, so moving the roster selection in between does not change the
     * target.
     */
    public ContactGroup2 selectedGroup;
    /**
     * Contact captured when Chat, View Details, Delete Contact, Move to Group or Send SMS starts,
     * read again by later steps. Send SMS sets it to null when the selected item is not a contact,
     * and the number prompt then starts empty.
     */
    public Contact2 selectedContact;

    /**
     * Room list entries as PropertyMessage objects. showChatRooms shows property 1 as the name and
     * properties 4 and 3 as a "(4/3)" suffix, and Open Chat Rooms empties the vector before asking
     * for a fresh list.
     */
    public Vector chatRooms = new Vector();
    /**
     * Nesting counter for startBlink and stopBlink. blinking stays true while the count is above
     * 0, so two starts need two stops before the header goes still.
     */
    public int blinkCount = 0;
    public boolean blinking = false;

    /**
     * Selected IM service, one of 85, 86 or 87 as getServiceName maps them. Setup, Sign In, Sign
     * Out, Remove IM and the connect chain all branch on it, and 85 is both the start value and
     * the first service tried.
     */
    public int serviceType = 1;

    public static String originNumber;
    public static boolean activated;
    public static boolean msnEnabled;
    public static boolean yahooEnabled;
    public static boolean aimEnabled;
    public static boolean msnSaved;
    public static boolean yahooSaved;
    public static boolean aimSaved;
    public static boolean showOffline;
    public static String announcement;
    public static String infoMessage;
    public static String pendingNotice;
    public static String pendingAlert;

    /**
     * Page number of the room list last requested. showChatRooms resets it to 1, and the paging
     * entries with values 4 and 5 step it up or down by one before the request is sent.
     */
    public int roomPage = 1;
    /**
     * Search text of the last Search Room request, sent again with each paging request so later
     * pages keep the same filter. More Rooms, Create Room and Open Chat Rooms clear it.
     */
    private String lastRoomQuery;
    /**
     * Phase of the IM connect logic. It is 0 while startConnect walks the setup prompts, 1 while
     * connectService signs in one service after another, 2 while editing an IM reached from the
     * IMs popup, 3 while removing one, and 4 when done. Back from page 22 and Back from an error
     * popup both branch on it.
     */
    public int connectState = 0;

    /**
     * Thread running run(), the header blink loop. It is started last in the constructor and is
     * never stopped in this class.
     */
    private Thread uiThread;
    /**
     * Icons keyed by Integer index 0 to 40. Index 40 is the separate image loaded in the
     * constructor; indexes 0 to 39 are cut from the icon sheet on first use by getIcon and kept
     * here.
     */
    public static Hashtable imageCache;
    /**
     * Current blink phase, flipped every BLINK_TIME ms by run() while blinking is true.
     */
    public boolean blinkOn = false;
    /**
     * Which popup is open over the page, decoded by activeMenu: 0 none, 1 contact popup, 2 group
     * popup, 3 settings, 8 group picker, 10 room popup, 20 info, 21 error, 22 confirm, 23 wait,
     * and any other positive value currentMenu. A positive value also makes paint choose the soft
     * keys from the popup and sends UP and DOWN to the popup instead of the page.
     */
    public int screenState = 0;
    /**
     * Code of the step a multi-screen flow is at, set before a TextBox, notice or confirm opens
     * and read by the Continue, Send and Back handlers to decide what the answer means. For
     * example 1 means the SMS text is being typed and 2 the number it goes to, and 45 or 46 marks
     * a confirmed payment step.
     */
    public static int subAction;
    /**
     * Text entry shown in place of the canvas; a new one is made for each prompt. Handlers compare
     * display.getCurrent() with this field to tell whether a command came from text entry or from
     * the canvas.
     */
    private TextBox textBox;
    /**
     * Display used for every switch between this canvas and textBox.
     */
    public FakeDisplay display;
    /**
     * Inset of the body frame in pixels; the white panel, its clip and the bevel lines are all
     * drawn this far in from the body edges.
     */
    public static int borderWidth;
    /**
     * Scratch text carried between steps. It holds the SMS body while its number is asked, the
     * mobile number while the display name is asked in the add-contact flow, and the username on
     * page 4 while the group picker is open.
     */
    public static String smsText;
    /**
     * Second value passed with smsText in the callback request that Continue sends for subAction
     * 29.
     */
    public static String callbackNumber;
    /**
     * Flag with several uses. Make Call and Send SMS set it when activation is needed, so Remind
     * me later and subAction 18 return to the roster instead of continuing startConnect; it also
     * holds the share choice on page 4 and the add-to-list choice on the contact-request page,
     * both sent with the request.
     */
    private static boolean needsActivation;
    /**
     * Share Mobile choice read from the contact-request page and sent with the accept.
     */
    private static boolean shareMobile;
    /**
     * Page shown under any popup: 6 is the open chat, 10 the roster, and other numbers are form or
     * info pages whose titles paint lists. Being static it survives a new canvas until
     * staticSuperCleaningRoutine sets it to 0.
     */
    public static int currentPage;
    public static String lastMessage;
    /**
     * IM login details message, null until fetched or first needed. Add/Edit IM requests it (code
     * 905) while it is null, and IM setup and Remove IM add their properties to it before
     * sendAccountDetails.
     */
    public PropertyMessage imProfile = null;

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
    /**
     * Command that FIRE runs through __keyPressed. paint sets it to the command it adds for the
     * current state, and showTextInput and the Write handler set it for text entry.
     */
    private Command defaultCommand;
    private Command unblockCommand;
    /**
     * A single-space command paired with Close or Back on some screens; commandAction returns at
     * once for it.
     */
    private Command blankCommand;

    /**
     * Popup for a contact item, shown by Menu or FIRE on the roster. Its entry 0, Chat, is
     * rewritten each time it opens so that its kind follows the contact's online state.
     */
    private Menu contactMenu;
    /**
     * Popup for a group item; entry 0 is rewritten to Expand or Collapse each time it opens.
     */
    private Menu groupMenu;
    /**
     * Settings popup. Entries 0, 1 and 3 show the Save Password, Sound and connection values and
     * are rewritten by index whenever those change.
     */
    private Menu settingsMenu;
    /**
     * Group picker rebuilt by showGroupPicker. Each entry's value is a group id, which Finish and
     * the direct add or accept sends read.
     */
    private Menu groupPickerMenu;
    /**
     * Popup for a room item (kind 3) on the roster.
     */
    private Menu roomMenu;
    /**
     * Yes/no dialog shown at screenState 22. Continue acts on subAction and Back returns to its
     * returnScreen, so code that opens it sets subAction first.
     */
    public Menu confirmMenu;
    /**
     * Popup for any screenState that activeMenu does not map to a fixed menu, such as room lists,
     * presence, the IM choices and the room popup; it is rebuilt for each use.
     */
    public Menu currentMenu = null;
    /**
     * Wait dialog opened by showProgress; Back cancels the pending request and returns to its
     * returnScreen.
     */
    public Menu waitMenu = null;
    /**
     * Error dialog shown at screenState 21. Page-level Continue creates a fresh one before
     * validating the form's fields.
     */
    public Menu errorMenu = null;
    /**
     * Info dialog shown at screenState 20; Continue with subAction 43 restores its returnScreen.
     */
    public Menu infoMenu = null;

    /**
     * Label of the amount field; the validation loop compares labels against it to find the
     * amount.
     */
    public static String amountLabel;

    /**
     * Network thread, started in the constructor. Every request in this class goes through it,
     * usually straight after showProgress has opened the wait dialog.
     */
    private ProtocolThread connection;
    /**
     * One-pixel off-screen Graphics used only to set and measure the small font before the canvas
     * has been painted.
     */
    public static Graphics offscreen;
    /**
     * Header text height in pixels from measureFontHeight; menuTop adds 4 to it.
     */
    public int fontHeight = 0;
    /**
     * Blink half-period in ms: while blinking, the header flips every 750 ms.
     */
    private final static int BLINK_TIME = 750;

    static {
        // Registers the class with MultiME under the "g" tag that every MultiME image and
        // RecordStore call in this class also passes.
        MultiME.classLoaded("g");
        msnEnabled = false;
        yahooEnabled = false;
        aimEnabled = false;
        msnSaved = false;
        yahooSaved = false;
        aimSaved = false;
        showOffline = false;
        announcement = null;
        infoMessage = null;
        pendingNotice = null;
        pendingAlert = null;
        // Fresh empty cache; getIcon fills it on demand.
        imageCache = new Hashtable();
        subAction = 0;
        // Body frame inset of 2 pixels.
        borderWidth = 2;
        smsText = "";
        callbackNumber = "";
        needsActivation = false;
        shareMobile = false;
        lastMessage = "";
        // Must equal the amount field's label for the validation loop to pick up the amount.
        amountLabel = "Amount (AUD$)";
        // A 1x1 mutable image gives a Graphics whose font can be measured before any paint call.
        offscreen = Image.createImage(1, 1).getGraphics();
    }

    /**
     * Returns the line height used for the header: the font's baseline position, or its full
     * height when the baseline is 4 or less. A baseline of 11 gives 11, so menuTop becomes 15; a
     * baseline of 3 falls back to getHeight().
     */
    public static int measureFontHeight(final Graphics g) {
        if (g.getFont().getBaselinePosition() <= 4) {
            return g.getFont().getHeight();
        } else {
            return g.getFont().getBaselinePosition();
        }
    }

    /**
     * Measures the layout, builds the roster, chat tabs, commands and four fixed popups, starts
     * the network thread, then picks the first page. Saved credentials open the login form (15),
     * otherwise page 42 opens. The blink thread starts last, after every field it touches is set.
     */
    public MainCanvas2(Main m) {
        mainApp = m;
        // Layout statics are set first; paint, popup centring and the header repaint all depend on
        // them.
        screenWidth = getWidth();
        screenHeight = getHeight();
        // The header font is fixed to small, plain, proportional, and fontHeight, menuTop and
        // bodyHeight all follow from it.
        offscreen.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        fontHeight = measureFontHeight(offscreen);
        menuTop = fontHeight + 4;
        bodyHeight = screenHeight - menuTop;

        // The roster is built before the chat tabs because ChatController2 takes it; both receive
        // this canvas.
        roster = new ContactList4(this);
        chatTabs = new ChatController2(this, roster);

        // Commands are created once and reused; paint removes every one of them and adds back only
        // those that fit the current state.
        sendCommand = new Command("Send", Command.SCREEN, 1);
        menuCommand = new Command("Menu", Command.SCREEN, 1);
        selectCommand = new Command("Select", Command.SCREEN, 1);
        editCommand = new Command("Edit", Command.SCREEN, 1);
        continueCommand = new Command("Continue", Command.SCREEN, 1);
        finishCommand = new Command("Finish", Command.SCREEN, 1);
        unblockCommand = new Command("Unblock", Command.SCREEN, 1);
        blankCommand = new Command(" ", Command.SCREEN, 1);
        writeCommand = new Command("Write", Command.BACK, 1);
        closeCommand = new Command("Close", Command.BACK, 1);
        backCommand = new Command("Back", Command.BACK, 1);
        exitCommand = new Command("Exit", Command.BACK, 1);

        setCommandListener(this);

        // Display bound to mainApp, used for every switch between this canvas and a TextBox.
        display = FakeDisplay.getDisplay(mainApp);

        try {
            // Icon 40 comes from its own image. A load failure is ignored, and getIcon(40) then
            // returns null because nothing was cached for it.
            imageCache.put(new Integer(40), MultiME.createImage("/k.png", "g"));
        } catch (Exception e) {
        }

        // Entry 0 (Chat) is rewritten by index in menuCommand, so it must stay first. Entries with
        // a null label carry no text, and choices are dispatched in commandAction by label rather
        // than position.
        contactMenu = new Menu(this, 1, "Menu", 0);
        contactMenu.addItem(-1, "Chat", (byte) 1, null, -1);
        contactMenu.addItem(-1, null, (byte) 1, null, -1);
        contactMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        contactMenu.addItem(-1, null, (byte) 1, null, -1);
        contactMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        contactMenu.addItem(-1, "View Details", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Delete Contact", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Move to Group", (byte) 1, null, -1);
        contactMenu.addItem(-1, null, (byte) 1, null, -1);
        contactMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        contactMenu.addItem(-1, "Exit", (byte) 1, null, -1);

        // Entry 0 must stay first because menuCommand rewrites it to Expand or Collapse.
        groupMenu = new Menu(this, 2, "Menu", 0);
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

        // Shown for kind-3 roster items. Open Chat Rooms asks for the room list with the recent
        // room names attached.
        roomMenu = new Menu(this, 10, "Menu", 0);
        roomMenu.addItem(-1, "Open Chat Rooms", (byte) 1, null, -1);
        roomMenu.addItem(-1, null, (byte) 1, null, -1);
        roomMenu.addItem(-1, "Make Call", (byte) 1, null, -1);
        roomMenu.addItem(-1, "Send SMS", (byte) 1, null, -1);
        roomMenu.addItem(-1, "Add Contact", (byte) 1, null, -1);
        roomMenu.addItem(-1, "Invite Friend", (byte) 1, null, -1);
        roomMenu.addItem(-1, null, (byte) 1, null, -1);
        roomMenu.addItem(-1, "My Account", (byte) 1, null, -1);
        roomMenu.addItem(-1, "Other IM", (byte) 1, null, -1);
        roomMenu.addItem(-1, null, (byte) 1, null, -1);
        roomMenu.addItem(-1, "Add Group", (byte) 1, null, -1);
        roomMenu.addItem(-1, "Set Presence", (byte) 1, null, -1);
        roomMenu.addItem(-1, "Settings", (byte) 1, null, -1);
        roomMenu.addItem(-1, "Exit", (byte) 1, null, -1);

        // Values are read from the stored settings now: Save Password and Sound show ON only when
        // the stored value is 1.
        settingsMenu = new Menu(this, 3, "Settings", 0);
        settingsMenu.addItem(-1, "Save Password", (byte) 1, readSetting(1) == 1 ? "ON" : "OFF", -1);
        settingsMenu.addItem(-1, "Sound", (byte) 1, readSetting(2) == 1 ? "ON" : "OFF", -1);
        settingsMenu.addItem(-1, "Blocked Users", (byte) 1, null, -1);
        // Kind 2 rather than 1; its HTTP text is replaced with the live connection mode each time
        // Settings opens.
        settingsMenu.addItem(-1, "Current Conn.", (byte) 2, "HTTP", -1);
        settingsMenu.addItem(-1, "About mig33", (byte) 1, null, -1);

        // The network thread gets the canvas, app, roster and chat tabs, and is running before the
        // first form appears.
        connection = new ProtocolThread(this, mainApp, roster, chatTabs);
        connection.start();

        // With saved credentials the login page opens with the username filled in; the password is
        // filled only when setting 1 (Save Password) is not 0.
        if (ProtocolThread.loadCredentials()) {
            currentForm = new FormScreen2(this, "mig33", 15, null);
            currentForm.setValues(ProtocolThread.credentials[0], readSetting(1) == 0 ? null : ProtocolThread.credentials[1]);
            currentPage = 15;
        } else {
            // No credentials: page 42 under the first-start title, which makes paint offer Exit
            // rather than Back.
            currentForm = new FormScreen2(this, "mig33", 42, null);
            currentPage = 42;
        }
        uiThread = new Thread(this);
        uiThread.start();
    }

    /**
     * Returns the icon for index 0 to 40, or null outside that range. Indexes 0 to 39 are cut from
     * the sheet on first use and cached; 40 is only ever what the constructor loaded.
     */
    public static Image getIcon(final int icon) {
        if (icon < 0 || icon > 40) {
            return null;
        }
        if (icon != 40 && imageCache.get(new Integer(icon)) == null) {
            // The sheet is read as columns of five 12-pixel cells: index / 5 picks the column and
            // index % 5 the row. Icon 7 gives x 12, y 24; icon 39 gives x 84, y 48.
            cacheIcon(icon / 5 * 12, icon % 5 * 12, new Integer(icon));
        }
        return (Image) imageCache.get(new Integer(icon));
    }

    // Cuts one 12x12 icon out of the icon sheet and caches it.
    private static void cacheIcon(final int srcX, final int srcY, final Integer key) {
        Image imgs = null;
        try {
            // The sheet is loaded again for each new icon and not kept; a load failure leaves imgs
            // null.
            imgs = MultiME.createImage("/j.png", "g");
        } catch (Exception e) {
        }
        // Mutable 12x12 target, so drawing into it crops whatever falls outside.
        final Image img = Image.createImage(12, 12);
        // Drawing the sheet at the negated offset puts the wanted cell at the target's origin; the
        // rest of the sheet falls outside the 12x12 image.
        img.getGraphics().drawImage(imgs, -srcX, -srcY, Graphics.LEFT | Graphics.TOP);
        imageCache.put(key, img);
    }

    /**
     * Adds one blink request and wakes run() from its idle wait, so blinking starts at once rather
     * than after up to BLINK_TIME2 ms.
     */
    public final void startBlink() {
        synchronized (this) {
            blinkCount++;
            blinking = true;
            try {
                // notify needs this object's monitor, which is the one run() waits on.
                notify();
            } catch (final Exception e) {
            }
        }
    }

    /**
     * Drops one blink request. Blinking stops only when no request is left, and a count below zero
     * also counts as none.
     */
    public final void stopBlink() {
        synchronized (this) {
            blinkCount--;
            if (blinkCount <= 0) {
                blinking = false;
            }
        }
    }

    /**
     * Maps serviceType 85, 86 and 87 to the service label used in titles and messages; any other
     * value gives null.
     */
    private String getServiceName() {
        if (serviceType == 85) {
            return "MSN";
        }
        if (serviceType == 86) {
            return "Yahoo!";
        }
        if (serviceType == 87) {
            return "AIM";
        }
        return null;
    }

    /**
     * Paints the current state and then resets the soft keys to match it. A pending contact
     * request or info message is turned into its page or notice first, so this same paint already
     * shows it. Pages 6 and 10 draw the chat tabs and a framed body holding the roster or the open
     * chat; other pages draw a form, built here on demand. The active popup, if any, is drawn last
     * over a drop shadow.
     */
    public final void paint(final Graphics g) {
        // Contact requests interrupt only the roster and chat pages; a request that arrives while
        // a form is showing waits until one of them is painted.
        if (!contactRequests.isEmpty() && (currentPage == 10 || currentPage == 6)) {
            synchronized (contactRequests) {
                // Element 0 is shown. Page 8 is neither 6 nor 10, so later paints leave this form
                // alone.
                infoForm = new FormScreen2(this, "Contact Request", 8, contactRequests.elementAt(0).toString());
                currentPage = 8;
                screenState = 0;
            }
        } else if (infoMessage != null && display.getCurrent() != textBox) {
            // Notice with subAction 43, so Continue restores infoMenu's returnScreen; currentPage
            // is passed through unchanged.
            showNotice(infoMessage, 43, "Info", 0, currentPage, 20);
            infoMessage = null;
        }
        if (currentPage == 10 || currentPage == 6) {
            // The tabs draw in the header strip before the body is filled.
            chatTabs.paint(g);
            g.setColor(142, 179, 231);
            // Blue backdrop across the whole body, then a white panel inset by borderWidth on
            // every side. On a 176-pixel-wide screen with border 2 the panel is 172 wide.
            g.fillRect(0, menuTop, screenWidth, screenHeight - menuTop);
            g.setColor(255, 255, 255);
            g.fillRect(borderWidth, menuTop + borderWidth, screenWidth - 2 * borderWidth, bodyHeight - 2 * borderWidth);
            // Clip to the panel so roster or chat drawing cannot spill onto the frame.
            g.setClip(borderWidth, menuTop + borderWidth, screenWidth - 2 * borderWidth, bodyHeight - 2 * borderWidth);

            if (chatTabs.selected == -1) {
                roster.paint(g);
            } else {
                chatTabs.getItem(chatTabs.selected).paint(g);
            }
            // Dark lines on the left and top and light lines on the right and bottom give the
            // panel a sunken edge.
            g.setColor(51, 85, 153);
            g.drawLine(borderWidth, menuTop + bodyHeight - borderWidth, borderWidth, menuTop + borderWidth);
            g.drawLine(borderWidth, menuTop + borderWidth, screenWidth - borderWidth, menuTop + borderWidth);
            g.setColor(136, 170, 221);
            g.drawLine(screenWidth - borderWidth, menuTop + borderWidth, screenWidth - borderWidth, menuTop + bodyHeight - borderWidth);
            g.drawLine(screenWidth - borderWidth, menuTop + bodyHeight - borderWidth, borderWidth, menuTop + bodyHeight - borderWidth);
        } else {
            // Rebuild only when the page changed; a form that already matches keeps its values and
            // focus.
            if (currentForm == null || currentForm.formId != currentPage) {
                switch (currentPage) {
                    case 3:
                        currentForm = new FormScreen2(this, "Add Contact", currentPage, null);
                        break;
                    case 4:
                        currentForm = new FormScreen2(this, "Add mig33 contact", currentPage, null);
                        break;
                    case 5:
                        currentForm = new FormScreen2(this, "Change Password", currentPage, null);
                        break;
                    case 9:
                        currentForm = new FormScreen2(this, "Contact Details", currentPage, null);
                        break;
                    case 11:
                        currentForm = new FormScreen2(this, "Create Room", currentPage, null);
                        break;
                    case 13:
                        currentForm = new FormScreen2(this, "Connection Type", currentPage, null);
                        break;
                    case 14:
                        currentForm = new FormScreen2(this, "Forgot Details", currentPage, null);
                        break;
                    case 15:
                        currentForm = new FormScreen2(this, "Login", currentPage, null);
                        // Login form rebuilt: credentials are loaded again and the password is
                        // filled only when Save Password is 1.
                        ProtocolThread.loadCredentials();
                        currentForm.setValues(ProtocolThread.credentials[0], readSetting(1) == 1 ? ProtocolThread.credentials[1] : null);
                        break;
                    case 17:
                        currentForm = new FormScreen2(this, "Make Call", currentPage, null);
                        break;
                    case 20:
                        currentForm = new FormScreen2(this, "My Account", currentPage, null);
                        break;
                    case 22:
                        // Setup form for the service in serviceType; any value other than 85 or 86
                        // gets the third service's title.
                        currentForm = new FormScreen2(this, serviceType == 85 ? "MSN Setup" : serviceType == 86 ? "Yahoo! Setup" : "AIM Setup", currentPage, getServiceName());
                        break;
                    case 23:
                        currentForm = new FormScreen2(this, "Invite Friend", currentPage, null);
                        break;
                    case 25:
                        currentForm = new FormScreen2(this, "Recharge", currentPage, null);
                        break;
                    case 27:
                        currentForm = new FormScreen2(this, "Voucher/Prepaid Card", currentPage, null);
                        break;
                    case 29:
                        currentForm = new FormScreen2(this, "Credit Card", currentPage, null);
                        break;
                    case 34:
                        currentForm = new FormScreen2(this, "Search Room", currentPage, null);
                        break;
                    case 38:
                        currentForm = new FormScreen2(this, "Transfer credit", currentPage, null);
                        break;
                    case 40:
                        currentForm = new FormScreen2(this, "Resend Code", currentPage, null);
                        break;
                    case 41:
                        currentForm = new FormScreen2(this, "Activate Account", currentPage, null);
                        break;
                    case 42:
                        // The title depends on the form being replaced: coming from login (15)
                        // gives Connection Type, anything else the first-start title. The soft-key
                        // code below chooses Exit or Back by that title.
                        currentForm = new FormScreen2(this, currentForm.formId == 15 ? "Connection Type" : "mig33", currentPage, null);
                        break;
                    default:
                        break;
                }
            }
            // Same lazy rebuild for the two info pages this method can build, 8 and 1.
            if (infoForm == null || infoForm.formId != currentPage) {
                if (currentPage == 8) {
                    infoForm = new FormScreen2(this, "Contact Request", currentPage, " ");
                } else if (currentPage == 1) {
                    infoForm = new FormScreen2(this, "About mig33", currentPage, null);
                }
            }
            // Read-only pages paint infoForm; every other page, including those this method does
            // not build, paints currentForm.
            switch (currentPage) {
                case 1:
                case 8:
                case 12:
                case 18:
                case 26:
                case 28:
                case 35:
                case 37:
                case 39:
                    infoForm.paint(g);
                    break;
                default:
                    currentForm.paint(g);
                    break;
            }
        }
        // Grey for the popup's drop shadow.
        g.setColor(160, 160, 160);
        final Menu activeMenu;
        if ((activeMenu = activeMenu()) != null) {
            // Shadow rectangle 3 pixels right and down from the centred popup. With screen width
            // 176 and a popup 120 wide, the popup sits at x 28 and the shadow at x 31.
            g.fillRect(((screenWidth - activeMenu.width) / 2 + 3), ((bodyHeight - activeMenu.height) / 2 + menuTop + 3), activeMenu.width, activeMenu.height);
            // The popup is clipped to its own centred box inside the body area.
            g.setClip((screenWidth - activeMenu.width) / 2, (bodyHeight - activeMenu.height) / 2 + menuTop, activeMenu.width, activeMenu.height);
            activeMenu.paint(g);
        }
        // Every command is removed first, so only the set added below for the current state
        // remains.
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
        removeCommand(blankCommand);
        // Any open popup decides the soft keys instead of the page.
        if (screenState > 0) {
            switch (screenState) {
                case 8:
                    addCommand(finishCommand);
                    defaultCommand = finishCommand;
                    break;
                // An info notice gets only Continue: the early return skips the Back added after
                // the switch.
                case 20:
                    addCommand(continueCommand);
                    defaultCommand = continueCommand;
                    return;
                // Blank plus Back for these states; Back is added again after the switch, and
                // adding a command already on the screen has no further effect.
                case 21:
                case 23:
                case 33:
                    addCommand(blankCommand);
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
            // All other popups get Back next to their default command.
            addCommand(backCommand);
            return;
        }
        // No popup: the soft keys come from the page.
        switch (currentPage) {
            case 1:
            case 12:
            case 18:
            case 26:
            case 28:
            case 35:
            case 37:
            case 39:
                addCommand(blankCommand);
                addCommand(closeCommand);
                defaultCommand = closeCommand;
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
                // An item of type 5 under focus gets Continue as its action; other items get Edit.
                if (currentForm.getItemType(currentForm.focusIndex) == 5) {
                    addCommand(continueCommand);
                    defaultCommand = continueCommand;
                } else {
                    addCommand(editCommand);
                    defaultCommand = editCommand;
                }

                // The activation, login and connection-type pages get no plain Back here.
                if (currentPage != 41 && currentPage != 15 && currentPage != 42) {
                    addCommand(backCommand);
                }

                // The login page, and page 42 under its first-start title, offer Exit; page 42
                // reached from login offers Back instead.
                if (currentPage == 15 ||
                        currentPage == 42 &&
                        currentForm.title.equals("mig33")) {
                    addCommand(exitCommand);
                } else if (currentPage == 42 &&
                        currentForm.title.equals("Connection Type")) {
                    addCommand(backCommand);
                }
                break;
            // Open chat: Menu plus Write, with Write as the FIRE action.
            case 6:
                addCommand(menuCommand);
                addCommand(writeCommand);
                defaultCommand = writeCommand;
                break;
            // Contact-request page: the same Continue or Edit choice as forms, read from infoForm.
            case 8:
                if (infoForm.getItemType(infoForm.focusIndex) == 5) {
                    addCommand(continueCommand);
                    defaultCommand = continueCommand;
                } else {
                    addCommand(editCommand);
                    defaultCommand = editCommand;
                }

                addCommand(backCommand);
                break;
            // Roster: only Menu; FIRE there goes through __keyPressed's own branch before any
            // default command.
            case 10:
                addCommand(menuCommand);
                defaultCommand = menuCommand;
                break;
            default:
                break;
        }
    }

    /**
     * Reads an integer setting from its one-record store, keyed 1 Save Password, 2 Sound, 4, 5 and
     * 7 the three IM services, 6 show offline contacts and 10 the connection mode. An empty store
     * is seeded with a default, which is returned; otherwise record 1 is parsed. Any failure
     * returns 1.
     */
    public static int readSetting(final int key) {
        RecordStore rs = null;
        // Default for keys with no special rule, such as 1 and 2, and the result of any exception.
        int value = 1;
        try {
            switch (key) {
                case 2:
                    rs = MultiME.openRecordStore("Sound", true, "g");
                    break;
                case 6:
                    rs = MultiME.openRecordStore("Show offline contacts", true, "g");
                    break;
                case 1:
                    rs = MultiME.openRecordStore("Save Password", true, "g");
                    break;
                case 10:
                    rs = MultiME.openRecordStore("TCP", true, "g");
                    break;
                case 5:
                    rs = MultiME.openRecordStore("Yahoo!", true, "g");
                    break;
                case 4:
                    rs = MultiME.openRecordStore("MSN", true, "g");
                    break;
                case 7:
                    rs = MultiME.openRecordStore("AIM", true, "g");
                    break;
                default:
                    break;
            }
            byte val[] = null;
            // First read of this key: the default written back is this session's saved flag for
            // keys 4, 5 and 7, 0 for key 6, and 1 for keys 1 and 2.
            if (rs.getNumRecords() == 0) {
                if (key == 4) {
                    value = msnSaved ? 1 : 0;
                } else if (key == 5) {
                    value = yahooSaved ? 1 : 0;
                } else if (key == 6) {
                    value = 0;
                } else if (key == 7) {
                    if (aimSaved) {
                        value = 1;
                    } else {
                        value = 0;
                    }
                } else if (key == 10) {
                    // The connection mode is not seeded: an empty store returns -1 and stays
                    // empty, and writeSetting adds its record later.
                    return -1;
                }
                // Values are stored as decimal text, so 1 becomes the single byte for "1".
                val = new StringBuffer().append(value).toString().getBytes();
                rs.addRecord(val, 0, val.length);
                return value;
            }
            // Record 1 is the only record used in each store.
            val = rs.getRecord(1);
            return Integer.parseInt(new String(val));
        } catch (Exception e) {
            return value;
        } finally {
            // The store is closed on every path, including the early returns inside the try.
            closeStore(rs);
        }
    }

    /**
     * Writes an integer setting under the same key map as readSetting, as decimal text in record
     * 1. Key 10 adds the record when its store is empty; other keys overwrite record 1, which
     * readSetting creates on first read. Any exception is ignored.
     */
    public static void writeSetting(final int key, final int value) {
        RecordStore rs = null;
        try {
            byte val[] = null;
            switch (key) {
                case 2:
                    rs = MultiME.openRecordStore("Sound", true, "g");
                    break;
                case 6:
                    rs = MultiME.openRecordStore("Show offline contacts", true, "g");
                    break;
                case 1:
                    rs = MultiME.openRecordStore("Save Password", true, "g");
                    break;
                case 10:
                    rs = MultiME.openRecordStore("TCP", true, "g");
                    break;
                case 5:
                    rs = MultiME.openRecordStore("Yahoo!", true, "g");
                    break;
                case 4:
                    rs = MultiME.openRecordStore("MSN", true, "g");
                    break;
                case 7:
                    rs = MultiME.openRecordStore("AIM", true, "g");
                    break;
                default:
                    break;
            }
            val = new StringBuffer().append(value).toString().getBytes();
            if (key == 10 && rs.getNumRecords() == 0) {
                rs.addRecord(val, 0, val.length);
            } else {
                rs.setRecord(1, val, 0, val.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Reads the stored server text (key 1) or port text (key 2); an empty store or any failure
     * gives null.
     */
    public static String readStringSetting(final int key) {
        RecordStore rs = null;
        String value = null;
        try {
            switch (key) {
                case 1:
                    rs = MultiME.openRecordStore("Server", true, "g");
                    break;
                case 2:
                    rs = MultiME.openRecordStore("Port", true, "g");
                    break;
                default:
                    break;
            }
            byte val[] = null;
            if (rs.getNumRecords() == 0) {
                return null;
            } else {
                val = rs.getRecord(1);
                value = new String(val);
            }
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(rs);
        }
        return value;
    }

    /**
     * Stores the server or port text in record 1, adding the record when the store is empty;
     * failures are ignored.
     */
    public static void writeStringSetting(final int key, final String value) {
        RecordStore rs = null;
        try {
            byte val[] = null;
            switch (key) {
                case 1:
                    rs = MultiME.openRecordStore("Server", true, "g");
                    break;
                case 2:
                    rs = MultiME.openRecordStore("Port", true, "g");
                    break;
                default:
                    break;
            }
            val = value.getBytes();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(val, 0, val.length);
            } else {
                rs.setRecord(1, val, 0, val.length);
            }
        } catch (Exception e) {
        } finally {
            closeStore(rs);
        }
    }

    /**
     * Closes a store if one was opened and ignores errors, so callers may pass the null left by a
     * failed open.
     */
    public static void closeStore(final RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (final Exception e) {
        }
    }

    // Keeps the last five joined room names.
    public static void rememberRecent(final String item) {
        RecordStore rs = null;
        RecordEnumeration re = null;
        try {
            rs = MultiME.openRecordStore("frms", true, "g");
            re = rs.enumerateRecords(null, null, false);
            // The enumeration is walked once per record, and a name equal to one already stored
            // ends the method, so the store never holds the same name twice.
            for (int i = 1; i <= rs.getNumRecords(); i++) {
                if (item.compareTo(new String(re.nextRecord())) == 0) {
                    return;
                }
            }
            // Reset so the oldest-record search below starts again from the first record.
            re.reset();
            // At five names the record with the smallest id is deleted first; RMS ids grow with
            // each add, so that is the one stored longest. With ids 3 to 7, id 3 is removed before
            // the new name is added.
            if (rs.getNumRecords() >= 5) {
                int oldest = re.nextRecordId();
                while (re.hasNextElement()) {
                    oldest = Math.min(oldest, re.nextRecordId());
                }
                rs.deleteRecord(oldest);
            }
            // The new name is added last, so the store holds at most five names.
            rs.addRecord(item.getBytes(), 0, item.getBytes().length);
        } catch (final Exception e) {
        } finally {
            closeStore(rs);
            if (re != null) {
                re.destroy();
            }
        }
    }

    /**
     * Joins the stored recent room names, each prefixed with ";", so names a and b give ";a;b".
     * The store is opened without create, so a missing store or any error returns what was read so
     * far, which is the empty string when nothing was.
     */
    private static String loadRecents() {
        RecordStore rs = null;
        RecordEnumeration re = null;
        String result = "";
        try {
            rs = MultiME.openRecordStore("frms", false, "g");
            re = rs.enumerateRecords(null, null, false);
            // Names come in the order enumerateRecords gives when no comparator is passed.
            while (re.hasNextElement()) {
                result += ";" + new String(re.nextRecord());
            }
        } catch (final Exception e) {
        } finally {
            closeStore(rs);
            if (re != null) {
                re.destroy();
            }
        }
        return result;
    }

    /**
     * Opens a notice popup: infoMenu when messageScreen is 20, otherwise errorMenu, and
     * screenState is set to messageScreen so activeMenu returns that popup. action becomes
     * subAction for the Continue handler, returnScreen is where the popup goes back to, and
     * lastScreen becomes currentPage.
     */
    public final void showNotice(final String text, final int action, final String title, final int returnScreen, final int lastScreen, final int messageScreen) {
        subAction = action;
        currentPage = lastScreen;
        if (messageScreen == 20) {
            infoMenu = new Menu(this, messageScreen, title, returnScreen);
            infoMenu.setMessage(text);
        } else {
            errorMenu = new Menu(this, messageScreen, title, returnScreen);
            errorMenu.setMessage(text);
        }
        screenState = messageScreen;
    }

    /**
     * Opens the wait popup over this canvas and brings the canvas back in front of any text entry.
     * Back from the popup returns to returnScreen and cancels the pending request.
     */
    private synchronized void showProgress(final String title, final int returnScreen, final String text) {
        screenState = 23;
        waitMenu = new Menu(this, 23, title, returnScreen);
        waitMenu.setMessage(text);
        display.setCurrent(this);
        waitMenu.open();
    }

    /**
     * Builds the sign-in popup for the service in serviceType, whose returnScreen is the
     * screenState it replaces. Remove IM is kind 1 only when this session has saved login details
     * for that service, and kind 2 otherwise.
     */
    public final synchronized void buildSignInMenu() {
        String serviceName = null;
        boolean enabled = false;
        if (serviceType == 85) {
            serviceName = "MSN";
            if (msnSaved) {
                enabled = true;
            }
        } else if (serviceType == 86) {
            serviceName = "Yahoo!";
            if (yahooSaved) {
                enabled = true;
            }
        } else if (serviceType == 87) {
            serviceName = "AIM";
            if (aimSaved) {
                enabled = true;
            }
        }
        // With a serviceType other than 85 to 87 the title is null.
        currentMenu = new Menu(this, 24, serviceName, screenState);
        currentMenu.addItem(-1, "Sign In", (byte) 1, null, -1);
        currentMenu.addItem(-1, "Sign Out", (byte) 1, null, -1);
        currentMenu.addItem(-1, null, (byte) 1, null, -1);
        currentMenu.addItem(-1, "Add/Edit IM", (byte) 1, null, -1);
        currentMenu.addItem(-1, "Remove IM", enabled ? (byte) 1 : (byte) 2, null, -1);
        // screenState changes only after the popup has taken the old value as its returnScreen.
        screenState = 24;
    }

    /**
     * Runs the post-login checks from the given stage on, stopping at the first that needs the
     * user: stage 0 checks the connection mode, 1 activation, 2 an announcement, and 3 the IM
     * setup followed by sign-in. Each notice's Continue re-enters at the next stage; Continue on
     * the announcement (subAction 14), for example, calls startConnect(3).
     */
    public final synchronized void startConnect(final int stage) {
        // Stored mode is socket but this session runs over HTTP: a notice with subAction 20, whose
        // Continue resumes at stage 1.
        if (stage == 0 && readSetting(10) == Main.MODE_SOCKET && Main.connectionMode == Main.MODE_HTTP) {
            showNotice("Your current connection is connected through HTTP instead of TCP.", 20, "Info", 0, currentPage, 20);
            return;
        }
        // An unactivated account goes to the activation page. needsActivation is false here, which
        // is how Remind me later knows to resume at stage 2.
        if (stage <= 1 && !activated) {
            currentPage = 41;
            needsActivation = false;
            return;
        }
        if (stage <= 2 && announcement != null) {
            showNotice(announcement, 14, "Announcement", 0, currentPage, 20);
            return;
        }
        // Each IM service that is enabled in settings but has no saved login in this session sends
        // the user to its setup page, in order 85, 86, 87. Back from that setup switches the
        // service off and calls stage 3 again, which then checks the next one.
        if (stage <= 3) {
            serviceType = 85;
            connectState = 0;
            screenState = 0;
            if (readSetting(4) == 1 && !msnSaved) {
                currentPage = 22;
                currentForm = null;
                serviceType = 85;
                return;
            }
            if (readSetting(5) == 1 && !yahooSaved) {
                currentPage = 22;
                currentForm = null;
                serviceType = 86;
                return;
            }
            if (readSetting(7) == 1 && !aimSaved) {
                currentPage = 22;
                currentForm = null;
                serviceType = 87;
                return;
            }
            // Every enabled service has a login: sign-in starts from the first service.
            connectState = 1;
            currentPage = 10;
            serviceType = 85;
            connectService();
        }
    }

    // Signs in to each enabled IM service in turn, starting from the current one.
    public final synchronized void connectService() {
        // Signs in to the first enabled service at or after serviceType: the first test needs 85,
        // the second accepts 85 or 86, the third anything up to 87. With serviceType 85 and only
        // the third service enabled, the call goes straight to the third. When none is left,
        // connectState becomes 4 and the roster is shown.
        if (readSetting(4) == 1 && serviceType == 85) {
            showProgress("Connect", 0, "Connecting to MSN");
            // Network codes 2, 4 and 3 go with services 85, 86 and 87; Sign In and Sign Out use
            // the same mapping.
            connection.sendStatusChange((short) 206, 2, 1, showOffline);
        } else if (readSetting(5) == 1 && serviceType <= 86) {
            showProgress("Connect", 0, "Connecting to Yahoo!");
            connection.sendStatusChange((short) 206, 4, 1, showOffline);
        } else if (readSetting(7) == 1 && serviceType <= 87) {
            showProgress("Connect", 0, "Connecting to AIM");
            connection.sendStatusChange((short) 206, 3, 1, showOffline);
        } else {
            connectState = 4;
            currentPage = 10;
            screenState = 0;
        }
    }
    /**
     * Idle wait in ms while nothing blinks; startBlink's notify ends it early.
     */
    private final static int BLINK_TIME2 = 30000;

    /**
     * Blink loop. While blinking it flips blinkOn and repaints the header strip every BLINK_TIME
     * ms; otherwise it waits on this object for up to BLINK_TIME2 ms or until startBlink notifies.
     * The loop never exits.
     */
    public final void run() {
        while (true) {
            if (blinking) {
                blinkOn = !blinkOn;
                // Only the header strip is repainted, so the body is not redrawn on every blink.
                repaint(0, 0, screenWidth, menuTop);

                try {
                    Thread.sleep(BLINK_TIME);
                } catch (final Exception e) {
                }
            } else {
                // don't waste cpu time
                synchronized (this) {
                    try {
                        // wait needs this object's monitor; a timeout simply loops round and
                        // checks blinking again.
                        wait(BLINK_TIME2);
                    } catch (final Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Shortens text to fit w pixels in g's font, adding "..." when it cuts. Text that already fits
     * is returned as it is.
     */
    public static String truncateText(String text, int w, Graphics g) {
        if (g.getFont().stringWidth(text) <= w) {
            return text;
        }
        int i = 1;
        // The kept prefix grows while the prefix one character longer still fits in w minus the
        // width of "...". With w 50 and "..." 9 wide, the longest prefix up to 41 pixels is kept.
        // At least one character is always kept, so on very narrow widths the result can be wider
        // than w.
        while (i < text.length() &&
                g.getFont().stringWidth(text.substring(0, i + 1)) <=
                w - g.getFont().stringWidth("...")) {
            i++;
        }
        return text.substring(0, i).concat("...");
    }

    /**
     * Passes a presence change for contact id on to the chat tabs.
     */
    public final void updatePresence(final int id, final int presence) {
        chatTabs.updatePresence(id, presence);
    }

    // Some phones append a NUL to phone number input.
    private void trimTextBox() {
        // Removes one trailing NUL, and only from a phone-number entry; callers run it before they
        // read the text.
        if (textBox.getConstraints() == TextField.PHONENUMBER && textBox.getString().length() > 0 && textBox.getString().charAt(textBox.getString().length() - 1) == '\0') {
            textBox.setString(textBox.getString().substring(0, textBox.getString().length() - 1));
        }
    }

    /**
     * Builds the room list popup (screenState 7) from chatRooms on the roster page, followed by a
     * blank entry and three actions with values 1, 2 and 3 that Select dispatches on. Room entries
     * carry value -1, which Select reads as joining that room.
     */
    private void showChatRooms() {
        roomPage = 1;
        currentMenu = new Menu(this, 7, "Chat Rooms", 0);
        for (int i = 0; i < chatRooms.size(); i++) {
            PropertyMessage msg = (PropertyMessage) chatRooms.elementAt(i);

            // A room message with property 4 = 12 and property 3 = 40 shows "(12/40)" beside its
            // name.
            currentMenu.addItem(0, msg.getString(1), (byte) 1, new StringBuffer(
                    "(").append(msg.getInteger(4)).append("/").append(msg.
                    getInteger(3)).append(")").toString(), -1);
        }

        currentMenu.addItem(-1, null, (byte) 1, null, -1);
        currentMenu.addItem(-1, "More Rooms", (byte) 1, null, 1);
        currentMenu.addItem(-1, "Search", (byte) 1, null, 2);
        currentMenu.addItem(-1, "Create Room", (byte) 1, null, 3);
        // The list is shown over the roster page whatever page it was opened from.
        currentPage = 10;
        screenState = 7;
    }

    /**
     * Opens the My Account popup (screenState 26) with balance, recharge and password entries,
     * which Select dispatches by label.
     */
    private void showMyAccount() {
        screenState = 26;
        currentMenu = new Menu(this, 26, "My Account", 0);
        currentMenu.addItem(-1, "My Balance", (byte) 1, null, -1);
        currentMenu.addItem(-1, "Recharge", (byte) 1, null, -1);
        currentMenu.addItem(-1, "Change Password", (byte) 1, null, -1);
    }

    /**
     * Rebuilds the group picker, screenState 8, with one entry per roster group whose value is
     * that group's id, and returns the number of groups. Callers show it only when that count is
     * above 1; with a single group they send straight away using getValue(0).
     */
    private int showGroupPicker(final String title, final int returnScreen) {
        groupPickerMenu = new Menu(this, 8, title, returnScreen);
        final Vector groups = roster.getGroups();
        for (int i = 0; i < groups.size(); i++) {
            groupPickerMenu.addItem(-1, ((ContactGroup2) groups.elementAt(i)).name, (byte) 1, null, ((ContactGroup2) groups.elementAt(i)).id);
        }
        return groupPickerMenu.size();
    }

    /**
     * Builds the popup for the open chat tab (screenState 29) and brings the canvas forward. Rooms
     * (chatType 3) get user-list, private-chat, kick and leave entries; group chats (2) get add,
     * invite and close; private chats offer add only when the chat has no contact id (-1), invite
     * and block only when it has a migName, and always Close Chat.
     */
    private void showRoomMenu() {
        final ChatPanel chat = chatTabs.getItem(chatTabs.selected);
        screenState = 29;
        currentMenu = new Menu(this, 29, "Menu", 0);
        if (chat.chatType == 3) {
            currentMenu.addItem(-1, "List Users", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Private Chat", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Kick User", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Leave Room", (byte) 1, null, -1);
        } else if (chat.chatType == 2) {
            currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
            currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
        } else {
            if (chat.getId() == -1) {
                currentMenu.addItem(-1, "Add to Contact List", (byte) 1, null, -1);
            }
            if (chat.getMigName() != null) {
                currentMenu.addItem(-1, "Invite User", (byte) 1, null, -1);
                currentMenu.addItem(-1, "Block User", (byte) 1, null, -1);
            }
            currentMenu.addItem(-1, "Close Chat", (byte) 1, null, -1);
        }
        // Needed when reached from text entry, such as Back from the name prompt of subAction 38.
        display.setCurrent(this);
    }

    /**
     * Reopens the popup for the selected roster item: 1 for a contact, 2 for a group, 10 for a
     * room item. Any other kind leaves screenState unchanged.
     */
    private void showMainScreen() {
        switch (ContactList4.itemAt(ContactList4.getSelectedIndex()).getKind()) {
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
     * Handles every soft-key command from the canvas and its TextBoxes, and is also called
     * directly by __keyPressed for FIRE. Each branch matches one Command instance, updates
     * currentPage, screenState or subAction, opens a TextBox or wait popup, and returns. Branches
     * that only change state call repaint so paint rebuilds the view and the soft keys.
     */
    public final void commandAction(final Command c,
            final Displayable d) {
        // MultiME may consume the command first, in which case nothing below runs.
        if (MultiME.previewCommandAction(this, c, d)) {
            return;
        }
        if (c == blankCommand) {
            return;
        }
        // Close leaves a read-only page for the page it was opened from.
        if (c == closeCommand) {
            switch (currentPage) {
                case 1:
                    // The About entry lives in the settings popup, so Close reopens that popup (3)
                    // over the roster.
                    currentPage = 10;
                    screenState = 3;
                    break;
                case 12:
                    currentPage = 11;
                    break;
                case 18:
                    // Page 18 returns to whichever page currentForm belongs to.
                    currentPage = currentForm.formId;
                    break;
                case 26:
                    currentPage = 29;
                    break;
                case 28:
                    currentPage = 27;
                    break;
                case 35:
                    currentPage = 34;
                    break;
                case 37:
                    currentPage = 25;
                    break;
                case 39:
                    currentPage = 38;
                    break;
                default:
                    break;
            }
            repaint();
            return;
        }
        // Menu opens the popup for the open chat on page 6, or for the selected roster item,
        // chosen by its kind, on page 10.
        if (c == menuCommand) {
            if (currentPage == 6) {
                showRoomMenu();
            } else if (currentPage == 10) {
                final ItemHolder2 current = ContactList4.itemAt(ContactList4.getSelectedIndex());
                if (current.getKind() == 3) {
                    screenState = 10;
                    roomMenu.show();
                } else if (current.getKind() == 0) {
                    // An empty group gets an Expand entry of kind 2; otherwise the entry's text
                    // follows the group's collapsed flag.
                    if (current.asGroup().contactCount == 0) {
                        groupMenu.setItem(0, -1, "Expand", (byte) 2, null, -1);
                    } else {
                        groupMenu.setItem(0, -1, current.asGroup().collapsed ? "Expand" : "Collapse", (byte) 1, null, -1);
                    }
                    screenState = 2;
                    groupMenu.show();
                } else if (current.getKind() == 1) {
                    // Chat is kind 1 only when the contact is online and its status is not 99, and
                    // kind 2 otherwise.
                    contactMenu.setItem(0, -1, "Chat", current.asContact().isOnline() && current.asContact().status != 99 ? (byte) 1 : (byte) 2, null, -1);
                    screenState = 1;
                    contactMenu.show();
                }
            }
            repaint();
            return;
        }
        // Unblock acts on the name selected in the blocked list; the wait popup returns to the
        // list's screenState.
        if (c == unblockCommand) {
            showProgress("Blocked Users", screenState, new StringBuffer(
                    "Unblocking ").append(currentMenu.getLabel(currentMenu.selectedIndex)).
                    toString());
            connection.sendBlock(currentMenu.getLabel(currentMenu.selectedIndex), false);
            return;
        }
        // Back undoes one step: an open popup is handled by screenState first, then text entry by
        // subAction, then the page itself.
        if (c == backCommand) {
            if (screenState > 0) {
                switch (screenState) {
                    // These popups close to the bare page.
                    case 1:
                    case 2:
                    case 10:
                    case 29:
                        screenState = 0;
                        break;
                    // Popups opened from a roster popup go back to the selected item's popup.
                    case 3:
                    case 9:
                    case 25:
                    case 26:
                    case 27:
                        showMainScreen();
                        break;
                    case 7:
                        // A list ending in a value from 0 to 3, like the one showChatRooms builds
                        // (Create Room is 3), backs out to the room popup. Any other ending, such
                        // as -1 or a paging value 4 or 5, rebuilds the first-page list.
                        if (currentMenu.getValue(currentMenu.size() - 1) <= 3 && currentMenu.getValue(currentMenu.size() - 1) != -1) {
                            screenState = 10;
                            break;
                        }
                        showChatRooms();
                        break;
                    case 8:
                        // The group picker returns to the screenState it was opened from, or to no
                        // popup when that was -1.
                        screenState = groupPickerMenu.returnScreen == -1 ? 0 : groupPickerMenu.returnScreen;
                        break;
                    case 21:
                        // An error whose returnScreen is -1 drops to the login page and clears the
                        // roster.
                        if (errorMenu.returnScreen == -1) {
                            currentPage = 15;
                            ContactList4.clear();
                            screenState = 0;
                            break;
                        }
                        screenState = errorMenu.returnScreen;
                        // The room list and room popup are rebuilt rather than restored, since
                        // currentMenu may have been replaced since they were shown.
                        if (errorMenu.returnScreen == 7) {
                            showChatRooms();
                        } else if (errorMenu.returnScreen == 29) {
                            showRoomMenu();
                        }
                        // Back on an error during the connect chain switches the failed service
                        // off in settings and tries the next one; after the third, the roster is
                        // shown.
                        if (connectState == 1) {
                            if (serviceType == 85) {
                                serviceType = 86;
                                writeSetting(4, 0);
                                connectService();
                                break;
                            }
                            if (serviceType == 86) {
                                serviceType = 87;
                                writeSetting(5, 0);
                                connectService();
                                break;
                            }
                            // Third service off and the chain is over, with connectState left at
                            // 1.
                            writeSetting(7, 0);
                            currentPage = 10;
                            screenState = 0;
                        }
                        break;
                    case 22:
                        // A confirm opened from the sign-in popup (Remove IM passes 24) rebuilds
                        // that popup.
                        if (confirmMenu.returnScreen == 24) {
                            buildSignInMenu();
                            break;
                        }
                        screenState = confirmMenu.returnScreen;
                        break;
                    case 23:
                        screenState = waitMenu.returnScreen;
                        // Cancels the request the wait popup was shown for before dismissing it.
                        connection.cancelPending();
                        waitMenu.dismiss();
                        break;
                    case 24:
                        // Back from a service's sign-in popup goes to the IMs list; connectState 2
                        // marks that any setup opened from here came from this list.
                        connectState = 2;
                        currentMenu = new Menu(this, 27, "IMs", 0);
                        currentMenu.addItem(-1, "MSN", (byte) 1, null, -1);
                        currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
                        currentMenu.addItem(-1, "AIM", (byte) 1, null, -1);
                        screenState = 27;
                        break;
                    // Room sub-lists go back to the room popup.
                    case 30:
                    case 31:
                    case 32:
                    case 33:
                    case 35:
                        showRoomMenu();
                        break;
                    case 34:
                        // The blocked-user list returns to Settings.
                        screenState = 3;
                        break;
                    default:
                        break;
                }
            } else if (display.getCurrent() == textBox) {
                switch (subAction) {
                    case 0:
                    case 1:
                        showMainScreen();
                        break;
                    case 2:
                        // From the number prompt back to the SMS text prompt, keeping what was
                        // already typed.
                        subAction = 1;
                        showTextInput("SMS Message:", (smsText != null) ? smsText : "", 160, 0);
                        return;
                    case 4:
                        currentPage = 3;
                        break;
                    case 5:
                        // From the display-name prompt back to the mobile-number prompt, which
                        // starts empty.
                        subAction = 4;
                        showTextInput("Mobile Number", "", 320, 3);
                        return;
                    case 6:
                        currentPage = 17;
                        break;
                    case 10:
                        // Rename Group prompt: back to the group popup.
                        screenState = 2;
                        break;
                    case 13:
                        currentPage = 41;
                        break;
                    case 15:
                        currentPage = 40;
                        break;
                    case 38:
                        showRoomMenu();
                        break;
                    default:
                        break;
                }
                display.setCurrent(this);
            } else if (screenState != -1 && currentPage != 14 && currentPage != 42) {
                switch (currentPage) {
                    case 3:
                    case 17:
                    case 23:
                        showMainScreen();
                        // Add-contact, call and invite pages reopen the item's popup and return to
                        // the roster.
                        currentPage = 10;
                        break;
                    case 4:
                        // The native add form returns to the chat when a tab is open, otherwise to
                        // the add-contact page.
                        if (chatTabs.selected == -1) {
                            currentPage = 3;
                            break;
                        }
                        currentPage = 6;
                        break;
                    case 5:
                    case 20:
                    case 25:
                        currentPage = 10;
                        // Account pages return to the roster with the My Account popup open.
                        showMyAccount();
                        break;
                    case 9:
                        if (chatTabs.selected != -1) {
                            showRoomMenu();
                            break;
                        }
                        showMainScreen();
                        currentPage = 10;
                        break;
                    case 11:
                    case 34:
                        showChatRooms();
                        break;
                    case 13:
                        currentPage = 42;
                        break;
                    case 22:
                        // Back from an IM setup prompted during startConnect switches that service
                        // off and resumes the checks, which move on to the next service.
                        if (connectState == 0) {
                            switch (serviceType) {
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
                            startConnect(3);
                            break;
                        }
                        // Setup reached from the IMs list returns to that service's sign-in popup
                        // and ends the connect phase.
                        if (connectState == 2) {
                            connectState = 4;
                            currentPage = 10;
                            buildSignInMenu();
                        }
                        break;
                    case 27:
                    case 29:
                        currentPage = 25;
                        break;
                    case 38:
                        currentPage = 20;
                        break;
                    case 40:
                        currentPage = 41;
                        break;
                    default:
                        break;
                }
            } else {
                currentPage = 15;
                screenState = 0;
            }
            repaint();
            return;
        }
        // Select acts on the active popup's selected entry: popups with their own handling are
        // matched by screenState, the fixed popups by the entry's label.
        if (c == selectCommand) {
            final Menu menu = activeMenu();
            // Locked entries do nothing.
            if (menu.isLocked(menu.selectedIndex)) {
                return;
            }
            final String text = menu.getLabel(menu.selectedIndex);
            switch (screenState) {
                case 7:
                    // Action entries carry values 1 to 5: 1 More Rooms (page -1, no query), 2
                    // Search, 3 Create Room, and 4 and 5 the next and previous page of the last
                    // query.
                    if (currentMenu.getValue(currentMenu.selectedIndex) != -1) {
                        if (currentMenu.getValue(currentMenu.selectedIndex) == 1) {
                            lastRoomQuery = null;
                            showProgress("Chat Rooms", 0, "Retrieving...");
                            connection.sendRoomListQuery(null, -1, null);
                        } else if (currentMenu.getValue(currentMenu.selectedIndex) == 2) {
                            currentPage = 34;
                            screenState = 0;
                        } else if (currentMenu.getValue(currentMenu.selectedIndex) == 3) {
                            lastRoomQuery = null;
                            currentPage = 11;
                            screenState = 0;
                        } else if (currentMenu.getValue(currentMenu.selectedIndex) == 4) {
                            showProgress("Chat Rooms", 0, "Retrieving...");
                            // Next page: roomPage goes up by one before sending, so page 1 asks
                            // for 2.
                            connection.sendRoomListQuery(lastRoomQuery != null ? lastRoomQuery : null, ++roomPage, null);
                        } else if (currentMenu.getValue(currentMenu.selectedIndex) == 5) {
                            showProgress("Chat Rooms", 0, "Retrieving...");
                            connection.sendRoomListQuery(lastRoomQuery != null ? lastRoomQuery : null, --roomPage, null);
                        }
                        repaint();
                        return;
                    }
                    // A room entry: the name joins the recent list, then code 703 is sent with it,
                    // and the wait popup returns to the room list.
                    rememberRecent(currentMenu.getLabel(
                            currentMenu.selectedIndex));
                    showProgress("Chat Rooms", 7,
                            "Joining Chat Room...");
                    connection.sendCommand((short) 703, currentMenu.getLabel(
                            currentMenu.selectedIndex));
                    return;
                case 9: {
                    int status = 1;
                    // Presence entry ids map to status values: Online 10 to 1, Away 11 to 4, Busy
                    // 12 to 3, Appear Offline 14 to 99.
                    switch (currentMenu.getId(currentMenu.selectedIndex)) {
                        case 10:
                            status = 1;
                            break;
                        case 11:
                            status = 4;
                            break;
                        case 12:
                            status = 3;
                            break;
                        case 14:
                            status = 99;
                            break;
                        default:
                            break;
                    }
                    showProgress("Presence", 0, "Changing Presence...");
                    connection.sendSetMode(status);
                    return;
                }
                case 25:
                    // Chat choice: the four labels open a chat on networks 1, 4, 6 and 5, the same
                    // codes the Write handler switches on.
                    if (currentMenu.getLabel(currentMenu.selectedIndex).equals("mig33 chat")) {
                        chatTabs.addOrUpdateContact(selectedContact, 1, 1);
                    } else if (currentMenu.getLabel(currentMenu.selectedIndex).equals("MSN chat")) {
                        chatTabs.addOrUpdateContact(selectedContact, 4, 1);
                    } else if (currentMenu.getLabel(currentMenu.selectedIndex).equals("Yahoo! chat")) {
                        chatTabs.addOrUpdateContact(selectedContact, 6, 1);
                    } else if (currentMenu.getLabel(currentMenu.selectedIndex).equals("AIM chat")) {
                        chatTabs.addOrUpdateContact(selectedContact, 5, 1);
                    }
                    repaint();
                    return;
                case 27:
                    // Picks the service by label, then opens its sign-in popup.
                    if (currentMenu.getLabel(currentMenu.selectedIndex).equals("MSN")) {
                        serviceType = 85;
                    } else if (currentMenu.getLabel(currentMenu.selectedIndex).equals("Yahoo!")) {
                        serviceType = 86;
                    } else if (currentMenu.getLabel(currentMenu.selectedIndex).equals("AIM")) {
                        serviceType = 87;
                    }
                    buildSignInMenu();
                    repaint();
                    return;
                case 29:
                    // List Users, Private Chat and Kick User all send code 707 with the room
                    // title, and subAction 40, 41 or 39 records which one asked.
                    if (currentMenu.getLabel(currentMenu.selectedIndex).equals("List Users")) {
                        subAction = 40;
                        showProgress("List Users", screenState, "Listing room users...");
                        connection.sendCommand((short) 707, chatTabs.getItem(chatTabs.selected).title);
                    } else if (currentMenu.getLabel(
                            currentMenu.selectedIndex).equals("Invite User")) {
                        currentMenu = new Menu(this, 32, "Invite User", 0);
                        synchronized (roster) {
                            for (int i = 0; i <= roster.lastVisible; i++) {
                                // Candidates are visible roster items up to lastVisible that are
                                // contacts with a migName, a migStatus other than 99, and a name
                                // different from the logged-in name in credentials[0]. The roster
                                // is locked while it is walked.
                                if (ContactList4.itemAt(i).getKind() == 1 && ContactList4.itemAt(i).asContact().migName != null && ContactList4.itemAt(i).asContact().migStatus != 99 && !ContactList4.itemAt(i).asContact().migName.equals(ProtocolThread.credentials[0])) {
                                    currentMenu.addItem(-1, ContactList4.itemAt(i).asContact().migName, (byte) 1, null, -1);
                                }
                            }
                        }
                        // No candidate: a warning whose Back returns to the room popup (29).
                        if (currentMenu.size() == 0) {
                            showNotice("None of your contacts are online.", subAction, "Warning", 29, currentPage, 21);
                        } else {
                            screenState = 32;
                        }
                    } else if (currentMenu.getLabel(
                            currentMenu.selectedIndex).equals("Private Chat")) {
                        subAction = 41;
                        showProgress("Private Chat", 29, "Retrieving...");
                        connection.sendCommand((short) 707, chatTabs.getItem(chatTabs.selected).title);
                    } else if (currentMenu.getLabel(
                            currentMenu.selectedIndex).equals("Kick User")) {
                        subAction = 39;
                        showProgress("Kick User", 29, "Retrieving...");
                        connection.sendCommand((short) 707, chatTabs.getItem(chatTabs.selected).title);
                    } else if (currentMenu.getLabel(
                            currentMenu.selectedIndex).equals("Leave Room")) {
                        showProgress("Leave Room", 0, "Processing...");
                        connection.sendCommand((short) 704, chatTabs.getItem(chatTabs.selected).title);
                    } else if (currentMenu.getLabel(
                            currentMenu.selectedIndex).equals("Add to Contact List")) {
                        // With a migName the native add form opens prefilled. Otherwise the group
                        // chat's members are requested (754), and subAction 42 lets Select on the
                        // member list open the form.
                        if (chatTabs.getItem(chatTabs.selected).getMigName() != null) {
                            currentForm = new FormScreen2(this, "Add mig33 contact", 4, chatTabs.getItem(chatTabs.selected).getMigName());
                            currentPage = 4;
                            screenState = 0;
                        } else {
                            subAction = 42;
                            showProgress("Group Chat", 0, "Retrieving User list...");
                            connection.sendCommand((short) 754, chatTabs.getItem(chatTabs.selected).title);
                        }
                    } else if (currentMenu.getLabel(currentMenu.selectedIndex).equals("Block User")) {
                        // Blocking is confirmed first; Continue with subAction 35 sends it.
                        subAction = 35;
                        confirmMenu = new Menu(this, 22, "Block User", screenState);
                        confirmMenu.setMessage(new StringBuffer("Are you sure you would like to block ").append(chatTabs.getItem(chatTabs.selected).getMigName()).append(" ?").toString());
                        screenState = 22;
                    } else if (currentMenu.getLabel(
                            currentMenu.selectedIndex).equals("Close Chat")) {
                        // A group chat is left on the network with code 753; other chats are only
                        // closed locally.
                        if (chatTabs.getItem(chatTabs.selected).chatType == 2) {
                            showProgress("Leave Room", 0, "Leaving Group Chat...");
                            connection.sendCommand((short) 753, chatTabs.getItem(chatTabs.selected).title);
                        } else {
                            chatTabs.removeSelected();
                            screenState = 0;
                        }
                    }
                    repaint();
                    return;
                case 30:
                    // Kick list: the chosen name is sent together with the room title.
                    showProgress("Kick User", 0, "Request Kick...");
                    connection.sendGroupCommand(currentMenu.getLabel(
                            currentMenu.selectedIndex),
                            chatTabs.getItem(chatTabs.selected).title);
                    return;
                case 31: {
                    // Entry 0 of the private-chat list prompts for a name (subAction 38); any
                    // other entry opens a chat on network 1 with a new contact whose name and
                    // field 57 are the label.
                    if (currentMenu.selectedIndex == 0) {
                        subAction = 38;
                        showTextInput("Enter Username", "", 320, 0);
                        return;
                    }
                    final Contact2 contact = new Contact2(currentMenu.getLabel(currentMenu.selectedIndex), 1, 1, 0);
                    contact.setField(57, currentMenu.getLabel(currentMenu.selectedIndex));
                    chatTabs.addOrUpdateContact(contact, 1, 1);
                    screenState = 0;
                    repaint();
                    return;
                }
                case 32:
                    showProgress("Invite User", screenState, "Inviting user...");
                    // A room invite sends a null mig name. Otherwise the chat's mig name is sent.
                    connection.sendInvite(chatTabs.getItem(chatTabs.selected).title != null ? null : chatTabs.getItem(chatTabs.selected).getMigName(), currentMenu.getLabel(currentMenu.selectedIndex), chatTabs.getItem(chatTabs.selected).title);
                    return;
                case 35:
                    // Member list from Add to Contact List: the chosen name opens the native add
                    // form.
                    if (subAction == 42) {
                        currentForm = new FormScreen2(this, "Add mig33 contact", 4, currentMenu.getLabel(currentMenu.selectedIndex));
                        currentPage = 4;
                        screenState = 0;
                    }
                    repaint();
                    return;
                default:
                    // The fixed popups are matched by entry label from here on.
                    if (text.compareTo("Chat") == 0) {
                        // Starts at 1, and each later available network overwrites it. With only
                        // one option that network is used; with none the chat opens on network 1.
                        int service = 1;
                        selectedContact = ContactList4.itemAt(ContactList4.getSelectedIndex()).asContact();
                        currentMenu = new Menu(this, 25, "Chat", screenState);
                        if (selectedContact.migName != null && selectedContact.migStatus != 99) {
                            currentMenu.addItem(-1, "mig33 chat", (byte) 1, null, -1);
                        }
                        if (msnEnabled && selectedContact.msnName != null && selectedContact.msnStatus != 99) {
                            currentMenu.addItem(-1, "MSN chat", (byte) 1, null, -1);
                            service = 4;
                        }
                        if (yahooEnabled && selectedContact.yahooName != null && selectedContact.yahooStatus != 99) {
                            currentMenu.addItem(-1, "Yahoo! chat", (byte) 1, null, -1);
                            service = 6;
                        }
                        if (aimEnabled && selectedContact.aimName != null && selectedContact.aimStatus != 99) {
                            currentMenu.addItem(-1, "AIM chat", (byte) 1, null, -1);
                            service = 5;
                        }
                        // Two or more options open the choice popup (25); otherwise the chat opens
                        // at once.
                        if (currentMenu.size() > 1) {
                            screenState = 25;
                        } else {
                            chatTabs.addOrUpdateContact(selectedContact, service, 1);
                        }
                        repaint();
                        return;
                    }
                    // Copies the contact's fields into the details form by label; fields with no
                    // value are left empty.
                    if (text.compareTo("View Details") == 0) {
                        selectedContact = ContactList4.itemAt(ContactList4.getSelectedIndex()).asContact();
                        currentForm = new FormScreen2(this, "Contact Details", 9, null);
                        for (int j = 0; j < currentForm.size(); j++) {
                            if (currentForm.getItemType(j) == 0) {
                                if (currentForm.getLabel(j).compareTo("Display Name") == 0) {
                                    currentForm.setValue(j, selectedContact.name);
                                } else if (currentForm.getLabel(j).compareTo("mig33 Username") == 0 && selectedContact.migName != null) {
                                    if (selectedContact.migName != null) {
                                        currentForm.setValue(j, selectedContact.migName);
                                    }
                                } else if (currentForm.getLabel(j).compareTo("Mobile Number") == 0) {
                                    if (selectedContact.mobileNumber != null) {
                                        currentForm.setValue(j, selectedContact.mobileNumber);
                                    }
                                } else if (currentForm.getLabel(j).compareTo("MSN Username") == 0) {
                                    if (selectedContact.msnName != null) {
                                        currentForm.setValue(j, selectedContact.msnName);
                                    }
                                } else if (currentForm.getLabel(j).compareTo("Yahoo! ID") == 0) {
                                    if (selectedContact.yahooName != null) {
                                        currentForm.setValue(j, selectedContact.yahooName);
                                    }
                                } else if (currentForm.getLabel(j).compareTo("AIM Username") == 0 && selectedContact.aimName != null) {
                                    currentForm.setValue(j, selectedContact.aimName);
                                }
                            }
                        }
                        currentPage = 9;
                        screenState = 0;
                        repaint();
                        return;
                    }
                    if (text.compareTo("Sign In") == 0) {
                        // Sign In and Sign Out send codes 206 and 302 with network 2, 4 or 3 for
                        // serviceType 85, 86 or 87, and the wait popup returns to the sign-in
                        // popup.
                        showProgress("Connect", screenState,
                                new StringBuffer("Connecting to ").append(
                                getServiceName()).toString());
                        connection.sendStatusChange((short) 206,
                                serviceType == 85 ? 2 : serviceType == 86 ? 4 : 3, 1, showOffline);
                        return;
                    }
                    if (text.compareTo("Sign Out") == 0) {
                        showProgress("Disconnect", screenState,
                                new StringBuffer("Disconnecting from ").append(
                                getServiceName()).toString());
                        connection.sendStatusChange((short) 302,
                                serviceType == 85 ? 2 : serviceType == 86 ? 4 : 3, -1, false);
                        return;
                    }
                    if (text.compareTo("Add/Edit IM") == 0) {
                        connectState = 2;
                        // IM details are fetched first when none are held. Otherwise the setup
                        // form opens filled from properties 15/16, 18/19 or 21/22 by service, with
                        // empty strings where a property is null.
                        if (imProfile == null) {
                            showProgress("IM Details", screenState,
                                    "Retrieving IM Details...");
                            connection.sendEmpty((short) 905);
                            return;
                        }
                        if (serviceType == 85) {
                            currentForm = new FormScreen2(this, "MSN Setup", 22, "MSN");
                            currentForm.setValues(imProfile.getString(15) != null ? imProfile.getString(15) : "",
                                    imProfile.getString(16) != null ? imProfile.getString(16) : "");
                        } else if (serviceType == 86) {
                            currentForm = new FormScreen2(this, "Yahoo! Setup", 22, "Yahoo!");
                            currentForm.setValues(imProfile.getString(18) != null ? imProfile.getString(18) : "",
                                    imProfile.getString(19) != null ? imProfile.getString(19) : "");
                        } else if (serviceType == 87) {
                            currentForm = new FormScreen2(this, "AIM Setup", 22, "AIM");
                            currentForm.setValues(imProfile.getString(21) != null ? imProfile.getString(21) : "",
                                    imProfile.getString(22) != null ? imProfile.getString(22) : "");
                        }
                        currentPage = 22;
                        screenState = 0;
                        repaint();
                        return;
                    }
                    if (text.compareTo("Open Chat Rooms") == 0) {
                        // Opening the room list starts afresh: no query, an empty chatRooms, and
                        // the recent room names sent along.
                        lastRoomQuery = null;
                        chatRooms.removeAllElements();
                        showProgress("Chat Rooms", 0, "Retrieving...");
                        connection.sendRoomListQuery(null, -1, loadRecents());
                        return;
                    }
                    // Expand and Collapse pass the flag to setGroupCollapsed().
                    if (text.compareTo("Expand") == 0) {
                        synchronized (roster) {
                            roster.setGroupCollapsed(false,
                                    ContactList4.getSelectedIndex());
                        }
                        screenState = 0;
                        repaint();
                        return;
                    }
                    if (text.compareTo("Collapse") == 0) {
                        synchronized (roster) {
                            roster.setGroupCollapsed(true,
                                    ContactList4.getSelectedIndex());
                            // Only Collapse marks the list for repaint.
                            ContactList4.setNeedsRepaint(true);
                        }
                        screenState = 0;
                        repaint();
                        return;
                    }
                    if (text.compareTo("Delete Contact") == 0) {
                        // Deletion is confirmed first, and the message adds a warning when the
                        // contact has an msnName or a yahooName.
                        subAction = 21;
                        selectedContact = ContactList4.itemAt(ContactList4.getSelectedIndex()).asContact();
                        confirmMenu = new Menu(this, 22, "Delete Contact?", screenState);
                        confirmMenu.setMessage(
                                new StringBuffer("You are about to delete \"").
                                append(selectedContact.name).
                                append("\" from your contact list.").
                                append(selectedContact.msnName == null &&
                                selectedContact.yahooName == null ? "" : " This will also delete this contact from your desktop IM.").
                                toString());
                        screenState = 22;
                        repaint();
                        return;
                    }
                    if (text.compareTo("Delete Group") == 0) {
                        selectedGroup = ContactList4.itemAt(ContactList4.getSelectedIndex()).asGroup();
                        // A group can be deleted only when it is empty and is not the last group;
                        // both warnings return to the group popup (2).
                        if (selectedGroup.contactCount == 0) {
                            if (roster.getGroups().size() > 1) {
                                subAction = 22;
                                confirmMenu = new Menu(this, 22,
                                        "Delete Group?",
                                        screenState);
                                confirmMenu.setMessage(new StringBuffer(
                                        "You are about to delete the group \"").
                                        append(
                                        selectedGroup.name).append(
                                        "\" from your contact list.").toString());
                                screenState = 22;
                            } else {
                                showNotice("You must have at least one group.",
                                        subAction, "Warning", 2,
                                        currentPage, 21);
                            }
                        } else {
                            showNotice("Group must be empty.", subAction,
                                    "Warning", 2, currentPage,
                                    21);
                        }
                        repaint();
                        return;
                    }
                    if (text.compareTo("Exit") == 0) {
                        // Exit from a popup logs out (code 300) rather than quitting.
                        showProgress("Logout", 0, "Logging out...");
                        connection.sendEmpty((short) 300);
                        return;
                    }
                    if (text.compareTo("About mig33") == 0) {
                        currentPage = 1;
                        screenState = 0;
                        repaint();
                        return;
                    }
                    if (text.compareTo("Make Call") == 0) {
                        // Make Call needs an activated account; otherwise a confirm with subAction
                        // 23 leads to the activation page.
                        if (activated) {
                            boolean filled = false;
                            currentPage = 17;
                            screenState = 0;
                            currentForm = new FormScreen2(this, "Make Call",
                                    17, null);
                            final ItemHolder2 it = ContactList4.itemAt(ContactList4.
                                    getSelectedIndex());
                            // Fills Destination Number from the selected contact's mobile and
                            // Origin Number from originNumber. When the destination was filled,
                            // the loop index jumps to the first type-5 item after the origin field
                            // and that item gets the focus.
                            for (int j = 0; j < currentForm.size(); j++) {
                                if (currentForm.getItemType(j) == 0) {
                                    if (currentForm.getLabel(j) != null &&
                                            currentForm.getLabel(j).
                                            equals("Destination Number")) {
                                        if (it.getKind() == 1 &&
                                                it.asContact().mobileNumber != null) {
                                            currentForm.setValue(j,
                                                    it.asContact().mobileNumber);
                                            filled = true;
                                        }
                                    } else if (currentForm.getLabel(j) != null &&
                                            currentForm.getLabel(j).equals(
                                            "Origin Number")) {
                                        currentForm.setValue(j, originNumber);
                                        if (filled) {
                                            while (currentForm.getItemType(j) != 5) {
                                                j++;
                                            }
                                            currentForm.focusItem(j);
                                        }
                                    }
                                }
                            }
                        } else {
                            // needsActivation set here lets Remind me later on the activation page
                            // return to the roster.
                            needsActivation = true;
                            confirmMenu = new Menu(this, 22, "Info",
                                    screenState);
                            confirmMenu.setMessage(
                                    "You need to activate your account first.");
                            screenState = 22;
                            subAction = 23;
                        }
                        repaint();
                        return;
                    }
                    if (text.compareTo("Add Contact") == 0) {
                        currentPage = 3;
                        screenState = 0;
                        repaint();
                        return;
                    }
                    if (text.compareTo("Invite Friend") == 0) {
                        currentPage = 23;
                        screenState = 0;
                        repaint();
                        return;
                    }
                    if (text.compareTo("Add Group") == 0 || text.
                            compareTo("Rename Group") == 0) {
                        if (text.compareTo("Add Group") == 0) {
                            subAction = 0;
                        } else if (text.compareTo("Rename Group") == 0) {
                            subAction = 10;
                            selectedGroup = ContactList4.itemAt(ContactList4.getSelectedIndex()).asGroup();
                        }
                        screenState = 0;
                        showTextInput(text.equals("Add Group") ? "Group Name" : "New Group Name",
                                "", 320, 0);
                        return;
                    }
                    if (text.compareTo("Send SMS") == 0) {
                        // SMS starts with the message text (subAction 1, up to 160 characters);
                        // the number is asked afterwards.
                        if (activated) {
                            subAction = 1;
                            selectedContact = null;
                            selectedGroup = null;
                            if (ContactList4.itemAt(ContactList4.getSelectedIndex()).getKind() == 1) {
                                selectedContact = ContactList4.itemAt(ContactList4.getSelectedIndex()).asContact();
                            }
                            screenState = 0;
                            showTextInput("SMS Message", "", 160, 0);
                            return;
                        }
                        needsActivation = true;
                        subAction = 23;
                        confirmMenu = new Menu(this, 22, "Info",
                                screenState);
                        confirmMenu.setMessage(
                                "You need to activate your account first.");
                        screenState = 22;
                        repaint();
                        return;
                    }
                    if (text.compareTo("Settings") == 0) {
                        // The connection entry is refreshed from the live mode each time Settings
                        // opens.
                        screenState = 3;
                        settingsMenu.show();
                        settingsMenu.setItem(3, -1, "Current Conn.",
                                (byte) 2, Main.connectionMode == Main.MODE_HTTP ? "HTTP" : "TCP", -1);
                        repaint();
                        return;
                    }
                    if (text.compareTo("Move to Group") == 0) {
                        // Picker opened from the contact popup; Finish on the roster page then
                        // sends the move.
                        selectedContact = ContactList4.itemAt(ContactList4.getSelectedIndex()).asContact();
                        showGroupPicker("Add to Group", screenState);
                        screenState = 8;
                        repaint();
                        return;
                    }
                    if (text.compareTo("Set Presence") == 0) {
                        // Entry ids 10 to 14 are mapped to status values by the presence case
                        // above.
                        currentMenu = new Menu(this, 9, "Presence", 0);
                        currentMenu.addItem(10, "Online", (byte) 1, null, -1);
                        currentMenu.addItem(11, "Away", (byte) 1, null, -1);
                        currentMenu.addItem(12, "Busy", (byte) 1, null, -1);
                        currentMenu.addItem(14, "Appear Offline", (byte) 1, null, -1);
                        screenState = 9;
                        repaint();
                        return;
                    }
                    if (text.compareTo("Other IM") == 0) {
                        currentMenu = new Menu(this, 27, "IMs", 0);
                        currentMenu.addItem(-1, "MSN", (byte) 1, null, -1);
                        currentMenu.addItem(-1, "Yahoo!", (byte) 1, null, -1);
                        currentMenu.addItem(-1, "AIM", (byte) 1, null, -1);
                        screenState = 27;
                        repaint();
                        return;
                    }
                    if (text.compareTo("Save Password") == 0) {
                        // Save Password toggles between 1 and 0.
                        writeSetting(1, readSetting(1) == 1 ? 0 : 1);
                        settingsMenu.setItem(0, -1, "Save Password", (byte) 1, readSetting(1) == 1 ? "ON" : "OFF", -1);
                        screenState = 3;
                        repaint();
                        return;
                    }
                    if (text.compareTo("Sound") == 0) {
                        // Sound toggles between 1 and 2; only 1 shows ON.
                        writeSetting(2, readSetting(2) == 1 ? 2 : 1);
                        settingsMenu.setItem(1, -1, "Sound", (byte) 1, readSetting(2) == 1 ? "ON" : "OFF", -1);
                        screenState = 3;
                        repaint();
                        return;
                    }
                    if (text.compareTo("My Account") == 0) {
                        showMyAccount();
                        repaint();
                        return;
                    }
                    if (text.compareTo("My Balance") == 0) {
                        showProgress("Account Balance", screenState, "Retrieving Balance...");
                        connection.sendEmpty((short) 901);
                        return;
                    }
                    if (text.compareTo("Change Password") == 0) {
                        currentPage = 5;
                        screenState = 0;
                        repaint();
                        return;
                    }
                    if (text.compareTo("Recharge") == 0) {
                        currentPage = 25;
                        screenState = 0;
                        repaint();
                        return;
                    }
                    if (text.compareTo("Remove IM") == 0) {
                        // Removal is confirmed first. The confirm returns to the sign-in popup
                        // (24), and Continue with subAction 30 clears the stored login.
                        subAction = 30;
                        confirmMenu = new Menu(this, 22, "Remove IM", 24);
                        confirmMenu.setMessage(new StringBuffer("Removing ").append(getServiceName()).append(" IM will remove all ").append(getServiceName()).append(" contacts as well as your login details for that messenger.").toString());
                        screenState = 22;
                        repaint();
                        return;
                    }
                    if (text.compareTo("Blocked Users") == 0) {
                        showProgress("Blocked Users", screenState, "Retrieving...");
                        connection.requestBlockedUsers();
                        return;
                    }
                    break;
            }
            return;
        }
        // Write opens a fresh 320-character TextBox with Send and Back; subAction 7 makes Send
        // post the text to the open chat.
        if (c == writeCommand) {
            subAction = 7;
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
        // Finish sends the pending add, move or accept with the group id selected in
        // groupPickerMenu; the page decides which.
        if (c == finishCommand) {
            if (currentPage == 3) {
                // Page 3 sends only when the focused field is Mobile Number, passing the display
                // name still in textBox and the number kept in smsText.
                if (currentForm.getLabel(currentForm.focusIndex).equals("Mobile Number")) {
                    showProgress("Add Contact", 8, "Processing...");
                    connection.sendAddContact(textBox.getString(), smsText, null, null, null, null, groupPickerMenu.getValue(groupPickerMenu.selectedIndex), false);
                }
            } else if (currentPage == 10) {
                showProgress("Move to Group", 8, "Processing...");
                // Roster page: moves selectedContact to the chosen group.
                connection.sendMoveContact(selectedContact.id, groupPickerMenu.getValue(groupPickerMenu.selectedIndex));
            } else if (currentPage == 4) {
                showProgress("Add Contact", 0, "Processing...");
                // Page 4: smsText holds the username and needsActivation the share choice.
                connection.sendAddContact(null, null, smsText, null, null, null, groupPickerMenu.getValue(groupPickerMenu.selectedIndex), needsActivation);
            } else if (currentPage == 8) {
                showProgress("Accept Contact", 0, "Processing...");
                // Page 8: accepts element 0 with the choices read from the request form.
                connection.sendAcceptContact(contactRequests.firstElement().toString(), needsActivation, shareMobile, groupPickerMenu.getValue(groupPickerMenu.selectedIndex));
            }
            return;
        }
        // Edit opens a TextBox for the focused field; subAction records which page's field it
        // fills, so Continue can write the text back.
        if (c == editCommand) {
            subAction = 50;
            switch (currentPage) {
                case 4:
                case 9:
                case 15:
                case 22:
                    // On these pages only text (0) and password (1) items are typed into; a
                    // checkbox (6) is toggled in place and any other type is ignored.
                    if (currentForm.getItemType(currentForm.focusIndex) != 0 && currentForm.getItemType(currentForm.focusIndex) != 1) {
                        if (currentForm.getItemType(currentForm.focusIndex) == 6) {
                            currentForm.setChecked(currentForm.focusIndex,
                                    !currentForm.isChecked(currentForm.focusIndex));
                            repaint();
                        }
                        return;
                    }
                    if (currentPage == 9) {
                        subAction = 11;
                    } else if (currentPage == 15) {
                        subAction = 9;
                    } else if (currentPage == 22) {
                        subAction = 25;
                    }
                    // Mobile Number fields get the phone-number constraint and Password fields the
                    // password flag.
                    showTextInput(currentForm.getLabel(currentForm.focusIndex),
                            currentForm.getValue(currentForm.focusIndex) !=
                            null ? currentForm.getValue(currentForm.focusIndex) : "",
                            320,
                            currentForm.getLabel(
                            currentForm.focusIndex).equals("Mobile Number") ?
                            TextField.PHONENUMBER : currentForm.getLabel(
                            currentForm.focusIndex).equals("Password") ?
                            TextField.PASSWORD : TextField.ANY);
                    return;
                case 8:
                    // Page 8 only toggles its focused checkbox.
                    infoForm.setChecked(infoForm.focusIndex, !infoForm.isChecked(infoForm.focusIndex));
                    repaint();
                    return;
                default: {
                    subAction = 27;
                    // Constraints are TextField codes: 0 ANY, 2 NUMERIC, 3 PHONENUMBER.
                    int constraint = 0;
                    if (currentPage == 23) {
                        if (currentForm.getLabel(currentForm.focusIndex).equals(
                                "Mobile Number")) {
                            constraint = 3;
                        }
                    } else if (currentPage == 17) {
                        subAction = 6;
                        constraint = 3;
                    } else if (currentPage == 29) {
                        if (!currentForm.getLabel(currentForm.focusIndex).equals(
                                "Name on Card") && !currentForm.getLabel(currentForm.focusIndex).
                                equals("Credit Card Number")) {
                            // Card page: every field except the name and card number is numeric.
                            constraint = 2;
                        }
                    } else if (currentPage == 40) {
                        subAction = 15;
                        constraint = 3;
                    } else if (currentPage == 14) {
                        subAction = 24;
                        constraint = 3;
                    } else if (currentPage == 38) {
                        if (!currentForm.getLabel(currentForm.focusIndex).equals(
                                "Recipient username")) {
                            constraint = 2;
                        }
                    } else if (currentPage == 13 && currentForm.getLabel(currentForm.focusIndex).equals("Port")) {
                        constraint = 2;
                    }
                    showTextInput(currentForm.getLabel(currentForm.focusIndex),
                            currentForm.getValue(currentForm.focusIndex) !=
                            null ? currentForm.getValue(currentForm.focusIndex) : "",
                            320,
                            constraint);
                    return;
                }
            }
        }
        // On the login or connection page Exit quits the app; elsewhere it logs out first.
        if (c == exitCommand) {
            if (currentPage != 15 && currentPage != 42) {
                showProgress("Logout", 0, "Logging Out...");
                connection.sendEmpty((short) 300);
                return;
            }
            mainApp.quit();
            return;
        }
        // Continue and Send share one handler. With a popup open, subAction says what was
        // confirmed; from text entry, subAction says where the text goes; otherwise the page's
        // focused item decides.
        if (c == continueCommand || c == sendCommand) {
            if (screenState > 0) {
                switch (subAction) {
                    case 14:
                        // Announcement acknowledged: it is cleared and the checks resume at stage
                        // 3.
                        announcement = null;
                        screenState = 0;
                        subAction = 0;
                        startConnect(3);
                        break;
                    case 15:
                        // Resend Code from a notice sends the number still in textBox, and does
                        // nothing when it is empty.
                        if (textBox.getString() != null && textBox.getString().length() > 0) {
                            trimTextBox();
                            showProgress("Resend Code", 0, "Requesting Activation Code...");
                            connection.sendCommand((short) 205, textBox.getString());
                        }
                        return;
                    case 16:
                    case 26:
                    case 44:
                        screenState = 0;
                        break;
                    case 18:
                        // After an activation notice: reached from login, the checks resume at
                        // stage 1; reached from Make Call or SMS, back to the roster.
                        if (!needsActivation) {
                            startConnect(1);
                            break;
                        }
                        needsActivation = false;
                        currentPage = 10;
                        screenState = 0;
                        break;
                    case 19:
                        screenState = 3;
                        break;
                    case 20:
                        // The connection-mode notice: the checks resume at stage 1.
                        startConnect(1);
                        break;
                    case 21:
                        showProgress("Delete Contact", 0, "Processing...");
                        // Confirmed deletes send the captured contact id (406) or group id (409).
                        connection.sendIdCommand((short) 406, selectedContact.id);
                        return;
                    case 22:
                        showProgress("Delete Group", 0, "Processing...");
                        connection.sendIdCommand((short) 409, selectedGroup.id);
                        return;
                    case 23:
                        // Activation required: go to the activation page.
                        currentPage = 41;
                        screenState = 0;
                        break;
                    case 29:
                        showProgress("Make Call", 0, "Requesting CallBack...");
                        // Sends the callback request with mode 0, passing smsText and
                        // callbackNumber.
                        connection.sendCallBack(smsText, callbackNumber, 0);
                        break;
                    case 30:
                        // Remove IM: the service's login properties are set to empty strings and
                        // the profile is sent; connectState 3 marks the removal.
                        connectState = 3;
                        if (imProfile == null) {
                            imProfile = new PropertyMessage((short) 906);
                        }
                        if (serviceType == 85) {
                            showProgress("Remove IM", screenState, "Removing MSN...");
                            imProfile.addProperty(new Property(15, ""));
                            imProfile.addProperty(new Property(16, ""));
                        } else if (serviceType == 86) {
                            showProgress("Remove IM", screenState, "Removing Yahoo!...");
                            imProfile.addProperty(new Property(18, ""));
                            imProfile.addProperty(new Property(19, ""));
                        } else if (serviceType == 87) {
                            showProgress("Remove IM", screenState, "Removing AIM...");
                            imProfile.addProperty(new Property(21, ""));
                            imProfile.addProperty(new Property(22, ""));
                        }
                        connection.sendAccountDetails();
                        break;
                    case 34:
                        showMyAccount();
                        break;
                    case 35:
                        // Confirmed block of the open chat's migName; the wait popup returns to
                        // the room popup.
                        showProgress("Block User", 29, "Processing...");
                        connection.sendBlock(chatTabs.getItem(chatTabs.selected).getMigName(), true);
                        break;
                    case 38:
                        // A typed private-chat name is lowercased and opened on network 1.
                        if (textBox.getString() != null && textBox.getString().length() > 0) {
                            final Contact2 contact = new Contact2(textBox.getString().toLowerCase(), 1, 1, 0);
                            contact.setField(57, textBox.getString().toLowerCase());
                            chatTabs.addOrUpdateContact(contact, 1, 1);
                            display.setCurrent(this);
                        }
                        break;
                    case 43:
                        // Info notice dismissed: back to its returnScreen.
                        screenState = infoMenu.returnScreen;
                        break;
                    case 45:
                    // Confirmed recharge (45) or transfer (46): the popup closes and Continue runs
                    // again with no popup, so the page branch below sees the same subAction and
                    // sends the confirmed request.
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
            if (display.getCurrent() == textBox) {
                switch (subAction) {
                    // Add or rename a group; an empty name leaves the prompt open.
                    case 0:
                    case 10:
                        if (textBox.getString() != null && textBox.getString().length() > 0) {
                            if (subAction == 0) {
                                showProgress("Add Group", 0, "Processing...");
                                connection.sendGroupName(textBox.getString());
                                return;
                            }
                            if (subAction == 10) {
                                showProgress("Update", 0, "Processing...");
                                connection.sendGroupRename(textBox.getString(), selectedGroup.id);
                            }
                        }
                        return;
                    case 1:
                        // SMS text kept in smsText, then the number is asked, prefilled with the
                        // contact's mobile when there is one.
                        smsText = textBox.getString();
                        subAction = 2;
                        showTextInput("Mobile Number", (selectedContact != null && selectedContact.mobileNumber != null) ? selectedContact.mobileNumber : "", 320, 3);
                        return;
                    case 2:
                        // Sends the SMS with code 2 to the typed number; empty input keeps the
                        // prompt open.
                        if (textBox.getString() != null && textBox.getString().length() > 0) {
                            trimTextBox();
                            showProgress("SMS", 0, "Sending SMS...");
                            connection.sendChatMessage((short) 2, textBox.getString(), -1, smsText);
                        }
                        return;
                    case 4:
                        // Add-contact flow: the number is kept in smsText, then the display name
                        // is asked.
                        if (textBox.getString().length() > 0) {
                            trimTextBox();
                            smsText = textBox.getString();
                            subAction = 5;
                            showTextInput("Display Name", "", 320, 0);
                        }
                        return;
                    case 5:
                        // Display name typed: the picker opens when there are several groups,
                        // otherwise the contact goes into the only group.
                        if (showGroupPicker("Add to Group", screenState) > 1) {
                            screenState = 8;
                            break;
                        }
                        showProgress("Add Contact", 0, "Processing...");
                        connection.sendAddContact(textBox.getString(),
                                smsText,
                                null,
                                null,
                                null,
                                null,
                                groupPickerMenu.getValue(0), false);
                        return;
                    // Form-field edits write the text back to the focused field. A prompt titled
                    // Username stores the text lowercased; others first have a trailing NUL
                    // removed.
                    case 6:
                    case 8:
                    case 9:
                    case 11:
                    case 15:
                    case 24:
                    case 25:
                    case 27:
                        if (((Screen) textBox).getTitle().equals("Username")) {
                            currentForm.setValue(currentForm.focusIndex,
                                    textBox.getString().toLowerCase());
                            break;
                        }
                        trimTextBox();
                        currentForm.setValue(currentForm.focusIndex,
                                textBox.getString());
                        break;
                    case 7: {
                        // Chat message, trimmed; empty text keeps the TextBox open.
                        final String message = textBox.getString().trim();
                        if (message.length() > 0) {
                            synchronized (chatTabs) {
                                final ChatPanel chat = chatTabs.getItem(
                                        chatTabs.selected);
                                // The message is added to the panel as sent by the logged-in name
                                // before it goes out.
                                chat.addMessage(0,
                                        ProtocolThread.credentials[0],
                                        message);
                                // A titled chat is a room or group. Otherwise a contact id or
                                // mig name picks the private chat target.
                                if (chat.title != null) {
                                    connection.sendChatMessageAlt((short) chat.network,
                                            chat.title,
                                            message,
                                            chat.chatType);
                                } else if (chat.getId() != -1) {
                                    // Private chat by contact id: the identifier is the contact's
                                    // name on the chat's network, and null for any other network.
                                    String identifier = null;
                                    switch (chat.network) {
                                        case 1:
                                            identifier = chat.getMigName();
                                            break;
                                        case 4:
                                            identifier = chat.getMsnName();
                                            break;
                                        case 5:
                                            identifier = chat.getAimName();
                                            break;
                                        case 6:
                                            identifier = chat.getYahooName();
                                            break;
                                        default:
                                            break;
                                    }
                                    connection.sendChatMessage((short) chat.network,
                                            identifier,
                                            chat.getId(),
                                            message);
                                } else if (chat.getMigName() != null) {
                                    connection.sendChatMessage(
                                            (short) chat.network,
                                            chat.getMigName(), -1, message);
                                }
                            }
                            // After sending, the chat page is shown again.
                            currentPage = 6;
                            break;
                        }
                        return;
                    }
                    case 13:
                        // Activation code, sent with code 204.
                        if (textBox.getString() != null && textBox.getString().length() > 0) {
                            showProgress("Activate Account", 0, "Processing...");
                            connection.sendCommand((short) 204, textBox.getString());
                        }
                        break;
                    case 31:
                        // An external contact is added under the focused form entry's label, with
                        // the typed name in that service's slot of sendAddContact and no group.
                        if (textBox.getString() != null && textBox.getString().length() > 0) {
                            if (currentForm.getLabel(currentForm.focusIndex).equals("MSN")) {
                                showProgress("Add Contact", 0, "Processing...");
                                connection.sendAddContact(null,
                                        null,
                                        null,
                                        null,
                                        textBox.getString().trim(),
                                        null,
                                        -1, false);
                                return;
                            }
                            if (currentForm.getLabel(currentForm.focusIndex).equals("Yahoo!")) {
                                showProgress("Add Contact", 0, "Processing...");
                                connection.sendAddContact(null,
                                        null,
                                        null,
                                        null,
                                        null,
                                        textBox.getString().trim(),
                                        -1, false);
                                return;
                            }
                            if (currentForm.getLabel(currentForm.focusIndex).equals("AIM")) {
                                showProgress("Add Contact", 0, "Processing...");
                                connection.sendAddContact(null,
                                        null,
                                        null,
                                        textBox.getString().trim(),
                                        null,
                                        null,
                                        -1, false);
                            }
                        }
                        return;
                    case 50:
                        // Plain edits: username-type fields are lowercased, others stored as
                        // typed.
                        if (!currentForm.getLabel(currentForm.focusIndex).equals("mig33 Username") && !currentForm.getLabel(currentForm.focusIndex).equals("Recipient username")) {
                            currentForm.setValue(currentForm.focusIndex, textBox.getString());
                            break;
                        }
                        currentForm.setValue(currentForm.focusIndex, textBox.getString().toLowerCase());
                        break;
                    default:
                        break;
                }
                // Every branch that falls through returns to the canvas.
                display.setCurrent(this);
                repaint();
                return;
            }
            // No popup and no text entry: Continue was pressed on a page.
            switch (currentPage) {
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
                    // A fresh error popup (returnScreen 0) collects the first validation failure.
                    errorMenu = new Menu(this, 21, "Error", 0);
                    // Help? entries request help with a topic number chosen by page.
                    if (currentForm.getLabel(currentForm.focusIndex).compareTo("Help?") == 0) {
                        if (currentPage == 17) {
                            showProgress("Make Call", 0, "Retrieving help...");
                            connection.requestHelp(4);
                        } else if (currentPage == 11) {
                            showProgress("Create Room", 0, "Retrieving help...");
                            connection.requestHelp(2);
                        } else if (currentPage == 34) {
                            showProgress("Search Room", 0, "Retrieving help...");
                            connection.requestHelp(1);
                        } else if (currentPage == 27) {
                            showProgress("Voucher/Prepaid Card", 0, "Retrieving help...");
                            connection.requestHelp(6);
                        } else if (currentPage == 38) {
                            showProgress("Transfer credit", 0, "Retrieving help...");
                            connection.requestHelp(17);
                        } else if (currentPage == 29) {
                            showProgress("Credit Card", 0, "Retrieving help...");
                            connection.requestHelp(3);
                        }
                    } else if (currentForm.getLabel(currentForm.focusIndex).equals("mig33")) {
                        currentPage = 4;
                    } else {
                        // Action entries on forms each open their own prompt or page.
                        if (currentForm.getLabel(currentForm.focusIndex).equals("Mobile Number") && currentForm.getItemType(currentForm.focusIndex) == 5) {
                            subAction = 4;
                            showTextInput("Mobile Number", "", 320, 3);
                            return;
                        }
                        if (currentForm.getLabel(currentForm.focusIndex).equals("MSN")) {
                            subAction = 31;
                            showTextInput("MSN Username", "", 320, 0);
                            return;
                        }
                        if (currentForm.getLabel(currentForm.focusIndex).equals("AIM")) {
                            subAction = 31;
                            showTextInput("AIM Username", "", 320, 0);
                            return;
                        }
                        // The Yahoo! entry prompts only on page 3.
                        if (currentForm.getLabel(currentForm.focusIndex).equals("Yahoo!") && currentPage == 3) {
                            subAction = 31;
                            showTextInput("Yahoo! ID", "", 320, 0);
                            return;
                        }
                        if (currentForm.getLabel(currentForm.focusIndex).equals("Connection Type")) {
                            currentPage = 42;
                            repaint();
                            return;
                        }
                        if (currentForm.getLabel(currentForm.focusIndex).equals("Enter Code")) {
                            subAction = 13;
                            showTextInput("Enter Code", "", 320, 2);
                            return;
                        }
                        if (currentForm.getLabel(currentForm.focusIndex).equals("Resend Code")) {
                            currentPage = 40;
                        } else if (currentForm.getLabel(currentForm.focusIndex).equals("Remind me later")) {
                            // Remind me later: reached from login, the checks resume at stage 2;
                            // reached from Make Call or SMS, back to the roster.
                            if (!needsActivation) {
                                startConnect(2);
                            } else {
                                needsActivation = false;
                                currentPage = 10;
                            }
                        } else if (currentForm.getLabel(currentForm.focusIndex).equals("Forgot Details")) {
                            currentPage = 14;
                        } else if (currentForm.getLabel(currentForm.focusIndex).equals("Credit Card")) {
                            currentPage = 29;
                        } else if (currentForm.getLabel(currentForm.focusIndex).equals("Voucher/Prepaid Card")) {
                            currentPage = 27;
                        } else if (!currentForm.getLabel(currentForm.focusIndex).equals("Send Money")) {
                            boolean go = true;
                            boolean share = false;
                            String username = null;
                            String password = null;
                            String mobile = null;
                            String dnumber = null;
                            String onumber = null;
                            String cardNumber = null;
                            String expiry = null;
                            String cvn = null;
                            String newpw = null;
                            String rname = null;
                            String name = null;
                            String dname = null;
                            String msnuser = null;
                            String voucher = null;
                            String amount = null;
                            String yahooID = null;
                            String httpServer = null;
                            String httpPort = null;
                            String aimUser = null;

                            for (int i = 0; i < currentForm.size(); i++) {
                                // Type 0 is a text field, 1 a password and 6 a checkbox, going by
                                // how the branches treat them.
                                if (currentForm.getItemType(i) == 0) {
                                    if (currentForm.getLabel(i).equals("Username") || currentForm.getLabel(i).equals("Recipient username")) {
                                        if (currentForm.getValue(i) == null || currentForm.getValue(i).length() <= 0) {
                                            go = false;
                                            errorMenu.setMessage("Username is required.");
                                            break;
                                        }
                                        username = currentForm.getValue(i);
                                        if (currentPage == 15) {
                                            name = currentForm.getValue(i);
                                        }
                                    } else if (currentForm.getLabel(i).equals("Display Name") || currentForm.getLabel(i).equals("Name on Card") || currentForm.getLabel(i).equals("Your name")) {
                                        if (currentForm.getValue(i) == null || currentForm.getValue(i).length() <= 0) {
                                            go = false;
                                            errorMenu.setMessage(new StringBuffer(
                                                    currentForm.getLabel(i)).
                                                    append(" is required.").
                                                    toString());
                                            break;
                                        }
                                        dname = currentForm.getValue(i);
                                    } else if (currentForm.getLabel(i).equals("mig33 Username")) {
                                        // This field and the amount, receipt number and mobile
                                        // fields below are optional on the details page (9) and
                                        // required on every other page.
                                        if (currentForm.getValue(i) != null && currentForm.getValue(i).length() > 0) {
                                            name = currentForm.getValue(i);
                                        } else if (currentPage != 9) {
                                            go = false;
                                            errorMenu.setMessage("mig33 Username is required.");
                                            break;
                                        }
                                    } else if (currentForm.getLabel(i).equals(amountLabel)) {
                                        if (currentForm.getValue(i) != null && currentForm.getValue(i).length() > 0) {
                                            amount = currentForm.getValue(i);
                                        } else if (currentPage != 9) {
                                            go = false;
                                            errorMenu.setMessage(new StringBuffer().append(amountLabel).append(" is required.").toString());
                                            break;
                                        }
                                    } else if (currentForm.getLabel(i).equals("Receipt number")) {
                                        if (currentForm.getValue(i) != null && currentForm.getValue(i).length() > 0) {
                                            voucher = currentForm.getValue(i);
                                        } else if (currentPage != 9) {
                                            go = false;
                                            errorMenu.setMessage("Receipt number is required.");
                                            break;
                                        }
                                    } else if (currentForm.getLabel(i).equals("MSN Username")) {
                                        if (currentForm.getValue(i) != null && currentForm.getValue(i).length() > 0) {
                                            msnuser = currentForm.getValue(i);
                                        }
                                    } else if (currentForm.getLabel(i).equals("AIM Username")) {
                                        if (currentForm.getValue(i) != null && currentForm.getValue(i).length() > 0) {
                                            aimUser = currentForm.getValue(i);
                                        }
                                    } else if (currentForm.getLabel(i).equals("Yahoo! ID")) {
                                        if (currentForm.getValue(i) != null && currentForm.getValue(i).length() > 0) {
                                            yahooID = currentForm.getValue(i);
                                        }
                                    } else if (currentForm.getLabel(i).equals("Password")) {
                                        if (currentForm.getValue(i) == null || currentForm.getValue(i).length() <= 0) {
                                            go = false;
                                            errorMenu.setMessage("Password is required.");
                                            break;
                                        }
                                        password = currentForm.getValue(i);
                                    } else if (currentForm.getLabel(i).equals("Mobile Number")) {
                                        if (currentForm.getValue(i) != null && currentForm.getValue(i).length() > 0) {
                                            mobile = currentForm.getValue(i);
                                        } else if (currentPage != 9) {
                                            go = false;
                                            errorMenu.setMessage("Mobile Number is required.");
                                            break;
                                        }
                                    } else if (currentForm.getLabel(i).equals("Destination Number")) {
                                        if (currentForm.getValue(i) == null || currentForm.getValue(i).length() <= 0) {
                                            go = false;
                                            errorMenu.setMessage("Destination Number is required.");
                                            break;
                                        }
                                        dnumber = currentForm.getValue(i);
                                    } else if (currentForm.getLabel(i).equals("Origin Number")) {
                                        if (currentForm.getValue(i) == null || currentForm.getValue(i).length() <= 0) {
                                            go = false;
                                            errorMenu.setMessage("Origin Number is required.");
                                            break;
                                        }
                                        onumber = currentForm.getValue(i);
                                    } else if (currentForm.getLabel(i).equals(
                                            "Credit Card Number")) {
                                        if (currentForm.getValue(i) == null || currentForm.getValue(i).length() <= 0) {
                                            go = false;
                                            errorMenu.setMessage("Credit Card Number is required.");
                                            break;
                                        }
                                        cardNumber = currentForm.getValue(i);
                                    } else if (currentForm.getLabel(i).equals(
                                            "Expiry Date (MMYY)")) {
                                        if (currentForm.getValue(i) == null || currentForm.getValue(i).length() <= 0) {
                                            go = false;
                                            errorMenu.setMessage("Expiry Date (MMYY) is required.");
                                            break;
                                        }
                                        expiry = currentForm.getValue(i);
                                    } else if (currentForm.getLabel(i).equals(
                                            "Verification N0. (CVN)")) {
                                        if (currentForm.getValue(i) == null || currentForm.getValue(i).length() <= 0) {
                                            go = false;
                                            errorMenu.setMessage("Verification N0. (CVN) is required.");
                                            break;
                                        }
                                        cvn = currentForm.getValue(i);
                                    } else if (currentForm.getLabel(i).equals(
                                            "New Password")) {
                                        if (currentForm.getValue(i) == null || currentForm.getValue(i).length() <= 0) {
                                            go = false;
                                            errorMenu.setMessage("New Password is required.");
                                            break;
                                        }
                                        newpw = currentForm.getValue(i);
                                    } else if (currentForm.getLabel(i).equals(
                                            "Room Name") || currentForm.
                                            getLabel(i).equals("New room name")) {
                                        if (currentForm.getValue(i) == null || currentForm.getValue(i).length() <= 0) {
                                            go = false;
                                            errorMenu.setMessage("Room Name is required.");
                                            break;
                                        }
                                        rname = currentForm.getValue(i);
                                    } else if (currentForm.getLabel(i).equals("Number")) {
                                        if (currentForm.getValue(i) == null || currentForm.getValue(i).length() <= 0) {
                                            go = false;
                                            errorMenu.setMessage("Number is required.");
                                            break;
                                        }
                                        voucher = currentForm.getValue(i);
                                    } else if (currentForm.getLabel(i).equals("Server")) {
                                        if (currentForm.getValue(i) == null || currentForm.getValue(i).length() <= 0) {
                                            go = false;
                                            errorMenu.setMessage("Server is required.");
                                            break;
                                        }
                                        httpServer = currentForm.getValue(i);
                                    } else if (currentForm.getLabel(i).equals("Port")) {
                                        if (currentForm.getValue(i) == null || currentForm.getValue(i).length() <= 0) {
                                            go = false;
                                            errorMenu.setMessage("Port is required.");
                                            break;
                                        }
                                        httpPort = currentForm.getValue(i);
                                    }
                                } else if (currentForm.getItemType(i) == 1) {
                                    if (currentForm.getLabel(i).equals("Password")) {
                                        if (currentForm.getValue(i) == null || currentForm.getValue(i).length() <= 0) {
                                            go = false;
                                            errorMenu.setMessage("Password is required.");
                                            break;
                                        }
                                        password = currentForm.getValue(i);
                                        if (currentPage == 15) {
                                            password = currentForm.getValue(i).toString();
                                        }
                                    }
                                } else if (currentForm.getItemType(i) == 6) {
                                    // Checkboxes are told apart by their value; TC must be
                                    // checked.
                                    if (currentForm.getValue(i).equals("TC")) {
                                        if (!currentForm.isChecked(i)) {
                                            go = false;
                                            errorMenu.setMessage(
                                                    "You must agree to the terms and conditions.");
                                            break;
                                        }
                                    } else if (currentForm.getValue(i).equals("Share Mobile")) {
                                        share = currentForm.isChecked(i);
                                    } else if (currentForm.getValue(i).equals("Save Password")) {
                                        // Saved at once, even if a later field then fails
                                        // validation.
                                        writeSetting(1, currentForm.isChecked(i) ? 1 : 0);
                                        settingsMenu.setItem(0, -1, "Save Password", (byte) 1, readSetting(1) == 1 ? "ON" : "OFF", -1);
                                    } else {
                                        // Other checkboxes map by label to settings 4, 5 and 7,
                                        // and any other label to 6; the show-offline box also
                                        // updates showOffline.
                                        int setting;
                                        if (currentForm.getLabel(i).equals("MSN")) {
                                            setting = 4;
                                        } else if (currentForm.getLabel(i).equals("Yahoo!")) {
                                            setting = 5;
                                        } else if (currentForm.getLabel(i).equals("AIM")) {
                                            setting = 7;
                                        } else {
                                            setting = 6;
                                        }
                                        writeSetting(setting, currentForm.isChecked(i) ? 1 : 0);
                                        if (currentForm.getLabel(i).equals("Show offline contacts")) {
                                            showOffline = currentForm.isChecked(i);
                                        }
                                    }
                                }
                            }
                            if (go) {
                                switch (currentPage) {
                                    case 4:
                                        // Page 4: the username and share choice are kept for
                                        // Finish in case the picker opens.
                                        smsText = name;
                                        needsActivation = share;
                                        if (showGroupPicker("Add to Group", screenState) > 1) {
                                            screenState = 8;
                                            repaint();
                                            break;
                                        }
                                        showProgress("Add Contact", 0, "Processing...");
                                        connection.sendAddContact(null, null, name, null, null, null, groupPickerMenu.getValue(0), share);
                                        break;
                                    case 5:
                                        showProgress("Change Password", 0, "Changing password...");
                                        connection.sendPasswordChange(password, newpw);
                                        break;
                                    case 9:
                                        showProgress("Update Details", 0, "Processing...");
                                        connection.sendContactUpdate(dname,
                                                mobile,
                                                name,
                                                msnuser,
                                                yahooID,
                                                aimUser,
                                                selectedContact.id,
                                                selectedContact.groupId);
                                        break;
                                    case 11:
                                        showProgress("Create Room", 0, "Processing...");
                                        connection.sendCommand((short) 705, rname);
                                        break;
                                    case 13:
                                        // Manual connection: socket mode with the typed host and
                                        // port, tested with code 2.
                                        Main.connectionMode = Main.MODE_SOCKET;
                                        GatewayConnection.HOST = httpServer;
                                        GatewayConnection.PORT = httpPort;
                                        showProgress("Ping", 0, "Testing Connection...");
                                        connection.sendEmpty((short) 2);
                                        break;
                                    case 14:
                                        showProgress("Forgot Details", 0, "Requesting Info...");
                                        connection.sendAccountQuery(mobile);
                                        break;
                                    case 15:
                                        showProgress("Login", 0, "Connecting...");
                                        connection.sendLogin(name, password);
                                        break;
                                    case 17:
                                        showProgress("Make Call", 0, "Retrieving Info...");
                                        connection.sendCallBack(onumber, dnumber, 1);
                                        break;
                                    case 22:
                                        // Setup stores the typed username and password in the
                                        // service's properties (15-17, 18-20 or 21-23), sets the
                                        // third to 0, then sends the profile.
                                        if (imProfile == null) {
                                            imProfile = new PropertyMessage((short) 906);
                                        }
                                        if (serviceType == 85) {
                                            showProgress("MSN Setup", screenState, "Processing...");
                                            imProfile.addProperty(new Property(15, username));
                                            imProfile.addProperty(new Property(16, password));
                                            imProfile.addProperty(new Property(17, (byte) 0));
                                        } else if (serviceType == 86) {
                                            showProgress("Yahoo! Setup", screenState, "Processing...");
                                            imProfile.addProperty(new Property(18, username));
                                            imProfile.addProperty(new Property(19, password));
                                            imProfile.addProperty(new Property(20, (byte) 0));
                                        } else if (serviceType == 87) {
                                            showProgress("AIM Setup", screenState, "Processing...");
                                            imProfile.addProperty(new Property(21, username));
                                            imProfile.addProperty(new Property(22, password));
                                            imProfile.addProperty(new Property(23, (byte) 0));
                                        }
                                        connection.sendAccountDetails();
                                        break;
                                    case 23:
                                        showProgress("Invite Friend", 0, "Processing...");
                                        connection.sendInviteFriend(mobile, dname);
                                        break;
                                    case 27:
                                        showProgress("Voucher/Prepaid Card", 0, "Processing...");
                                        connection.sendCardDetails(5,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                null,
                                                voucher);
                                        break;
                                    case 29: {
                                        // The focused entry sets the amount in cents: Recharge
                                        // AUD$10 gives "1000", AUD$20 "2000" and AUD$50 "5000".
                                        String amt = "";
                                        if (currentForm.getLabel(currentForm.focusIndex).equals("Recharge AUD$10")) {
                                            amt = "1000";
                                        } else if (currentForm.getLabel(currentForm.focusIndex).equals("Recharge AUD$20")) {
                                            amt = "2000";
                                        } else if (currentForm.getLabel(currentForm.focusIndex).equals("Recharge AUD$50")) {
                                            amt = "5000";
                                        }
                                        // Second pass, after the confirm popup's Continue: the
                                        // card details are sent with that amount.
                                        if (subAction == 45) {
                                            showProgress("Recharge", 0, "Processing...");
                                            connection.sendCardDetails(3,
                                                    cardNumber,
                                                    expiry,
                                                    amt,
                                                    cvn,
                                                    dname,
                                                    null,
                                                    null);
                                            break;
                                        }
                                        // First pass asks for confirmation; the message shows amt
                                        // / 100, so "2000" gives AUD$20.
                                        subAction = 45;
                                        confirmMenu = new Menu(this, 22, "Confirm", 0);
                                        confirmMenu.setMessage(
                                                new StringBuffer(
                                                "You are about to recharge AUD$").
                                                append(Integer.parseInt(amt) / 100).
                                                append(" through credit card.").
                                                toString());
                                        screenState = 22;
                                        break;
                                    }
                                    case 34:
                                        currentMenu = null;
                                        // The query is kept so the paging entries resend it.
                                        lastRoomQuery = rname;
                                        showProgress("Search Room", 0, "Retrieving Info...");
                                        connection.sendRoomListQuery(rname, -1, null);
                                        break;
                                    case 38:
                                        // Transfer in two passes: the first sends mode 1 and sets
                                        // subAction 46, and the confirmed second sends mode 2. The
                                        // typed amount is multiplied by 100, so 5 becomes 500.
                                        if (subAction == 46) {
                                            showProgress("Transfer credit", 0, "Transfering credit...");
                                            connection.sendCreditTransfer(username, Integer.parseInt(amount) * 100, 2);
                                            break;
                                        }
                                        subAction = 46;
                                        showProgress("Transfer credit", 0, "Acquiring confirmation...");
                                        connection.sendCreditTransfer(username, Integer.parseInt(amount) * 100, 1);
                                        break;
                                    case 40:
                                        showProgress("Resend Code", 0, "Processing...");
                                        connection.sendCommand((short) 205, mobile);
                                        break;
                                    default:
                                        break;
                                }
                            } else {
                                screenState = 21;
                            }
                        } else {
                            // The Send Money entry requests help topic 16.
                            showProgress("Recharge", 0, "Retrieving help...");
                            connection.requestHelp(16);
                        }
                    }
                    repaint();
                    return;
                case 8:
                    // Allow: both choices start true and each unchecked box clears its own;
                    // needsActivation here means adding the requester to the list.
                    if (infoForm.getLabel(infoForm.focusIndex).equals("Allow")) {
                        needsActivation = true;
                        shareMobile = true;
                        for (int i = 0; i < infoForm.size(); i++) {
                            if (infoForm.getItemType(i) == 6) {
                                if (infoForm.getValue(i).equals("Add to Contact List")) {
                                    if (!infoForm.isChecked(i)) {
                                        needsActivation = false;
                                    }
                                } else if (infoForm.getValue(i).equals("Share Mobile") && !infoForm.isChecked(i)) {
                                    shareMobile = false;
                                }
                            }
                        }
                        // Several groups: the picker opens and Finish sends the accept.
                        if (showGroupPicker("Add to Group", screenState) > 1) {
                            screenState = 8;
                            display.setCurrent(this);
                            repaint();
                            return;
                        }
                        showProgress("Accept Contact", 0, "Processing...");
                        connection.sendAcceptContact(contactRequests.firstElement().toString(),
                                needsActivation,
                                shareMobile,
                                groupPickerMenu.getValue(0));
                        return;
                    }
                    if (infoForm.getLabel(infoForm.focusIndex).equals("Reject")) {
                        // Reject sends code 414 with the request's name.
                        showProgress("Contact Request", 0, "Processing...");
                        connection.sendCommand((short) 414, contactRequests.
                                firstElement().
                                toString());
                        return;
                    }
                    break;
                case 20:
                    // My Account page: Recharge opens page 25, any other entry the transfer page.
                    if (currentForm.getLabel(currentForm.focusIndex).equals("Recharge")) {
                        currentPage = 25;
                    } else {
                        currentPage = 38;
                    }
                    repaint();
                    return;
                case 42:
                    // Manual opens the host and port form. HTTP is saved as setting 10 while
                    // socket mode is not, and both are tested with code 2.
                    if (currentForm.getLabel(
                            currentForm.focusIndex).equals("Manual")) {
                        currentPage = 13;
                        repaint();
                        return;
                    }
                    if (currentForm.getLabel(
                            currentForm.focusIndex).equals("HTTP")) {
                        Main.connectionMode = Main.MODE_HTTP;
                        writeSetting(10, Main.connectionMode);
                    } else {
                        Main.connectionMode = Main.MODE_SOCKET;
                    }
                    showProgress("Connection", 0, "Connecting to Server...");
                    connection.sendEmpty((short) 2);
                    return;
                default:
                    return;
            }
        }
    }

    /**
     * Opens a fresh TextBox for one prompt with Continue and Back, wired to this listener, and
     * makes Continue the default command.
     */
    private void showTextInput(final String title, final String text,
            final int maxSize, final int constraints) {
        textBox = new TextBox(title, text, maxSize, constraints);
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
     * Every press goes to MultiME first; the canvas's own key logic is in __keyPressed.
     */
    public void keyPressed(final int keyCode) {
        MultiME.globalKeyPressed(this, keyCode);
    }

    /**
     * Maps screenState to its popup: fixed popups for 1, 2, 3, 8, 10, 20, 21, 22 and 23,
     * currentMenu for any other non-zero value, and null for 0.
     */
    private Menu activeMenu() {
        if (screenState == 0) {
            return null;
        }
        if (screenState == 3) {
            return settingsMenu;
        }
        if (screenState == 1) {
            return contactMenu;
        }
        if (screenState == 2) {
            return groupMenu;
        }
        if (screenState == 8) {
            return groupPickerMenu;
        }
        if (screenState == 10) {
            return roomMenu;
        }
        if (screenState == 21) {
            return errorMenu;
        }
        if (screenState == 20) {
            return infoMenu;
        }
        if (screenState == 22) {
            return confirmMenu;
        }
        if (screenState == 23) {
            return waitMenu;
        }
        return currentMenu;
    }

    /**
     * Draws a black four-row up arrow with its tip at (x, y): rows of 2, 4, 6 and 8 pixels, each
     * row starting one pixel further left.
     */
    public static void drawUpArrow(final Graphics g, int x, int y) {
        g.setColor(0, 0, 0);
        for (int i = 0; i < 4; i++) {
            // drawLine includes both end points, so row i covers 2 + 2i pixels.
            g.drawLine(x, y, x + 1 + i * 2, y);
            x--;
            y++;
        }
    }

    /**
     * Mirror of drawUpArrow: rows of 8, 6, 4 and 2 pixels, each starting one pixel further right,
     * with the tip at the bottom.
     */
    public static void drawDownArrow(final Graphics g, int x, int y) {
        g.setColor(0, 0, 0);
        for (int i = 3; i >= 0; i--) {
            g.drawLine(x, y, x + 1 + i * 2, y);
            x++;
            y++;
        }
    }

    /**
     * Repeats the static initialiser: registers with MultiME again and restores the start values
     * that staticSuperCleaningRoutine cleared, including a new imageCache and off-screen Graphics.
     * Layout sizes, activation, originNumber and currentPage are not touched.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("g");
        msnEnabled = false;
        yahooEnabled = false;
        aimEnabled = false;
        msnSaved = false;
        yahooSaved = false;
        aimSaved = false;
        showOffline = false;
        announcement = null;
        infoMessage = null;
        pendingNotice = null;
        pendingAlert = null;
        imageCache = new Hashtable();
        subAction = 0;
        borderWidth = 2;
        smsText = "";
        callbackNumber = "";
        needsActivation = false;
        shareMobile = false;
        lastMessage = "";
        amountLabel = "Amount (AUD$)";
        offscreen = Image.createImage(1, 1).getGraphics();
    }

    /**
     * Key logic. UP and DOWN move within the open popup or the page, LEFT and RIGHT switch chat
     * tabs, FIRE runs the default command, and number keys page through the roster.
     */
    public void __keyPressed(final int keyCode) {
        final int action = getGameAction(keyCode);
        switch (action) {
            case UP:
                // With a popup open, the arrows move its selection.
                if (screenState > 0) {
                    activeMenu().moveUp();
                    repaint();
                    return;
                }
                switch (currentPage) {
                    case 1:
                    case 12:
                    case 18:
                    case 26:
                    case 28:
                    case 35:
                    case 37:
                    case 39:
                        infoForm.scrollUp();
                        repaint();
                        return;
                    case 6:
                        // The chat body is repainted only when it actually scrolled.
                        if (chatTabs.getItem(chatTabs.selected).scrollUp()) {
                            repaint(0, menuTop, screenWidth, screenHeight - menuTop);
                        }
                        return;
                    case 10:
                        // Roster moves repaint only the body below the header.
                        roster.moveUp();
                        repaint(0, menuTop, screenWidth, screenHeight - menuTop);
                        return;
                    default: {
                        // Page 8 keeps its form in infoForm; every other form page uses
                        // currentForm.
                        final FormScreen2 form = currentPage == 8 ? infoForm : currentForm;
                        form.focusPrevious();
                        repaint();
                        return;
                    }
                }
            case LEFT:
                if (screenState == 0 && (currentPage == 10 || currentPage == 6)) {
                    // Tabs switch only on the roster or chat page with no popup open; 1 moves one
                    // way and 2 the other.
                    chatTabs.moveSelection(1);
                    repaint();
                    return;
                }
                break;
            case RIGHT:
                if (screenState == 0 && (currentPage == 10 || currentPage == 6)) {
                    chatTabs.moveSelection(2);
                    repaint();
                    return;
                }
                break;
            case DOWN:
                if (screenState > 0) {
                    activeMenu().moveDown();
                    repaint();
                    return;
                }
                switch (currentPage) {
                    case 1:
                    case 12:
                    case 18:
                    case 26:
                    case 28:
                    case 35:
                    case 37:
                    case 39:
                        infoForm.scrollDown();
                        repaint();
                        return;
                    case 6:
                        if (chatTabs.getItem(chatTabs.selected).scrollDown()) {
                            repaint(0, menuTop, screenWidth, screenHeight - menuTop);
                        }
                        return;
                    case 10:
                        roster.moveDown();
                        repaint(0, menuTop, screenWidth, screenHeight - menuTop);
                        return;
                    default: {
                        final FormScreen2 form = currentPage == 8 ? infoForm : currentForm;
                        form.focusNext();
                        repaint();
                        return;
                    }
                }
            case FIRE:
                // FIRE on the roster opens the item's popup and then runs Menu and Select, so one
                // press both opens the popup and acts on its selected entry.
                if (currentPage == 10 && screenState == 0) {
                    if (ContactList4.itemAt(ContactList4.getSelectedIndex()).getKind() == 3) {
                        screenState = 10;
                        roomMenu.show();
                    } else if (ContactList4.itemAt(ContactList4.getSelectedIndex()).getKind() == 1) {
                        screenState = 1;
                        contactMenu.show();
                    } else if (ContactList4.itemAt(ContactList4.getSelectedIndex()).getKind() == 0) {
                        screenState = 2;
                        groupMenu.show();
                    }
                    commandAction(menuCommand, this);
                    commandAction(selectCommand, this);
                    return;
                }
                // Elsewhere FIRE runs the default command last set by paint or by a text prompt.
                if (defaultCommand != null) {
                    commandAction(defaultCommand, this);
                    return;
                }
                break;
            default:
                if (screenState == 0 && currentPage == 10) {
                    // Roster shortcuts: 3 pages up, 9 pages down, 1 jumps to the top, and 7 calls
                    // adjustScroll.
                    if (keyCode == KEY_NUM3) {
                        roster.pageUp();
                    } else if (keyCode == KEY_NUM9) {
                        roster.pageDown();
                    } else if (keyCode == KEY_NUM1) {
                        roster.scrollToTop();
                    } else if (keyCode == KEY_NUM7) {
                        roster.adjustScroll();
                    }
                    repaint();
                }
                break;
        }
    }

    /**
     * Repeats go to MultiME; __keyRepeated does nothing.
     */
    public void keyRepeated(final int keyCode) {
        MultiME.globalKeyRepeated(this, keyCode);
    }

    public void __keyRepeated(final int keyCode) {
    }

    /**
     * Releases go to MultiME; __keyReleased does nothing.
     */
    public void keyReleased(final int keyCode) {
        MultiME.globalKeyReleased(this, keyCode);
    }

    public void __keyReleased(final int keyCode) {
    }

    /**
     * Sets each non-final static to 0, false or null, including imageCache and offscreen, so
     * getIcon and the constructor need staticClinitSuperClone to run before they are used again.
     */
    public static void staticSuperCleaningRoutine() {
        screenWidth = 0;
        screenHeight = 0;
        menuTop = 0;
        bodyHeight = 0;
        originNumber = null;
        activated = false;
        msnEnabled = false;
        yahooEnabled = false;
        aimEnabled = false;
        msnSaved = false;
        yahooSaved = false;
        aimSaved = false;
        showOffline = false;
        announcement = null;
        infoMessage = null;
        pendingNotice = null;
        pendingAlert = null;
        imageCache = null;
        subAction = 0;
        borderWidth = 0;
        smsText = null;
        callbackNumber = null;
        needsActivation = false;
        shareMobile = false;
        currentPage = 0;
        lastMessage = null;
        amountLabel = null;
        offscreen = null;
    }
}
