package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * Tab strip of open chats drawn in the header. items holds MessageRenderer objects;
 * firstVisible..lastVisible is the window of tabs on screen (normally two), and currentIndex is -1
 * when the fixed "Contacts" tab is active.
 */
public final class ChatController {
    /**
     * Tab index equals position in this Vector; removing a tab shifts every later tab one place
     * left.
     */
    private Vector items;

    private int firstVisible = -1;

    private int lastVisible = -1;

    private MainCanvas owner;

    private ContactList3 roster;

    public int currentIndex = -1;

    public static int width;

    public static int height;

    static {
        // Sizes are copied from MainCanvas when the class loads; staticClinitSuperClone repeats
        // this after staticSuperCleaningRoutine zeroes them.
        MultiME.classLoaded("bv");
        width = MainCanvas.canvasWidth;
        height = MainCanvas.contentTop;
    }

    public ChatController(MainCanvas owner, ContactList3 roster) {
        this.owner = owner;
        this.roster = roster;
        this.items = new Vector();
    }

    public final MessageRenderer getChat(int index) {
        return (MessageRenderer) this.items.elementAt(index);
    }

    /**
     * Routes a message to its tab or opens a new one. chatType 2 (group chat) and 3 (room) match
     * by room name; otherwise msgType picks which handle of the tab is compared with handle.
     */
    public final void deliverMessage(int colour, int contactId, String text, int msgType, String handle, String prefix, int chatType, String room) {
        // Both locks are taken in the order this, then items, as in every method here that holds
        // both.
        synchronized (this) {
            synchronized (this.items) {
                int index = -1;
                for (int i = 0; i < this.items.size(); i++) {
                    MessageRenderer chat = (MessageRenderer) this.items.elementAt(i);
                    // The first match wins. With a null handle, only a room-name match for
                    // chatType 2 or 3 can find a tab.
                    if (handle != null && msgType == 1 && chat.getUsername() != null && chat.getUsername().equals(handle)) {
                        index = i;
                        break;
                    } else if (handle != null && msgType == 4 && chat.getMsnUsername() != null && chat.getMsnUsername().equals(handle)) {
                        index = i;
                        break;
                    } else if (handle != null && msgType == 6 && chat.getYahooId() != null && chat.getYahooId().equals(handle)) {
                        index = i;
                        break;
                    } else if (handle != null && msgType == 5 && chat.getAimUsername() != null && chat.getAimUsername().equals(handle)) {
                        index = i;
                        break;
                    } else if ((chatType == 3 || chatType == 2) && chat.roomName != null && chat.roomName.equals(room)) {
                        index = i;
                        break;
                    }
                }

                if (index != -1) {
                    MessageRenderer chat = (MessageRenderer) this.items.elementAt(index);
                    if (chatType == 3 || chatType == 2) {
                        // A line sent in the room's own name is an info line (colour 3).
                        if (room.equals(prefix)) {
                            colour = 3;
                        }
                        // In a group chat (2), info lines show "Group Chat" as the sender; a room
                        // (3) keeps prefix.
                        chat.addMessage(colour, chatType == 2 && colour == 3 ? "Group Chat" : prefix, text.trim());
                    } else {
                        // A private tab labels lines with the contact's name when known, or with
                        // prefix.
                        chat.addMessage(colour, chat.getName() != null ? chat.getName() : prefix, text.trim());
                    }
                } else {
                    MessageRenderer chat;
                    if (chatType != 3 && chatType != 2) {
                        if (contactId != -1) {
                            // contactId must be in the roster; the index from indexOfContact is
                            // passed to getEntry unchanged.
                            chat = new MessageRenderer(ContactList3.getEntry(this.roster.indexOfContact(contactId)).getContact(), msgType, null, chatType);
                        } else {
                            // The sender is not in the roster, so a Profile is built from the
                            // handle alone, with field 57 also set to it.
                            Profile profile = new Profile(handle, -1, -1, 0);
                            profile.setField(57, handle);
                            chat = new MessageRenderer(profile, msgType, null, chatType);
                        }
                    } else {
                        chat = new MessageRenderer(null, msgType, room, chatType);
                        if (room.equals(prefix)) {
                            colour = 3;
                        }
                    }

                    this.items.addElement(chat);
                    index = this.items.size() - 1;
                    // Equal bounds mean the window shows at most one tab, so the new tab is
                    // pulled into view at the right.
                    if (this.lastVisible == this.firstVisible) {
                        this.lastVisible = index;
                    }

                    // The sender label falls back from the tab name to "Group Chat" (info line in
                    // a group chat) to prefix.
                    chat.addMessage(colour, chat.getName() != null ? chat.getName() : (colour == 3 && chat.chatType == 2 ? "Group Chat" : prefix), text.trim());
                    // Room messages take the focus at once.
                    if (chatType == 3) {
                        // The tab is selected before the page switches to 6, so the chat page
                        // opens on it.
                        this.setActiveChat(index);
                        MainCanvas.screenId = 6;
                    }
                }

                // This runs for both found and new tabs; markPending skips the tab on view.
                this.markPending(index);
            }
        }
    }

