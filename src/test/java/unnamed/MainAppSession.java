package unnamed;

import static unnamed.Phone.enter;
import static unnamed.Phone.key;
import static unnamed.Phone.soft;
import static unnamed.Phone.waitFor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;

import com.projectgoth.Roshan.MainApp;

import gateway.Gateway;

/** Variant C's MIDlet on a phone, against the stand-in gateway on this machine. */
public abstract class MainAppSession {
    /**
     * A new gateway is started for each test, and tests read its port through getPort.
     */
    protected Gateway gateway;
    protected MainApp app;
    protected MainCanvas3 canvas;

    @Before
    public void startPhone() throws Exception {
        // alice's account carries 0411000111, which the Make Call quote shows as the caller's
        // number.
        gateway = Gateway.start(0, "alice:secret:0411000111:12.34", "bob:secret:0422000222", "carol:pw");
        canvas = startMainApp();
        // The MIDlet is taken only after its canvas is shown, so it is the one just started.
        app = (MainApp) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet on a phone whose memory holds nothing, and gives its canvas. */
    static MainCanvas3 startMainApp() throws Exception {
        // Wiping first gives each test default settings and no saved connection. The Save Password
        // and first-page checks depend on this.
        Phone.wipe();
        Phone.start("com.projectgoth.Roshan.MainApp");
        // waitFor gives the first non-null value. Any screen other than a MainCanvas3 yields null
        // and keeps it waiting.
        return waitFor("the canvas", () -> Phone.current() instanceof MainCanvas3 ? (MainCanvas3) Phone.current() : null);
    }

    /** Starts MainApp again on the phone as it is now, with its memory, and takes its new canvas. */
    protected void restart() throws Exception {
        // The old canvas is kept because Phone.current() may still give it for a while after the
        // restart.
        MainCanvas3 first = canvas;
        app = (MainApp) Phone.start("com.projectgoth.Roshan.MainApp");
        canvas = waitFor("a new canvas", () -> Phone.current() instanceof MainCanvas3 && Phone.current() != first ? (MainCanvas3) Phone.current() : null);
    }

    @After
    public void stopGateway() {
        // Closing the gateway also ends any Peer or phone connection still open at the end of a
        // test.
        gateway.close();
    }

    protected void awaitScreen(int screenState) throws Exception {
        // The message records the screen seen when waiting began, to help read a timeout.
        waitFor("screen " + screenState + " (now " + MainCanvas3.screenState + ")", () -> MainCanvas3.screenState == screenState);
    }

    /** The form on screen: the contact-request pop-up on screen 8, else the canvas's form. */
    protected InfoScreen form() {
        return MainCanvas3.screenState == 8 ? canvas.popupScreen : canvas.screen;
    }

    /** Moves the focus on the form to the item with this label. */
    protected void focus(String label) throws Exception {
        // Focus is moved only once the canvas shows the form of the current screen, so keys do not
        // land on the previous screen's form.
        waitFor("the form of screen " + MainCanvas3.screenState,
                () -> Phone.current() == canvas && form() != null && form().screenType == MainCanvas3.screenState);
        // -2 moves down and -1 up. The item count bounds the presses, so a missing label cannot
        // loop forever.
        for (int i = 0; i < form().getItemCount() && !label.equals(form().getItemLabel(form().focusIndex)); i++)
            key(form().focusIndex < indexOf(label) ? -2 : -1);
        // Keys are handled after key() returns, so the focus is awaited instead of read at once.
        waitFor("focus on " + label, () -> label.equals(form().getItemLabel(form().focusIndex)));
    }

    private int indexOf(String label) {
        for (int i = 0; i < form().getItemCount(); i++)
            if (label.equals(form().getItemLabel(i)))
                return i;
        return -1;
    }

    protected void fill(String label, String text) throws Exception {
        focus(label);
        soft("Edit");
        enter(text);
    }

    protected void press(String button) throws Exception {
        focus(button);
        // Continue on a focused button activates it.
        soft("Continue");
    }

    /** Page 42, Manual: page 13 with this machine's gateway, pinged, then the login form. */
    protected void connectManually() throws Exception {
        // A wiped phone opens on page 42, where Manual is offered.
        awaitScreen(42);
        press("Manual");
        awaitScreen(13);
        fill("Server", "127.0.0.1");
        fill("Port", String.valueOf(gateway.getPort()));
        press("Connect");
        // Screen 15 is the login page, reached once the ping to the gateway succeeds.
        awaitScreen(15);
    }

    protected void signIn(String username, String password) throws Exception {
        fill("Username", username);
        fill("Password", password);
        press("Login");
    }

    /** Signs alice in on page 13's connection and waits for the roster with no menu over it. */
    protected void signedIn() throws Exception {
        connectManually();
        signIn("alice", "secret");
        awaitScreen(10);
        // Screen 10 can appear before the roster has loaded. The client's keepAliveOn turning true
        // is what this waits on.
        waitFor("the roster loaded", () -> (Boolean) field(field(canvas, "networkClient"), "keepAliveOn"));
        // Tests start their own menus from here, so a menu left open would take their keys.
        waitFor("the roster with no menu", () -> canvas.menuState == 0);
    }

    /** Alice adds this user, who signs in as a Peer, allows her and adds her back. */
    protected Peer friend(String name, String password) throws Exception {
        Peer alice = new Peer(gateway.getPort(), "alice", "secret");
        // Alice's Peer closes before the other user signs in, so the request is waiting for that
        // user when it arrives.
        alice.request(Peer.packet(405, 12, name), 402);
        alice.close();
        Peer other = new Peer(gateway.getPort(), name, password);
        // The 412 has to arrive before the answer, so the answer follows alice's request.
        other.await(412);
        other.request(Peer.packet(413, 1, "alice", 2, (byte) 1, 3, 1, 4, (byte) 0), 402);
        // The other user stays signed in as a Peer, so tests can send as that user and read what
        // reaches them.
        return other;
    }

    /** Fire on the contact's roster row opens a chat with it. */
    protected void chatWith(String name) throws Exception {
        focusRow(name);
        // -5 is the fire key.
        key(-5);
        awaitScreen(6);
    }

    /** Creates a chat room from the rooms menu, then joins it from the list of recent rooms. */
    protected void createAndJoin(String room) throws Exception {
        menu("Open Chat Rooms");
        choose("Create Room");
        awaitScreen(11);
        fill("Room Name", room);
        press("Create");
        // loadRecentRooms is private and static, so it is invoked with a null target.
        Method recentRooms = MainCanvas3.class.getDeclaredMethod("loadRecentRooms");
        recentRooms.setAccessible(true);
        // Waiting until the room is remembered makes sure it is in the list before it is chosen
        // from there.
        waitFor(room + " remembered", () -> String.valueOf(recentRooms.invoke(null)).contains(room));
        // The roster has to be back with no menu before the Menu soft key is used again.
        waitFor("the roster", () -> MainCanvas3.screenState == 10 && canvas.menuState == 0);
        menu("Open Chat Rooms");
        choose(room);
        awaitChat("Welcome to " + room);
    }

    /** The menu or dialog over the screen, or null. */
    protected ListMenu shown() throws Exception {
        // currentMenu is private, and it is looked up on each call, so the result reflects the
        // moment of the call.
        Method method = MainCanvas3.class.getDeclaredMethod("currentMenu");
        method.setAccessible(true);
        return (ListMenu) method.invoke(canvas);
    }

    /** Waits for a menu holding this item, and moves its selection there. */
    protected ListMenu select(String item) throws Exception {
        // The menu is taken only once it holds the item, so the target row is never -1.
        ListMenu menu = waitFor("a menu with " + item, () -> shown() != null && row(shown(), item) >= 0 ? shown() : null);
        int target = row(menu, item);
        // -2 moves down and -1 up. The item count bounds the key presses.
        for (int i = 0; i < menu.getItemCount() && menu.selectedIndex != target; i++)
            key(menu.selectedIndex < target ? -2 : -1);
        waitFor(item + " selected", () -> menu.selectedIndex == target);
        return menu;
    }

    protected void choose(String item) throws Exception {
        select(item);
        soft("Select");
    }

    /** Opens the Menu soft key and chooses this item. */
    protected void menu(String item) throws Exception {
        soft("Menu");
        choose(item);
    }

    protected static int row(ListMenu menu, String item) {
        for (int i = 0; i < menu.getItemCount(); i++)
            if (item.equals(menu.getItemText(i)))
                return i;
        return -1;
    }

    /** The text shown at the right of a menu row, such as ON or (Admin). */
    protected static String right(ListMenu menu, String item) throws Exception {
        // Each row is an Object[], and its element 3 holds the right-hand text.
        return (String) ((Object[]) ((Vector<?>) field(menu, "rows")).elementAt(row(menu, item)))[3];
    }

    /** Waits for a dialog with this title, and gives its text. */
    protected String dialog(String title) throws Exception {
        // Only menus of type 20 to 23 with this title count as dialogs.
        ListMenu dialog = waitFor("a dialog " + title, () -> shown() != null && shown().type >= 20 && shown().type <= 23
                && title.equals(shown().title) ? shown() : null);
        return String.join(" ", (Vector<String>) field(dialog, "textLines"));
    }

    /** The lines of the open chat tab, each as sender label and text. */
    protected String chat() throws Exception {
        StringBuilder text = new StringBuilder();
        ChatSession session = canvas.chatView.getChat(canvas.chatView.selected);
        // The lines are read under the session's lock, because lines can arrive from the network
        // while the test reads.
        synchronized (session) {
            for (Object line : (Vector<?>) field(session, "lines"))
                text.append(((ChatLine3) line).prefix != null ? ((ChatLine3) line).prefix : "").append(((ChatLine3) line).text).append(' ');
        }
        return text.toString();
    }

    protected void awaitChat(String text) throws Exception {
        waitFor("the chat line " + text, () -> MainCanvas3.screenState == 6 && chat().contains(text));
    }

    protected static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the runtime class, so a field declared in a superclass is
        // not found.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The roster row holding this contact name or group title, or -1. */
    protected static int rosterRow(String name) {
        try {
            // Rows are read until itemAt throws ArrayIndexOutOfBoundsException at the end of the
            // roster. Kind 1 is a contact and kind 0 a group.
            for (int i = 0; ; i++) {
                ContactItem item = ContactList.itemAt(i);
                if (item.getKind() == 1 && name.equals(item.getContactDetails().name)
                        || item.getKind() == 0 && name.equals(item.getGroup().title))
                    return i;
            }
        } catch (ArrayIndexOutOfBoundsException end) {
            return -1;
        }
    }

    /** Moves the roster focus to this row by the Up and Down keys. */
    protected void focusRow(String name) throws Exception {
        int target = waitFor("the roster row " + name, () -> rosterRow(name) >= 0 ? rosterRow(name) : null);
        // At most 40 key presses are made, so a row beyond that is not reached.
        for (int i = 0; i < 40 && ContactList.getFocusIndex() != target; i++)
            key(ContactList.getFocusIndex() < target ? -2 : -1);
        // The row is looked up again on each poll, since a presence change can re-sort it.
        waitFor("focus on " + name, () -> ContactList.getFocusIndex() == rosterRow(name));
    }
}
