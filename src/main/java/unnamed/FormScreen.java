/*
 * Holds one form or text page as four parallel vectors of label, item type, value and check flag.
 * They are filled together by add, so an index means the same item in each. The constructor picks
 * the items from formId, reads saved settings for some checkboxes, and puts the focus on the first
 * item that is not plain text. Values and flags change through the setters and focus through
 * moveUp and moveDown. paint lays the items out in rows from their wrapped labels and rewrites
 * scroll so the focused item stays on screen.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import com.projectgoth.Roshan.Client;
import multime.MultiME;

/**
 * A full-screen form or text page; its items are built from the page id. Item types: 0 text
 * field, 1 password field, 2 plain text, 5 button, 6 checkbox (its label is shown, its value
 * tells the canvas which box it is).
 */
public final class FormScreen {

    public int formId;
    public String title;
    public int selectedIndex;
    /**
     * All four vectors have the same length, because add is the only method that adds to them; the
     * setters only replace elements.
     */
    private Vector labels = new Vector();
    private Vector types = new Vector();
    private Vector values = new Vector();
    private Vector checks = new Vector();
    /**
     * Index of the first row shown, counted in rows rather than items; paint clamps it to the
     * content and may move it to follow the focus.
     */
    private int scroll;

    static {
        MultiME.classLoaded("bk");
    }

    public FormScreen(MainCanvas owner, String title, int formId, String text) {
        this.title = title;
        this.formId = formId;
        switch (formId) {
            case 42:
                add("TCP", 5, null);
                add("HTTP", 5, null);
                add("Manual", 5, null);
                break;

            case 13:
                add("Server", 0, null);
                add("Port", 0, null);
                add("Connect", 5, null);
                break;

            case 15:
                add("Username", 0, null);
                add("Password", 1, null);
                add("Save Password", 6, "Save Password");
                // Index 2 is the "Save Password" box added just above, so this call must come
                // after that add; setting 1 equal to 1 means it starts checked.
                setChecked(2, MainCanvas.readSetting(1) == 1);
                add("Login", 5, null);
                add("Connection Type", 5, null);
                add("Forgot Details", 5, null);
                break;

            case 14:
            case 40:
                add("Mobile Number", 0, null);
                add("Submit", 5, null);
                break;

            case 41:
                add("Your account is not activated yet.", 2, null);
                add("Enter Code", 5, null);
                add("Resend Code", 5, null);
                add("Remind me later", 5, null);
                break;

            case 3:
                add("mig33", 5, null);
                add("Mobile Number", 5, null);
                add("MSN", 5, null);
                add("Yahoo!", 5, null);
                add("AIM", 5, null);
                break;

            case 4:
                add("mig33 Username", 0, text);
                add("Share Mobile", 6, "Share Mobile");
                add("Add", 5, null);
                break;

            case 9:
                add("Display Name", 0, null);
                add("mig33 Username", 0, null);
                add("Mobile Number", 0, null);
                add("MSN Username", 0, null);
                add("Yahoo! ID", 0, null);
                add("AIM Username", 0, null);
                add("Update", 5, null);
                break;

            case 5:
                add("Password", 1, null);
                add("New Password", 0, null);
                add("Change", 5, null);
                break;

            case 17:
                add("Destination Number", 0, null);
                add("Origin Number", 0, null);
                add("Call", 5, null);
                add("Help?", 5, null);
                break;

            case 23:
                add("Mobile Number", 0, null);
                add("Your name", 0, null);
                add("Invite", 5, null);
                break;

            case 11:
            case 34:
                add("Room Name", 0, null);
                add(formId == 11 ? "Create" : "Search", 5, null);
                add("Help?", 5, null);
                break;

            case 20:
                // A null text falls back to the balance text kept on the canvas.
                add(text != null ? text : MainCanvas.balanceText, 2, null);
                add("Recharge", 5, null);
                add("Transfer credit", 5, null);
                break;

            case 25:
                add("Credit Card", 5, null);
                add("Voucher/Prepaid Card", 5, null);
                add("Send Money", 5, null);
                break;

            case 27:
                add("Number", 0, null);
                add("Submit", 5, null);
                add("Help?", 5, null);
                break;

            case 29:
                add("Name on Card", 0, null);
                add("Credit Card Number", 0, null);
                add("Expiry Date (MMYY)", 0, null);
                add("Verification N0. (CVN)", 0, null);
                add("Recharge AUD$10", 5, null);
                add("Recharge AUD$20", 5, null);
                add("Recharge AUD$50", 5, null);
                add("Help?", 5, null);
                break;

            case 38:
                add("Recipient username", 0, null);
                add(MainCanvas.amountLabel, 0, null);
                add("Transfer", 5, null);
                add("Help?", 5, null);
                break;

            case 22:
                // The IM checkbox is stored by its label (settings 4, 5 and 7), the other one
                // to setting 6.
                add("Username", 0, null);
                add("Password", 1, null);
                add(text, 6, "IM");
                // text must not be null here, because equals is called on it; any text other than
                // "MSN" or "Yahoo!" reads setting 7.
                setChecked(2, MainCanvas.readSetting(text.equals("MSN") ? 4 : text.equals("Yahoo!") ? 5 : 7) == 1);
                add("Show offline contacts", 6, "Offline");
                setChecked(3, MainCanvas.readSetting(6) == 1);
                add("Save", 5, null);
                break;

            case 8:
                add(text + " would like to add you to the contact list.", 2, null);
                add("Add to Contact List", 6, "Add to Contact List");
                // Both boxes of the request page start checked, at indexes 1 and 2, after the text
                // item at 0.
                setChecked(1, true);
                add("Share Mobile", 6, "Share Mobile");
                setChecked(2, true);
                add("Allow", 5, null);
                add("Reject", 5, null);
                break;

            case 1:
                add("Version " + Client.version, 2, null);
                break;

            default:
                // The help pages and the other text pages show only their text.
                add(text, 2, null);
                break;
        }
        // Skips leading plain-text items: on form 41 item 0 is text, so the focus starts on "Enter
        // Code" at 1. The loop stops at the last index, so an all-text page keeps the focus on its
        // last item; every case adds at least one item, so that index is never negative.
        selectedIndex = 0;
        while (selectedIndex < types.size() - 1 && getItemType(selectedIndex) == 2) {
            selectedIndex++;
        }
    }

