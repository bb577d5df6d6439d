package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * Tab strip of open chat sessions shown in the header: firstVisible..lastVisible are the tab
 * indices on screen and selected is the highlighted one, with -1 standing for the fixed "Contacts"
 * tab. All mutators lock this, then the chats Vector, in that order.
 */
public final class ChatController3
{
    public ChatController3(MainCanvas3 chatscreen, ContactList contactlist)
    {
        firstVisible = -1;
        lastVisible = -1;
        selected = -1;
        screen = chatscreen;
        roster = contactlist;
        chats = new Vector();
    }

    public final ChatSession getChat(int i)
    {
        return (ChatSession)chats.elementAt(i);
    }

    /**
     * Matches by getId() and adds an "Info" line only when the session's status differs from the one
     * given, so repeating the same status adds nothing. An unknown id is ignored.
     */
    public final synchronized void setContactStatus(int contactId, int status)
    {
        synchronized(chats)
        {
            int k = -1;
            for(int l = 0; l < chats.size(); l++)
                if(((ChatSession)chats.elementAt(l)).getId() != -1 && ((ChatSession)chats.elementAt(l)).getId() == contactId)
                {
                    k = l;
                    break;
                }

            // status maps 1 to online, 3 to busy and 4 to away, and any other value reads as offline.
            if(k != -1 && ((ChatSession)chats.elementAt(k)).getStatus() != status)
            {
                ((ChatSession)chats.elementAt(k)).addMessage(3, "Info", (new StringBuffer(String.valueOf(((ChatSession)chats.elementAt(k)).getName()))).append(status != 1 ? status != 3 ? status != 4 ? " is offline" : " is away" : " is busy" : " is online").toString().trim());
                // Only a session that is neither selected nor already dirty is marked and counted,
                // so beginBusy() runs once per unread session and stays balanced with the
                // decrements done on read.
                if(selected != k && !((ChatSession)chats.elementAt(k)).dirty)
                {
                    ((ChatSession)chats.elementAt(k)).dirty = true;
                    screen.beginBusy();
                }
                if(MainCanvas3.loadSetting(2) == 1)
                    AlertType.INFO.playSound(screen.display.getDisplay());
            }
        }
    }

    /**
     * selected must be a valid index before the call, because removeElementAt(-1) throws before
     * the -1 check below is reached.
     */
    public final void removeSelected()
    {
        synchronized(this)
        {
            synchronized(chats)
            {
                chats.removeElementAt(selected);
                // When the removed tab sat at either edge of the window, the window shifts left by
                // one so it stays within the shorter Vector. Removing the only session leaves
                // selected at -1 with no visible tabs.
                if(selected != -1)
                    if(selected == lastVisible)
                    {
                        if((chats.size() <= 0 || lastVisible != 0) && lastVisible > chats.size() - 1)
                            if(chats.size() == 0 && lastVisible == 0)
                            {
                                selected--;
                                lastVisible--;
                            } else
                            {
                                selected--;
                                lastVisible--;
                                firstVisible--;
                            }
                    } else
                    if(selected == firstVisible)
                    {
                        selected--;
                        firstVisible--;
                        lastVisible--;
                    }
            }
            // A screen state of 10 is used while the "Contacts" tab is selected and 6 while a
            // session is selected, the same as in moveSelection.
            MainCanvas3.screenState = selected != -1 ? 6 : 10;
        }
    }

