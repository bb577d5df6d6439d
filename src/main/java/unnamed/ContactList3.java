/*
 * Keeps one shared, ordered list of rows (group headers, contacts and chat-room rows) and paints
 * the part of it that fits the screen. insertEntry and removeEntry find each row's place by group
 * id, status and name, call adjust on the owning header, and then shift topIndex and selectedIndex
 * so the view stays put. The navigation methods move topIndex, bottomIndex and selectedIndex, and
 * layoutFrom recomputes bottomIndex from topIndex by charging one itemHeight per row, with a
 * collapsed header standing for its whole run of contacts. paint then draws either downward from
 * topIndex or upward from bottomIndex, and remembers that choice in drawMode. Every list field
 * except bottomIndex is static, and entries is created only by the constructor, so an instance
 * must be built before any method that locks or reads entries runs.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import multime.MultiME;

/**
 * Scrolling list of group headers (type 0) and contacts (type 1), plus type 3 rows drawn as a
 * "Chat Rooms" header. A contact follows its group header, and a header's contactCount counts the
 * contacts that follow it. The list state is static and shared by every instance; all mutations
 * lock entries.
 */
public final class ContactList3
{
	/**
	 * Source of fontHeight in the constructor, of selectedGroup in renameGroup, and of the
	 * showPresenceChange callback in updateStatusIcons.
	 */
	private MainCanvas owner; 
    /**
     * Pixel height of one row; every layout, scroll and paint loop moves by exactly this amount
     * per counted row. It is set only by the constructor.
     */
    public static int itemHeight;
	public static int padding;
	public static int iconGap;
	/**
	 * Usable list height, content height minus padding on both sides. It is computed once from
	 * MainCanvas.contentHeight when the class loads, or again in staticClinitSuperClone.
	 */
	public static int listHeight;
	public static int listWidth;
	public static int iconSpacing;
	/**
	 * Index of the last row that fits in the view, as set by layoutFrom, scrollDown, scrollUp or
	 * computeVisibleRange. Unlike the other view fields it belongs to the instance, while the rows
	 * it indexes are shared.
	 */
	public int bottomIndex = 0;
	public static int topIndex;
	/**
	 * Direction used by the last paint, 0 for downward and 1 for upward; paint reuses it when the
	 * selection sits strictly between topIndex and bottomIndex.
	 */
	private static int drawMode;
	/**
	 * Horizontal room reserved for icons before row text; the constructor also uses it as the
	 * lower bound for itemHeight, which must be at least textOffset + 1.
	 */
	private static int textOffset;
	/**
	 * One-shot flag: while it is set, the next paint draws downward from topIndex and clears it.
	 * layoutFrom sets it whenever the rows end before the list is full.
	 */
	private static boolean needsRedraw;
	/**
	 * Shared row store of ItemHolder objects, used as the lock by every method that changes it.
	 * The constructor and clear put a placeholder holder at index 0, which is why getGroups starts
	 * at 1.
	 */
	private static Vector entries;
	/**
	 * Index of the highlighted row, shared by all instances and read through getSelectedIndex.
	 */
	private static int selectedIndex;
	
    /**
     * Sets the layout constants; listHeight and listWidth take whatever sizes MainCanvas holds at
     * the moment this class loads.
     */
    static 
    {
        // Reports the class load to MultiME with a fixed key before any field is set;
        // staticClinitSuperClone repeats the same call.
        MultiME.classLoaded("bu");
        padding = 2;
        iconGap = 3;
        listHeight = MainCanvas.contentHeight - padding * 2;
        listWidth = MainCanvas.canvasWidth - padding * 2;
        iconSpacing = 4;
        topIndex = 0;
        drawMode = 0;
        textOffset = 12;
        needsRedraw = false;
    }

    public ContactList3(MainCanvas owner)
    {
    	this.owner = owner;
        // Replaces the shared Vector, so constructing a second instance drops every row seen by
        // earlier instances.
        entries = new Vector();
        selectedIndex = 0;
        // Row height is font height plus 6. For example, fontHeight 10 gives 16, and fontHeight 5
        // gives 11, which the check below raises to 13 (textOffset + 1).
        itemHeight = this.owner.fontHeight + 6;
        if(itemHeight < textOffset + 1)
        {
            itemHeight = textOffset + 1;
        }
        entries.addElement(new ItemHolder()); //DUMMY FIRST ENTRY
    }

    /**
     * Static setter for the one-shot flag that paint consumes on its next call.
     */
    public static void setNeedsRedraw(boolean flag)
    {
        needsRedraw = flag;
    }

    /**
     * Jumps to the end of the list. It puts bottomIndex and the selection on the last row that is not a
     * folded contact, then walks back one itemHeight per row to find the first row that still
     * fits.
     */
    public final void computeVisibleRange()
    {
        synchronized(entries)
        {
            // Starts from the last stored row; the list must hold at least one entry.
            int index = entries.size() - 1;
            // When the last row is a folded contact, the whole run of contact rows before it is
            // stepped over, folded or not, so the walk lands on the row before that run, usually
            // its header.
            if(getEntry(index).getType() == 1 && getEntry(index).getContact().folded == 1)
            {
                do
                {
                    index--;
                } while(getEntry(index).getType() == 1);
            }
            bottomIndex = index;
            selectedIndex = index;
            // Walks backward while height remains. With listHeight 100 and itemHeight 16, the body
            // runs for heights 100, 84, 68, 52, 36, 20 and 4, so it runs 7 times and leaves index
            // at bottomIndex - 7 and topIndex at bottomIndex - 6. Reaching index -1 instead gives
            // topIndex 0.
            for(int visibleHeight = listHeight; visibleHeight >= 0 && index >= 0; visibleHeight -= itemHeight, index--)
            {
                // A folded contact met inside the walk is skipped together with its surrounding
                // contact run, and that run is charged only the one itemHeight of this step.
                if(getEntry(index).getType() == 1 && getEntry(index).getContact().folded == 1)
                {
                    do
                    {
                        index--;
                    } while(getEntry(index).getType() == 1);
                }
            }
            // Adds one back because the loop decrements once past the last row it counted.
            topIndex = index + 1;
        }
    }

