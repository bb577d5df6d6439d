package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ContactList4  {

    static {
        MultiME.classLoaded("o");
    }
	
    private MainCanvas2 canvas; // pointer to main canvas
	
    public static int itemHeight; // contact item line height
    public static int padding = 2; // widget padding
    public static int iconGap = 3; // distance between icons
    public static int listHeight = MainCanvas2.bodyHeight -  2 * padding; // list height
    public static int listWidth = MainCanvas2.screenWidth -  2 * padding; // list width
    public static int indent = 4; // indentation unit for contacts
    public static int topIndex = 0; // top item in list box
    public int lastVisible = 0; // the last visible item in list
    private static int scrolledDown = 0; // scroll state
    private static int headerInset = 12; // header position inset
    private static boolean needsRepaint = false; // flag for screen repaint
    private static Vector items; // items contains contacts and rooms for list to show
    private static int selectedIndex; // selected item in list

    public ContactList4(MainCanvas2 cvs) {
		canvas = cvs;
		items = new Vector(); 
		selectedIndex = 0;
		itemHeight = canvas.fontHeight + 6;
		if (itemHeight < headerInset + 1)
		    itemHeight = headerInset + 1;
		items.addElement(new ItemHolder2()); // dummy item
    }
	
    public static void setNeedsRepaint(boolean value) { // set repaint flag to value
    	needsRepaint = value;
    }
	
    public final void adjustScroll() { // force list display so that selected is on bottom
    	synchronized(items) {

	    	// Starts from the last item and, when it is a hidden contact, walks back over all
	    	// contacts so the selection lands on the row before them, normally their header.
	    	int i = items.size() - 1;
	    	if(itemAt(i).getKind() == 1 && itemAt(i).asContact().hidden == 1) //contact is hidden
	    		while(itemAt(i).getKind() == 1) i--;	    	
	    	lastVisible = i;
	    	selectedIndex = i;
	    	
	    	int y = listHeight;
	    	
	    	// Counts rows upward from the bottom until the list height is used up; hidden
	    	// contacts are passed over together, so a collapsed group costs a single row.
	    	while (y >= 0 && i >= 0) {
	    		if (itemAt(i).getKind() == 1 && itemAt(i).asContact().hidden == 1) //current item is a hidden contact
	    			while(itemAt(i).getKind() == 1) i--;
	    		y -= itemHeight;
	    		i--;
	    	}
	    	// The loop ends one step past the first row that fits, so the top is i + 1.
	    	topIndex = i+1;
	    } 	
    }
	
    public final void pageDown() { // scroll list one page down
    	synchronized(items) {

	    	// The first press only moves the selection to the bottom row; the page turns on the
	    	// second press.
	    	if(getSelectedIndex() != lastVisible){ // selection is not on the last visible 
	    		selectedIndex = lastVisible; // just set selection on the last visible
	    		return;
	    	}
	    	//top is the first item in list
	    	topIndex = lastVisible; //set top value to last visible number
	    	
	    	int y = 0;
	    	int i = lastVisible; //at beginning pointer i is on the last visible item
	    	
	    	while (y < listHeight && i <= items.size()-1) { //y is total height of all items read
	    												//until gathered height is less than list height
	    		if(itemAt(i).getKind() == 0 && itemAt(i).asGroup().collapsed) { //if item in row is a collapsed header
     				i += itemAt(i).asGroup().contactCount;;
	    		}
	    		y += itemHeight; i++;
	    	}
	    	
	    	// Reaching the end before a full page was gathered means the last page is shown
	    	// aligned to the bottom instead.
	    	if(y < listHeight) {// we didn't gather enough items to fill 
	    		adjustScroll(); //adjust list to show all contacts from bottom of page
	    	} else{
	    		// i stops one past the last gathered row.
	    		lastVisible = i-1;
	    		selectedIndex = i-1;
	    	}
	    }	
    }
	
    public final void scrollToTop() {
        synchronized (items) {
	    	topIndex = 0;
	    	selectedIndex = 0;
	    	fillFrom(topIndex);
	    }
    }
	
    public final void pageUp() { // scroll list one page up
    	synchronized(items) {

	    	// Like pageDown, the first press only moves the selection to the top row.
	    	if(getSelectedIndex() != topIndex) { // when selected is not equal top index 
	    		selectedIndex = topIndex;     // just set selection to point on top
	    		return;
	    	}
	    	//lastVisible is previous top at beginning
	    	lastVisible = topIndex;
	    	int i = topIndex;//i is on top index
	    	int y = listHeight;
	    	
	    	while(y >= 0 && i >= 0) {
  	    		// Hidden contacts are walked over but take no height.
  	    		if(itemAt(i).getKind() == 1) { //if item in row is a contact
  	    			if(itemAt(i).asContact().hidden != 1) //hidden contacts take no row
  	    				y -= itemHeight;
  	    		}else { y -= itemHeight; }
  	    		i--;
	    	} 
	    	//i and y are on last number of hidden top contact
	    	if ((y >= 0) && (i < 0)) {
	    		scrollToTop();
	    	} else {
		    	topIndex = i+1;
		    	selectedIndex = i+1;		    	
	    	}	    		    	
	    }
    }
	
    public final void moveDown() { // move selection to next contact line
    	synchronized(items) {

	    	if (getSelectedIndex() >= lastVisible) {

	    		// findNext returns its argument when nothing follows, so the selection wraps to
	    		// the top from the end.
	    		if (findNext(lastVisible) == lastVisible) {
	    			scrollToTop();
	    			return;
	    		}	    		
	    		// The selection is on the bottom row, so the window moves down one visible row
	    		// first.
	    		topIndex = findNext(topIndex);	    		
	    	}
	    	selectedIndex = findNext(getSelectedIndex());	    
	    	fillFrom(topIndex);
	    }
    }
	
    public final void moveUp() { //move selection to prev. contact line
    	synchronized(items) {

	    	if(getSelectedIndex() > 0) { //if selected is not on the very first		
		    	if(getSelectedIndex() == topIndex) { //if on top of page	
		    		topIndex = findPrevious(topIndex);
		    		selectedIndex = topIndex;
		    		setNeedsRepaint(true);
		    	} else
		    		selectedIndex = findPrevious(getSelectedIndex()); //simply move up
		    	
		    	fillFrom(topIndex);

	    	} else //selected is on the very first top, select the last one
	    		adjustScroll();
	    }
    }

    /**
     * Returns the visible row before index; an index past the end gives index - 1. Expects index
     * >= 1, since item index - 1 is read.
     */
    private int findPrevious(int index) {
    	synchronized(items) {

	    	int retval = 0;
	    	int i = index;
	    	
	    	if (i > items.size() - 1) return i-1;	    	
	    	// Hidden contacts are stepped over until a non-hidden item comes before i.
	    	if (itemAt(i-1).getKind() == 1) { // previous item is a contact: skip hidden ones
		    	while(itemAt(i-1).getKind() == 1 && itemAt(i-1).asContact().hidden == 1) i--;
	    	} else {
	    		// A kind 3 item keeps its own index as the result.
	    		if (itemAt(i).getKind() == 3) {
	    			retval = i;
	    			return retval;
	    		}
	    	}
	    	    		
	    	retval = (i-1);	    	
	    	return retval;
	    }  	
    }
	
    /**
     * Returns the next visible row after index, passing over hidden contacts; returns index
     * unchanged when no such row exists.
     */
    private int findNext(int index) { //find the next visible item after index
    	 synchronized(items) {

	    	int retval;
	    	int i = index;
	    	
	    	if (i+1 <= items.size() - 1) {
		    	if (itemAt(i+1).getKind() == 1) {
		    		while(i+1 <= items.size() - 1 && itemAt(i+1).getKind() == 1) {
		    			if( itemAt(i+1).asContact().hidden == 1) i++; //skip hidden contacts
		    			else break;
		    		}
		    	}
				// When only hidden contacts follow, the call stays on index.
				if (i+1 <= items.size() - 1)
					retval = i+1; 
				else 
					retval = index;	    
		    } else retval = index;
	    		    		
	    	return retval;
	    } 	
    }
	
    private int clampIndex(int index) { //clamp index value to the size of items
    	synchronized(items) {

	    	int retval = index;
	    	// An index past the last item is pulled back one visible row.
	    	if(retval > items.size() - 1) {
	    		retval = findPrevious(retval);
	    	}
	    	return retval;
	    } 	
    }
	
    public final void removeItem(ItemHolder2 item) {
        synchronized (items) {
	    	// Found before removal; for a contact, its header's count is changed first through
	    	// adjust(1,1).
	    	int index = indexOf(item);
	    	if(item.getKind() == 1) { //if this item is a contact
	    		//update its header's count
	    		int headerIndex = indexOf(new ItemHolder2(new ContactGroup2("", item.asContact().groupId, false, 0)));
	    		itemAt(headerIndex).asGroup().adjust(1,1);
	    	}
	    
	    	// The top and selection are moved after removal so rows above the removed one keep
	    	// their place on screen.
	    	items.removeElementAt(index);
	    	if(index < topIndex) topIndex = findPrevious(topIndex);
	    	if(index < getSelectedIndex()) selectedIndex = findPrevious(getSelectedIndex());
	    	selectedIndex = clampIndex(getSelectedIndex());
	    	fillFrom(topIndex);
	    }
    }
	
    public final void insertItem(ItemHolder2 item, boolean sel, boolean keepCollapsed) { //sel = select the new item, keepCollapsed = a collapsed group stays so
    	synchronized(items) {

	    	int retval = 0;
	    	int foundAt = 0;
	    	int i = 0;
	    	
	    	//find correct place for item	    	
	    	if (item.getKind() == 0) { // if item is a header
		    	while (i < items.size()) {
		    		if ((itemAt(i).getKind() == 0 && itemAt(i).asGroup().name.
		    				toLowerCase().compareTo(item.asGroup().name.toLowerCase()) >= 0)) {
			    		break;
		    		}
		    		i++;
		    	} 
		    	foundAt = i; // place before found header, or at the end
	    	} else if(item.getKind() == 1) { //if item is a contact
	    		
	    		while (i < items.size()) { //compare all items
	    			// A contact goes into the group whose header index equals its groupId; the
	    			// header count rises before the insert.
	    			if (itemAt(i).getKind() == 0 && itemAt(i).asGroup().id == item.asContact().groupId) {
	    				//we found correct header to put in contact
	    				itemAt(i).asGroup().adjust(0,1); // add one to header's count
	    				if (!keepCollapsed) { //expand the header
				    		itemAt(i).asGroup().collapsed = false;	
				    	}
	    				foundAt = i+1; //insert right after the header
	    				// After the count rose, value 1 means the group was empty, so the contact
	    				// goes right after the header.
	    				if (itemAt(i).asGroup().contactCount == 1) { // one item in header	    					
	    					break;
	    				}	    				
	    				else { //item is moving to header with other people 
	    	    			i+=1; 
	    	    			if(!keepCollapsed) markGroup(0, i); //mark the group's contacts with 0
	    	    			
	    	    			// Within a group, contacts with status other than 99 come first, each
	    	    			// part sorted by case-insensitive name.
	    	    			if (item.asContact().status != 99) { //online contacts go before offline ones
	    		    			while (i <= items.size()-1 && itemAt(i).getKind() == 1 && 
	    		    					itemAt(i).asContact().status != 99 &&
	    		    					(itemAt(i).asContact().name.toLowerCase().compareTo(item.asContact().name.toLowerCase()) < 0)) i++; 			    			    		
	    		    		} else {
	    		    			while (i <= items.size()-1 && itemAt(i).getKind() == 1 && 
	    		    					itemAt(i).asContact().status != 99) i++; //we are moving over online contacts
	    		    			
	    		    			while (i <= items.size()-1 && itemAt(i).getKind() == 1 &&
	    		    					(itemAt(i).asContact().name.toLowerCase().compareTo(item.asContact().name.toLowerCase()) < 0)) i++; //then over offline contacts sorted before it
	    		    		}
	    	    			foundAt = i;
	    	    			break;
	    				}
	    			}
	    			i++;
	    		}
	    		// A contact with no matching header is appended at the end.
	    		if (i >= items.size()) foundAt = i; // no place found before the end, append
	    	}    	
	    	items.insertElementAt(item, foundAt); //We found an index in list, where new item must be		       	
	    	retval = foundAt;	    	
	    	
	    	// Without selection, the top and selection shift down when the new item lands at or
	    	// above them, so the shown rows stay the same.
	    	if(!sel) {
	    		if (retval <= topIndex) topIndex = findNext(topIndex);
	    		if (retval <= getSelectedIndex()) selectedIndex = findNext(getSelectedIndex());
	    		fillFrom(topIndex);
	    		// When the selection fell below the last visible row, the window moves down one
	    		// more row.
	    		if (lastVisible < getSelectedIndex()) {
	    			topIndex = findNext(topIndex);
	    			fillFrom(topIndex);
	    		}
	    	}
	    	else {
	    		// With selection, the new item becomes both top and selection.
	    		topIndex = retval;
	    		selectedIndex = retval;
	    		fillFrom(topIndex);
	    		needsRepaint = true;
	    	}
	    }
    }
	
    public final void selectIndex(int index) {
    	synchronized(items) {

	    	topIndex = index;
	    	selectedIndex = index;
	    	fillFrom(topIndex);
	    	needsRepaint = true;
	    }
    }
	
    private boolean fillFrom(int index) { // fill the list from given index
    	synchronized(items) {

	    	boolean retval = false;
	    	int i = index;
	    	int y = listHeight; 
	    	
	    	while(y > 0 && i <= items.size()-1) {
	    		if (itemAt(i).getKind() == 0 && itemAt(i).asGroup().contactCount > 0 && 
	    				itemAt(i).asGroup().collapsed == true) {
	    			// When the collapsed group runs to the end of the list, the header is the last
	    			// row and the walk stops with lastVisible on it.
	    			if (i+itemAt(i).asGroup().contactCount == items.size() - 1) {
	    				y -= itemHeight; i++; break;
	    			}
	    			else {
	    				// The group is skipped only when another row still fits below the header;
	    				// otherwise the next loop step stops with the header as the last visible
	    				// row.
	    				if(y - itemHeight > 0) i += itemAt(i).asGroup().contactCount;
	    			}
	    		}
	    		y = y - itemHeight; i++;	    		    		
	    	}
	    	
	    	// i has already moved past the last counted row, so lastVisible is one less; after a
	    	// skipped group it can point at the group's last contact.
	    	lastVisible = i-1;
	    	
	    	// Any height left over means the list ends above the bottom, so a full repaint is
	    	// requested and true is returned.
	    	if (y > 0) { // some free space at bottom of list 
	    		needsRepaint = true;
	    		retval = true;
	    	}
	    	
	    	return retval;
	    }
    }
	
    public final void renameGroup(String newName) {
    	 synchronized(items) {

	    	canvas.selectedGroup.name = newName;
	    	int offset = indexOf(new ItemHolder2(canvas.selectedGroup));
	    	int i = offset + 1;
	    	
	    	// Contacts are copied before removal because removing them changes indexes and the
	    	// header count.
	    	Vector copies = new Vector();
	    	
	    	if (canvas.selectedGroup.contactCount > 0) { //if the group has contacts
	    		while (i <= offset + canvas.selectedGroup.contactCount) {
	    			copies.addElement(new ItemHolder2(itemAt(i).asContact())); //copy contacts of the group
	    			i++;
	    		}
	    		// Removed from the end backwards so the lower indexes stay valid while removing.
	    		i = offset + canvas.selectedGroup.contactCount;
	    		while (i > offset) {
	    			removeItem(itemAt(i)); // remove the group's contacts
	    			i--;
	    		}
	    	}
	    	
	    	removeItem(new ItemHolder2(canvas.selectedGroup)); //remove header
	    	
	    	
	    	// The header is inserted again under its new label so it lands at its sorted place;
	    	// its contacts follow.
	    	insertItem(new ItemHolder2(canvas.selectedGroup), true, canvas.selectedGroup.collapsed); //insert header
	    	i = 0;
	    	while (i < copies.size()) {
	    		insertItem((ItemHolder2)copies.elementAt(i), true, canvas.selectedGroup.collapsed); 
	    	    i++;
	    	}
	    	
	    	selectIndex(indexOf(new ItemHolder2(canvas.selectedGroup)));
	    }
    }
	
    public final void updateStatus(int convId, int migStatus, int msnStatus, int yahooStatus, int aimStatus) {
        synchronized (items) {
	    	boolean retval = false;
	    	ItemHolder2 elem = null;
	    	int j = 0;
	    	while (j < items.size()) {
	    		if (itemAt(j).getKind() == 1 && itemAt(j).asContact().id == convId) {
	    			retval = false;
	    			Contact2 c = itemAt(j).asContact();
	    			if (migStatus != -1) c.setField(58, migStatus+""); 
	    			if (msnStatus != -1) c.setField(60, msnStatus+""); 
	    			if (yahooStatus != -1) c.setField(76, yahooStatus+""); 
	    			if (aimStatus != -1) c.setField(78, aimStatus+""); 
	    			
	    			// The shown status prefers the first network in mig, MSN, Yahoo, AIM order
	    			// whose status isn't 99, then the first that has a name; 99 if none.
	    			byte icqS = 99;
	    			if (c.migName != null && c.migStatus != 99) icqS = c.migStatus;
	    			else if (c.msnName != null && c.msnStatus != 99) icqS = c.msnStatus;
	    			else if (c.yahooName != null && c.yahooStatus != 99) icqS = c.yahooStatus;
	    			else if (c.aimName != null && c.aimStatus != 99) icqS = c.aimStatus;
	    			else if (c.migName != null) icqS = c.migStatus;
	    			else if (c.msnName != null) icqS = c.msnStatus;
	    			else if (c.yahooName != null) icqS = c.yahooStatus;
	    			else if (c.aimName != null) icqS = c.aimStatus;
	    			canvas.updatePresence(convId, icqS);
	    			c.setField(69, icqS+""); 
	    			// The selection follows the contact only when it was the selected row.
	    			if (j == getSelectedIndex()) retval = true;
	    			// A contact known only on other networks, with no detail, now at 99, is
	    			// dropped when offline contacts are hidden.
	    			if (c.mobileNumber == null && c.migName == null && icqS == 99
	    					&& (c.msnName != null || c.yahooName != null || c.aimName != null) && !MainCanvas2.showOffline) {
	    				elem = itemAt(j);
	    				removeItem(elem);
	    			}
	    			else {
	    				elem = itemAt(j);	    			
	    				removeItem(elem);	    			
	    				// Removed and inserted again so the contact moves to its sorted place for
	    				// the new status.
	    				insertItem(new ItemHolder2(c), retval, c.hidden == 1);
	    			}
	    			break;				
				}	    			
	    		j++;
	    	}
	    }
    	
    }
	
    public static void clear() {
        synchronized (items) {
	    	items.removeAllElements();
	    	// The list always keeps one item at index 0, matching the constructor.
	    	items.addElement(new ItemHolder2());
	    }
    }
	
    private void markGroup(int status, int offset) { //set the flag on the group's contacts starting at offset
        synchronized (items) {
	    	int i = offset;
	    	// The item at offset is always set, so the caller must pass the index of a contact;
	    	// setting stops at the first non-contact after it.
	    	do {		
	    		i++;
	    		itemAt(i-1).asContact().setField(70, status+"");
	    	} while (i <= items.size()-1 && itemAt(i).getKind() == 1);
	    }
    }
	
    public final void rebuildNetwork(int network) { //take the contacts of the given network offline
        synchronized (items) {
	    	Vector copies = new Vector();
	    	int i = 0;
	    	int j = 0;
	    	// Matching contacts are gathered first because the removing and inserting below shifts
	    	// indexes.
	    	while (j < items.size()) { 
	    		if (itemAt(j).getKind() == 1) {
	    			if (network == 1 && itemAt(j).asContact().msnName != null)
	    			{
	    				copies.addElement(itemAt(j)); //find contacts to remap for MSN
	    			} else if (network == 2 && itemAt(j).asContact().yahooName != null)
	    			{
	    				copies.addElement(itemAt(j)); //find contacts to remap for Yahoo
	    			} else if (network == 3 && itemAt(j).asContact().aimName != null)
	    			{
	    				copies.addElement(itemAt(j)); //find contacts to remap for AIM
	    			}
	    		}
	    		j++;
	    	}
	    	//now we have a copies to remap
	    	ItemHolder2 entry = null;
	    	boolean remove = false;
	    	int subKind = 0;
	    	// remove is reset after each entry so one contact's decision doesn't carry over.
	    	while (i < copies.size()) { 
	    		entry = ((ItemHolder2)copies.elementAt(i));
	    		if (network == 1) { // chosen network is MSN
	    			subKind = 60;
	    			if (entry.asContact().aimName == null
	    					&& entry.asContact().yahooName == null) remove = true; //if MSN was only one network
	    		} else if (network == 2) { // chosen network is Yahoo
	    			subKind = 76;
	    			if (entry.asContact().aimName == null
	    					&& entry.asContact().msnName == null) remove = true; //if Yahoo was only one network
	    		} else if (network == 3) { // chosen network is AIM
	    			subKind = 78;
	    			if (entry.asContact().yahooName == null
	    					&& entry.asContact().msnName == null) remove = true; //if AIM was only one network
	    		}
	    		entry.asContact().setField(subKind, "99"); //mark this network as offline	    		
	    		// A contact left with no network, no mig name and no detail is dropped; others are
	    		// inserted again with a shown status recomputed from their networks.
	    		if (entry.asContact().migName == null && entry.asContact().mobileNumber == null && remove) removeItem(entry);
	    		else {
	        		removeItem(entry);
	        		entry.asContact().setField(69, "99"); 
	        		if (entry.asContact().migName != null) entry.asContact().setField(69, entry.asContact().migStatus+"");
	        		if (entry.asContact().msnName != null && entry.asContact().status == 99) entry.asContact().setField(69, entry.asContact().msnStatus+"");
	        		if (entry.asContact().yahooName != null && entry.asContact().status == 99) entry.asContact().setField(69, entry.asContact().yahooStatus+"");
	        		if (entry.asContact().aimName != null && entry.asContact().status == 99) entry.asContact().setField(69, entry.asContact().aimStatus+"");
	        		insertItem(entry, false, entry.asContact().hidden == 1);
	    		}	    		
	    		i++;
	    		remove = false;
	    	}
	    	selectedIndex = 0;
	    	topIndex = 0;
	    	fillFrom(0);
	    }
    }
	
    public final int indexOfContact(int convId) {
    	synchronized(items) {

	    	int retval = 0;		
	    	
	    	int i = 0;
	    	while (i < items.size()) {
	    		if (itemAt(i).getKind() == 1 && itemAt(i).asContact().id == convId) {
	    			retval = i; break;
	    		}	    		
	    		i++;
	    	}

		    // i ends at size only when the loop ran out, giving -1.
		    if (i >= items.size()) retval =-1; //-1 if out of range
	    	
	    	return retval;
	    }
    }
	
    public final int indexOfGroup(int groupId) {
    	synchronized(items) {

	    	int retval = 0;		
	    	
	    	int i = 0;
	    	while (i < items.size()) {
	    		if (itemAt(i).getKind() == 0 && itemAt(i).asGroup().id == groupId) {
	    			retval = i; break;
	    		}	    		
	    		i++;
	    	}

		    if (i >= items.size()) retval = -1; //is out of range	    	
	    	return retval;
	    }
    }
	
    /**
     * Returns the size of the list when nothing matches. Contacts are searched only inside their
     * header's group.
     */
    private int indexOf(ItemHolder2 h) {
        synchronized (items) {
	    	int i = 0;
	    	while (i < items.size()) {
	    		if (itemAt(i).getKind() == 0)
	    		{
		    		if (h.getKind() == 1)
		    		{
	    	    		if (itemAt(i).asGroup().id == h.asContact().groupId) {
	    	    			i+=1;
	    	    			// Ends the group scan at the next non-contact item.
	    	    			while (itemAt(i).getKind() == 1) {
	    	    				if (itemAt(i).asContact().id == h.asContact().id) return i;
	    	    				else i++;
	    	    			}
	    	    		}
		    		} else if (h.getKind() == 0 && 
		    				itemAt(i).asGroup().id == h.asGroup().id) return i;
	    		}
	    		
	    		i++;
	    	}
	    	return i; //not found: size of list
	    }
    }

    public static int getSelectedIndex() {
    	return selectedIndex;
    }
	
    public final Vector getGroups() { // list the groups
        synchronized (items) {
	    	Vector rms = new Vector();

	    	// Starts at 1 to skip the item always kept at index 0.
	    	for (int i = 1; i < items.size(); i++)
	    		if (itemAt(i).getKind() == 0) rms.addElement(itemAt(i).asGroup());

	    	return rms;
	    } 	
    }
	
    public static ItemHolder2 itemAt(int index) {
        return (ItemHolder2)items.elementAt(index);
    }
	
    public final void setGroupCollapsed(boolean collapsed, int headerIndex) {
        synchronized (items) {
	    	// The header used is the selected one; headerIndex must be that header's index for the
	    	// contacts after it to be marked.
	    	itemAt(selectedIndex).asGroup().collapsed = collapsed;
	    	markGroup((collapsed) ? 1 : 0, headerIndex+1);
	    	fillFrom(topIndex);
	    }	    
    }
	
    public final void paint(Graphics g) {
        // background image
        
        synchronized (items) {
        int x0 = padding;
        int y0 = MainCanvas2.menuTop +  padding + 2;

        g.drawImage(MainCanvas2.getIcon(40),
             x0 + listWidth / 2, y0 + listHeight / 2, Graphics.HCENTER | Graphics.VCENTER);

        boolean scrollUp = true; // true: draw from top index down, false: draw from last visible up
    		      	
    	if(needsRepaint) { //full repaint is needed
    		setNeedsRepaint(false);
    		scrollUp = true; //display list from top
    	} else { // no repaint is needed, just a scroll
	
			// When the scroll isn't a full repaint, the draw direction follows where the selection
			// sits.
			if (topIndex != lastVisible) { // We have items in list
				if (getSelectedIndex() == lastVisible) { // selection is on the last visible item
					
					int y = listHeight;
					int i = topIndex;					
					
					// Measures the rows from top to lastVisible; when they leave free height,
					// drawing goes from the top, else from the bottom up.
					while (y > 0 && i <= lastVisible) {
						if (itemAt(i).getKind() == 0 && itemAt(i).asGroup().contactCount > 0 && 
								itemAt(i).asGroup().collapsed == true) i += itemAt(i).asGroup().contactCount;
						y -= itemHeight; 
						i++;
					}
					scrollUp = (y > 0);	    			    		    		    		
				}else if (getSelectedIndex() == topIndex) { // selection on top: draw from top
				}else scrollUp = (scrolledDown == 0); //keep the previous direction
			}
    	}
		scrolledDown = (scrollUp) ? 0 : 1; //save the scroll direction
			    	
    	// Bottom-up drawing starts just above the list's bottom edge.
    	int yStart = (scrollUp) ? 0 : listHeight - padding - 2;
    	int i = (scrollUp) ? topIndex : lastVisible;

    	if (scrollUp) { // draw from top index down
    		while (yStart < listHeight && i <= items.size() - 1) {    		
	    		if (itemAt(i).getKind() == 0) { // header
	    			drawHeader(x0, y0 + yStart, i == getSelectedIndex(), itemAt(i).asGroup().name, 
	    					itemAt(i).asGroup().collapsed, g);
	    			// Contacts of a collapsed header are skipped and never drawn in top-down
	    			// drawing.
	    			if (itemAt(i).asGroup().contactCount > 0 && 
	    	 	    		itemAt(i).asGroup().collapsed == true)  i += itemAt(i).asGroup().contactCount;
				} else if (itemAt(i).getKind() == 1) { //contact
					Contact2 c = (Contact2) itemAt(i).asContact();
					
					// determine at which network contact is enabled	    			
					String network = "mig33";
					if (c.migName == null || c.migStatus == 99) { 	    				
						if (c.msnName != null && c.msnStatus != 99) network = "MSN";
						else if (c.yahooName != null && c.yahooStatus != 99) network = "Yahoo!";
						else if (c.aimName != null && c.aimStatus != 99) network = "AIM";
						else if (c.migName == null) { 	    					
							if (c.msnName != null) network = "MSN";
							else if (c.yahooName != null) network = "Yahoo!";
							else if (c.aimName != null) network = "AIM";
						}
					}
					
					drawContact(x0, y0 + yStart, i == getSelectedIndex(), c.name, c.status, g, network);
				} else if (itemAt(i).getKind() == 3) { //chat rooms item
					drawHeader(x0, y0 + yStart, i == getSelectedIndex(), null, false, g);    	    			    										
				}
				yStart += itemHeight; 
				i++;
			} 
	    	// Rows ran past the list height, so more rows lie below.
	    	if (yStart > listHeight) { //list box is too big to fit
	    			    		
				MainCanvas2.drawDownArrow(g, x0 + listWidth - 10, y0 + listHeight - 8);
	    	}
	    	if (topIndex != 0) {
				MainCanvas2.drawUpArrow(g, x0 + listWidth - 6, y0 + 2);
	    	}
	    } else { // draw from last visible up
    	
	    	while (yStart > 0 && i >= 0) {
	    		if (itemAt(i).getKind() == 0) { // header
	    			drawHeader(x0, y0 + yStart - itemHeight, i == getSelectedIndex(), itemAt(i).asGroup().name, 
	    					itemAt(i).asGroup().collapsed, g);
	    			yStart -= itemHeight;	    			
				} else if (itemAt(i).getKind() == 1) { //contact
					Contact2 c = (Contact2) itemAt(i).asContact();
					
					// determine at which network contact is enabled	    			
					String network = "mig33";
					if (c.migName == null || c.migStatus == 99) { 	    				
						if (c.msnName != null && c.msnStatus != 99) network = "MSN";
						else if (c.yahooName != null && c.yahooStatus != 99) network = "Yahoo!";
						else if (c.aimName != null && c.aimStatus != 99) network = "AIM";
						else if (c.migName == null) { 	    					
							if (c.msnName != null) network = "MSN";
							else if (c.yahooName != null) network = "Yahoo!";
							else if (c.aimName != null) network = "AIM";
						}
					}
					
					// Bottom-up drawing skips hidden contacts; headers and rows not hidden
					// take one row each.
					if (c.hidden == 0) {
						drawContact(x0, y0 + yStart - itemHeight, i == getSelectedIndex(), c.name, c.status, g, network);
						yStart -= itemHeight;
					}
				} else if (itemAt(i).getKind() == 3) { //chat rooms item
					drawHeader(x0, y0 + yStart - itemHeight, i == getSelectedIndex(), null, false, g);
					yStart -= itemHeight;
				}
				i--;				
			} 	    	
	    	if (yStart < 0) {
			    // draw a scroll up indicatior
				MainCanvas2.drawUpArrow(g, x0 + listWidth - 6, y0 + 2);
	    	}
			// A scroll-down sign is shown when rows after lastVisible would be seen: a header, a
			// contact after a contact, or a header whose contacts are hidden or don't end the
			// list.
			if (lastVisible + 1 <= items.size() - 1) {

				if (itemAt(lastVisible+1).getKind() == 0) { //header
	    			// draw a scroll down indicatior
					MainCanvas2.drawDownArrow(g, x0 + listWidth - 10, y0 + listHeight - 8);
				} else if (itemAt(lastVisible).getKind() == 1) { // some contacts have been not shown
					//draw a scroll down indicator
					MainCanvas2.drawDownArrow(g, x0 + listWidth - 10, y0 + listHeight - 8);
				} else {						
					if (!itemAt(lastVisible).asGroup().collapsed) {
						MainCanvas2.drawDownArrow(g, x0 + listWidth - 10, y0 + listHeight - 8);
					} else {
						if(itemAt(lastVisible).asGroup().contactCount + lastVisible != items.size()-1) {
							MainCanvas2.drawDownArrow(g, x0 + listWidth - 10, y0 + listHeight - 8);
						}
					}		
				}
			}
	    }
    }
    }
	
    private static void drawHeader(int x0, int y0, boolean selected, String title, boolean
                                   enabled, Graphics g) {        


        Font f = Font.getFont(Font.FACE_PROPORTIONAL,
            (selected) ? Font.STYLE_BOLD : Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(f);
        int fontHeight = MainCanvas2.measureFontHeight(g);

        String strHeader = (title != null) ? title : "Chat Rooms";

        // The space for the label leaves room for the icons and inset, 10 for a group header, 4
        // for the rooms item.
        strHeader = MainCanvas2.truncateText(strHeader,
            listWidth - 2 * iconGap - headerInset
            - ((title != null) ? 10 : 4), g);
        // highlight selected header
        if (selected) {
            // fill background
            g.setColor(242,245,251);
            g.fillRect(x0 + 2 * iconGap + headerInset, y0 + 1,
                       g.getFont().stringWidth(strHeader) + 3, itemHeight - 2);
            // draw border
            g.setColor(51,85,153);
            g.drawRect(x0 + 2 * iconGap + headerInset, y0 + 1,
                       g.getFont().stringWidth(strHeader) + 3, itemHeight - 2);
        }
        // draw text
        if (title != null) {
            // draw text for group name
            g.setColor(51,85,153);
            g.drawString(strHeader,
                         x0 + 2 * iconGap + headerInset + 2, y0 + itemHeight / 2 - fontHeight / 2,
                         Graphics.TOP|Graphics.LEFT);
            // draw group icon (expanded or collapsed)
            g.drawImage(
                        ((enabled) ? MainCanvas2.getIcon(6) : MainCanvas2.getIcon(5)),
                        x0 + iconGap, y0 + itemHeight / 2, Graphics.LEFT|Graphics.VCENTER);


        } else {
            // draw text for main label
            g.setColor(0,0,0);
            g.drawString(strHeader,
                         x0 + 2 * iconGap + headerInset + 2,
                         y0 + itemHeight / 2 - fontHeight / 2,
                         Graphics.TOP|Graphics.LEFT);
            // draw common icon
            g.drawImage(MainCanvas2.getIcon(0), x0 + iconGap,
                        y0 + itemHeight / 2, Graphics.LEFT|Graphics.VCENTER);
        }

    }

	
    private static void drawContact(int x0, int y0, boolean selected, String label,
                                    int status, Graphics g, String network) {

        // draw selection if needed
        Font f = Font.getFont(Font.FACE_PROPORTIONAL,
                              ((selected) ? Font.STYLE_BOLD : Font.STYLE_PLAIN), Font.SIZE_SMALL);
        g.setFont(f);
        // The width left for the name is the list width less the inset, the icon columns and 10.
        label = MainCanvas2.truncateText(label,
                                 listWidth - headerInset - 3 * indent
                                 - 10, g);
        if (selected) {
            // fill background
            g.setColor(242,245,251);
            g.fillRect(x0 + 3 * indent + headerInset, y0 + 1,
                       g.getFont().stringWidth(label) + 3, itemHeight - 2);
            // draw border
            g.setColor(51,85,153);
            g.drawRect(x0 + 3 * indent + headerInset, y0 + 1,
                       g.getFont().stringWidth(label) + 3, itemHeight - 2);
        }      
        
        // draw status icon for the network
        if (status == 1) {
        	g.drawImage((network.equals("mig33") ? MainCanvas2.getIcon(10) : 
        				(network.equals("MSN") ? MainCanvas2.getIcon(15) : 
        				(network.equals("Yahoo!") ? MainCanvas2.getIcon(30) : MainCanvas2.getIcon(35)))),
        				x0 + 2 * indent, y0 + itemHeight / 2, Graphics.LEFT|Graphics.VCENTER);
		} else if (status == 4) {
        	g.drawImage(network.equals("mig33") ? MainCanvas2.getIcon(11) : 
        				(network.equals("MSN") ? MainCanvas2.getIcon(16) : 
        				(network.equals("Yahoo!") ? MainCanvas2.getIcon(31) : MainCanvas2.getIcon(36))), 
        				x0 + 2 * indent, y0 + itemHeight / 2, Graphics.LEFT|Graphics.VCENTER);
		} else if (status == 3) {
        	g.drawImage(network.equals("mig33") ? MainCanvas2.getIcon(12) : 
        				(network.equals("MSN") ? MainCanvas2.getIcon(17) : 
        				(network.equals("Yahoo!") ? MainCanvas2.getIcon(32) : MainCanvas2.getIcon(37))),
        				x0 + 2 * indent, y0 + itemHeight / 2, Graphics.LEFT|Graphics.VCENTER);
		} else if (status == 99) {
        	g.drawImage((network.equals("mig33") ? MainCanvas2.getIcon(14) : 
        				(network.equals("MSN") ? MainCanvas2.getIcon(19) : 
        				(network.equals("Yahoo!") ? MainCanvas2.getIcon(34) : MainCanvas2.getIcon(39)))),
        				x0 + 2 * indent, y0 + itemHeight / 2, Graphics.LEFT|Graphics.VCENTER);
		}
        	
            
        // draw text
        g.setColor(0,0,0);
        g.drawString(label, x0 + 3 * indent + headerInset + 2,
                     y0 + itemHeight / 2 - MainCanvas2.measureFontHeight(g)
                     / 2, Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Sets the static fields to their declared starting values; itemHeight, items and
     * selectedIndex are left alone.
     */
    public static void staticClinitSuperClone() { // re-runs the static initialization
        MultiME.classLoaded("o");
        padding = 2;
        iconGap = 3;
        listHeight = MainCanvas2.bodyHeight - 2 * padding;
        listWidth = MainCanvas2.screenWidth - 2 * padding;
        indent = 4;
        topIndex = 0;
        scrolledDown = 0;
        headerInset = 12;
        needsRepaint = false;
    }

    public static void staticSuperCleaningRoutine() { // resets all static state
        itemHeight = 0;
        padding = 0;
        iconGap = 0;
        listHeight = 0;
        listWidth = 0;
        indent = 0;
        topIndex = 0;
        scrolledDown = 0;
        headerInset = 0;
        needsRepaint = false;
        items = null;
        selectedIndex = 0;
    }
}
