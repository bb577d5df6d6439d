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

import com.projectgoth.Roshan.Client;

import gateway.Gateway;

/** Variant A's MIDlet on a phone, against the stand-in gateway on this machine. */
public abstract class ClientSession {
    /**
     * A new gateway and client for each test; stopGateway closes the gateway after each.
     */
    protected Gateway gateway;
    protected Client client;
    protected MainCanvas canvas;

    @Before
    public void startPhone() throws Exception {
        // Port 0 lets the gateway pick a free port, read back by getPort. Each account is given as
        // name:password, with more fields for alice and bob.
        gateway = Gateway.start(0, "alice:secret:0411000111:12.34", "bob:secret:0422000222", "carol:pw");
        canvas = startClient();
        client = (Client) MIDletBridge.getCurrentMIDlet();
    }

    /** Starts Client on a phone whose memory holds nothing, and gives its canvas. */
    static MainCanvas startClient() throws Exception {
        // Wiping first keeps anything saved by an earlier test from carrying over.
        Phone.wipe();
        Phone.start("com.projectgoth.Roshan.Client");
        return waitFor("the canvas", () -> Phone.current() instanceof MainCanvas ? (MainCanvas) Phone.current() : null);
    }

    /** Starts Client again on the phone as it is now, with its memory, and takes its new canvas. */
    protected void restart() throws Exception {
        MainCanvas first = canvas;
        client = (Client) Phone.start("com.projectgoth.Roshan.Client");
        // Waits for a canvas other than the old one, which can still be current for a while.
        canvas = waitFor("a new canvas", () -> Phone.current() instanceof MainCanvas && Phone.current() != first ? (MainCanvas) Phone.current() : null);
    }

    @After
    public void stopGateway() {
        gateway.close();
    }

    protected void awaitScreen(int screenId) throws Exception {
        // The message holds the screen at the time of the call, not the one at timeout.
        waitFor("screen " + screenId + " (now " + MainCanvas.screenId + ")", () -> MainCanvas.screenId == screenId);
    }

    /** The form on screen: the request and text pages are drawn from requestForm, the rest from currentForm. */
    protected FormScreen form() {
        switch (MainCanvas.screenId) {
            case 1: case 8: case 12: case 18: case 26: case 28: case 35: case 37: case 39:
                return canvas.requestForm;
            default:
                return canvas.currentForm;
        }
    }

    /** Moves the focus on the form to the item with this label. */
    protected void focus(String label) throws Exception {
        // Waits for this canvas, with no menu over it and a form whose formId matches the screen,
        // so the keys reach that form.
        waitFor("the form of screen " + MainCanvas.screenId, () -> Phone.current() == canvas && canvas.screenState == 0
                && form() != null && form().formId == MainCanvas.screenId);
        // At most one key per item: Down (-2) toward a later item, Up (-1) toward an earlier one.
        // A label not on the form gives -1, so only Up is pressed and the wait below fails.
        for (int i = 0; i < form().getItemCount() && !label.equals(form().getLabel(form().selectedIndex)); i++)
            key(form().selectedIndex < indexOf(label) ? -2 : -1);
        waitFor("focus on " + label, () -> label.equals(form().getLabel(form().selectedIndex)));
    }

    private int indexOf(String label) {
        for (int i = 0; i < form().getItemCount(); i++)
            if (label.equals(form().getLabel(i)))
                return i;
        return -1;
    }

    protected void fill(String label, String text) throws Exception {
        focus(label);
        // Edit opens the focused item for input, and enter types the text into it.
        soft("Edit");
        enter(text);
    }

    protected void press(String button) throws Exception {
        focus(button);
        // Buttons on forms are pressed by focusing them and using the Continue soft key.
        soft("Continue");
    }

    /** Page 42, Manual: page 13 with this machine's gateway, pinged, then the login form. */
    protected void connectManually() throws Exception {
        awaitScreen(42);
        press("Manual");
        awaitScreen(13);
        fill("Server", "127.0.0.1");
        fill("Port", String.valueOf(gateway.getPort()));
        press("Connect");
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
        // Screen 10 shows before the roster has arrived. rosterLoaded on the private connection
        // tells when it is complete.
        waitFor("the roster loaded", () -> (Boolean) field(field(canvas, "connection"), "rosterLoaded"));
        waitFor("the roster with no menu", () -> canvas.screenState == 0);
    }