    /**
     * Page-down. The first press only moves the selection to the current bottom row; a second
     * press at the bottom turns the old bottom row into the new top and measures one screen
     * forward from it.
     */
    public final void scrollDown()
    {
        synchronized(entries)
        {
            if(getSelectedIndex() != bottomIndex)
            {
                selectedIndex = bottomIndex;
                return;
            }
            // The old bottom row stays visible as the first row of the new page.
            topIndex = bottomIndex;
            int visibleHeight = 0;
            int index = bottomIndex;
            // Counts one itemHeight per row from the new top until the page is full or the rows
            // run out.
            do
            {
                if(visibleHeight >= listHeight)
                {
                    break;
                }
                if(index > entries.size() - 1)
                {
                    break;
                }
                // A collapsed header counts as a single row, and index jumps past its contactCount
                // children.
                if(getEntry(index).getType() == 0 && getEntry(index).getGroup().collapsed)
                {
                    index += getEntry(index).getGroup().contactCount;
                }
                visibleHeight += itemHeight;
                index++;
            } while(true);
            // When the remaining rows fill less than a page, the view snaps to the end through
            // computeVisibleRange, so the last page is always measured back from the final row.
            if(visibleHeight < listHeight)
            {
                computeVisibleRange();
                return;
            } else
            {
                // index was moved one past the last counted row. When that last row is a collapsed
                // header, index - 1 is its last child, because index jumped by contactCount before
                // the increment.
                bottomIndex = index - 1;
                selectedIndex = index - 1;
            }
        }
    }

    /**
     * Moves the view and the selection to row 0, then lets layoutFrom work out bottomIndex and set
     * needsRedraw if the list is short.
     */
    public final void scrollToTop()
    {
        synchronized(entries)
        {
            topIndex = 0;
            selectedIndex = 0;
            layoutFrom(topIndex);
        }
    }

    /**
     * Page-up, mirroring scrollDown. The first press only moves the selection to topIndex; a
     * second press makes the old top the new bottom and measures one screen backward.
     */
    public final void scrollUp()
    {
        synchronized(entries)
        {
            if(getSelectedIndex() != topIndex)
            {
                selectedIndex = topIndex;
                return;
            }
            // The old top row stays visible as the last row of the new page; layoutFrom is not
            // called on this path, so bottomIndex keeps this value.
            bottomIndex = topIndex;
            int visibleHeight = listHeight;
            int index = topIndex;
            do
            {
                // The walk stops once the height drops below zero or index passes row 0. With
                // listHeight 100 and itemHeight 16 and no folded rows, it counts 7 rows before the
                // height reaches -12.
                if(visibleHeight < 0)
                {
                    break;
                }
                if(index < 0)
                {
                    break;
                }
                // Role-1 contacts take no height when walking upward, matching the upward paint,
                // which draws only unfolded contacts.
                if(getEntry(index).getType() == 1)
                {
                    if(getEntry(index).getContact().folded != 1)
                    {
                        visibleHeight -= itemHeight;
                    }
                } else
                {
                    visibleHeight -= itemHeight;
                }
                index--;
            } while(true);
            // A height that never went negative means every earlier row fits on one page, so the
            // view resets to the top.
            if(visibleHeight >= 0)
            {
                scrollToTop();
            } else
            {
                // index + 1 is the first row that was counted before the loop stopped, and it
                // becomes both the new top and the selection.
                topIndex = index + 1;
                selectedIndex = index + 1;
            }
        }
    }

    /**
     * Moves the selection one row forward. At the bottom edge it scrolls the window by one row,
     * and past the final row it wraps to the top.
     */
    public final void selectNext()
    {
        synchronized(entries)
        {
            // Selection on or past the bottom row, so the window must move before the selection
            // can advance.
            if(getSelectedIndex() >= bottomIndex)
            {
                int nextVisibleIndex = findNextIndex(bottomIndex);
                // findNextIndex returns its argument unchanged when no later reachable row exists;
                // that is read here as the end of the list.
                if(nextVisibleIndex == bottomIndex)
                {
                    scrollToTop();
                    return;
                }
                // Shifts the window down by one row, so the selection step below stays inside the
                // view.
                topIndex = findNextIndex(topIndex);
            }
            // The selection advances with the same folded-contact skipping, and layoutFrom then
            // recomputes bottomIndex for the possibly shifted top.
            selectedIndex = findNextIndex(getSelectedIndex());
            layoutFrom(topIndex);
        }
    }

    /**
     * Moves the selection one row back. At the top edge it scrolls the window back, and from row 0
     * it wraps to the end of the list.
     */
    public final void selectPrevious()
    {
        synchronized(entries)
        {
            // Row 0 has nothing before it, so computeVisibleRange jumps to the last page instead
            // of stepping back.
            if(getSelectedIndex() > 0)
            {
                if(getSelectedIndex() == topIndex)
                {
                    // Selection is on the first visible row, so the window and the selection move
                    // back together. needsRedraw makes the next paint draw downward from the new
                    // top.
                    topIndex = findPrevIndex(topIndex);
                    selectedIndex = topIndex;
                    setNeedsRedraw(true);
                } else
                {
                    // Inside the window only the selection moves, and the top stays where it is.
                    selectedIndex = findPrevIndex(getSelectedIndex());
                }
                layoutFrom(topIndex);
            } else
            {
                computeVisibleRange();
            }
        }
    }

    /**
     * Steps back one row, skipping over a run of folded contacts before it. An index past the end
     * just steps back by one.
     */
    private int findPrevIndex(int i)
    {
        synchronized(entries)
        {
            // Returns i - 1 without reading entries, since getEntry(i) past the end would throw
            // ArrayIndexOutOfBoundsException.
            if(i > entries.size() - 1)
            {
                i--;
                return i;
            }
            // Walks back over folded contacts and stops at the first unfolded contact or
            // non-contact before i. For example, with a header at 4, folded contacts at 5 and 6,
            // and i = 7, i drops to 5 and the final decrement returns 4.
            if(getEntry(i - 1).getType() == 1)
            {
                do
                {
                    if(getEntry(i - 1).getType() != 1)
                    {
                        break;
                    }
                    if(getEntry(i - 1).getContact().folded != 1)
                    {
                        break;
                    }
                    i--;
                } while(true);
            } else
            {
                // When the row before is not a contact and the row at i is type 3, i is returned
                // unchanged, so stepping back from a chat-room row stays on it.
                if(getEntry(i).getType() == 3)
                {
                    return i;
                }
            }
            i--;
            return i;
        }
    }

