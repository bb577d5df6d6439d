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

import com.projectgoth.Roshan.Main;

import gateway.Gateway;

/** Variant B's MIDlet on a phone, against the stand-in gateway on this machine. */
public abstract class MainSession {
    protected Gateway gateway;
    protected Main app;
    protected MainCanvas2 canvas;

    @Before
    public void startPhone() throws Exception {
        // Port 0 lets the gateway take a free port; tests reach it only through getPort.
        gateway = Gateway.start(0, accounts());
        Phone.wipe();
        startApp();
    }

    /** The gateway's accounts; a test that needs another one adds it here. */
    protected String[] accounts() {
        // Each entry starts with username and password; alice's last field is her balance, which
        // the transfer test takes from 12.34 to 10.34.
        return new String[] { "alice:secret:0411000111:12.34", "bob:secret:0422000222", "carol:pw" };
    }

    /** Starts the MIDlet on the phone as it is now (a second call restarts it with its memory). */
    protected void startApp() throws Exception {
        app = (Main) Phone.start("com.projectgoth.Roshan.Main");
        canvas = waitFor("the canvas", () -> Phone.current() instanceof MainCanvas2 ? (MainCanvas2) Phone.current() : null);
    }

    @After
    public void stopGateway() {
        gateway.close();
    }

    /** Waits for this page with no popup over it. */
    protected void awaitPage(int page) throws Exception {
        // A page counts only with no popup (screenState 0) and the canvas on screen, so a box over
        // the page does not pass.
        waitFor("page " + page + " (now " + MainCanvas2.currentPage + ", popup " + canvas.screenState + ")",
                () -> MainCanvas2.currentPage == page && canvas.screenState == 0 && Phone.current() == canvas);
    }

    /** Waits for the popup of this screenState and returns it. */
    protected Menu awaitMenu(int screenState) throws Exception {
        waitFor("popup " + screenState + " (now " + canvas.screenState + ")", () -> canvas.screenState == screenState && menu() != null);
        return menu();
    }

    /** Waits for a box of this screenState (20 info, 21 error, 22 confirm) and returns its text. */
    protected String awaitBox(int screenState) throws Exception {
        return text(awaitMenu(screenState));
    }

    /** The form painted for the current page, once paint has built it. */
    protected FormScreen2 form() throws Exception {
        return waitFor("the form of page " + MainCanvas2.currentPage, () -> {
            // currentForm is used only if it belongs to this page, else infoForm is tried; a form
            // left from an earlier page is never returned.
            FormScreen2 form = canvas.currentForm != null && canvas.currentForm.formId == MainCanvas2.currentPage
                    ? canvas.currentForm : canvas.infoForm;
            return Phone.current() == canvas && form != null && form.formId == MainCanvas2.currentPage ? form : null;
        });
    }

    /** The item with this label, or else the first whose label ends in " " + label. */
    private static int indexOf(FormScreen2 form, String label) {
        // An exact label wins over a suffix match anywhere on the form; the suffix needs a space
        // before it, so "Username" finds "Enter Username".
        for (int i = 0; i < form.size(); i++)
            if (label.equals(form.getLabel(i)))
                return i;
        for (int i = 0; i < form.size(); i++)
            if (form.getLabel(i) != null && form.getLabel(i).endsWith(" " + label))
                return i;
        // With no match focus cannot reach the target and only stops at its press limit.
        return -1;
    }

    /** Moves the focus on the form to the item with this label. */
    protected void focus(String label) throws Exception {
        FormScreen2 form = form();
        int target = indexOf(form, label);
        // At most size presses: -2 moves forward and -1 back. The waitFor below covers presses
        // still being handled.
        for (int i = 0; i < form.size() && form.focusIndex != target; i++)
            key(form.focusIndex < target ? -2 : -1);
        waitFor("focus on " + label, () -> form.focusIndex == target);
    }

    protected void fill(String label, String text) throws Exception {
        focus(label);
        soft("Edit");
        enter(text);
    }

    protected void press(String button) throws Exception {
        focus(button);
        soft("Continue");
    }

    /** The value of the form item with this label. */
    protected String value(String label) throws Exception {
        FormScreen2 form = form();
        return form.getValue(indexOf(form, label));
    }