    private void add(String label, int type, String value) {
        labels.addElement(label);
        types.addElement(new Integer(type));
        values.addElement(value);
        // Every item gets a check flag, even items that are not checkboxes, so that indexes stay
        // aligned across all four vectors.
        checks.addElement(new Boolean(false));
    }

    public final int getItemCount() {
        return labels.size();
    }

    public final int getItemType(int index) {
        return ((Integer) types.elementAt(index)).intValue();
    }

    public final String getLabel(int index) {
        return (String) labels.elementAt(index);
    }

    public final String getValue(int index) {
        return (String) values.elementAt(index);
    }

    public final void setValue(int index, String value) {
        values.setElementAt(value, index);
    }

    public final boolean isChecked(int index) {
        return ((Boolean) checks.elementAt(index)).booleanValue();
    }

    public final void setChecked(int index, boolean checked) {
        checks.setElementAt(new Boolean(checked), index);
    }

    /**
     * index is not checked here, but paint reads firstRow[index + 1], so it must lie between 0 and
     * getItemCount() - 1.
     */
    public final void select(int index) {
        selectedIndex = index;
    }

    /**
     * Fills the "Username" and "Password" fields.
     */
    public final void fillCredentials(String user, String pass) {
        // Every item whose label is exactly "Username" or "Password" is filled, on whichever form
        // it appears; other items are left unchanged.
        for (int i = 0; i < labels.size(); i++) {
            if (getLabel(i).equals("Username")) {
                setValue(i, user);
            } else if (getLabel(i).equals("Password")) {
                setValue(i, pass);
            }
        }
    }

    /**
     * Moves the focus to the next item that is not plain text.
     */
    public final void moveDown() {
        // When no later item can take the focus, selectedIndex stays where it was; moveUp does the
        // same at the top.
        for (int i = selectedIndex + 1; i < types.size(); i++) {
            if (getItemType(i) != 2) {
                selectedIndex = i;
                return;
            }
        }
    }

    public final void moveUp() {
        for (int i = selectedIndex - 1; i >= 0; i--) {
            if (getItemType(i) != 2) {
                selectedIndex = i;
                return;
            }
        }
    }

    public final void scrollUp() {
        if (scroll > 0) {
            scroll--;
        }
    }

    public final void scrollDown() {
        // No upper bound is kept here; the next paint clamps scroll to total - shown.
        scroll++;
    }