    /**
     * Steps forward one row, skipping folded contacts. If that would run past the end, it returns
     * the original i, and callers treat that as "no next row".
     */
    private int findNextIndex(int i)
    {
        synchronized(entries)
        {
            if(i + 1 > entries.size() - 1)
            {
                return i;
            }
            // Keeps the starting position, which is returned when skipping folded contacts would
            // run off the end.
            int index = i;
            // Advances i over a run of folded contacts; the loop stops at the first unfolded
            // contact, the first non-contact or the end.
            if(getEntry(i + 1).getType() == 1)
            {
                do
                {
                    if(i + 1 > entries.size() - 1)
                    {
                        break;
                    }
                    if(getEntry(i + 1).getType() != 1)
                    {
                        break;
                    }
                    if(getEntry(i + 1).getContact().folded != 1)
                    {
                        break;
                    }
                    i++;
                } while(true);
            }
            // Example: with header 8 after folded contact 7, i = 6 moves to 7 and then returns 8.
            // If rows 7 to 9 were all folded contacts ending the list, the original 6 is returned.
            if(i + 1 > entries.size() - 1)
            {
                i = index;
            } else
            {
                i++;
            }
            return i;
        }
    }

    /**
     * Pulls an index that sits past the last entry back by one row, so the selection stays valid
     * after a removal.
     */
    private int checkPrevIndex(int currentIndex)
    {
        synchronized(entries)
        {
            // Only an index past the end is moved; any valid index is returned as it is.
            if(currentIndex > entries.size() - 1)
            {
                currentIndex = findPrevIndex(currentIndex);
            }
            return currentIndex;
        }
    }

    /**
     * Removes the row that matches by key through indexOfEntry, so a new holder that wraps the
     * same group or contact also works. The row must be present, or removeElementAt receives
     * entries.size() and throws.
     */
    public final void removeEntry(ItemHolder itemHolderToRemove)
    {
        synchronized(entries)
        {
            int index = indexOfEntry(itemHolderToRemove);
            if(itemHolderToRemove.getType() == 1)
            {
                // Finds the contact's group header through a probe ContactGroup with the contact's
                // groupId, since indexOfEntry compares only the ids. The header's count is
                // then updated with adjust(1, 1).
                ItemHolder groupEntry = getEntry(indexOfEntry(new ItemHolder(new ContactGroup("", itemHolderToRemove.getContact().groupId, false, 0))));
                groupEntry.getGroup().adjust(1, 1);
            }
            // The index is found before any change to the header's count, so this removes the row
            // that was looked up.
            entries.removeElementAt(index);
            // Rows above the view shift up by one when a row before topIndex is removed, so the
            // top moves back one row to keep showing the same rows.
            if(index < topIndex)
            {
                topIndex = findPrevIndex(topIndex);
            }
            // The selection is pulled back the same way, so it stays on the same row after the
            // shift.
            if(index < getSelectedIndex())
            {
                selectedIndex = findPrevIndex(getSelectedIndex());
            }
            // Removing the final row can leave the selection past the end; checkPrevIndex pulls it
            // back onto a valid row.
            selectedIndex = checkPrevIndex(getSelectedIndex());
            // Recomputes bottomIndex for the possibly shorter list and flags a redraw if space is
            // left.
            layoutFrom(topIndex);
        }
    }

    /**
     * Inserts an entry at its sorted place. Groups are sorted case-insensitively by name among
     * the headers. Contacts go after their matching header (id equals groupId): first those with
     * status other than 99, sorted by name, then those with status 99, sorted by name.
     */
    public final void insertEntry(ItemHolder newEntry, boolean bringToTop, boolean suppressExpand)
    {
        synchronized(entries)
        {
            // A holder of any type other than 0 or 1, such as a type 3 chat-room row, skips both
            // branches and is inserted at index 0.
            int index = 0;
            if(newEntry.getType() == 0)
            {
                // Non-header rows are stepped over, so a group lands before the first header whose
                // name sorts at or after the new one. With no such header it goes to the end.
                for(; index < entries.size() && (getEntry(index).getType() != 0 || getEntry(index).getGroup().name.toLowerCase().compareTo(newEntry.getGroup().name.toLowerCase()) < 0); index++);
            } else
            if(newEntry.getType() == 1)
            {
                // Scans for the header whose id equals the contact's groupId. If no header
                // matches, index reaches entries.size() and the contact is appended at the end.
                do
                {
                    if(index >= entries.size())
                    {
                        break;
                    }
                    if(getEntry(index).getType() == 0 && getEntry(index).getGroup().id == newEntry.getContact().groupId)
                    {
                        // Called before the new contact is inserted, so a contactCount of 1 means this
                        // contact is the group's first. It then goes right after the header.
                        getEntry(index).getGroup().adjust(0, 1);
                        if(!suppressExpand)
                        {
                            // Unless suppressExpand is set, the group is marked not collapsed and
                            // its existing contacts get field 70 set to 0 through tagRange.
                            getEntry(index).getGroup().collapsed = false;
                        }
                        if(getEntry(index).getGroup().contactCount == 1)
                        {
                            index++;
                            break;
                        }
                        // Moves index to the header's first existing child, which is where both
                        // tagRange and the name scans begin.
                        index++;
                        if(!suppressExpand)
                        {
                            // tagRange reads the row at index as a contact; this is sound here
                            // because a contactCount above 1 means at least one contact already
                            // follows the header.
                            tagRange(0, index);
                        }
                        // Contacts of status 99 sort after all other contacts in the group, so only
                        // the first run is compared by name.
                        if(newEntry.getContact().status != 99)
                        {
                            for(; index <= entries.size() - 1 && getEntry(index).getType() == 1 && getEntry(index).getContact().status != 99 && getEntry(index).getContact().name.toLowerCase().compareTo(newEntry.getContact().name.toLowerCase()) < 0; index++);
                            break;
                        }
                        // A status 99 contact first skips the whole run of contacts whose status
                        // is not 99. For example, with Ann (status 1), Cid (99) and Dee (99),
                        // inserting Bob (99) passes Ann here.
                        for(; index <= entries.size() - 1 && getEntry(index).getType() == 1 && getEntry(index).getContact().status != 99; index++);
                        // The scan then moves by name inside the status 99 run. In the same
                        // example it stops at Cid, because bob sorts before cid, so Bob goes
                        // between Ann and Cid.
                        for(; index <= entries.size() - 1 && getEntry(index).getType() == 1 && getEntry(index).getContact().name.toLowerCase().compareTo(newEntry.getContact().name.toLowerCase()) < 0; index++);
                        break;
                    }
                    index++;
                } while(true);
            }
            // Inserting at index pushes the row that was there, and every row after it, down by
            // one.
            entries.insertElementAt(newEntry, index);
            // Without bringToTop, the view shifts down when rows are inserted above or at it, so
            // the visible rows stay put. If the selection then falls below bottomIndex, the view
            // scrolls one more row.
            if(!bringToTop)
            {
                if(index <= topIndex)
                {
                    topIndex = findNextIndex(topIndex);
                }
                if(index <= getSelectedIndex())
                {
                    selectedIndex = findNextIndex(getSelectedIndex());
                }
                layoutFrom(topIndex);
                if(bottomIndex < getSelectedIndex())
                {
                    topIndex = findNextIndex(topIndex);
                    layoutFrom(topIndex);
                }
            } else
            {
                // With bringToTop the new row becomes both the first visible row and the
                // selection, and the forced redraw makes paint draw downward from it.
                topIndex = index;
                selectedIndex = index;
                layoutFrom(topIndex);
                needsRedraw = true;
            }
        }
    }