    /** Page 42, Manual: page 13 with this machine's gateway, pinged, then the login form. */
    protected void connectManually() throws Exception {
        awaitPage(42);
        press("Manual");
        awaitPage(13);
        fill("Server", "127.0.0.1");
        fill("Port", String.valueOf(gateway.getPort()));
        press("Connect");
        awaitPage(15);
    }

    protected void signIn(String username, String password) throws Exception {
        fill("Username", username);
        fill("Password", password);
        press("Login");
    }

    /** Connects, signs in as alice and waits for the roster. */
    protected void signedIn() throws Exception {
        connectManually();
        signIn("alice", "secret");
        awaitPage(10);
        // Both fields are read by reflection; a true keepAlive is taken as the roster having
        // loaded.
        Field connection = MainCanvas2.class.getDeclaredField("connection");
        Field keepAlive = ProtocolThread.class.getDeclaredField("keepAlive");
        connection.setAccessible(true);
        keepAlive.setAccessible(true);
        waitFor("the roster loaded", () -> keepAlive.getBoolean(connection.get(canvas)));
    }

    /** Has alice and the other user each in the other's contact list; returns the other user, signed in. */
    protected Peer friend(String username, String password) throws Exception {
        // alice's peer is closed before the app signs in, as a second sign-in as alice ends the
        // earlier session.
        Peer alice = new Peer(gateway.getPort(), "alice", "secret");
        alice.request(Peer.packet(405, 12, username), 402);
        alice.close();
        Peer other = new Peer(gateway.getPort(), username, password);
        other.request(Peer.packet(413, 1, "alice", 2, (byte) 1), 402);
        // The caller must close the returned peer.
        return other;
    }

    /** Waits until the other user is told this presence of alice (404). */
    protected static void awaitPresence(Peer peer, int presence) throws Exception {
        // 404 packets with another presence are dropped; each await fails after ten seconds with
        // none.
        while (peer.await(404).getByte(2).intValue() != presence)
            ;
    }

    /** Waits until the other user receives a message (500) with this text. */
    protected static Packet2 awaitMessage(Peer peer, String text) throws Exception {
        Packet2 message;
        while (!text.equals((message = peer.await(500)).getString(8)))
            ;
        return message;
    }

    /** Opens the private chat with this contact from the roster and returns its tab. */
    protected ChatPanel openChat(String name) throws Exception {
        select(name);
        key(-5);
        awaitPage(6);
        return tab();
    }

    /** Creates a chat room from the roster's rooms row, then joins it from the recent list; returns its tab. */
    protected ChatPanel joinNewRoom(String name) throws Exception {
        awaitPage(10);
        // '1' selects row 0, the rooms row, and -5 opens its popup.
        key('1');
        key(-5);
        choose("Create Room");
        awaitPage(11);
        fill("Room Name", name);
        press("Create");
        Method recents = MainCanvas2.class.getDeclaredMethod("loadRecents");
        recents.setAccessible(true);
        // loadRecents is static, hence invoke(null); the recent list is opened only once it holds
        // the room.
        waitFor(name + " remembered", () -> String.valueOf(recents.invoke(null)).contains(name));
        awaitPage(10);
        key(-5);
        // The new room must be the first item of popup 7.
        waitFor(name + " in the recent rooms", () -> canvas.screenState == 7 && items(menu()).startsWith(name + "|"));
        choose(name);
        awaitPage(6);
        return tab();
    }

    /** The popup the canvas shows now, or null. */
    protected Menu menu() throws Exception {
        Method active = MainCanvas2.class.getDeclaredMethod("activeMenu");
        active.setAccessible(true);
        return (Menu) active.invoke(canvas);
    }