    /**
     * Finds an existing session by username (getUsername) or MSN id (getMsn). If found, it replaces its
     * ContactDetails, selects it and clears its unread mark; otherwise it appends a new session and
     * shows it as the rightmost visible tab.
     */
    public final void upsertContact(ContactDetails contact, int network, int chatType)
    {
        synchronized(this)
        {
            synchronized(chats)
            {
                int k = -1;
                for(int l = 0; l < chats.size(); l++)
                    if(((ChatSession)chats.elementAt(l)).getUsername() != null && ((ChatSession)chats.elementAt(l)).getUsername().equals(contact.username) || ((ChatSession)chats.elementAt(l)).getMsn() != null && ((ChatSession)chats.elementAt(l)).getMsn().equals(contact.msn))
                    {
                        ((ChatSession)chats.elementAt(l)).contact = contact;
                        k = l;
                        break;
                    }

                if(k != -1)
                {
                    ((ChatSession)chats.elementAt(k)).type = network;
                    setSelected(k);
                    if(((ChatSession)chats.elementAt(k)).dirty)
                    {
                        ((ChatSession)chats.elementAt(k)).dirty = false;
                        // Reverses the beginBusy() count taken when the session was marked dirty.
                        // busy is cleared once the count reaches zero.
                        screen.busyCount--;
                        if(screen.busyCount <= 0)
                            screen.busy = false;
                    }
                } else
                {
                    ChatSession chatsession = new ChatSession(contact, network, null, chatType);
                    chats.addElement(chatsession);
                    // The window shows only the new tab and the one before it. With one session
                    // this gives firstVisible -1, which is the "Contacts" tab.
                    firstVisible = chats.size() - 2;
                    lastVisible = chats.size() - 1;
                    selected = lastVisible;
                }
            }
            screen.menuState = 0;
            MainCanvas3.screenState = 6;
        }
    }

    /**
     * username == null targets the selected session, else the session whose getUsername() equals
     * username. The target's message is cleared and it is switched to level 2, which the tab shows
     * as "Group Chat".
     */
    public final void setGroupChat(String label, String username)
    {
        synchronized(this)
        {
            int i = -1;
            if(username != null)
            {
                for(int j = 0; j < chats.size(); j++)
                    if(username.equals(((ChatSession)chats.elementAt(j)).getUsername()))
                    {
                        i = j;
                        break;
                    }

            } else
            {
                i = selected;
            }
            if(i != -1)
            {
                ChatSession chatsession;
                (chatsession = (ChatSession)chats.elementAt(i)).label = label;
                chatsession.contact = null;
                chatsession.level = 2;
            }
        }
    }