    /**
     * Puts the window and the selection on one given row; the forced redraw makes the next paint
     * start downward from it.
     */
    public final void setTopIndex(int newTopIndex)
    {
        synchronized(entries)
        {
            topIndex = newTopIndex;
            selectedIndex = newTopIndex;
            layoutFrom(topIndex);
            needsRedraw = true;
        }
    }

    // Sets bottomIndex to the last entry that fits when laying out from startIndex; true if space is left over
    private boolean layoutFrom(int startIndex)
    {
        synchronized(entries)
        {
            int index = startIndex;
            // The budget counts down from the full list height, one itemHeight per row.
            int remainingHeight = listHeight;
            // Each step uses one itemHeight. A collapsed header skips over its children only when
            // at least one more row still fits after it.
            for(; remainingHeight > 0 && index <= entries.size() - 1; index++, remainingHeight -= itemHeight)
            {
                if(getEntry(index).getType() == 0 && getEntry(index).getGroup().contactCount > 0 && getEntry(index).getGroup().collapsed)
                {
                    // When the collapsed group's last child is the last entry, layout stops after
                    // one extra row. bottomIndex then becomes index - 1, which is the header's
                    // first child.
                    if(index + getEntry(index).getGroup().contactCount == entries.size() - 1)
                    {
                        index++;
                        remainingHeight -= itemHeight;
                        break;
                    }
                    // A collapsed header skips its children only when at least one more row still
                    // fits after it. Otherwise the loop ends on the header and it becomes
                    // bottomIndex.
                    if(remainingHeight - itemHeight > 0)
                    {
                        index += getEntry(index).getGroup().contactCount;
                    }
                }
            }
            // index is one past the last row counted. With listHeight 100, itemHeight 16 and no
            // collapsed groups from 0, rows 0 to 6 fit, so bottomIndex is 6, the height ends at
            // -12 and the method returns false. With only 3 rows, bottomIndex is 2, 52 pixels are
            // left, and it returns true.
            bottomIndex = index - 1;
            if(remainingHeight > 0)
            {
                needsRedraw = true;
                return true;
            } else
            {
                return false;
            }
        }
    }

    public final void renameGroup(String name)
    {
        synchronized(entries)
        {
            // Renames the group object that owner.selectedGroup refers to, in place, before any
            // rows move; the header row holds this same object.
            ContactGroup group = owner.selectedGroup;
            group.name = name;
            // Lookup goes by group id, so the new name does not affect finding the header.
            int groupIndex = indexOfEntry(new ItemHolder(group));
            Vector tempEntries = new Vector();
            if(group.contactCount > 0)
            {
                // Assumes group.contactCount matches the number of contacts that follow the header. Fresh
                // holders are built from each contact's record before removal.
                for(int i = groupIndex + 1; i <= groupIndex + group.contactCount; i++)
                {
                    ItemHolder holder = new ItemHolder(getEntry(i).getContact());
                    tempEntries.addElement(holder);
                }

                // Children are removed from the last to the first, so the indices of the children
                // still waiting are not shifted by earlier removals.
                for(int i = groupIndex + group.contactCount; i > groupIndex; i--)
                {
                    removeEntry(getEntry(i));
                }
            }
            // The header is removed and then reinserted so that it re-sorts among the headers
            // under its new name.
            removeEntry(new ItemHolder(group));
            // group.collapsed is passed as suppressExpand, so a collapsed group is not expanded by
            // the reinserts.
            insertEntry(new ItemHolder(group), true, group.collapsed);
            int i = 0;
            do
            {
                if(i >= tempEntries.size())
                {
                    break;
                }
                // Each contact finds its header again by groupId and takes its sorted place after
                // it.
                insertEntry((ItemHolder)tempEntries.elementAt(i), true, group.collapsed);
                i++;
            } while(true);
            // Ends with the window and the selection on the renamed header, wherever it now sorts.
            setTopIndex(indexOfEntry(new ItemHolder(group)));
        }
    }

    /**
     * Applies a status change to the contact whose id equals contactId. A value of -1 leaves
     * that field unchanged. Only the first match is handled.
     */
    public final void updateStatusIcons(int contactId, int presence, int msnPresence, int yahooPresence, int aimPresence)
    {
        synchronized(entries)
        {
            for(int i = 0; i < entries.size(); i++)
            {
                if(getEntry(i).getType() == 1 && getEntry(i).getContact().id == contactId)
                {
                    boolean isSelected = false;
                    Profile profile = getEntry(i).getContact();
                    if(presence != -1)
                    {
                        // Each argument other than -1 is written through setField as a decimal
                        // string, each under its own field number; the fields read below are read
                        // only after all these writes.
                        profile.setField(58, "" + presence);
                    }
                    if(msnPresence != -1)
                    {
                        profile.setField(60, "" + msnPresence);
                    }
                    if(yahooPresence != -1)
                    {
                        profile.setField(76, "" + yahooPresence);
                    }
                    if(aimPresence != -1)
                    {
                        profile.setField(78, "" + aimPresence);
                    }
                    // Picks the first network whose value differs from 99, in the order username,
                    // msnUsername, yahooId, aimUsername. If none does, it takes the value of the first network
                    // present, and 99 if there is none.
                    byte activePriority = 99;
                    if(profile.username != null && profile.presence != 99)
                    {
                        activePriority = profile.presence;
                    } else
                    if(profile.msnUsername != null && profile.msnPresence != 99)
                    {
                        activePriority = profile.msnPresence;
                    } else
                    if(profile.yahooId != null && profile.yahooPresence != 99)
                    {
                        activePriority = profile.yahooPresence;
                    } else
                    if(profile.aimUsername != null && profile.aimPresence != 99)
                    {
                        activePriority = profile.aimPresence;
                    } else
                    if(profile.username != null)
                    {
                        activePriority = profile.presence;
                    } else
                    if(profile.msnUsername != null)
                    {
                        activePriority = profile.msnPresence;
                    } else
                    if(profile.yahooId != null)
                    {
                        activePriority = profile.yahooPresence;
                    } else
                    if(profile.aimUsername != null)
                    {
                        activePriority = profile.aimPresence;
                    }
                    // The owner is told of the chosen value before it is stored in field 69 and
                    // before the row moves.
                    owner.showPresenceChange(contactId, activePriority);
                    profile.setField(69, "" + activePriority);
                    // A contact that was selected is reinserted with bringToTop, so the view and
                    // the selection follow it to its new place.
                    if(i == getSelectedIndex())
                    {
                        isSelected = true;
                    }
                    // The contact stays listed when any of these holds: it has mobileNumber or username, it
                    // has an active value, it belongs to no other network, or showOffline is set.
                    // Otherwise it is removed. A kept contact is reinserted so that it re-sorts by
                    // status and name.
                    if(profile.mobileNumber != null || profile.username != null || activePriority != 99 || (profile.msnUsername == null && profile.yahooId == null && profile.aimUsername == null) || MainCanvas.showOffline)
                    {
                    	// getEntry(i) still names the same row, since nothing has moved yet. The
                    	// reinsert wraps the same profile and passes folded as suppressExpand, so
                    	// a folded contact does not expand its group.
                    	removeEntry(getEntry(i));
                    	insertEntry(new ItemHolder(profile), isSelected, profile.folded == 1);
                    } else
                    {
                    	removeEntry(getEntry(i));
                    }
                    // The scan stops after the first match; indices past i have shifted because of
                    // the removal and reinsert.
                    break;
                }
            }

        }
    }