    /**
     * Opens or refreshes the tab of a contact, matched by username or MSN username, and shows the
     * chat page.
     */
    public final void openChat(Profile profile, int msgType, int chatType) {
        synchronized (this) {
            synchronized (this.items) {
                int index = -1;
                for (int i = 0; i < this.items.size(); i++) {
                    MessageRenderer chat = (MessageRenderer) this.items.elementAt(i);
                    // && binds tighter than ||: either the username pair or the MSN pair must
                    // match. The tab then takes the new profile.
                    if (chat.getUsername() != null && chat.getUsername().equals(profile.username) || chat.getMsnUsername() != null && chat.getMsnUsername().equals(profile.msnUsername)) {
                        chat.contact = profile;
                        index = i;
                        break;
                    }
                }

                if (index != -1) {
                    MessageRenderer chat = (MessageRenderer) this.items.elementAt(index);
                    chat.messageType = msgType;
                    this.setActiveChat(index);
                    if (chat.pending) {
                        chat.pending = false;
                        // Clearing a pending tab lowers busyCount; the blink stops only once
                        // busyCount reaches zero or less.
                        --this.owner.busyCount;
                        if (this.owner.busyCount <= 0) {
                            this.owner.blinkActive = false;
                        }
                    }
                } else {
                    this.items.addElement(new MessageRenderer(profile, msgType, null, chatType));
                    // The new tab becomes the right slot of a two-tab window. With one tab,
                    // firstVisible is -1, the Contacts tab.
                    this.firstVisible = this.items.size() - 2;
                    this.lastVisible = this.items.size() - 1;
                    this.currentIndex = this.lastVisible;
                }
            }

            // screenState is reset and the chat page is shown for found and new tabs alike.
            this.owner.screenState = 0;
            MainCanvas.screenId = 6;
        }
    }

    /**
     * Closes the selected tab and slides the window back where it ran past the end.
     */
    public final void closeChat() {
        synchronized (this) {
            synchronized (this.items) {
                this.items.removeElementAt(this.currentIndex);
                if (this.currentIndex == this.lastVisible) {
                    // The window slides only when the removed tab was the last in the list.
                    // Example: window 1..2 of tabs 0..2, tab 2 closed: window 0..1 and tab 1
                    // selected.
                    if ((this.items.size() <= 0 || this.lastVisible != 0) && this.lastVisible > this.items.size() - 1) {
                        // When the only tab 0 is closed, firstVisible stays -1 and the selection
                        // falls back to Contacts (-1).
                        if (this.items.size() != 0 || this.lastVisible != 0) {
                            --this.firstVisible;
                        }
                        --this.currentIndex;
                        --this.lastVisible;
                    }
                } else if (this.currentIndex == this.firstVisible) {
                    --this.currentIndex;
                    --this.firstVisible;
                    --this.lastVisible;
                }
            }

            // Page 10 is shown for the Contacts tab (-1), page 6 for a chat.
            MainCanvas.screenId = this.currentIndex == -1 ? 10 : 6;
        }
    }