    /**
     * network picks which session field handle is matched against (1 username, 4 msn, 6 yahoo,
     * 5 aim). For chatType 2 or 3, sessions are matched by label against room. The first match in
     * list order wins.
     */
    public final void receiveMessage(int colour, int contactId, String text, int network, String handle, String sender, int chatType, String room)
    {
        synchronized(this)
        {
            synchronized(chats)
            {
                int j1 = -1;
                Object obj = null;
                for(int i1 = 0; i1 < chats.size(); i1++)
                {
                    ChatSession chatsession = (ChatSession)chats.elementAt(i1);
                    if(handle != null && network == 1 && chatsession.getUsername() != null && chatsession.getUsername().equals(handle))
                    {
                        j1 = i1;
                        break;
                    }
                    if(handle != null && network == 4 && chatsession.getMsn() != null && chatsession.getMsn().equals(handle))
                    {
                        j1 = i1;
                        break;
                    }
                    if(handle != null && network == 6 && chatsession.getYahoo() != null && chatsession.getYahoo().equals(handle))
                    {
                        j1 = i1;
                        break;
                    }
                    if(handle != null && network == 5 && chatsession.getAim() != null && chatsession.getAim().equals(handle))
                    {
                        j1 = i1;
                        break;
                    }
                    if((chatType == 3 || chatType == 2) && chatsession.label != null && chatsession.label.equals(room))
                    {
                        j1 = i1;
                        break;
                    }
                }

                if(j1 != -1)
                {
                    if(chatType == 3 || chatType == 2)
                    {
                        // A message whose sender equals the room label is turned into kind 3,
                        // which is shown as "Group Chat" in level 2 rooms.
                        if(room.equals(sender))
                            colour = 3;
                        ((ChatSession)chats.elementAt(j1)).addMessage(colour, colour == 3 && chatType == 2 ? "Group Chat" : sender, text.trim());
                    } else
                    {
                        ((ChatSession)chats.elementAt(j1)).addMessage(colour, ((ChatSession)chats.elementAt(j1)).getName() != null ? ((ChatSession)chats.elementAt(j1)).getName() : sender, text.trim());
                    }
                } else
                {
                    if(chatType == 3 || chatType == 2)
                    {
                        obj = new ChatSession(null, network, room, chatType);
                        if(room.equals(sender))
                            colour = 3;
                    } else
                    if(contactId != -1)
                    {
                        // contactId names a roster contact, and its ContactItem supplies the ContactDetails for
                        // the new session.
                        ContactItem contactitem = ContactList.itemAt(roster.indexOfChat(contactId));
                        obj = new ChatSession(contactitem.getContactDetails(), network, null, chatType);
                    } else
                    {
                        ContactDetails contact;
                        (contact = new ContactDetails(handle, -1, -1, 0)).setAttribute(57, handle);
                        obj = new ChatSession(contact, network, null, chatType);
                    }
                    chats.addElement(obj);
                    j1 = chats.size() - 1;
                    // Widens the window to the new last tab only when the window currently spans a
                    // single tab, so a window already showing several tabs is not disturbed.
                    if(lastVisible == firstVisible)
                        lastVisible = j1;
                    ((ChatSession)chats.elementAt(j1)).addMessage(colour, ((ChatSession) (obj)).getName() != null ? ((ChatSession) (obj)).getName() : colour == 3 && ((ChatSession) (obj)).level == 2 ? "Group Chat" : sender, text.trim());
                    // Only chatType == 3 opens and focuses the new session. Other new sessions just get
                    // an unread mark.
                    if(chatType == 3)
                    {
                        setSelected(j1);
                        MainCanvas3.screenState = 6;
                    }
                }
                if(selected != j1 && !((ChatSession)chats.elementAt(j1)).dirty)
                {
                    ((ChatSession)chats.elementAt(j1)).dirty = true;
                    screen.beginBusy();
                }
            }
            if(MainCanvas3.loadSetting(2) == 1)
                AlertType.INFO.playSound(screen.display.getDisplay());
        }
    }

    public final void paint(Graphics g)
    {
        synchronized(this)
        {
            synchronized(chats)
            {
                // Vertical gradient over rows 0..height-2. The last row gets the dark border line
                // drawn below.
                for(int i = 0; i < height - 1; i++)
                {
                    int[] rgb = blendColor(197, 218, 247, 243, 248, 254, i, 0, height - 2);
                    g.setColor(rgb[0], rgb[1], rgb[2]);
                    g.drawLine(0, i, width, i);
                }

                g.setColor(59, 97, 156);
                g.drawLine(0, height - 1, width, height - 1);
                // A left arrow is drawn when tabs exist to the left. It blinks orange if any
                // hidden tab on that side is unread and is plain black otherwise.
                if(firstVisible > -1)
                {
                    boolean flag = false;
                    for(int j = 0; j < firstVisible; j++)
                    {
                        if(!((ChatSession)chats.elementAt(j)).dirty)
                            continue;
                        flag = true;
                        break;
                    }

                    int k = height / 2 + 3;
                    if(flag)
                    {
                        if(screen.blinkOn)
                        {
                            g.setColor(0, 0, 0);
                            g.drawLine(1, k - 4, 5, k - 8);
                            g.drawLine(5, k - 8, 5, k);
                            g.drawLine(5, k, 1, k - 4);
                            g.setColor(255, 128, 0);
                            g.drawLine(2, k - 4, 2, k - 4);
                            g.drawLine(3, k - 5, 3, k - 3);
                            g.drawLine(4, k - 6, 4, k - 2);
                        }
                    } else
                    {
                        g.setColor(0, 0, 0);
                        g.drawLine(1, k - 4, 5, k - 8);
                        g.drawLine(5, k - 8, 5, k);
                        g.drawLine(5, k, 1, k - 4);
                    }
                }
                boolean flag1 = false;
                // The right arrow works the same way for tabs beyond lastVisible.
                if(lastVisible < chats.size() - 1)
                {
                    for(int l = chats.size() - 1; l > lastVisible; l--)
                    {
                        if(!((ChatSession)chats.elementAt(l)).dirty)
                            continue;
                        flag1 = true;
                        break;
                    }

                    int l1 = height / 2 + 3;
                    if(flag1)
                    {
                        if(screen.blinkOn)
                        {
                            g.setColor(0, 0, 0);
                            g.drawLine(width - 2, l1 - 4, width - 6, l1 - 8);
                            g.drawLine(width - 6, l1 - 8, width - 6, l1);
                            g.drawLine(width - 6, l1, width - 2, l1 - 4);
                            g.setColor(255, 128, 0);
                            g.drawLine(width - 5, l1 - 6, width - 5, l1 - 2);
                            g.drawLine(width - 4, l1 - 5, width - 4, l1 - 3);
                            g.drawLine(width - 3, l1 - 4, width - 3, l1 - 4);
                        }
                    } else
                    {
                        g.setColor(0, 0, 0);
                        g.drawLine(width - 2, l1 - 4, width - 6, l1 - 8);
                        g.drawLine(width - 6, l1 - 8, width - 6, l1);
                        g.drawLine(width - 6, l1, width - 2, l1 - 4);
                    }
                }
                paintItems(g);
            }
        }
    }