    /**
     * Empties the list but keeps the placeholder row at index 0; topIndex and selectedIndex are
     * left unchanged. entries must already exist, since synchronizing on null throws
     * NullPointerException.
     */
    public static void clear()
    {
    	synchronized (entries)
    	{
    		entries.removeAllElements();
    		entries.addElement(new ItemHolder());
    	}
    }

    /**
     * Writes tagFlag as a decimal string into field 70 of each contact from startIndex until the
     * next non-contact row or the end. Because the loop is do-while, the row at startIndex is
     * always read as a contact, so callers must point it at one.
     */
    private void tagRange(int tagFlag, int startIndex)
    {
    	synchronized (entries)
    	{
	        int index = startIndex;
	        do
	        {
	            Profile profile = getEntry(index).getContact();
	            profile.setField(70, "" + tagFlag);
	            index++;
	        } while(index <= entries.size() - 1 && getEntry(index).getType() == 1);
    	}
    }

    public final void filterByNetwork(int networkMode)
    {
        synchronized(entries)
        {
            // Matching contacts are gathered first, because the second pass removes and reinserts
            // rows and would shift indices under a single scan.
            Vector filteredItems = new Vector();
            int index = 0;
            do
            {
                if(index >= entries.size())
                {
                    break;
                }
                // Modes 1, 2 and 3 each need a different network field to be non-null. Any other
                // mode collects nothing, and the method only resets the view to the top.
                if(getEntry(index).getType() == 1)
                {
                    if(networkMode == 1 && getEntry(index).getContact().msnUsername != null)
                    {
                        filteredItems.addElement(getEntry(index));
                    } else
                    if(networkMode == 2 && getEntry(index).getContact().yahooId != null)
                    {
                        filteredItems.addElement(getEntry(index));
                    } else
                    if(networkMode == 3 && getEntry(index).getContact().aimUsername != null)
                    {
                        filteredItems.addElement(getEntry(index));
                    }
                }
                index++;
            } while(true);

            // Set when the contact has neither of the two network fields other than the one being
            // filtered.
            boolean isIncompatibleNetwork = false;
            int activeFieldIndex = 0;
            for(int i = 0; i < filteredItems.size(); i++)
            {
                ItemHolder holder = (ItemHolder)filteredItems.elementAt(i);
                isIncompatibleNetwork = false;
                if(networkMode == 1)
                {
                    // The field numbers 60, 76 and 78 are the same ones updateStatusIcons writes
                    // for its second, third and fourth presence arguments.
                    activeFieldIndex = 60;
                    if(holder.getContact().aimUsername == null && holder.getContact().yahooId == null)
                    {
                        isIncompatibleNetwork = true;
                    }
                } else
                {
                    if(networkMode == 2)
                    {
                        activeFieldIndex = 76;
                        if(holder.getContact().aimUsername == null && holder.getContact().msnUsername == null)
                        {
                            isIncompatibleNetwork = true;
                        }
                    } else
                    if(networkMode == 3)
                    {
                        activeFieldIndex = 78;
                        if(holder.getContact().yahooId == null && holder.getContact().msnUsername == null)
                        {
                            isIncompatibleNetwork = true;
                        }
                    }
                }
                // The network's field is set to 99 before deciding, so the reinsert sorts the
                // contact by its updated status.
                holder.getContact().setField(activeFieldIndex, "99");
                // Contacts with mig33 presence, a mobileNumber, or another network stay listed with field
                // 69 recomputed. Later checks override earlier ones, so aimUsername wins over yahooId,
                // and yahooId wins over msnUsername.
                if(holder.getContact().username != null || holder.getContact().mobileNumber != null || !isIncompatibleNetwork)
                {
                    // Removal goes by key, so it finds the row wherever earlier reinserts have
                    // moved it.
                    removeEntry(holder);
                    holder.getContact().setField(69, "99");
                    if(holder.getContact().username != null)
                    {
                        holder.getContact().setField(69, "" + holder.getContact().presence);
                    }
                    if(holder.getContact().msnUsername != null && holder.getContact().status == 99)
                    {
                        holder.getContact().setField(69, "" + holder.getContact().msnPresence);
                    }
                    if(holder.getContact().yahooId != null && holder.getContact().status == 99)
                    {
                        holder.getContact().setField(69, "" + holder.getContact().yahooPresence);
                    }
                    if(holder.getContact().aimUsername != null && holder.getContact().status == 99)
                    {
                        holder.getContact().setField(69, "" + holder.getContact().aimPresence);
                    }
                    // Reinserts without bringToTop, so the view shifts only as insertEntry's
                    // bookkeeping requires; the lines below then reset it anyway.
                    insertEntry(holder, false, holder.getContact().folded == 1);
                } else
                {
                    removeEntry(holder);
                }
            }
            // After all rows are handled, the selection and view return to row 0, and bottomIndex
            // is recomputed from there.
            selectedIndex = 0;
            topIndex = 0;
            layoutFrom(0);
        }
    }