    /**
     * dir 1 moves left, down to -1 (Contacts); dir 2 moves right up to the last tab.
     */
    public final void switchChat(int dir) {
        synchronized (this) {
            if (dir == 1) {
                if (this.currentIndex > -1) {
                    --this.currentIndex;
                    // When the selection leaves the window, the window slides one step with it.
                    if (this.currentIndex < this.firstVisible) {
                        --this.firstVisible;
                        --this.lastVisible;
                    }
                }
            } else if (dir == 2 && this.currentIndex < this.items.size() - 1) {
                ++this.currentIndex;
                if (this.currentIndex > this.lastVisible) {
                    ++this.firstVisible;
                    ++this.lastVisible;
                }
            }

            if (this.currentIndex == -1) {
                MainCanvas.screenId = 10;
            } else {
                // Viewing a pending tab clears its flag, and stopAnimation is called once for it.
                if (this.getChat(this.currentIndex).pending) {
                    this.getChat(this.currentIndex).pending = false;
                    this.owner.stopAnimation();
                }
                MainCanvas.screenId = 6;
            }
        }
    }

    /**
     * Selects a tab and puts it at the right of the window; -1 shows Contacts plus tab 0 if any.
     */
    public final void setActiveChat(int index) {
        synchronized (this) {
            this.currentIndex = index;
            if (index != -1) {
                // Index 0 gives firstVisible -1, so the Contacts tab sits at the left.
                this.firstVisible = index - 1;
                this.lastVisible = index;
            } else {
                this.firstVisible = -1;
                // With no tabs the window holds Contacts alone.
                this.lastVisible = this.items.size() > 0 ? 0 : -1;
            }
        }
    }

    /**
     * Turns a private tab into a group chat named name: the tab of user, or the selected tab when
     * user is null.
     */
    public final void convertToGroupChat(String name, String user) {
        synchronized (this) {
            int index = -1;
            if (user != null) {
                for (int i = 0; i < this.items.size(); i++) {
                    if (user.equals(this.getChat(i).getUsername())) {
                        index = i;
                        break;
                    }
                }
            } else {
                // With a null user and Contacts selected (-1), nothing is changed.
                index = this.currentIndex;
            }

            if (index != -1) {
                MessageRenderer chat = this.getChat(index);
                chat.roomName = name;
                // With the contact dropped, later group messages find this tab by roomName only.
                chat.contact = null;
                chat.chatType = 2;
            }
        }
    }

    /**
     * Adds an "Info" line to the tab of contactId when its presence changes: 1 online, 3 busy,
     * 4 away, anything else offline. Runs before the shared Profile takes the new presence.
     */
    public final synchronized void showPresenceChange(int contactId, int presence) {
        synchronized (this.items) {
            int index = -1;
            for (int i = 0; i < this.items.size(); i++) {
                // Tabs with contact id -1 never match.
                if (this.getChat(i).getContactId() != -1 && this.getChat(i).getContactId() == contactId) {
                    index = i;
                    break;
                }
            }

            // No line is added when the presence equals the one the tab already shows.
            if (index != -1 && this.getChat(index).getStatus() != presence) {
                MessageRenderer chat = this.getChat(index);
                chat.addMessage(3, "Info", (chat.getName() + (presence == 1 ? " is online" : presence == 3 ? " is busy" : presence == 4 ? " is away" : " is offline")).trim());
                this.markPending(index);
            }
        }
    }