    /** Moves the selection of the open popup to this item and selects it with the soft key. */
    protected void choose(String item, String softKey) throws Exception {
        // Any popup is taken except in screenState 23.
        Menu menu = waitFor("a popup", () -> canvas.screenState != 23 ? menu() : null);
        int target = -1;
        // Scanning from the end, every exact label overwrites the pick, so the first exact match
        // wins; with none, the last label starting with item plus a space is taken.
        for (int i = menu.size() - 1; i >= 0; i--)
            if (item.equals(menu.getLabel(i)) || target == -1 && menu.getLabel(i) != null && menu.getLabel(i).startsWith(item + " "))
                target = i;
        if (target == -1)
            throw new AssertionError("no item " + item + " in " + menu.title);
        for (int i = 0; i < menu.size() && menu.selectedIndex != target; i++)
            key(menu.selectedIndex < target ? -2 : -1);
        soft(softKey);
    }

    protected void choose(String item) throws Exception {
        choose(item, "Select");
    }

    /** Opens the menu of the page (roster row or chat tab) and chooses this item. */
    protected void fromMenu(String item) throws Exception {
        soft("Menu");
        choose(item);
    }

    /** The index of the roster row of this contact or group, or -1. */
    protected static int row(String name) {
        // The end of the roster is found by itemAt throwing ArrayIndexOutOfBoundsException.
        for (int i = 0; ; i++) {
            ItemHolder2 row;
            try {
                row = ContactList4.itemAt(i);
            } catch (ArrayIndexOutOfBoundsException end) {
                return -1;
            }
            // Kind 1 is a contact row and kind 0 a group row.
            if (row.getKind() == 1 && name.equals(row.asContact().name) || row.getKind() == 0 && name.equals(row.asGroup().name))
                return i;
        }
    }

    /** The roster row of this contact, or null. */
    protected static Contact2 contact(String name) {
        int row = row(name);
        // The roster can change between row and itemAt.
        return row == -1 ? null : ContactList4.itemAt(row).asContact();
    }

    /** Moves the roster's selection to the row of this contact or group. */
    protected void select(String name) throws Exception {
        awaitPage(10);
        int target = waitFor("a row " + name, () -> row(name) == -1 ? null : row(name));
        // At most 50 presses, so a row further away is not reached.
        for (int i = 0; i < 50 && ContactList4.getSelectedIndex() != target; i++)
            key(ContactList4.getSelectedIndex() < target ? -2 : -1);
        waitFor(name + " selected", () -> ContactList4.getSelectedIndex() == target);
    }

    /** The chat tab shown now. */
    protected ChatPanel tab() {
        return canvas.chatTabs.getItem(canvas.chatTabs.selected);
    }

    /** The lines of a chat tab, each as its prefix (if any) and text. */
    protected static String lines(ChatPanel chat) throws Exception {
        Field field = ChatPanel.class.getDeclaredField("lines");
        field.setAccessible(true);
        Vector lines = (Vector) field.get(chat);
        StringBuffer text = new StringBuffer();
        synchronized (chat) {
            for (int i = 0; i < lines.size(); i++) {
                ChatLine2 line = (ChatLine2) lines.elementAt(i);
                // A line with a prefix starts a new message on a new line and a continuation is
                // joined with a space, e.g. "\nbob: short".
                text.append(line.prefix != null ? "\n" + line.prefix : " ").append(line.text);
            }
        }
        return text.toString();
    }

    /** Waits until the chat tab shows a line holding this text. */
    protected void awaitLine(ChatPanel chat, String text) throws Exception {
        waitFor("a line " + text, () -> lines(chat).contains(text));
    }

    /** The message a box shows, its lines joined by spaces. */
    protected static String text(Menu box) throws Exception {
        Field field = Menu.class.getDeclaredField("lines");
        field.setAccessible(true);
        Vector lines = (Vector) field.get(box);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.size(); i++)
            text.append(i > 0 ? " " : "").append(lines.elementAt(i));
        return text.toString();
    }

    /** The text a popup shows on the right of this item. */
    protected static String info(Menu menu, int index) throws Exception {
        Method item = Menu.class.getDeclaredMethod("item", int.class);
        item.setAccessible(true);
        // Element 3 of an item is the fourth argument given to addItem, e.g. "(1/25)".
        return (String) ((Object[]) item.invoke(menu, index))[3];
    }

    /** The labels of a popup's items, separated by "|". */
    protected static String items(Menu menu) {
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < menu.size(); i++)
            text.append(i > 0 ? "|" : "").append(menu.getLabel(i));
        return text.toString();
    }
}