    /**
     * Returns the index of the first contact with this id in any group, or -1 if there is none;
     * unlike indexOfEntry, it ignores groupId.
     */
    public final int indexOfContact(int targetId)
    {
        synchronized(entries)
        {
            for(int foundIndex = 0; foundIndex < entries.size(); foundIndex++)
            {
                if(getEntry(foundIndex).getType() == 1 && getEntry(foundIndex).getContact().id == targetId)
                {
                    return foundIndex;
                }
            }
            return -1;
        }
    }

    /**
     * Returns the index of the first header with this id, or -1 if there is none.
     */
    public final int indexOfGroup(int groupId)
    {
        synchronized(entries)
        {
            for(int foundIndex = 0; foundIndex < entries.size(); foundIndex++)
            {
                if(getEntry(foundIndex).getType() == 0 && getEntry(foundIndex).getGroup().id == groupId)
                {
                    return foundIndex;
                }
            }
            return -1;
        }
    }

    /**
     * Finds an entry by key rather than by identity. A header matches on id. A contact is
     * searched for only inside the run under its header with id equal to its groupId, and it
     * matches on id. When nothing is found, it returns entries.size().
     */
    private int indexOfEntry(ItemHolder targetEntry)
    {
        synchronized(entries)
        {
            int foundIndex;
            for(foundIndex = 0; foundIndex < entries.size(); foundIndex++)
            {
                if(getEntry(foundIndex).getType() == 0)
                {
                    if(targetEntry.getType() == 1)
                    {
                        if(getEntry(foundIndex).getGroup().id == targetEntry.getContact().groupId)
                        {
                            // Moves to the header's first child, and the run below is scanned only
                            // until the next non-contact row.
                            foundIndex++;
                            for(; getEntry(foundIndex).getType() == 1; foundIndex++)
                            {
                                if(getEntry(foundIndex).getContact().id == targetEntry.getContact().id)
                                {
                                    return foundIndex;
                                }
                            }
                        }
                    } else
                    if(targetEntry.getType() == 0 && getEntry(foundIndex).getGroup().id == targetEntry.getGroup().id)
                    {
                        return foundIndex;
                    }
                }
            }
            return foundIndex;
        }
    }

    /**
     * Static accessor for the selection, which is shared across all instances.
     */
    public static int getSelectedIndex()
    {
        return selectedIndex;
    }

    public final Vector getGroups()
    {
        synchronized(entries)
        {
            Vector groups = new Vector();
            // Starts at 1 to skip the placeholder row and collects the ContactGroup references
            // from the header rows, in list order.
            for(int index = 1; index < entries.size(); index++)
            {
                if(getEntry(index).getType() == 0)
                {
                    groups.addElement(getEntry(index).getGroup());
                }
            }

            return groups;
        }
    }

    /**
     * Takes no lock and does no bounds check; Vector.elementAt throws
     * ArrayIndexOutOfBoundsException for an index outside the list, and every caller in this class
     * already holds the entries lock.
     */
    public static ItemHolder getEntry(int i)
    {
        return (ItemHolder)entries.elementAt(i);
    }

    /**
     * The header that changes is the one at selectedIndex, while position + 1 is where the
     * children's tagging starts, so callers pass the selected header's index. Collapsing tags the
     * children with 1, expanding tags them with 0, and layoutFrom then re-measures the view.
     */
    public final void setCollapsed(boolean collapsed, int position)
    {
        synchronized(entries)
        {
            getEntry(selectedIndex).getGroup().collapsed = collapsed;
            tagRange(collapsed ? 1 : 0, position + 1);
            layoutFrom(topIndex);
        }
    }