    /**
     * Flags a tab that is not on view as pending (once, so the blinker is started once for it),
     * and plays the alert sound when setting 2 (Sound) is 1.
     */
    private void markPending(int index) {
        if (this.currentIndex != index && !this.getChat(index).pending) {
            this.getChat(index).pending = true;
            this.owner.startAnimation();
        }

        // The sound plays even when the tab is on view.
        if (MainCanvas.readSetting(2) == 1) {
            AlertType.INFO.playSound(this.owner.display.getDisplay());
        }
    }

    /**
     * Draws one slanted tab at x and returns its width, (width - 12) / 2. Index -1 draws the
     * Contacts tab.
     */
    private int drawTab(int x, int index, boolean selected, Graphics g) {
        // Two tabs fill the strip less a 12-pixel margin, e.g. width 176 gives (176 - 12) / 2 =
        // 82.
        int tabWidth = (width - 12) / 2;
        g.setColor(59, 97, 156);
        // The left edge rises one pixel per row over the full height, so the slant is height
        // pixels wide.
        g.drawLine(x, height - 1, x + height - 1, 0);
        g.drawLine(x + height - 1, 0, x + tabWidth, 0);
        g.drawLine(x + tabWidth, 0, x + tabWidth, height - 1);
        g.setColor(255, 255, 255);
        g.drawLine(x + 2, height - 2, x + height - 1, 1);
        g.drawLine(x + height - 1, 1, x + tabWidth - 1, 1);
        // A selected tab's right highlight runs to the bottom row, joining it to the content area.
        g.drawLine(x + tabWidth - 1, 2, x + tabWidth - 1, selected ? height - 1 : height - 2);

        int[] colors;
        // Gradient fill row by row, following the slanted edge; pending tabs flash orange.
        for (int row = 2; row <= height - 2; row++) {
            if (selected) {
                // The selected gradient ends at height - 1, a row lower than the others, because
                // it also covers the bottom row.
                colors = blend(213, 230, 251, 142, 179, 231, row, 3, height - 1);
            } else if (index != -1 && index < this.items.size() && this.getChat(index).pending && this.owner.blinkState) {
                colors = blend(245, 194, 88, 255, 128, 0, row, 3, height - 2);
            } else {
                colors = blend(228, 238, 252, 192, 216, 249, row, 3, height - 2);
            }
            g.setColor(colors[0], colors[1], colors[2]);
            // Each row starts one pixel further right as it goes up, following the slant.
            g.drawLine(x + height + 1 - row, row, x + tabWidth - 2, row);
        }

        if (selected) {
            g.setColor(142, 179, 231);
            g.drawLine(x + 2, height - 1, x + tabWidth - 1, height - 1);
            g.setColor(255, 255, 255);
            g.drawLine(x + 1, height - 1, x + 1, height - 1);
            g.drawLine(x + tabWidth - 1, height - 1, x + tabWidth - 1, height - 1);
        }

        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String label = "Contacts";
        if (index != -1) {
            MessageRenderer chat = this.getChat(index);
            label = chat.chatType == 2 ? "Group Chat" : chat.chatType == 3 ? chat.roomName : chat.getName();
        }
        // The label is clipped to the width right of the slant and centred there.
        label = MainCanvas.fitText(label, tabWidth - height, g);
        g.setColor(0, 0, 0);
        g.drawString(label, x + height + (tabWidth - height) / 2 - g.getFont().stringWidth(label) / 2, 2, Graphics.TOP | Graphics.LEFT);
        return tabWidth;
    }