    /** Alice adds this user, who signs in as a Peer, allows her and adds her back. */
    protected Peer friend(String name, String password) throws Exception {
        Peer alice = new Peer(gateway.getPort(), "alice", "secret");
        // Alice sends a 405 naming this user. The user then waits for a 412 and answers with a
        // 413, and each request waits for a 402.
        alice.request(Peer.packet(405, 12, name), 402);
        alice.close();
        Peer other = new Peer(gateway.getPort(), name, password);
        other.await(412);
        other.request(Peer.packet(413, 1, "alice", 2, (byte) 1, 3, 1, 4, (byte) 0), 402);
        // The Peer stays connected, so this user shows online (status 1) when alice signs in.
        return other;
    }

    /** The menu or dialog over the screen, or null. */
    protected MenuScreen shown() throws Exception {
        // getActiveMenu is private, so it is reached by reflection.
        Method method = MainCanvas.class.getDeclaredMethod("getActiveMenu");
        method.setAccessible(true);
        return (MenuScreen) method.invoke(canvas);
    }

    /** Waits for a menu holding this item, and moves its selection there. */
    protected MenuScreen select(String item) throws Exception {
        MenuScreen menu = waitFor("a menu with " + item, () -> shown() != null && row(shown(), item) >= 0 ? shown() : null);
        int target = row(menu, item);
        // Bounded by the item count: Down toward a later row, Up toward an earlier one.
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

    protected static int row(MenuScreen menu, String item) {
        for (int i = 0; i < menu.getItemCount(); i++)
            if (item.equals(menu.getLabel(i)))
                return i;
        return -1;
    }

    /** Waits for a dialog (a box of text, no rows) with this title, and gives its text. */
    protected String dialog(String title) throws Exception {
        // A dialog has no items, so a menu with the same title does not match.
        MenuScreen dialog = waitFor("a dialog " + title, () -> shown() != null && title.equals(shown().title) && shown().getItemCount() == 0 ? shown() : null);
        return String.join(" ", (Vector<String>) field(dialog, "textLines"));
    }

    /** The lines of the open chat tab, each as sender label and text. */
    protected String chat() throws Exception {
        StringBuilder text = new StringBuilder();
        MessageRenderer tab = canvas.chatController.getChat(canvas.chatController.currentIndex);
        // Holds the tab's lock while walking its lines.
        synchronized (tab) {
            for (Object line : (Vector<?>) field(tab, "lines"))
                text.append(((ChatLine) line).prefix != null ? ((ChatLine) line).prefix : "").append(((ChatLine) line).text).append('\n');
        }
        return text.toString();
    }

    protected void awaitChat(String text) throws Exception {
        // Also needs screen 6, since chat() reads the current tab even when no chat is on screen.
        waitFor("the chat line " + text, () -> MainCanvas.screenId == 6 && chat().contains(text));
    }

    /** Opens the chat rooms from the roster, lists them all and joins this one. */
    protected void joinRoom(String room) throws Exception {
        menu("Open Chat Rooms");
        choose("More Rooms");
        choose(room);
        awaitChat("Welcome to " + room);
    }

    /** Waits for a message (500) to this Peer whose text holds this text, passing over the others. */
    protected static void awaitMessage(Peer peer, String text) throws Exception {
        // Each 500 that does not hold the text is consumed and dropped.
        while (!peer.await(500).getString(8).contains(text))
            ;
    }

    protected static Object field(Object owner, String name) throws Exception {
        // Looks only at the runtime class: a field declared in a superclass is not found and
        // throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    /** The roster row holding this contact name or group label, or -1. */
    protected static int rosterRow(String name) {
        try {
            // Walks from row 0 until getEntry throws past the last row. Type 1 rows are matched by
            // contact name and type 0 rows by group label; the first match wins.
            for (int i = 0; ; i++) {
                ItemHolder item = ContactList3.getEntry(i);
                if (item.getType() == 1 && name.equals(item.getContact().name)
                        || item.getType() == 0 && name.equals(item.getGroup().name))
                    return i;
            }
        } catch (ArrayIndexOutOfBoundsException end) {
            return -1;
        }
    }

    /** Moves the roster focus to this row by the Up and Down keys. */
    protected void focusRow(String name) throws Exception {
        int target = waitFor("the roster row " + name, () -> rosterRow(name) >= 0 ? rosterRow(name) : null);
        // At most 40 key presses. The final wait looks the row up again, since the roster can move
        // meanwhile.
        for (int i = 0; i < 40 && ContactList3.getSelectedIndex() != target; i++)
            key(ContactList3.getSelectedIndex() < target ? -2 : -1);
        waitFor("focus on " + name, () -> ContactList3.getSelectedIndex() == rosterRow(name));
    }
}