    /**
     * Draws downward from topIndex (direction 0), or upward from bottomIndex so that the last
     * visible row sits at the bottom. needsRedraw forces the downward direction for one frame.
     * While the selection is between the top and bottomIndex, the last direction is kept.
     */
    public final void paint(Graphics g)
    {
        synchronized(entries)
        {
            // 0 draws downward from topIndex, 1 draws upward from bottomIndex
            int direction = 0;
            int x = padding;
            int y = MainCanvas.contentTop + padding + 2;
            // Draws the image from getIcon(40) centred in the list area before any rows, so the
            // rows paint over it.
            g.drawImage(MainCanvas.getIcon(40), x + (listWidth / 2), y + (listHeight / 2), Graphics.HCENTER | Graphics.VCENTER);
            if(needsRedraw)
            {
                setNeedsRedraw(false);
            } else
            if(topIndex != bottomIndex)
            {
                if(getSelectedIndex() == bottomIndex)
                {
                    // Selection on the bottom row: the layout is measured again to decide whether
                    // the view is full enough to anchor at the bottom.
                    int visibleHeight = listHeight;
                    // This repeats the layout measure. If space is left when drawing down to
                    // bottomIndex, the list is short, so it is drawn from the top.
                    for(int index = topIndex; visibleHeight > 0 && index <= bottomIndex; index++, visibleHeight -= itemHeight)
                    {
                        if(getEntry(index).getType() == 0 && getEntry(index).getGroup().contactCount > 0 && getEntry(index).getGroup().collapsed)
                        {
                            index += getEntry(index).getGroup().contactCount;
                        }
                    }
                    if(visibleHeight > 0)
                    {
                        direction = 0;
                    } else
                    {
                        direction = 1;
                    }
                } else
                if(getSelectedIndex() != topIndex)
                {
                    if(drawMode == 0)
                    {
                        direction = 0;
                    } else
                    {
                        direction = 1;
                    }
                }
            }
            drawMode = direction;
            int yPosition;
            if(direction == 0)
            {
                yPosition = 0;
            } else
            {
                // Upward drawing starts from the list's lower edge. With listHeight 100 and
                // padding 2, yPosition starts at 96, and each row is drawn one itemHeight above
                // the current position.
                yPosition = (listHeight - padding) - 2;
            }
            int index;
            if(direction == 0)
            {
                index = topIndex;
            } else
            {
                index = bottomIndex;
            }
            if(direction == 0)
            {
                do
                {
                    if(yPosition >= listHeight)
                    {
                        break;
                    }
                    if(index > entries.size() - 1)
                    {
                        break;
                    }
                    // Downward rows use the cursor's current y as their top edge, and the cursor
                    // then moves down one itemHeight per drawn row.
                    if(getEntry(index).getType() == 0)
                    {
                        boolean selected = index == getSelectedIndex();
                        paintGroupHeader(x, y + yPosition, selected, getEntry(index).getGroup().name, getEntry(index).getGroup().collapsed, g);
                        // Contacts of a collapsed header are skipped when drawing downward.
                        if(getEntry(index).getGroup().contactCount > 0 && getEntry(index).getGroup().collapsed)
                        {
                            index += getEntry(index).getGroup().contactCount;
                        }
                    } else
                    if(getEntry(index).getType() == 1)
                    {
                        Profile contact = getEntry(index).getContact();
                        boolean selected = index == getSelectedIndex();
                        // The protocol label follows the same rule as the value picked in
                        // updateStatusIcons. It is the first network whose value is not 99; if
                        // there is none and username is null, it is the first network present;
                        // otherwise it stays at the default label.
                        String protocol = "mig33";
                        if(contact.username != null && contact.presence != 99)
                        {
                            protocol = "mig33";
                        } else
                        if(contact.msnUsername != null && contact.msnPresence != 99)
                        {
                            protocol = "MSN";
                        } else
                        if(contact.yahooId != null && contact.yahooPresence != 99)
                        {
                            protocol = "Yahoo!";
                        } else
                        if(contact.aimUsername != null && contact.aimPresence != 99)
                        {
                            protocol = "AIM";
                        } else
                        if(contact.username == null)
                        {
                            if(contact.msnUsername != null)
                            {
                                protocol = "MSN";
                            } else
                            if(contact.yahooId != null)
                            {
                                protocol = "Yahoo!";
                            } else
                            if(contact.aimUsername != null)
                            {
                                protocol = "AIM";
                            }
                        }
                        paintContact(x, y + yPosition, selected, contact.name, contact.status, g, protocol);
                    } else
                    if(getEntry(index).getType() == 3)
                    {
                        paintGroupHeader(x, y + yPosition, index == getSelectedIndex(), null, false, g);
                    }
                    yPosition += itemHeight;
                    index++;
                } while(true);
                // A cursor past listHeight means the last row drawn crossed the bottom edge, so
                // the down marker shows there are more rows below. With listHeight 100 and
                // itemHeight 16 the cursor stops at 112.
                if(yPosition > listHeight)
                {
                    MainCanvas.drawRightTriangle(g, (x + listWidth) - 10, (y + listHeight) - 8);
                }
                // Any top row after row 0 means rows are hidden above, so the up marker is drawn.
                if(topIndex != 0)
                {
                    MainCanvas.drawLeftTriangle(g, (x + listWidth) - 6, y + 2);
                }
            } else
            {
                do
                {
                    // The upward loop stops once the cursor reaches the top edge or index passes
                    // row 0.
                    if(yPosition <= 0)
                    {
                        break;
                    }
                    if(index < 0)
                    {
                        break;
                    }
                    if(getEntry(index).getType() == 0)
                    {
                        boolean selected = index == getSelectedIndex();
                        paintGroupHeader(x, (y + yPosition) - itemHeight, selected, getEntry(index).getGroup().name, getEntry(index).getGroup().collapsed, g);
                        yPosition -= itemHeight;
                    } else
                    if(getEntry(index).getType() == 1)
                    {
                        Profile contact = getEntry(index).getContact();
                        boolean selected = index == getSelectedIndex();
                        String contactProtocol = "mig33";
                        if(contact.username != null && contact.presence != 99)
                        {
                            contactProtocol = "mig33";
                        } else
                        if(contact.msnUsername != null && contact.msnPresence != 99)
                        {
                            contactProtocol = "MSN";
                        } else
                        if(contact.yahooId != null && contact.yahooPresence != 99)
                        {
                            contactProtocol = "Yahoo!";
                        } else
                        if(contact.aimUsername != null && contact.aimPresence != 99)
                        {
                            contactProtocol = "AIM";
                        } else
                        if(contact.username == null)
                        {
                            if(contact.msnUsername != null)
                            {
                                contactProtocol = "MSN";
                            } else
                            if(contact.yahooId != null)
                            {
                                contactProtocol = "Yahoo!";
                            } else
                            if(contact.aimUsername != null)
                            {
                                contactProtocol = "AIM";
                            }
                        }
                        // Upward drawing skips folded contacts without using height, matching
                        // scrollUp.
                        if(contact.folded == 0)
                        {
                            paintContact(x, (y + yPosition) - itemHeight, selected, contact.name, contact.status, g, contactProtocol);
                            yPosition -= itemHeight;
                        }
                    } else
                    if(getEntry(index).getType() == 3)
                    {
                        paintGroupHeader(x, (y + yPosition) - itemHeight, index == getSelectedIndex(), null, false, g);
                        yPosition -= itemHeight;
                    }
                    index--;
                } while(true);
                // A cursor below zero means the rows drawn filled past the top edge, so the up
                // marker is drawn.
                if(yPosition < 0)
                {
                    MainCanvas.drawLeftTriangle(g, (x + listWidth) - 6, y + 2);
                }
                // When drawing upward, the down marker appears if any entry follows bottomIndex.
                // The exception is when bottomIndex is a collapsed header whose contacts reach the
                // end of the list.
                if(bottomIndex + 1 <= entries.size() - 1)
                {
                    if(getEntry(bottomIndex + 1).getType() == 0)
                    {
                        MainCanvas.drawRightTriangle(g, (x + listWidth) - 10, (y + listHeight) - 8);
                    } else
                    if(getEntry(bottomIndex).getType() == 1)
                    {
                        MainCanvas.drawRightTriangle(g, (x + listWidth) - 10, (y + listHeight) - 8);
                    } else
                    if(!getEntry(bottomIndex).getGroup().collapsed)
                    {
                        MainCanvas.drawRightTriangle(g, (x + listWidth) - 10, (y + listHeight) - 8);
                    } else
                    if((bottomIndex + getEntry(bottomIndex).getGroup().contactCount) != entries.size() - 1)
                    {
                        MainCanvas.drawRightTriangle(g, (x + listWidth) - 10, (y + listHeight) - 8);
                    }
                }
            }
        }
    }