    /**
     * Draws the header: background gradient, arrows for tabs hidden left or right (blinking
     * orange when one of them is pending), then the tabs from right to left, the selected last.
     */
    public final void paintHeader(Graphics g) {
        synchronized (this) {
            synchronized (this.items) {
                int[] colors;
                // The gradient covers rows 0 to height - 2; the border line takes row height - 1.
                for (int y = 0; y < height - 1; y++) {
                    colors = blend(197, 218, 247, 243, 248, 254, y, 0, height - 2);
                    g.setColor(colors[0], colors[1], colors[2]);
                    g.drawLine(0, y, width, y);
                }
                g.setColor(59, 97, 156);
                g.drawLine(0, height - 1, width, height - 1);

                // Tabs 0 to firstVisible - 1 are hidden on the left.
                if (this.firstVisible > -1) {
                    this.drawArrow(g, 0, this.firstVisible, 1);
                }
                if (this.lastVisible < this.items.size() - 1) {
                    this.drawArrow(g, this.lastVisible + 1, this.items.size(), width - 2);
                }

                // Tabs overlap by height / 2, e.g. width 176 and height 20 give 82 - 10 = 72.
                int step = (width - 12) / 2 - height / 2;
                // x starts at the rightmost visible slot: for a two-tab window, 8 + 72 = 80.
                int x = 8 + (this.lastVisible - this.firstVisible) * step;
                int selectedX = 8;
                // Drawn right to left so each tab covers the right edge of the one before; the
                // selected one is drawn last, on top.
                for (int tab = this.lastVisible; tab >= this.firstVisible; tab--) {
                    if (tab != this.currentIndex) {
                        this.drawTab(x, tab, false, g);
                    } else {
                        selectedX = x;
                    }
                    x -= step;
                }
                // With no tabs, the Contacts tab (-1) is drawn as the selected one.
                this.drawTab(selectedX, this.items.size() == 0 ? -1 : this.currentIndex, true, g);
            }
        }
    }

    /**
     * Arrow for the hidden tabs from..to-1, its tip at tipX (1 points left, width - 2 right).
     * When one of them is pending it is drawn filled orange, and only in the blink's on phase.
     */
    private void drawArrow(Graphics g, int from, int to, int tipX) {
        boolean pending = false;
        for (int i = from; i < to; i++) {
            if (this.getChat(i).pending) {
                pending = true;
                break;
            }
        }
        // A pending arrow is not drawn at all in the blink's off phase, so it flashes.
        if (pending && !this.owner.blinkState) {
            return;
        }
        // dir is 1 for the left arrow (pointing left, body to its right) and -1 for the right
        // arrow.
        int dir = tipX == 1 ? 1 : -1;
        int y = height / 2 + 3;
        g.setColor(0, 0, 0);
        g.drawLine(tipX, y - 4, tipX + 4 * dir, y - 8);
        g.drawLine(tipX + 4 * dir, y - 8, tipX + 4 * dir, y);
        g.drawLine(tipX + 4 * dir, y, tipX, y - 4);
        if (pending) {
            g.setColor(255, 128, 0);
            for (int k = 1; k <= 3; k++) {
                // The orange columns narrow toward the tip, from 1 pixel at k = 1 to 5 at k = 3.
                g.drawLine(tipX + k * dir, y - 3 - k, tipX + k * dir, y - 5 + k);
            }
        }
    }

    /**
     * Linear blend from colour 1 at pos == min to colour 2 at pos == max, per channel.
     */
    private static int[] blend(int r1, int g1, int b1, int r2, int g2, int b2, int pos, int min, int max) {
        // max must differ from min. Example: 0 to 100 across min 0, max 4 at pos 1 gives 25.
        return new int[]{(r2 * (pos - min) + r1 * (max - pos)) / (max - min), (g2 * (pos - min) + g1 * (max - pos)) / (max - min),
                (b2 * (pos - min) + b1 * (max - pos)) / (max - min)};
    }

    /**
     * Repeats the static initializer, so the sizes can be restored after
     * staticSuperCleaningRoutine.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bv");
        width = MainCanvas.canvasWidth;
        height = MainCanvas.contentTop;
    }

    /**
     * The sizes are zero after this until staticClinitSuperClone runs.
     */
    public static void staticSuperCleaningRoutine() {
        width = 0;
        height = 0;
    }
}