    /**
     * Paints the whole screen: each item as one or more rows, then the title strip over them.
     * Text pages scroll by rows; forms scroll so that the focused item shows.
     */
    public final void paint(Graphics g) {
        Font font = MainCanvas.measureGraphics.getFont();
        // One row is the font height plus 2 pixels; textWidth leaves a 6-pixel margin on each
        // side.
        int rowHeight = font.getHeight() + 2;
        int textWidth = MainCanvas.canvasWidth - 12;
        g.setClip(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
        g.setFont(font);
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, MainCanvas.canvasWidth, MainCanvas.canvasHeight);
        // Rows before each item, and the rows in all, so the first row shown can be chosen.
        int[] firstRow = new int[labels.size() + 1];
        Vector[] text = new Vector[labels.size()];
        for (int i = 0; i < labels.size(); i++) {
            text[i] = MenuScreen.wrapText(getLabel(i), textWidth);
            // Plain text takes one row per wrapped line, text and password fields take two (label,
            // then box), and buttons and checkboxes take one. For form 13 this gives firstRow {0,
            // 2, 4, 5}.
            firstRow[i + 1] = firstRow[i] + (getItemType(i) == 2 ? text[i].size() : getItemType(i) <= 1 ? 2 : 1);
        }
        // Rows that fit below the header strip, with 2 pixels of padding above and below; for
        // example, a canvas 208 high with contentTop 20 and rows of 14 gives 184 / 14 = 13.
        int shown = (MainCanvas.canvasHeight - MainCanvas.contentTop - 4) / rowHeight;
        int total = firstRow[labels.size()];
        // Stops scrolling past the end; when all rows fit, total - shown is negative and scroll
        // becomes 0.
        if (scroll > total - shown) {
            scroll = Math.max(0, total - shown);
        }
        int first = scroll;
        // For a focusable item, the view moves only as far as needed to show all its rows: up to
        // its first row, or down until its last row is at the bottom. With shown 3 and scroll 0 on
        // form 13, "Connect" ends at row 5, so first = 5 - 3 = 2. scroll keeps the result.
        if (getItemType(selectedIndex) != 2) {
            if (firstRow[selectedIndex] < scroll) {
                first = firstRow[selectedIndex];
            } else if (firstRow[selectedIndex + 1] > scroll + shown) {
                first = firstRow[selectedIndex + 1] - shown;
            }
            scroll = first;
        }
        // Items above the first row start above the screen; the title strip painted last covers
        // anything drawn there.
        int y = MainCanvas.contentTop + 2 - first * rowHeight;
        for (int i = 0; i < labels.size(); i++) {
            boolean focused = i == selectedIndex && getItemType(i) != 2;
            int rows = firstRow[i + 1] - firstRow[i];
            if (focused) {
                g.setColor(142, 179, 231);
                // The highlight spans all rows of the focused item, so a field's label and its box
                // are marked together.
                g.fillRect(2, y, MainCanvas.canvasWidth - 4, rows * rowHeight);
            }
            g.setColor(0, 0, 0);
            switch (getItemType(i)) {
                case 0:
                case 1:
                    g.drawString(getLabel(i), 6, y + 1, Graphics.TOP | Graphics.LEFT);
                    g.drawRect(6, y + rowHeight, textWidth, rowHeight - 2);
                    String value = getValue(i) != null ? getValue(i) : "";
                    if (getItemType(i) == 1) {
                        // The mask is capped at 8 stars, so "abc" shows "***" and any longer value
                        // shows eight.
                        value = "********".substring(0, Math.min(8, value.length()));
                    }
                    // The value goes in the item's second row, inside the box, cut to fit its
                    // inner width.
                    g.drawString(MainCanvas.fitText(value, textWidth - 4, g), 8, y + rowHeight, Graphics.TOP | Graphics.LEFT);
                    break;

                case 5:
                    g.drawRect(6, y, textWidth, rowHeight - 1);
                    g.drawString(getLabel(i), MainCanvas.canvasWidth / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
                    break;

                case 6:
                    // The box is a square scaled to the row height; when checked, a smaller square
                    // is filled 2 pixels inside it.
                    g.drawRect(6, y + 2, rowHeight - 5, rowHeight - 5);
                    if (isChecked(i)) {
                        g.fillRect(8, y + 4, rowHeight - 8, rowHeight - 8);
                    }
                    g.drawString(getLabel(i), rowHeight + 4, y + 1, Graphics.TOP | Graphics.LEFT);
                    break;

                default:
                    // Plain text draws the lines already wrapped for its row count, so each line
                    // falls in its own row.
                    for (int j = 0; j < text[i].size(); j++) {
                        g.drawString((String) text[i].elementAt(j), 6, y + j * rowHeight + 1, Graphics.TOP | Graphics.LEFT);
                    }
                    break;
            }
            y += rows * rowHeight;
        }
        g.setColor(51, 85, 153);
        // The title strip is painted after the items, so it covers any rows that scroll above
        // contentTop.
        g.fillRect(0, 0, MainCanvas.canvasWidth, MainCanvas.contentTop);
        g.setColor(255, 255, 255);
        g.drawString(MainCanvas.fitText(title != null ? title : "", MainCanvas.canvasWidth - 8, g), 4, 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Repeats the static initializer's call; the cleaning routine below has nothing to reset in
     * this class.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bk");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
