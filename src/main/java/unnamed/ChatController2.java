/*
 * Keeps the list of open chat tabs and draws the tab strip across the top of the screen. Incoming
 * messages and presence changes are routed by addMessage and updatePresence to a matching
 * ChatPanel, or a new panel is appended. A tab that is not focused is flagged pending, and the
 * owner canvas is told to blink. selected, firstVisible and lastVisible are indexes into items,
 * with -1 standing for the Contacts tab. The methods here that change them lock this, and those
 * that walk items also lock items inside it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ChatController2 {
    /**
     * ChatPanel tabs in display order; selected, firstVisible and lastVisible hold indexes into
     * this list.
     */
    private Vector items; 
    
    /**
     * Left end of the window of tabs shown in the strip; -1 is the Contacts tab. setSelected and
     * addOrUpdateContact set the two ends one apart, so the strip normally shows two tabs.
     */
    private int firstVisible = -1;
    
    /**
     * Right end of the visible window; paint draws a right arrow when tabs lie past it.
     */
    private int lastVisible = -1;

    /**
     * Canvas that holds the blink state (blinkOn, blinkCount, blinking), screenState and the
     * display used for alert sounds.
     */
    private MainCanvas2 owner;

    /**
     * Looked up by contact id when a message arrives for a contact that has no open tab.
     */
    private ContactList4 roster;

    /**
     * Index of the focused tab, or -1 when the Contacts tab is focused; the focused tab is drawn
     * on top in bold, and incoming messages never flag it pending.
     */
    public int selected = -1;

    /**
     * Strip width in pixels, copied from MainCanvas2.screenWidth; each tab is (width - 12) / 2
     * wide.
     */
    public static int width;

    /**
     * Strip height, copied from MainCanvas2.menuTop; it sets both the tab height and the
     * horizontal span of each tab's slanted left edge.
     */
    public static int height;

    /**
     * Starts with no tabs, with the window at -1, -1 and selected at -1.
     */
    public ChatController2(MainCanvas2 owner, ContactList4 roster) {
        this.owner = owner;
        this.roster = roster;
        this.items = new Vector();
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for any index outside items, including -1.
     */
    public final ChatPanel getItem(int index) {
        return (ChatPanel)this.items.elementAt(index);
    }

    /**
     * Routes an incoming message to an existing tab or opens a new one. chatType 2 or 3 means a
     * group or titled chat matched by title; otherwise kind picks which panel field is compared
     * against caption.
     */
    public final void addMessage(int messageType, int id, String message, int kind, String caption, String preview, int chatType, String title) {
        // Both locks are taken in the order this, then items, the same order used by the other
        // methods here that take both.
        synchronized (this) {
            synchronized (this.items) {
                int index = -1;
                for (int i = 0; i < this.items.size(); i++) {
                    ChatPanel item2 = (ChatPanel)this.items.elementAt(i);
                    // Only the first match wins. With a null caption, only a title match for
                    // chatType 2 or 3 can find a tab.
                    if (caption != null && kind == 1 && item2.getMigName() != null && item2.getMigName().equals(caption)) {
                        index = i;
                        break;
                    } else if (caption != null && kind == 4 && item2.getMsnName() != null && item2.getMsnName().equals(caption)) {
                        index = i;
                        break;
                    } else if (caption != null && kind == 6 && item2.getYahooName() != null && item2.getYahooName().equals(caption)) {
                        index = i;
                        break;
                    } else if (caption != null && kind == 5 && item2.getAimName() != null && item2.getAimName().equals(caption)) {
                        index = i;
                        break;
                    } else if ((chatType == 3 || chatType == 2) && item2.title != null && item2.title.equals(title)) {
                        index = i;
                        break;
                    }
                }

                // For an existing group or titled chat, a message whose sender equals the chat
                // title becomes type 3, and a group chat shows it as from "Group Chat"; for
                // example, chatType 2 with title "T" and preview "T" gives type 3 from "Group
                // Chat". A one-to-one tab labels the sender with the panel caption, falling back
                // to preview when the caption is null.
                if (index != -1) {
                    if (chatType == 3 || chatType == 2) {
                        if (title.equals(preview)) {
                            messageType = 3;
                        }

                        ((ChatPanel)this.items.elementAt(index)).addMessage(messageType, chatType == 2 && messageType == 3 ? "Group Chat" : preview, message.trim());
                    } else {
                        ((ChatPanel)this.items.elementAt(index)).addMessage(messageType, ((ChatPanel)this.items.elementAt(index)).getCaption() != null ? ((ChatPanel)this.items.elementAt(index)).getCaption() : preview, message.trim());
                    }
                } else {
                    // No tab matched, so one is created. A one-to-one chat gets the roster contact
                    // for a known id, or a Contact2 built from caption when id is -1; group and
                    // titled chats get no contact, only the title.
                    ChatPanel item;
                    if (chatType != 3 && chatType != 2) {
                        if (id != -1) {
                            // The id must be known to the roster; an unknown id gives an index
                            // that itemAt is handed unchecked.
                            item = new ChatPanel(ContactList4.itemAt(this.roster.indexOfContact(id)).asContact(), kind, null, chatType);
                        } else {
                            Contact2 contact;
                            (contact = new Contact2(caption, -1, -1, 0)).setField(57, caption);
                            item = new ChatPanel(contact, kind, null, chatType);
                        }
                    } else {
                        item = new ChatPanel(null, kind, title, chatType);
                        if (title.equals(preview)) {
                            messageType = 3;
                        }
                    }

                    // The new tab is appended, so its index is always size - 1.
                    this.items.addElement(item);
                    index = this.items.size() - 1;
                    // When both window ends are equal, as in the starting -1, -1, the window
                    // widens to take in the new tab; the first message therefore opens the strip
                    // as Contacts plus tab 0.
                    if (this.lastVisible == this.firstVisible) {
                        this.lastVisible = index;
                    }

                    ((ChatPanel)this.items.elementAt(index)).addMessage(messageType, item.getCaption() != null ? item.getCaption() : (messageType == 3 && item.chatType == 2 ? "Group Chat" : preview), message.trim());
                    // chatType 3 chats take focus at once and switch to the chat page.
                    if (chatType == 3) {
                        this.setSelected(index);
                        MainCanvas2.currentPage = 6;
                    }
                }

                // Any tab other than the focused one is flagged pending; the !pending test keeps
                // startBlink from being called again for a tab that is already flagged.
                if (this.selected != index && !((ChatPanel)this.items.elementAt(index)).pending) {
                    ((ChatPanel)this.items.elementAt(index)).pending = true;
                    this.owner.startBlink();
                }
            }

            // When setting 2 equals 1, the INFO alert sound plays for every routed message,
            // whether or not its tab is focused. The sound plays after the items lock is released
            // but while this is still locked.
            if (MainCanvas2.readSetting(2) == 1) {
                AlertType.INFO.playSound(this.owner.display.getDisplay());
            }
        }
    }

    /**
     * Opens or refreshes the tab for a contact, matched by mig name against getMigName or MSN name
     * against getMsnName, then jumps to the chat page.
     */
    public final void addOrUpdateContact(Contact2 item, int network, int chatType) {
        synchronized (this) {
            synchronized (this.items) {
                int index = -1;

                // Matches on mig name or MSN name, ignoring network and chatType. A matched panel
                // has its contact replaced by item, so later reads see the new details.
                for (int i = 0; i < this.items.size(); i++) {
                    if (((ChatPanel)this.items.elementAt(i)).getMigName() != null && ((ChatPanel)this.items.elementAt(i)).getMigName().equals(item.migName) || ((ChatPanel)this.items.elementAt(i)).getMsnName() != null && ((ChatPanel)this.items.elementAt(i)).getMsnName().equals(item.msnName)) {
                        ((ChatPanel)this.items.elementAt(i)).contact = item;
                        index = i;
                        break;
                    }
                }

                // Found: the network is switched and setSelected focuses the tab, moving the
                // window to index - 1 .. index.
                if (index != -1) {
                    ((ChatPanel)this.items.elementAt(index)).network = network;
                    this.setSelected(index);
                    // Selecting a pending tab clears it and lowers the blink count; blinking
                    // stops only when that count reaches zero.
                    if (((ChatPanel)this.items.elementAt(index)).pending) {
                        ((ChatPanel)this.items.elementAt(index)).pending = false;
                        --this.owner.blinkCount;
                        if (this.owner.blinkCount <= 0) {
                            this.owner.blinking = false;
                        }
                    }
                } else {
                    // Not found: the panel is appended and the last two tabs are shown, with the
                    // new one focused. For example, appending to two tabs gives size 3, so
                    // firstVisible is 1, lastVisible 2 and selected 2; with a single tab,
                    // firstVisible is -1, the Contacts tab. No pending flag is set on this path.
                    ChatPanel panel = new ChatPanel(item, network, null, chatType);
                    this.items.addElement(panel);
                    this.firstVisible = this.items.size() - 2;
                    this.lastVisible = this.items.size() - 1;
                    this.selected = this.lastVisible;
                }
            }

            // Both paths reset screenState and switch to page 6, outside the items lock.
            this.owner.screenState = 0;
            MainCanvas2.currentPage = 6;
        }
    }

    public final void removeSelected() {
        synchronized (this) {
            synchronized (this.items) {
                // selected must be a valid index. The tabs after it shift one place left, so the
                // same index now names the next tab.
                this.items.removeElementAt(this.selected);
                if (this.selected != -1) {
                    // Example: tabs A, B with window 0..1 and B focused; after removal the size is
                    // 1 and lastVisible 1 is past the end, so selected, lastVisible and
                    // firstVisible drop to 0, 0, -1. If lastVisible still fits, nothing moves and
                    // the next tab takes the focused slot.
                    if (this.selected == this.lastVisible) {
                        // the last visible tab is gone: scroll the visible range back
                        if ((this.items.size() <= 0 || this.lastVisible != 0) && this.lastVisible > this.items.size() - 1) {
                            // Removing the only tab (window -1..0): firstVisible is already -1, so
                            // only selected and lastVisible drop, leaving -1, -1, -1.
                            if (this.items.size() == 0 && this.lastVisible == 0) {
                                --this.selected;
                                --this.lastVisible;
                            } else {
                                --this.selected;
                                --this.lastVisible;
                                --this.firstVisible;
                            }
                        }
                    } else if (this.selected == this.firstVisible) {
                        // The focused tab was the left end, so the window and the focus both shift
                        // one place left. For example, A, B, C with window 1..2 and B focused
                        // becomes A, C with window 0..1 and A focused.
                        --this.selected;
                        --this.firstVisible;
                        --this.lastVisible;
                    }
                }
            }

            // With nothing left focused the page becomes 10 instead of 6.
            MainCanvas2.currentPage = this.selected == -1 ? 10 : 6;
        }
    }

    public final void moveSelection(int dir) {
        synchronized (this) {
            // dir 1 moves the focus left, down to -1 (the Contacts tab); dir 2 moves it right, up
            // to the last tab. The window scrolls by one only when the focus leaves it, so its
            // width is kept. Any other dir moves nothing but still runs the page and pending
            // update below.
            if (dir == 1) {
                if (this.selected > -1) {
                    --this.selected;
                    if (this.selected < this.firstVisible) {
                        --this.firstVisible;
                        --this.lastVisible;
                    }
                }
            } else if (dir == 2 && this.selected < this.items.size() - 1) {
                ++this.selected;
                if (this.selected > this.lastVisible) {
                    ++this.firstVisible;
                    ++this.lastVisible;
                }
            }

            if (this.selected == -1) {
                MainCanvas2.currentPage = 10;
            } else {
                // Landing on a pending tab clears its flag and calls stopBlink.
                if (((ChatPanel)this.items.elementAt(this.selected)).pending) {
                    ((ChatPanel)this.items.elementAt(this.selected)).pending = false;
                    this.owner.stopBlink();
                }

                MainCanvas2.currentPage = 6;
            }

        }
    }

    /**
     * Draws one tab with its left edge at x and returns its width, (width - 12) / 2. For example,
     * width 176 and height 20 give 82 pixels, with a 45-degree left edge that spans height pixels.
     * An index of -1 draws the Contacts tab.
     */
    private int drawTab(int x, int index, boolean selected, Graphics g) {
        int itemWidth = (width - 12) / 2;
        g.setColor(59, 97, 156);
        g.drawLine(x, height - 1, x + height - 1, 0);
        g.drawLine(x + height - 1, 0, x + itemWidth, 0);
        g.drawLine(x + itemWidth, 0, x + itemWidth, height - 1);
        g.setColor(255, 255, 255);
        g.drawLine(x + 2, height - 2, x + height - 1, 1);
        g.drawLine(x + height - 1, 1, x + itemWidth - 1, 1);
        g.drawLine(x + itemWidth - 1, 2, x + itemWidth - 1, selected ? height - 1 : height - 2);

        int row;
        int[] colors;
        // Fills rows 2 .. height - 2 with a vertical gradient, and each row starts at x + height +
        // 1 - row so the fill follows the slanted edge. Pending tabs are orange only while
        // owner.blinkOn is true, so they flash between orange and the plain pale gradient.
        for (row = 2; row <= height - 2; ++row) {
            if (selected) {
                colors = interpolateColor(213, 230, 251, 142, 179, 231, row, 3, height - 1);
            } else if (index != -1 && index < this.items.size() && ((ChatPanel)this.items.elementAt(index)).pending && this.owner.blinkOn) {
                colors = interpolateColor(245, 194, 88, 255, 128, 0, row, 3, height - 2);
            } else {
                colors = interpolateColor(228, 238, 252, 192, 216, 249, row, 3, height - 2);
            }

            g.setColor(colors[0], colors[1], colors[2]);
            g.drawLine(x + height + 1 - row, row, x + itemWidth - 2, row);
        }

        // The focused tab's bottom row is redrawn in its gradient end color over the dark rule
        // that paint draws at height - 1, so the tab looks joined to the area below it.
        if (selected) {
            g.setColor(142, 179, 231);
            g.drawLine(x + 2, height - 1, x + itemWidth - 1, height - 1);
            g.setColor(255, 255, 255);
            g.drawLine(x + 1, height - 1, x + 1, height - 1);
            g.drawLine(x + itemWidth - 1, height - 1, x + itemWidth - 1, height - 1);
        }

        // Font.getFont(FACE_PROPORTIONAL, style, SIZE_SMALL) asks for a proportional small font,
        // bold only for the selected tab.
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The label is "Contacts" for index -1, "Group Chat" for chatType 2, the title for
        // chatType 3, and the panel caption otherwise.
        String label = "Contacts";
        if (index != -1) {
            if (((ChatPanel)this.items.elementAt(index)).chatType == 2) {
                label = "Group Chat";
            } else if (((ChatPanel)this.items.elementAt(index)).chatType == 3) {
                label = ((ChatPanel)this.items.elementAt(index)).title;
            } else {
                label = ((ChatPanel)this.items.elementAt(index)).getCaption();
            }
        }

        // The label is cut to fit the width to the right of the slant, centered in that space and
        // placed 2 pixels from the top.
        label = MainCanvas2.truncateText(label, itemWidth - height, g);
        g.setColor(0, 0, 0);
        g.drawString(label, x + height + (itemWidth - height) / 2 - g.getFont().stringWidth(label) / 2, 2, Graphics.TOP | Graphics.LEFT);
        return itemWidth;
    }

    /**
     * Lays out the tabs from right to left, so each tab overlaps its neighbour by height / 2.
     */
    private void paintTabs(Graphics g) {
        int x = 8;
        int selectedX = 8;
        int index = this.firstVisible;

        int tab;
        // x is first advanced to the rightmost visible tab, one step of (width - 12) / 2 - height
        // / 2 per tab. For example, width 176, height 20 and window 0..1 put tab 1 at 8 + 72 = 80
        // and tab 0 at 8.
        for (tab = this.lastVisible; index < tab; ++index) {
            x += (width - 12) / 2 - height / 2;
        }

        // draw from right to left, the selected tab last so it lies on top
        for (tab = this.lastVisible; tab >= this.firstVisible; --tab) {
            if (tab != this.selected) {
                x -= this.drawTab(x, tab, false, g) - height / 2;
            } else {
                // The focused tab is skipped here, but its slot still uses up a step, so the tabs
                // to its left keep their places.
                selectedX = x;
                x -= (width - 12) / 2 - height / 2;
            }
        }

        // With no tabs, -1 is passed, so the focused slot shows the Contacts tab.
        this.drawTab(selectedX, this.items.size() == 0 ? -1 : this.selected, true, g);
    }

    public final void paint(Graphics g) {
        synchronized (this) {
            synchronized (this.items) {
                int y = 0;

                // Background gradient over rows 0 .. height - 2, followed by a dark rule on row
                // height - 1.
                for (int[] colors = null; y < height - 1; ++y) {
                    colors = interpolateColor(197, 218, 247, 243, 248, 254, y, 0, height - 2);
                    g.setColor(colors[0], colors[1], colors[2]);
                    g.drawLine(0, y, width, y);
                }

                y = height;
                g.setColor(59, 97, 156);
                g.drawLine(0, y - 1, width, y - 1);

                int index;
                boolean hasPending;
                int arrowY;
                // A left arrow appears when tabs 0 .. firstVisible - 1 are hidden. If any of those
                // tabs is pending, the arrow is drawn filled orange only while blinkOn is true, so
                // it flashes; otherwise it is a steady black outline.
                if (this.firstVisible > -1) {
                    hasPending = false;

                    for (index = 0; index < this.firstVisible; ++index) {
                        if (((ChatPanel)this.items.elementAt(index)).pending) {
                            hasPending = true;
                            break;
                        }
                    }

                    arrowY = height / 2 + 3;
                    if (hasPending) {
                        if (this.owner.blinkOn) {
                            g.setColor(0, 0, 0);
                            g.drawLine(1, arrowY - 4, 5, arrowY - 8);
                            g.drawLine(5, arrowY - 8, 5, arrowY);
                            g.drawLine(5, arrowY, 1, arrowY - 4);
                            g.setColor(255, 128, 0);
                            g.drawLine(2, arrowY - 4, 2, arrowY - 4);
                            g.drawLine(3, arrowY - 5, 3, arrowY - 3);
                            g.drawLine(4, arrowY - 6, 4, arrowY - 2);
                        }
                    } else {
                        g.setColor(0, 0, 0);
                        g.drawLine(1, arrowY - 4, 5, arrowY - 8);
                        g.drawLine(5, arrowY - 8, 5, arrowY);
                        g.drawLine(5, arrowY, 1, arrowY - 4);
                    }
                }

                // The right arrow mirrors the left one for tabs after lastVisible and is drawn
                // against the right screen edge.
                if (this.lastVisible < this.items.size() - 1) {
                    hasPending = false;

                    for (index = this.items.size() - 1; index > this.lastVisible; --index) {
                        if (((ChatPanel)this.items.elementAt(index)).pending) {
                            hasPending = true;
                            break;
                        }
                    }

                    arrowY = height / 2 + 3;
                    if (hasPending) {
                        if (this.owner.blinkOn) {
                            g.setColor(0, 0, 0);
                            g.drawLine(width - 2, arrowY - 4, width - 6, arrowY - 8);
                            g.drawLine(width - 6, arrowY - 8, width - 6, arrowY);
                            g.drawLine(width - 6, arrowY, width - 2, arrowY - 4);
                            g.setColor(255, 128, 0);
                            g.drawLine(width - 5, arrowY - 6, width - 5, arrowY - 2);
                            g.drawLine(width - 4, arrowY - 5, width - 4, arrowY - 3);
                            g.drawLine(width - 3, arrowY - 4, width - 3, arrowY - 4);
                        }
                    } else {
                        g.setColor(0, 0, 0);
                        g.drawLine(width - 2, arrowY - 4, width - 6, arrowY - 8);
                        g.drawLine(width - 6, arrowY - 8, width - 6, arrowY);
                        g.drawLine(width - 6, arrowY, width - 2, arrowY - 4);
                    }
                }

                // Tabs are drawn last so the focused tab can paint over the bottom rule.
                this.paintTabs(g);
            }

        }
    }

    /**
     * Turns a tab into a group chat named title: matched by getMigName equal to username, or the
     * selected tab when username is null. The contact link is dropped.
     */
    public final void toGroupChat(String title, String username) {
        synchronized (this) {
            int index = -1;
            if (username != null) {
                for (int i = 0; i < this.items.size(); ++i) {
                    if (username.equals(((ChatPanel)this.items.elementAt(i)).getMigName())) {
                        index = i;
                        break;
                    }
                }
            } else {
                // When username is null and nothing is focused (selected -1), no tab changes.
                index = this.selected;
            }

            // Once chatType is 2, drawTab labels the tab "Group Chat" and addMessage matches it by
            // title instead of by contact name.
            if (index != -1) {
                ChatPanel panel = (ChatPanel)this.items.elementAt(index);
                panel.title = title;
                panel.contact = null;
                panel.chatType = 2;
            }

        }
    }

    /**
     * Puts the focused tab at the right end of the window: index 3 gives window 2..3, and index 0
     * gives -1..0 with the Contacts tab on the left. Index -1 shows the Contacts tab alone, or
     * with tab 0 beside it if any tabs exist. Pending flags and the page are left unchanged.
     */
    public final void setSelected(int index) {
        synchronized (this) {
            this.selected = index;
            if (index != -1) {
                index = this.selected - 1;
                this.firstVisible = index;
                this.lastVisible = this.selected;
            } else {
                this.firstVisible = -1;
                this.lastVisible = this.items.size() > 0 ? this.selected + 1 : -1;
            }

        }
    }

    /**
     * Blends linearly from the first color at pos == min to the second at pos == max, and integer
     * division truncates the result. For example, red 213 to 142 over rows 3..19 gives 213 at row
     * 3 and (142*8 + 213*8)/16 = 177 at row 11. max must differ from min.
     */
    public static int[] interpolateColor(int r1, int g1, int b1, int r2, int g2, int b2, int pos, int min, int max) {
        return new int[]{(r2 * (pos - min) + r1 * (max - pos)) / (max - min), (g2 * (pos - min) + g1 * (max - pos)) / (max - min),
                (b2 * (pos - min) + b1 * (max - pos)) / (max - min)};
    }

    /**
     * Posts an "Info" line when a contact's presence changes: 1 online, 3 busy, 4 away, anything
     * else offline. getStatus holds the last known presence. Tabs with id -1 never match.
     */
    public final synchronized void updatePresence(int id, int presence) {
        synchronized (this.items) {
            int index = -1;

            // Takes the first tab whose id equals id.
            for (int i = 0; i < this.items.size(); ++i) {
                if (((ChatPanel)this.items.elementAt(i)).getId() != -1 && ((ChatPanel)this.items.elementAt(i)).getId() == id) {
                    index = i;
                    break;
                }
            }

            // A line is posted only when the presence has changed. For example, presence 4 on a
            // tab captioned X adds "X is away" as type 3 from "Info"; a null caption prints as
            // "null".
            if (index != -1 && ((ChatPanel)this.items.elementAt(index)).getStatus() != presence) {
                ((ChatPanel)this.items.elementAt(index)).addMessage(3, "Info", (new StringBuffer(String.valueOf(((ChatPanel)this.items.elementAt(index)).getCaption()))).append(presence == 1 ? " is online" : (presence == 3 ? " is busy" : (presence == 4 ? " is away" : " is offline"))).toString().trim());
                // Same pending rule as addMessage: the focused tab is never flagged, and a tab
                // already flagged does not trigger startBlink again.
                if (this.selected != index && !((ChatPanel)this.items.elementAt(index)).pending) {
                    ((ChatPanel)this.items.elementAt(index)).pending = true;
                    this.owner.startBlink();
                }

                if (MainCanvas2.readSetting(2) == 1) {
                    AlertType.INFO.playSound(this.owner.display.getDisplay());
                }
            }

        }
    }
    
    static {
        // Copies the strip size from MainCanvas2, so those static values must be set before this
        // class loads.
        MultiME.classLoaded("p");
        width = MainCanvas2.screenWidth;
        height = MainCanvas2.menuTop;
    }
    
    /**
     * Repeats the static initializer, re-reading width and height so the size can be restored
     * after staticSuperCleaningRoutine.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("p");
        width = MainCanvas2.screenWidth;
        height = MainCanvas2.menuTop;
    }
    
    /**
     * Zeroes the strip size; staticClinitSuperClone must run again before the strip can be drawn
     * at a real size.
     */
    public static void staticSuperCleaningRoutine() {
        width = 0;
        height = 0;
    }
}