    /**
     * Draws one tab with its left edge at x=i and returns the tab width (width-12)/2. For example,
     * with width 176 a tab is 82 px wide. j == -1 draws the "Contacts" tab. flag marks the
     * selected tab, which is drawn bold, in a brighter gradient and with an open bottom edge.
     */
    private int paintItem(int i, int j, boolean flag, Graphics g)
    {
        int k = (width - 12) / 2;
        g.setColor(59, 97, 156);
        // The left edge slants one pixel per row across the full header height, so adjacent tabs
        // overlap by height/2.
        g.drawLine(i, height - 1, i + height - 1, 0);
        g.drawLine(i + height - 1, 0, i + k, 0);
        g.drawLine(i + k, 0, i + k, height - 1);
        g.setColor(255, 255, 255);
        g.drawLine(i + 2, height - 2, i + height - 1, 1);
        g.drawLine(i + height - 1, 1, i + k - 1, 1);
        g.drawLine(i + k - 1, 2, i + k - 1, flag ? height - 1 : height - 2);
        for(int l = 2; l <= height - 2; l++)
        {
            int rgb[];
            if(flag)
                rgb = blendColor(213, 230, 251, 142, 179, 231, l, 3, height - 1);
            else
            if(j != -1 && j < chats.size() && ((ChatSession)chats.elementAt(j)).dirty)
            {
                if(screen.blinkOn)
                    rgb = blendColor(245, 194, 88, 255, 128, 0, l, 3, height - 2);
                else
                    rgb = blendColor(228, 238, 252, 192, 216, 249, l, 3, height - 2);
            } else
            {
                rgb = blendColor(228, 238, 252, 192, 216, 249, l, 3, height - 2);
            }
            g.setColor(rgb[0], rgb[1], rgb[2]);
            g.drawLine((i + height + 1) - l, l, (i + k) - 2, l);
        }

        if(flag)
        {
            g.setColor(142, 179, 231);
            g.drawLine(i + 2, height - 1, i + k - 1, height - 1);
            g.setColor(255, 255, 255);
            g.drawLine(i + 1, height - 1, i + 1, height - 1);
            g.drawLine(i + k - 1, height - 1, i + k - 1, height - 1);
        }
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, flag ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String s = "Contacts";
        if(j != -1)
            if(((ChatSession)chats.elementAt(j)).level == 2)
                s = "Group Chat";
            else
            if(((ChatSession)chats.elementAt(j)).level == 3)
                s = ((ChatSession)chats.elementAt(j)).label;
            else
                s = ((ChatSession)chats.elementAt(j)).getName();
        // The label is centred in the part of the tab to the right of the slant, which is k -
        // height pixels wide.
        String shown = MainCanvas3.truncateText(s, k - height, g);
        g.setColor(0, 0, 0);
        g.drawString(shown, i + height + (k - height) / 2 - g.getFont().stringWidth(shown) / 2, 2, Graphics.TOP | Graphics.LEFT);
        return k;
    }

