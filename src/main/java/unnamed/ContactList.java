/*
 * Keeps one flat Vector of rows shared by all instances and scrolls, edits and paints it as a
 * paged list: group rows (kind 0), chat rows (kind 1) placed after their group, and a kind 3 row
 * labelled "Chat Rooms". The static topIndex (first drawn row) and focusIndex (highlighted row)
 * and the per-instance selectedIndex (last row that fits) are the scroll state, and layoutFrom or
 * fitBottom recompute it after each change. Row counting jumps over the children of collapsed
 * groups, and most walks also skip folded chats, so one screen row can stand for several elements.
 * insertItem keeps groups ordered by lowercase title and places a chat among its group's children
 * by status and name, and status changes re-sort a chat by removing and reinserting it. The public
 * operations lock on the items Vector, and paint decides each frame whether to draw down from
 * topIndex or up from selectedIndex.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ContactList {
    /**
     * Source of currentGroup for rename and receiver of setContactStatus calls from updateStatus.
     */
    private MainCanvas3 screen;

    /**
     * Index of the last row that fits on screen, written by layoutFrom, fitBottom and scrollDown;
     * it is not the highlighted row, which is focusIndex.
     */
    public int selectedIndex = 0;

    /**
     * Drawing direction chosen by the previous paint (1 means upward from selectedIndex), reused
     * when the focus sits between the top and bottom rows.
     */
    private static int lastMode;
    /**
     * Horizontal text offset in both row painters; also the lower bound that rowHeight is raised
     * to meet.
     */
    private static int indent;

    /**
     * When set, the next paint draws downward from topIndex and clears the flag, overriding the
     * direction logic.
     */
    private static boolean dirty;
    /**
     * Static and so shared by every instance; each constructor replaces it, and the methods
     * synchronize on it.
     */
    private static Vector items;
    private static int focusIndex;

    static {
        // listHeight and listWidth are computed from MainCanvas3.chatHeight and screenWidth as
        // they stand when the class initializes; a screenWidth of 176 gives listWidth 176 - 2*2 =
        // 172.
        MultiME.classLoaded("be");
        padding = 2;
        iconGap = 3;
        listHeight = MainCanvas3.chatHeight - 2 * ContactList.padding;
        listWidth = MainCanvas3.screenWidth - 2 * ContactList.padding;
        iconSpacing = 4;
        topIndex = 0;
        lastMode = 0;
        indent = 12;
        dirty = false;
    }

    public ContactList(final MainCanvas3 cnChatScreen) {
        this.screen = cnChatScreen;
        // A new Vector replaces any rows an earlier instance held, because the field is static;
        // one default item is added so index 0 exists.
        items = new Vector();
        focusIndex = 0;
        // A fontHeight of 14 gives rowHeight 20; a fontHeight of 5 gives 11, which is raised to
        // indent + 1 = 13.
        rowHeight = cnChatScreen.fontHeight + 6;
        if (rowHeight < indent + 1) rowHeight = indent + 1;
        items.addElement(new ContactItem());
    }

    public static void setDirty (final boolean d) {
        dirty = d;
    }

    /**
     * Scrolls so the last selectable row sits at the bottom of the list area and gets the focus.
     */
    public final void fitBottom () {
        synchronized (ContactList.items) {
            int c;
            final int n = c = ContactList.items.size() - 1;
            // If the last row is a folded chat, the do-while steps up past every chat row before
            // it, folded or not, so focus lands on the nearest non-chat row, normally the group.
            if (itemAt(n).getKind() == 1 && itemAt(n).getContactDetails().folded == 1) {
                do { --c; } while (itemAt(c).getKind() == 1);
            }
            this.selectedIndex = c;
            ContactList.focusIndex = c;
            // Walks upward from the last selectable row, spending one rowHeight per row until the
            // list height is used up; folded chat rows (kind 1 with folded 1) take no space and are
            // skipped.
            for (int n2 = ContactList.listHeight; n2 >= 0 && c >= 0; n2 -= ContactList.rowHeight, --c) {
                if (itemAt(c).getKind() == 1 && itemAt(c).getContactDetails().folded == 1) {
                    do { --c; } while (itemAt(c).getKind() == 1);
                }
            }
            // The loop leaves c one step above the first row that fits; with 10 unfolded rows,
            // listHeight 100 and rowHeight 20, n2 runs 100, 80, ..., 0 while c runs 9 down to 4,
            // leaving c at 3 and topIndex at 4.
            ContactList.topIndex = c + 1;
        }
    }

    /**
     * First press only moves the focus to the last visible row; a second press, with focus already
     * there, pages so that row becomes the new top.
     */
    public final void scrollDown () {
        synchronized (ContactList.items) {
            if (ContactList.getFocusIndex() != this.selectedIndex) {
                ContactList.focusIndex = this.selectedIndex;
                return;
            }
            ContactList.topIndex = this.selectedIndex;
            // Trace with listHeight 100 and rowHeight 20 from selectedIndex 4: five passes raise n
            // to 100 and the local index to 9, so the page shows rows 4 to 8 and focus goes to 8.
            int n = 0;
            int selectedIndex = this.selectedIndex;
            // Collapsed groups jump over their children here, so one group row plus its children
            // cost one rowHeight in this count.
            while (n < ContactList.listHeight && selectedIndex <= ContactList.items.size() - 1) {
                n += ContactList.rowHeight;
                if (itemAt(selectedIndex).getKind() == 0 && itemAt(selectedIndex).getGroup().collapsed) {
                    selectedIndex += itemAt(selectedIndex).getGroup().childCount;
                }
                ++selectedIndex;
            }
            // The rows ran out before filling the page, so the page is aligned to the list end
            // instead.
            if (n < ContactList.listHeight) {
                this.fitBottom();
                return;
            }
            ContactList.focusIndex = (this.selectedIndex = selectedIndex - 1);
        }
    }

    public final void scrollToTop () {
        synchronized (ContactList.items) {
            ContactList.focusIndex = (ContactList.topIndex = 0);
            // layoutFrom sets selectedIndex to the last row that fits below row 0.
            layoutFrom(ContactList.topIndex);
        }
    }

    /**
     * Like scrollDown: the first press moves focus to the top row, the next press pages up by one
     * screen height.
     */
    public final void scrollUp () {
        synchronized (ContactList.items) {
            if (ContactList.getFocusIndex() != ContactList.topIndex) {
                ContactList.focusIndex = ContactList.topIndex;
                return;
            }
            this.selectedIndex = ContactList.topIndex;
            int c = ContactList.topIndex;
            // Trace from topIndex 8 with listHeight 100 and rowHeight 20: five rows bring n2 to 0,
            // a sixth to -20 with c at 2, so topIndex becomes 3; from topIndex 2 the rows run out
            // with n2 still 40 and scrollToTop runs.
            int n2 = ContactList.listHeight;
            // Counts rows upward from the current top until a full page of height is consumed;
            // folded chats (folded 1) cost no height.
            while (n2 >= 0 && c >= 0) {
                if (itemAt(c).getKind() == 1) {
                    if (itemAt(c).getContactDetails().folded != 1) {
                        n2 -= ContactList.rowHeight;
                    }
                }
                else {
                    n2 -= ContactList.rowHeight;
                }
                --c;
            }
            if (n2 >= 0) {
                this.scrollToTop();
                return;
            }
            ContactList.topIndex = c + 1;
            ContactList.focusIndex = ContactList.topIndex;
        }
    }

    /**
     * When focus is on or past the last visible row the page also shifts one step; if no later row
     * exists, focus wraps to the top.
     */
    public final void moveSelectionDown () {
        synchronized (ContactList.items) {
            if (ContactList.getFocusIndex() >= this.selectedIndex) {
                final int nextStart = this.findNextStart(this.selectedIndex);
                if (nextStart == this.selectedIndex) {
                    this.scrollToTop();
                    return;
                }
                ContactList.topIndex = this.findNextStart(ContactList.topIndex);
            }
            ContactList.focusIndex = this.findNextStart(ContactList.getFocusIndex());
            // Recomputes selectedIndex for the possibly shifted topIndex.
            this.layoutFrom(ContactList.topIndex);
        }
    }

    public final void moveSelectionUp () {
        synchronized (ContactList.items) {
            // At row 0 the focus wraps to the bottom through fitBottom.
            if (ContactList.getFocusIndex() > 0) {
                // Focus on the top row scrolls the page one step up, and dirty makes the next
                // paint draw downward from the new top.
                if (ContactList.getFocusIndex() == ContactList.topIndex) {
                    ContactList.topIndex = this.findPrevStart(ContactList.topIndex);
                    ContactList.focusIndex = ContactList.topIndex;
                    ContactList.setDirty(true);
                }
                else {
                    ContactList.focusIndex = this.findPrevStart(ContactList.getFocusIndex());
                }
                this.layoutFrom(ContactList.topIndex);
            }
            else {
                this.fitBottom();
            }
        }
    }

    /**
     * Returns the index one selectable row above n, skipping folded chats; an index past the end
     * just gives n - 1, and a kind 3 row at n makes it stay at n.
     */
    private int findPrevStart(int n) {
        synchronized (ContactList.items) {
            if (n > ContactList.items.size() - 1) {
                return n - 1;
            }
            // Example: rows G, c1 folded, c2 folded, c3 with n = 3 on c3; n drops to 2 and then 1
            // while the rows above are folded, and n - 1 = 0, the group, is returned.
            if (itemAt(n - 1).getKind() == 1) {
                while (itemAt(n - 1).getKind() == 1 && itemAt(n - 1).getContactDetails().folded == 1)
                    --n;
            }
            else if (itemAt(n).getKind() == 3) {
                return n;
            }
            return n - 1;
        }
    }

    /**
     * Returns the next selectable row below n, skipping folded chats; when only folded chats (or
     * nothing) follow, n itself comes back, which callers treat as the end of the list.
     */
    private int findNextStart(int n) {
        synchronized (ContactList.items) {
            if (n + 1 <= ContactList.items.size() - 1) {
                final int n2 = n;
                if (itemAt(n + 1).getKind() == 1) {
                    while (n + 1 <= ContactList.items.size() - 1 && itemAt(n + 1).getKind() == 1 && itemAt(n + 1).getContactDetails().folded == 1)
                        ++n;
                }
                if (n + 1 > ContactList.items.size() - 1) {
                    return n2;
                }
                return n + 1;
            }
            else {
                return n;
            }
        }
    }

    /**
     * Pulls an index past the last element back to a selectable row, for use after a removal
     * shrinks the list.
     */
    private int clampIndex (int prevStart) {
        // findPrevStart maps an index past the end to index - 1, so a focus one past the last row
        // after a removal becomes the last row.
        synchronized (ContactList.items) {
            if (prevStart > ContactList.items.size() - 1) {
                prevStart = this.findPrevStart(prevStart);
            }
            return prevStart;
        }
    }

    /**
     * The row must be present: findIndex is called before the removal because later indexes shift
     * once the element is gone.
     */
    public final void removeItem(final ContactItem contactItem) {
        synchronized (ContactList.items) {
            final int index = this.findIndex(contactItem);
            if (contactItem.getKind() == 1) {
                // The probe group carries only the chat's group id, which is all findIndex
                // compares for a group.
                final int index2 = this.findIndex(new ContactItem(new ContactGroup3("", contactItem.getContactDetails().group, false, 0)));
                // Updates the owning group's child counter, with mode 1 where insertItem passes 0.
                itemAt(index2).getGroup().adjustChildCount(1, 1);
            }
            ContactList.items.removeElementAt(index);
            // A removal above the top or focus shifts those rows up by one, so both indexes step
            // back to stay on the same rows.
            if (index < ContactList.topIndex) {
                ContactList.topIndex = this.findPrevStart(ContactList.topIndex);
            }
            if (index < ContactList.getFocusIndex()) {
                ContactList.focusIndex = this.findPrevStart(ContactList.getFocusIndex());
            }
            ContactList.focusIndex = this.clampIndex(ContactList.getFocusIndex());
            this.layoutFrom(ContactList.topIndex);
        }
    }

    /**
     * With focus true the new row becomes the top and focused row; with collapsed false its group
     * is expanded and its existing chats get attribute 70 set to "0".
     */
    public final void insertItem (final ContactItem item, final boolean focus, final boolean collapsed) {
        synchronized (ContactList.items) {
            int n = 0;
            if (item.getKind() == 0) {
                // Stops at the first group whose lowercase title is not below the new one; for
                // groups Family and Work, a new Friends stops at Work and lands after Family's
                // chats.
                while (n < ContactList.items.size() && (itemAt(n).getKind() != 0 || itemAt(n).getGroup().title.toLowerCase().compareTo(item.getGroup().title.toLowerCase()) < 0))
                    ++n;
            }
            else if (item.getKind() == 1) {
                // Finds the chat's group by id and bumps its child counter before placing the chat
                // among that group's children.
                while (n < ContactList.items.size()) {
                    if (itemAt(n).getKind() == 0 && itemAt(n).getGroup().id == item.getContactDetails().group) {
                        itemAt(n).getGroup().adjustChildCount(0, 1);
                        if (!collapsed) {
                            itemAt(n).getGroup().collapsed = false;
                        }
                        // The first child goes straight after its group row.
                        if (itemAt(n).getGroup().childCount == 1) {
                            ++n;
                            break;
                        }
                        ++n;
                        if (!collapsed) {
                            this.setGroupTag(0, n);
                        }
                        // Children with status 99 sit after all others; a new status 99 chat skips
                        // the other children, then orders by lowercase name among the status 99
                        // ones.
                        if (item.getContactDetails().status == 99) {
                            while (n <= ContactList.items.size() - 1 && itemAt(n).getKind() == 1 && itemAt(n).getContactDetails().status != 99)
                                ++n;
                            while (n <= ContactList.items.size() - 1 && itemAt(n).getKind() == 1 && itemAt(n).getContactDetails().name.toLowerCase().compareTo(item.getContactDetails().name.toLowerCase()) < 0)
                                ++n;
                            break;
                        }
                        // Other chats are ordered by lowercase name among the children whose
                        // status is not 99.
                        while (n <= ContactList.items.size() - 1 && itemAt(n).getKind() == 1 && itemAt(n).getContactDetails().status != 99 && itemAt(n).getContactDetails().name.toLowerCase().compareTo(item.getContactDetails().name.toLowerCase()) < 0)
                            ++n;
                        break;
                    }
                    else {
                        ++n;
                    }
                }
            }
            // With no group row of a matching id, n equals the size and the chat is appended.
            ContactList.items.insertElementAt(item, n);
            if (!focus) {
                // An insert at or above the top or focus pushes those rows down, so both indexes
                // advance to stay on the same rows.
                if (n <= ContactList.topIndex) {
                    ContactList.topIndex = this.findNextStart(ContactList.topIndex);
                }
                if (n <= ContactList.getFocusIndex()) {
                    ContactList.focusIndex = this.findNextStart(ContactList.getFocusIndex());
                }
                this.layoutFrom(ContactList.topIndex);
                // If focus now lies beyond the last row that fits, the page scrolls one more step
                // to keep it visible.
                if (this.selectedIndex < ContactList.getFocusIndex()) {
                    ContactList.topIndex = this.findNextStart(ContactList.topIndex);
                    this.layoutFrom(ContactList.topIndex);
                }
            }
            else {
                ContactList.focusIndex = (ContactList.topIndex = n);
                this.layoutFrom(ContactList.topIndex);
                ContactList.setDirty(true);
            }
        }
    }

    /**
     * Puts the given row at the top and focuses it; dirty makes the next paint draw downward from
     * it.
     */
    public final void setTopIndex (final int topIndex) {
        synchronized (ContactList.items) {
            ContactList.focusIndex = (ContactList.topIndex = topIndex);
            this.layoutFrom(ContactList.topIndex);
            ContactList.setDirty(true);
        }
    }

    // Works out the last visible row when the list starts at the given index;
    // returns true when the rows do not fill the whole list area.
    private boolean layoutFrom (final int v) {
        synchronized (ContactList.items) {
            int n;
            int n2;
            // Trace with listHeight 100 and rowHeight 20 over three uncollapsed rows from 0: n2
            // drops to 40 and n reaches 3, so selectedIndex is 2 and true is returned.
            for (n = v, n2 = ContactList.listHeight; n2 > 0 && n <= ContactList.items.size() - 1; ++n, n2 -= ContactList.rowHeight) {
                // A collapsed group with children is drawn as one row, so n jumps over its
                // children; when those children end the list, the loop ends here with the group as
                // the last row.
                if (itemAt(n).getKind() == 0 && itemAt(n).getGroup().childCount > 0 && itemAt(n).getGroup().collapsed) {
                    if (n + itemAt(n).getGroup().childCount == ContactList.items.size() - 1) {
                        ++n;
                        n2 -= ContactList.rowHeight;
                        break;
                    }
                    // The jump is only taken when another row still fits after this one.
                    if (n2 - ContactList.rowHeight > 0) {
                        n += itemAt(n).getGroup().childCount;
                    }
                }
            }
            // n has gone one past the last row that fits.
            this.selectedIndex = n - 1;
            if (n2 > 0) {
                ContactList.setDirty(true);
                return true;
            }
            return false;
        }
    }

    /**
     * Renaming can change the group's sorted position, so the group and its chats are removed and
     * reinserted under the new title.
     */
    public final void rename (final String title) {
        synchronized (ContactList.items) {
            screen.currentGroup.title = title;
            final ContactItem contactItem = new ContactItem(screen.currentGroup);
            final int index = this.findIndex(contactItem);
            final Vector elements = new Vector();
            if (screen.currentGroup.childCount > 0) {
                // Copies the children into new ContactItem wrappers before they are removed.
                for (int i = index + 1; i <= index + screen.currentGroup.childCount; ++i) {
                    elements.addElement(new ContactItem(itemAt(i).getContactDetails()));
                }
                // Removal goes from the last child back to the first so the indexes of children
                // not yet removed stay valid.
                for (int j = index + screen.currentGroup.childCount; j > index; --j) {
                    this.removeItem(itemAt(j));
                }
            }
            this.removeItem(contactItem);
            // Each reinsert with focus true makes the inserted row the top; the group goes in
            // first so its chats can find it by id.
            this.insertItem(contactItem, true, screen.currentGroup.collapsed);
            for (int k = 0; k < elements.size(); ++k) {
                this.insertItem((ContactItem)elements.elementAt(k), true, screen.currentGroup.collapsed);
            }
            // Finally the page is scrolled so the renamed group is at the top and focused.
            ContactList.topIndex = this.findIndex(new ContactItem(screen.currentGroup));
            this.setTopIndex(ContactList.topIndex);
        }
    }

    /**
     * n is a chat id; each of the other four values is written to its attribute unless it is -1,
     * which leaves that attribute unchanged.
     */
    public final void updateStatus (final int n, final int n2, final int n3, final int n4, final int n5) {
        synchronized (ContactList.items) {
            Object o = null;
            for (int i = 0; i < ContactList.items.size(); ++i) {
                // Only the first chat row with this id is updated, since the loop breaks after
                // handling it.
                if (itemAt(i).getKind() == 1 && itemAt(i).getContactDetails().id == n) {
                    final boolean b = false;
                    final ContactDetails contact = itemAt(i).getContactDetails();
                    if (n2 != -1) {
                        contact.setAttribute(58, String.valueOf(n2));
                    }
                    if (n3 != -1) {
                        contact.setAttribute(60, String.valueOf(n3));
                    }
                    if (n4 != -1) {
                        contact.setAttribute(76, String.valueOf(n4));
                    }
                    if (n5 != -1) {
                        contact.setAttribute(78, String.valueOf(n5));
                    }
                    // Picks the first address whose status is not 99, then any present address; it
                    // stays 99 when the chat has no address.
                    byte status = 99;
                    if (contact.username != null && contact.usernameStatus != 99) {
                        status = contact.usernameStatus;
                    }
                    else if (contact.msn != null && contact.msnStatus != 99) {
                        status = contact.msnStatus;
                    }
                    else if (contact.yahoo != null && contact.yahooStatus != 99) {
                        status = contact.yahooStatus;
                    }
                    else if (contact.aim != null && contact.aimStatus != 99) {
                        status = contact.aimStatus;
                    }
                    else if (contact.username != null) {
                        status = contact.usernameStatus;
                    }
                    else if (contact.msn != null) {
                        status = contact.msnStatus;
                    }
                    else if (contact.yahoo != null) {
                        status = contact.yahooStatus;
                    }
                    else if (contact.aim != null) {
                        status = contact.aimStatus;
                    }
                    // The chosen status is passed to the screen and written to attribute 69 of the
                    // chat.
                    this.screen.setContactStatus(n, status);
                    contact.setAttribute(69, String.valueOf(status));
                    // A chat that held the focus is reinserted with focus so it stays highlighted
                    // after moving.
                    boolean b2 = b;
                    if (i == ContactList.getFocusIndex()) {
                        b2 = true;
                    }
                    // An offline chat that has only network addresses, no mobile number and no username, is
                    // dropped when offline chats are hidden, rather than reinserted.
                    if (contact.mobileNumber == null && contact.username == null && status == 99 && (contact.msn != null || contact.yahoo != null || contact.aim != null) && !MainCanvas3.showOffline) {
                        this.removeItem(itemAt(i));
                    }
                    else {
                        // Removal and reinsertion re-sorts the chat among its group's children by
                        // its new status and name.
                        this.removeItem(itemAt(i));
                        this.insertItem(new ContactItem(contact), b2, contact.folded == 1);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Leaves one default item, the same state a new instance starts with.
     */
    public static void clearItems() {
        synchronized (ContactList.items) {
            ContactList.items.removeAllElements();
            ContactList.items.addElement(new ContactItem());
        }
    }

    /**
     * Writes value i to attribute 70 of the row at index and of every chat row directly after it;
     * the do-while writes the first row unchecked, so index must point at a chat row.
     */
    private void setGroupTag (final int i, int index) {
        synchronized (ContactList.items) {
            do {
                itemAt(index).getContactDetails().setAttribute(70, String.valueOf(i));
                ++index;
            } while (index <= ContactList.items.size() - 1 && itemAt(index).getKind() == 1);
        }
    }

    /**
     * n picks an address field (1, 2 or 3 for msn, yahoo or aim); every chat that has that address
     * gets its attribute for that network set to "99" and is then removed or re-sorted.
     */
    public final void regroupNetwork (final int n) {
        synchronized (ContactList.items) {
            final Vector elements = new Vector();
            boolean b = false;
            // The matching chats are gathered first because removing and reinserting during the
            // scan would shift the indexes being walked.
            for (int i = 0; i < ContactList.items.size(); ++i) {
                if (itemAt(i).getKind() == 1) {
                    if (n == 1 && itemAt(i).getContactDetails().msn != null) {
                        elements.addElement(itemAt(i));
                    }
                    else if (n == 2 && itemAt(i).getContactDetails().yahoo != null) {
                        elements.addElement(itemAt(i));
                    }
                    else if (n == 3 && itemAt(i).getContactDetails().aim != null) {
                        elements.addElement(itemAt(i));
                    }
                }
            }
            Object o = null;
            int n2 = 0;
            for (int j = 0; j < elements.size(); ++j) {
                final ContactItem contactItem = (ContactItem)elements.elementAt(j);
                boolean b3 = false;
                // b3 is true when the chosen address is the only one of the three network
                // addresses the chat has.
                if (n == 1) {
                    n2 = 60;
                    if (contactItem.getContactDetails().aim == null && contactItem.getContactDetails().yahoo == null) {
                        b3 = true;
                    }
                }
                else if (n == 2) {
                    n2 = 76;
                    if (contactItem.getContactDetails().aim == null && contactItem.getContactDetails().msn == null) {
                        b3 = true;
                    }
                }
                else if (n == 3) {
                    n2 = 78;
                    if (contactItem.getContactDetails().yahoo == null && contactItem.getContactDetails().msn == null) {
                        b3 = true;
                    }
                }
                contactItem.getContactDetails().setAttribute(n2, "99");
                // A chat left with no username, no mobile number and no other network address is
                // dropped from the list.
                if (contactItem.getContactDetails().username == null && contactItem.getContactDetails().mobileNumber == null && b3) {
                    this.removeItem(contactItem);
                }
                else {
                    this.removeItem(contactItem);
                    // Attribute 69 is reset to "99" and then taken from username first; each later
                    // check reads status, so a network address only takes effect while status
                    // still equals 99.
                    contactItem.getContactDetails().setAttribute(69, "99");
                    if (contactItem.getContactDetails().username != null) {
                        contactItem.getContactDetails().setAttribute(69, String.valueOf(contactItem.getContactDetails().usernameStatus));
                    }
                    if (contactItem.getContactDetails().msn != null && contactItem.getContactDetails().status == 99) {
                        contactItem.getContactDetails().setAttribute(69, String.valueOf(contactItem.getContactDetails().msnStatus));
                    }
                    if (contactItem.getContactDetails().yahoo != null && contactItem.getContactDetails().status == 99) {
                        contactItem.getContactDetails().setAttribute(69, String.valueOf(contactItem.getContactDetails().yahooStatus));
                    }
                    if (contactItem.getContactDetails().aim != null && contactItem.getContactDetails().status == 99) {
                        contactItem.getContactDetails().setAttribute(69, String.valueOf(contactItem.getContactDetails().aimStatus));
                    }
                    this.insertItem(contactItem, false, contactItem.getContactDetails().folded == 1);
                }
            }
            // After regrouping, the view returns to the first row.
            focusIndex = 0;
            topIndex = 0;
            this.layoutFrom(0);
        }
    }

    /**
     * Linear scan for the first chat row with this id; -1 when there is none.
     */
    public final int indexOfChat (final int n) {
        synchronized (ContactList.items) {
            for (int i = 0; i < ContactList.items.size(); ++i) {
                if (itemAt(i).getKind() == 1 && itemAt(i).getContactDetails().id == n) {
                    return i;
                }
            }
            return -1;
        }
    }

    /**
     * Linear scan for the first group row with this id; -1 when there is none.
     */
    public final int indexOfGroup (final int n) {
        synchronized (ContactList.items) {
            for (int i = 0; i < ContactList.items.size(); ++i) {
                if (itemAt(i).getKind() == 0 && itemAt(i).getGroup().id == n) {
                    return i;
                }
            }
            return -1;
        }
    }

    // Position of a group, or of a chat inside its group; the list size when not found.
    private int findIndex (final ContactItem contactItem) {
        synchronized (ContactList.items) {
            int i;
            for (i = 0; i < ContactList.items.size(); ++i) {
                if (itemAt(i).getKind() == 0) {
                    // A chat is only looked for in the run of chat rows right after the group
                    // whose id equals the chat's group field.
                    if (contactItem.getKind() == 1) {
                        if (itemAt(i).getGroup().id == contactItem.getContactDetails().group) {
                            ++i;
                            while (itemAt(i).getKind() == 1) {
                                if (itemAt(i).getContactDetails().id == contactItem.getContactDetails().id) {
                                    return i;
                                }
                                ++i;
                            }
                        }
                    }
                    else if (contactItem.getKind() == 0 && itemAt(i).getGroup().id == contactItem.getGroup().id) {
                        return i;
                    }
                }
            }
            return i;
        }
    }

    public static int getFocusIndex() {
        return focusIndex;
    }

    /**
     * Collects the group objects of all group rows, starting the scan at index 1 so row 0 is never
     * included.
     */
    public final Vector getContacts() {
        synchronized (ContactList.items) {
            final Vector elements = new Vector();
            for (int i = 1; i < ContactList.items.size(); ++i) {
                if (itemAt(i).getKind() == 0) {
                    elements.addElement(itemAt(i).getGroup());
                }
            }
            return elements;
        }
    }

    /**
     * Takes no lock, and Vector.elementAt throws ArrayIndexOutOfBoundsException for an index
     * outside the list.
     */
    public static ContactItem itemAt (final int n) {
        return (ContactItem) ContactList.items.elementAt(n);
    }

    /**
     * The flag goes to the group at focusIndex while tagging starts at n + 1, so n is expected to
     * be the focused group's index.
     */
    public final void setCollapsed (final boolean collapsed, final int n) {
        synchronized (ContactList.items) {
            itemAt(ContactList.focusIndex).getGroup().collapsed = collapsed;
            this.setGroupTag(collapsed ? 1 : 0, n + 1);
            this.layoutFrom(ContactList.topIndex);
        }
    }

    public final void paint(final Graphics graphics) {
        synchronized (ContactList.items) {
            // false: draw downwards from topIndex; true: draw upwards from selectedIndex
            boolean b = false;
            int x = ContactList.padding;
            // Rows start below the header plus two more pixels of padding.
            int y = MainCanvas3.headerHeight + ContactList.padding + 2;
            // Icon 40 is drawn centred in the list area before the rows, as a backdrop.
            graphics.drawImage(MainCanvas3.getIcon(40), x + ContactList.listWidth / 2, y + ContactList.listHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            if (ContactList.dirty) {
                ContactList.setDirty(false);
            }
            else if (ContactList.topIndex != this.selectedIndex) {
                // With focus on the last fitting row, the rows from top to selected are measured;
                // if they reach or pass the full height, drawing goes upward from selectedIndex so
                // that row sits at the bottom.
                if (ContactList.getFocusIndex() == this.selectedIndex) {
                    int listHeight = ContactList.listHeight;
                    int n = ContactList.topIndex;
                    while (listHeight > 0 && n <= this.selectedIndex) {
                        listHeight -= ContactList.rowHeight;
                        if (itemAt(n).getKind() == 0 && itemAt(n).getGroup().childCount > 0 && itemAt(n).getGroup().collapsed) {
                            n += itemAt(n).getGroup().childCount;
                        }
                        ++n;
                    }
                    b = (listHeight <= 0);
                }
                else if (ContactList.getFocusIndex() != ContactList.topIndex) {
                    b = (ContactList.lastMode != 0);
                }
            }
            ContactList.lastMode = (b ? 1 : 0);
            // The upward pass starts padding + 2 pixels above the list bottom; listHeight 100
            // gives 96, and each row is drawn one rowHeight above the running offset.
            int listHeight2 = b ? (ContactList.listHeight - ContactList.padding - 2) : 0;
            int n2 = b ? this.selectedIndex : ContactList.topIndex;
            if (!b) {
                // The downward pass draws whole rows while their top edge is inside the list
                // height, so the last row may overrun the bottom edge.
                while (listHeight2 < ContactList.listHeight && n2 <= ContactList.items.size() - 1) {
                    if (itemAt(n2).getKind() == 0) {
                        drawContactRow(x, y + listHeight2, n2 == ContactList.getFocusIndex(), itemAt(n2).getGroup().title, itemAt(n2).getGroup().collapsed, graphics);
                        // Children of a collapsed group are skipped, so the group counts as one
                        // row.
                        if (itemAt(n2).getGroup().childCount > 0 && itemAt(n2).getGroup().collapsed) {
                            n2 += itemAt(n2).getGroup().childCount;
                        }
                    }
                    else if (itemAt(n2).getKind() == 1) {
                        final ContactDetails contact = itemAt(n2).getContactDetails();
                        // Same network choice as in updateStatus: username wins unless its status is
                        // 99, then the first network with a non-99 status.
                        String network = "mig33";
                        if (contact.username == null || contact.usernameStatus == 99) {
                            if (contact.msn != null && contact.msnStatus != 99) {
                                network = "MSN";
                            }
                            else if (contact.yahoo != null && contact.yahooStatus != 99) {
                                network = "Yahoo!";
                            }
                            else if (contact.aim != null && contact.aimStatus != 99) {
                                network = "AIM";
                            }
                            else if (contact.username == null) {
                                if (contact.msn != null) {
                                    network = "MSN";
                                }
                                else if (contact.yahoo != null) {
                                    network = "Yahoo!";
                                }
                                else if (contact.aim != null) {
                                    network = "AIM";
                                }
                            }
                        }
                        // The chosen network label picks the status icon in drawChatRow.
                        drawChatRow(x, y + listHeight2, n2 == ContactList.getFocusIndex(), contact.name, contact.status, graphics, network);
                    }
                    else if (itemAt(n2).getKind() == 3) {
                        drawContactRow(x, y + listHeight2, n2 == ContactList.getFocusIndex(), null, false, graphics);
                    }
                    listHeight2 += ContactList.rowHeight;
                    ++n2;
                }
                // Rows overran the bottom, so an arrow is drawn in the bottom-right corner; a
                // non-zero top gets the arrow in the top-right corner.
                if (listHeight2 > ContactList.listHeight) {
                    MainCanvas3.drawArrowRight(graphics, x + ContactList.listWidth - 10, y + ContactList.listHeight - 8);
                }
                if (ContactList.topIndex != 0) {
                    MainCanvas3.drawArrowLeft(graphics, x + ContactList.listWidth - 6, y + 2);
                }
            }
            else {
                // The upward pass walks indexes down from selectedIndex; only chats with folded 0
                // consume height, so folded chats are passed over.
                while (listHeight2 > 0 && n2 >= 0) {
                    if (itemAt(n2).getKind() == 0) {
                        drawContactRow(x, y + listHeight2 - ContactList.rowHeight, n2 == ContactList.getFocusIndex(), itemAt(n2).getGroup().title, itemAt(n2).getGroup().collapsed, graphics);
                        listHeight2 -= ContactList.rowHeight;
                    }
                    else if (itemAt(n2).getKind() == 1) {
                        final ContactDetails chatInfo2 = itemAt(n2).getContactDetails();
                        String network2 = "mig33";
                        if (chatInfo2.username == null || chatInfo2.usernameStatus == 99) {
                            if (chatInfo2.msn != null && chatInfo2.msnStatus != 99) {
                                network2 = "MSN";
                            }
                            else if (chatInfo2.yahoo != null && chatInfo2.yahooStatus != 99) {
                                network2 = "Yahoo!";
                            }
                            else if (chatInfo2.aim != null && chatInfo2.aimStatus != 99) {
                                network2 = "AIM";
                            }
                            else if (chatInfo2.username == null) {
                                if (chatInfo2.msn != null) {
                                    network2 = "MSN";
                                }
                                else if (chatInfo2.yahoo != null) {
                                    network2 = "Yahoo!";
                                }
                                else if (chatInfo2.aim != null) {
                                    network2 = "AIM";
                                }
                            }
                        }
                        if (chatInfo2.folded == 0) {
                            drawChatRow(x, y + listHeight2 - ContactList.rowHeight, n2 == ContactList.getFocusIndex(), chatInfo2.name, chatInfo2.status, graphics, network2);
                            listHeight2 -= ContactList.rowHeight;
                        }
                    }
                    else if (itemAt(n2).getKind() == 3) {
                        drawContactRow(x, y + listHeight2 - ContactList.rowHeight, n2 == ContactList.getFocusIndex(), null, false, graphics);
                        listHeight2 -= ContactList.rowHeight;
                    }
                    --n2;
                }
                // A negative offset means rows ran past the top edge, so the top arrow is drawn.
                if (listHeight2 < 0) {
                    MainCanvas3.drawArrowLeft(graphics, x + ContactList.listWidth - 6, y + 2);
                }
                // The bottom arrow is drawn when anything follows selectedIndex: a group, another
                // row after a chat, the children of an expanded group, or rows beyond a collapsed
                // group's children.
                if (this.selectedIndex + 1 <= ContactList.items.size() - 1) {
                    if (itemAt(this.selectedIndex + 1).getKind() == 0) {
                        MainCanvas3.drawArrowRight(graphics, x + ContactList.listWidth - 10, y + ContactList.listHeight - 8);
                    }
                    else if (itemAt(this.selectedIndex).getKind() == 1) {
                        MainCanvas3.drawArrowRight(graphics, x + ContactList.listWidth - 10, y + ContactList.listHeight - 8);
                    }
                    else if (!itemAt(this.selectedIndex).getGroup().collapsed) {
                        MainCanvas3.drawArrowRight(graphics, x + ContactList.listWidth - 10, y + ContactList.listHeight - 8);
                    }
                    else if (itemAt(this.selectedIndex).getGroup().childCount + this.selectedIndex != ContactList.items.size() - 1) {
                        MainCanvas3.drawArrowRight(graphics, x + ContactList.listWidth - 10, y + ContactList.listHeight - 8);
                    }
                }
            }
        }
    }

    public static int rowHeight;
    public static int padding;
    public static int iconGap;
    public static int listHeight;
    public static int listWidth;
    public static int iconSpacing;
    public static int topIndex;
    
    /**
     * Draws a group row (title s, collapsed flag b2) or, when s is null, the "Chat Rooms" row; b
     * marks the focused row, drawn bold with a boxed highlight.
     */
    private static void drawContactRow (final int n, final int n2, final boolean b, final String s, final boolean b2, final Graphics graphics) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, b ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        final int textHeight = MainCanvas3.textHeight(graphics);
        // Text budget with listWidth 172: 172 - 6 - 12 - 10 = 144 pixels for a titled row, 150
        // when s is null.
        final String truncateText = MainCanvas3.truncateText((s != null) ? s : "Chat Rooms", ContactList.listWidth - 2 * ContactList.iconGap - ContactList.indent - ((s != null) ? 10 : 4), graphics);
        if (b) {
            graphics.setColor(242, 245, 251);
            // The highlight box is sized to the truncated text plus 3 pixels and sits one pixel
            // inside the row.
            graphics.fillRect(n + 2 * ContactList.iconGap + ContactList.indent, n2 + 1, graphics.getFont().stringWidth(truncateText) + 3, ContactList.rowHeight - 2);
            graphics.setColor(51, 85, 153);
            graphics.drawRect(n + 2 * ContactList.iconGap + ContactList.indent, n2 + 1, graphics.getFont().stringWidth(truncateText) + 3, ContactList.rowHeight - 2);
        }
        if (s != null) {
            graphics.setColor(51, 85, 153);
            graphics.drawString(truncateText, n + 2 * ContactList.iconGap + ContactList.indent + 2, n2 + ContactList.rowHeight / 2 - textHeight / 2, Graphics.TOP | Graphics.LEFT);
            // Icon 6 marks a collapsed group and icon 5 an expanded one, centred vertically at the
            // left edge.
            graphics.drawImage(b2 ? MainCanvas3.getIcon(6) : MainCanvas3.getIcon(5), n + ContactList.iconGap, n2 + ContactList.rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        }
        else {
            graphics.setColor(0, 0, 0);
            graphics.drawString(truncateText, n + 2 * ContactList.iconGap + ContactList.indent + 2, n2 + ContactList.rowHeight / 2 - textHeight / 2, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(MainCanvas3.getIcon(0), n + ContactList.iconGap, n2 + ContactList.rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        }
    }

    /**
     * Draws a chat row: name s, status n3, and network label s2 that picks the icon family; b
     * marks the focused row.
     */
    private static void drawChatRow (final int n, final int n2, final boolean b, final String s, final int n3, final Graphics graphics, final String s2) {
        graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, b ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Text budget with listWidth 172: 172 - 12 - 12 - 10 = 138 pixels.
        final String truncateText = MainCanvas3.truncateText(s, ContactList.listWidth - ContactList.indent - 3 * ContactList.iconSpacing - 10, graphics);
        if (b) {
            graphics.setColor(242, 245, 251);
            graphics.fillRect(n + 3 * ContactList.iconSpacing + ContactList.indent, n2 + 1, graphics.getFont().stringWidth(truncateText) + 3, ContactList.rowHeight - 2);
            graphics.setColor(51, 85, 153);
            graphics.drawRect(n + 3 * ContactList.iconSpacing + ContactList.indent, n2 + 1, graphics.getFont().stringWidth(truncateText) + 3, ContactList.rowHeight - 2);
        }
        // Each network label has a base icon (10, 15, 30 or another 35), and statuses 1, 4, 3 and
        // 99 add 0, 1, 2 and 4; any other status draws no icon.
        if (n3 == 1) {
            graphics.drawImage(s2.equals("mig33") ? MainCanvas3.getIcon(10) : (s2.equals("MSN") ? MainCanvas3.getIcon(15) : (s2.equals("Yahoo!") ? MainCanvas3.getIcon(30) : MainCanvas3.getIcon(35))), n + 2 * ContactList.iconSpacing, n2 + ContactList.rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        }
        else if (n3 == 4) {
            graphics.drawImage(s2.equals("mig33") ? MainCanvas3.getIcon(11) : (s2.equals("MSN") ? MainCanvas3.getIcon(16) : (s2.equals("Yahoo!") ? MainCanvas3.getIcon(31) : MainCanvas3.getIcon(36))), n + 2 * ContactList.iconSpacing, n2 + ContactList.rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        }
        else if (n3 == 3) {
            graphics.drawImage(s2.equals("mig33") ? MainCanvas3.getIcon(12) : (s2.equals("MSN") ? MainCanvas3.getIcon(17) : (s2.equals("Yahoo!") ? MainCanvas3.getIcon(32) : MainCanvas3.getIcon(37))), n + 2 * ContactList.iconSpacing, n2 + ContactList.rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        }
        else if (n3 == 99) {
            graphics.drawImage(s2.equals("mig33") ? MainCanvas3.getIcon(14) : (s2.equals("MSN") ? MainCanvas3.getIcon(19) : (s2.equals("Yahoo!") ? MainCanvas3.getIcon(34) : MainCanvas3.getIcon(39))), n + 2 * ContactList.iconSpacing, n2 + ContactList.rowHeight / 2, Graphics.LEFT | Graphics.VCENTER);
        }
        graphics.setColor(0, 0, 0);
        graphics.drawString(truncateText, n + 3 * ContactList.iconSpacing + ContactList.indent + 2, n2 + ContactList.rowHeight / 2 - MainCanvas3.textHeight(graphics) / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Repeats the static initializer so statics zeroed by staticSuperCleaningRoutine get their
     * start values back; rowHeight, items and focusIndex are not restored here, only by the
     * constructor.
     */
    public static void staticClinitSuperClone() {
         MultiME.classLoaded("be");
         padding = 2;
         iconGap = 3;
         listHeight = MainCanvas3.chatHeight - 2 * padding;
         listWidth = MainCanvas3.screenWidth - 2 * padding;
         iconSpacing = 4;
         topIndex = 0;
         lastMode = 0;
         indent = 12;
         dirty = false;
    }

    /**
     * Zeroes every static and drops the rows; items becomes null, so synchronized blocks on it
     * throw NullPointerException until a constructor sets a new Vector.
     */
    public static void staticSuperCleaningRoutine() {
         rowHeight = 0;
         padding = 0;
         iconGap = 0;
         listHeight = 0;
         listWidth = 0;
         iconSpacing = 0;
         topIndex = 0;
         lastMode = 0;
         indent = 0;
         dirty = false;
         items = null;
         focusIndex = 0;
    }
}