    /**
     * label null marks a type 3 row, drawn in black with the fixed text "Chat Rooms" and
     * getIcon(0). Group rows are drawn in blue with an icon that depends on collapsed. Selected
     * rows use bold text inside a filled, outlined box.
     */
    private static void paintGroupHeader(int x, int y, boolean selected, String label, boolean collapsed, Graphics g)
    {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        int fontHeight = MainCanvas.measureFontHeight(g);
        // Text width budget: listWidth minus two icon gaps, minus textOffset, minus 10 for groups
        // or 4 for chat rows. With listWidth 172 a group gets 172 - 6 - 12 - 10 = 144 pixels.
        String displayText = MainCanvas.fitText(label == null ? "Chat Rooms" : label, ((listWidth - (iconGap * 2)) - textOffset) - (label != null ? 10 : 4), g);
		int selectionWidth, selectionHeight, selectionPaddingX, selectionOffset;
        if(selected)
        {
        	selectionPaddingX = 3;
        	selectionOffset = 1;
        	// The selection box spans the fitted text plus 3 pixels and is itemHeight - 2 tall,
        	// starting one pixel below the row top.
        	selectionWidth = g.getFont().stringWidth(displayText) + selectionPaddingX;
        	selectionHeight = itemHeight - 2;
            g.setColor(242, 245, 251);
            g.fillRect(x + (iconGap * 2) + textOffset, y + selectionOffset, selectionWidth, selectionHeight);
            g.setColor(51, 85, 153);
            g.drawRect(x + (iconGap * 2) + textOffset, y + selectionOffset, selectionWidth, selectionHeight);
        }
        if (label != null)
        {
            g.setColor(51, 85, 153);
            // Vertically centres the text. With itemHeight 16 and fontHeight 10, the text's top
            // sits 3 pixels below the row top.
            g.drawString(displayText, x + (iconGap * 2) + textOffset + 2, y + (itemHeight / 2) - fontHeight / 2, Graphics.TOP | Graphics.LEFT);
            Image triangleIcon = collapsed ? MainCanvas.getIcon(6) : MainCanvas.getIcon(5);
            g.drawImage(triangleIcon, x + iconGap, y + (itemHeight / 2), Graphics.LEFT | Graphics.VCENTER);
        }
        else
        {
            g.setColor(0, 0, 0);
            g.drawString(displayText, x + (iconGap * 2) + textOffset + 2, y + (itemHeight / 2) - fontHeight / 2, Graphics.TOP | Graphics.LEFT);
            g.drawImage(MainCanvas.getIcon(0), x + iconGap, y + (itemHeight / 2), Graphics.LEFT | Graphics.VCENTER);
        }
    }

    /**
     * Draws one contact row: an optional selection box, a status icon chosen by status and
     * protocol, then the fitted name in black.
     */
    private static void paintContact(int x, int y, boolean selected, String displayName, int status, Graphics g, String protocol)
    {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, selected ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // Name width budget: listWidth minus textOffset, minus three icon spacings, minus 10. With
        // listWidth 172 this is 172 - 12 - 12 - 10 = 138 pixels.
        String displayText = MainCanvas.fitText(displayName, listWidth - textOffset - (iconSpacing * 3) - 10, g);
        int selectionWidth, selectionHeight, selectionPaddingX;
        if(selected)
        {
        	selectionWidth = g.getFont().stringWidth(displayText);
        	selectionPaddingX = 3;
        	selectionHeight = itemHeight - 2;
            g.setColor(242, 245, 251);
            g.fillRect(x + (iconSpacing * 3) + textOffset, y + 1, selectionWidth + selectionPaddingX, selectionHeight);
            g.setColor(51, 85, 153);
            g.drawRect(x + (iconSpacing * 3) + textOffset, y + 1, selectionWidth + selectionPaddingX, selectionHeight);
        }
        // Only statuses 1, 4, 3 and 99 get an icon, and any other status draws the name alone. A
        // protocol label matching none of the first three choices falls through to the last icon
        // of each set.
        if(status == 1)
        {
        	g.drawImage(protocol.equals("mig33") ? MainCanvas.getIcon(10)
        			: protocol.equals("MSN") ? MainCanvas.getIcon(15)
        			: protocol.equals("Yahoo!") ? MainCanvas.getIcon(30)
        			: MainCanvas.getIcon(35),
        			x + (iconSpacing * 2), y + (itemHeight / 2), Graphics.LEFT | Graphics.VCENTER);
        }
        else if(status == 4)
        {
        	g.drawImage(protocol.equals("mig33") ? MainCanvas.getIcon(11)
        			: protocol.equals("MSN") ? MainCanvas.getIcon(16)
        			: protocol.equals("Yahoo!") ? MainCanvas.getIcon(31)
        			: MainCanvas.getIcon(36),
        			x + (iconSpacing * 2), y + (itemHeight / 2), Graphics.LEFT | Graphics.VCENTER);
        }
        else if(status == 3)
        {    
        	g.drawImage(protocol.equals("mig33") ? MainCanvas.getIcon(12)
        			: protocol.equals("MSN") ? MainCanvas.getIcon(17)
        			: protocol.equals("Yahoo!") ? MainCanvas.getIcon(32)
        			: MainCanvas.getIcon(37),
        			x + (iconSpacing * 2), y + (itemHeight / 2), Graphics.LEFT | Graphics.VCENTER);
        }
        else if(status == 99)
        {
        	g.drawImage(protocol.equals("mig33") ? MainCanvas.getIcon(14)
        			: protocol.equals("MSN") ? MainCanvas.getIcon(19)
        			: protocol.equals("Yahoo!") ? MainCanvas.getIcon(34)
        			: MainCanvas.getIcon(39),
        			x + (iconSpacing * 2), y + (itemHeight / 2), Graphics.LEFT | Graphics.VCENTER);
        }
        g.setColor(0, 0, 0);
        // The name starts past the icon column, at x + 3 * iconSpacing + textOffset + 2, and is
        // vertically centred the same way as header text.
        g.drawString(displayText, x + (iconSpacing * 3) + textOffset + 2, (y + (itemHeight / 2)) - MainCanvas.measureFontHeight(g) / 2, Graphics.TOP | Graphics.LEFT);
    }
    
    /**
     * Repeats the static initializer's assignments, recomputing listHeight and listWidth from the
     * current MainCanvas sizes. It leaves entries, itemHeight and selectedIndex untouched.
     */
    public static void staticClinitSuperClone()
    {
        MultiME.classLoaded("bu");
        padding = 2;
        iconGap = 3;
        listHeight = MainCanvas.contentHeight - padding * 2;
        listWidth = MainCanvas.canvasWidth - padding * 2;
        iconSpacing = 4;
        topIndex = 0;
        drawMode = 0;
        textOffset = 12;
        needsRedraw = false;
    }
    
    /**
     * Zeroes every static field and drops entries. Until a new instance is constructed, every
     * method that locks or reads entries throws NullPointerException, and the layout constants
     * stay zero until staticClinitSuperClone runs.
     */
    public static void staticSuperCleaningRoutine()
    {
        itemHeight = 0;
        padding = 0;
        iconGap = 0;
        listHeight = 0;
        listWidth = 0;
        iconSpacing = 0;
        topIndex = 0;
        drawMode = 0;
        textOffset = 0;
        needsRedraw = false;
        entries = null;
        selectedIndex = 0;
    }
}