    /**
     * Starts at x=8, steps right to the x of the last visible tab, then paints the tabs leftward.
     * Each step is the tab width minus height/2, the overlap.
     */
    private void paintItems(Graphics g)
    {
        int i = 8;
        int l = 8;
        for(int i1 = firstVisible; i1 < lastVisible; i1++)
            i += (width - 12) / 2 - height / 2;

        // tabs are drawn right to left; the selected one is drawn last so it lies on top
        for(int k = lastVisible; k >= firstVisible; k--)
            if(k == selected)
            {
                // The selected tab is skipped here and its x is remembered, so it can be drawn
                // last on top of its neighbours.
                l = i;
                i -= (width - 12) / 2 - height / 2;
            } else
            {
                int j = paintItem(i, k, false, g);
                i -= j - height / 2;
            }

        // An empty list always paints "Contacts" as the selected tab.
        paintItem(l, chats.size() != 0 ? selected : -1, true, g);
    }

    /**
     * Places the selected tab at the right of a two-tab window. Selecting -1 (the "Contacts" tab)
     * shows it at the left, followed by the first session if any.
     */
    public final void setSelected(int index)
    {
        synchronized(this)
        {
            selected = index;
            if(selected != -1)
            {
                firstVisible = selected - 1;
                lastVisible = selected;
            } else
            {
                firstVisible = -1;
                lastVisible = chats.size() <= 0 ? -1 : selected + 1;
            }
        }
    }

    // linear blend between two RGB colours for position pos in the range min..max
    public static int[] blendColor(int r1, int g1, int b1, int r2, int g2, int b2, int pos, int min, int max)
    {
        return (new int[] {(r2 * (pos - min) + r1 * (max - pos)) / (max - min), (g2 * (pos - min) + g1 * (max - pos)) / (max - min), (b2 * (pos - min) + b1 * (max - pos)) / (max - min)});
    }

    /**
     * 1 moves left and stops at -1, the "Contacts" tab. 2 moves right up to the last session. The
     * window scrolls by one when the selection leaves it, and the newly selected session loses its
     * unread mark.
     */
    public final void moveSelection(int direction)
    {
        synchronized(this)
        {
            if(direction == 1)
            {
                if(selected > -1)
                {
                    selected--;
                    if(selected < firstVisible)
                    {
                        firstVisible--;
                        lastVisible--;
                    }
                }
            } else
            if(direction == 2 && selected < chats.size() - 1)
            {
                selected++;
                if(selected > lastVisible)
                {
                    firstVisible++;
                    lastVisible++;
                }
            }
            if(selected == -1)
                MainCanvas3.screenState = 10;
            else
            {
                if(((ChatSession)chats.elementAt(selected)).dirty)
                {
                    ((ChatSession)chats.elementAt(selected)).dirty = false;
                    screen.endBusy();
                }
                MainCanvas3.screenState = 6;
            }
        }
    }

    private MainCanvas3 screen;
    private ContactList roster;
    private Vector chats;
    private int firstVisible;
    private int lastVisible;
    public int selected;
    public static int width;
    public static int height;

    /**
     * The sizes are copied from MainCanvas3 when the class loads, so MainCanvas3's values must
     * already be set by then. staticClinitSuperClone repeats this and staticSuperCleaningRoutine
     * resets them to 0.
     */
    static 
    {
        MultiME.classLoaded("bf");
        width = MainCanvas3.screenWidth;
        height = MainCanvas3.headerHeight;
    }

    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bf");
        width = MainCanvas3.screenWidth;
        height = MainCanvas3.headerHeight;
    }

    public static void staticSuperCleaningRoutine()
    {
        width = 0;
        height = 0;
    }
}
