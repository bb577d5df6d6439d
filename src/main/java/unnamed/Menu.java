/*
 * Keeps one popup's rows as Object arrays of id, label, style, right-hand text and value or, when
 * it has no rows, a message wrapped into lines, and paints either form as a box with a title bar
 * centred in the canvas body. Every change to rows or message goes through layout, which
 * recomputes width and height. moveUp, moveDown and paint then use those sizes through
 * visibleLines to keep the selected row or the message window in view. A progress box runs its own
 * thread that advances a four-step animation and repaints the owning canvas every 400 ms while it
 * is still that canvas's waitMenu.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * A popup list or message box drawn over the canvas. The canvas centres it in the body from width
 * and height. Items carry an id, a label (null for a separator), a style (2 = greyed), a text drawn
 * on the right and a value. The boxes 20 info, 21 error, 22 confirm and 23 progress show a wrapped
 * message instead of items.
 */
public final class Menu implements Runnable {

    /**
     * Inside this class only layout reads it, where 23 adds a row of height for the progress
     * square.
     */
    public int menuId;
    public String title;
    public int returnScreen;
    /**
     * Index into items of the highlighted row; a caller that writes it directly gets none of the
     * separator skipping that moveUp and moveDown do.
     */
    public int selectedIndex;
    /**
     * Outer size in pixels, written only by layout and clamped to the screen and the body.
     */
    public int width;
    public int height;
    private MainCanvas2 canvas;
    private Vector items = new Vector();
    private Vector lines = new Vector();
    /**
     * First visible row or, when there are no items, first visible message line; both modes share
     * it, and show and setMessage reset it.
     */
    private int top;
    private int rowHeight;
    /**
     * The running progress thread; run loops only while this still points at it, so clearing it
     * ends the thread after at most one 400 ms sleep.
     */
    private Thread animation;
    /**
     * Animation frame 0 to 3, written by the animation thread and read by paint.
     */
    private int step;

    static {
        MultiME.classLoaded("f");
    }

    public Menu(MainCanvas2 canvas, int id, String title, int returnScreen) {
        this.canvas = canvas;
        this.menuId = id;
        this.title = title;
        this.returnScreen = returnScreen;
        // Row pitch is the offscreen font height plus 2 pixels; paint draws with that same font,
        // so measured and drawn text agree.
        rowHeight = MainCanvas2.offscreen.getFont().getHeight() + 2;
        // Sized before any row exists, so a fresh box is a message box of screenWidth - 20 by one
        // title row plus 4 pixels (one more row for box 23).
        layout();
    }

    public final void addItem(int id, String label, byte style, String info, int value) {
        // Row array positions: 0 id, 1 label, 2 style, 3 right-hand text, 4 value; every getter
        // casts by these positions.
        items.addElement(new Object[] { new Integer(id), label, new Integer(style), info, new Integer(value) });
        // The cursor never rests on a separator, e.g. a room list that starts with one.
        if (getLabel(selectedIndex) == null) {
            selectedIndex = items.size() - 1;
        }
        layout();
    }

    public final void setItem(int index, int id, String label, byte style, String info, int value) {
        // Replaces the row in place; Vector throws when index is out of range, and selectedIndex
        // is left as it was.
        items.setElementAt(new Object[] { new Integer(id), label, new Integer(style), info, new Integer(value) }, index);
        layout();
    }

    /**
     * Inserts an item at index, so the items after it move down by one.
     */
    public final void addInputItem(int id, int index, String label, byte style) {
        // Inserted rows get no right-hand text and value -1; selectedIndex is not shifted, so an
        // insert at or before it changes which row it names.
        items.insertElementAt(new Object[] { new Integer(id), label, new Integer(style), null, new Integer(-1) }, index);
        layout();
    }

    public final int size() {
        return items.size();
    }

    public final String getLabel(int index) {
        return (String) item(index)[1];
    }

    public final int getId(int index) {
        return ((Integer) item(index)[0]).intValue();
    }

    public final int getValue(int index) {
        return ((Integer) item(index)[4]).intValue();
    }

    /**
     * Separators and greyed items cannot be selected.
     */
    public final boolean isLocked(int index) {
        return getLabel(index) == null || ((Integer) item(index)[2]).intValue() == 2;
    }

    private Object[] item(int index) {
        return (Object[]) items.elementAt(index);
    }

    public final void show() {
        // Resets cursor and scroll to row 0, whatever that row is.
        selectedIndex = 0;
        top = 0;
    }

    /**
     * Moves to the previous item that is not a separator; without items it scrolls the message.
     */
    public final void moveUp() {
        // A message box scrolls by lines instead; top stops at 0 here and, in moveDown, once the
        // last line is in view.
        if (items.isEmpty()) {
            if (top > 0) {
                top--;
            }
            return;
        }
        // Searches upward for the nearest labelled row; only separators are skipped, so greyed
        // rows still take the cursor, and with none above the selection stays put.
        for (int i = selectedIndex - 1; i >= 0; i--) {
            if (getLabel(i) != null) {
                selectedIndex = i;
                break;
            }
        }
        // Brings a selection that moved above the window to the top of it.
        if (selectedIndex < top) {
            top = selectedIndex;
        }
    }

    public final void moveDown() {
        if (items.isEmpty()) {
            if (top + visibleLines() < lines.size()) {
                top++;
            }
            return;
        }
        for (int i = selectedIndex + 1; i < items.size(); i++) {
            if (getLabel(i) != null) {
                selectedIndex = i;
                break;
            }
        }
        // Example: 3 visible rows, top 0 and the selection moved to 3 give top 3 - 3 + 1 = 1, so
        // rows 1 to 3 show with the selection last.
        if (selectedIndex >= top + visibleLines()) {
            top = selectedIndex - visibleLines() + 1;
        }
    }

    /**
     * Sets the wrapped message of a box and sizes the box to it.
     */
    public final void setMessage(String text) {
        // Box width for messages is screenWidth - 20 and text starts 4 pixels in, so a full line
        // of screenWidth - 28 ends 4 pixels inside the right edge.
        lines = wrapText(text, MainCanvas2.screenWidth - 28);
        top = 0;
        layout();
    }

    /**
     * Starts the small animation of the progress box; dismiss, or a newer progress box, stops it.
     */
    public final synchronized void open() {
        // A second call while the thread runs does nothing; after dismiss a fresh thread starts,
        // and the old one exits on its next check.
        if (animation == null) {
            animation = new Thread(this);
            animation.start();
        }
    }

    public final synchronized void dismiss() {
        // Nothing is interrupted: the thread notices after its current sleep, while paint drops
        // the square at once because it tests animation.
        animation = null;
    }

    public final void run() {
        // Also stops once the canvas's waitMenu is no longer this box, so replacing that box ends
        // the animation even without dismiss.
        while (animation == Thread.currentThread() && canvas.waitMenu == this) {
            step = (step + 1) % 4;
            canvas.repaint();
            // Any exception from sleep, an interrupt included, is ignored and the loop just
            // rechecks its condition.
            try {
                Thread.sleep(400L);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Splits text into lines no wider than maxWidth, at spaces and at line breaks.
     */
    public static Vector wrapText(String text, int maxWidth) {
        Font font = MainCanvas2.offscreen.getFont();
        Vector result = new Vector();
        // Null gives no lines, while an empty string gives one empty line, because both loops run
        // once with start and from equal to the length.
        if (text == null) {
            return result;
        }
        int start = 0;
        // The <= bound with the jump to length + 1 after the last piece means a trailing line
        // break yields a final empty line, e.g. "a\n" gives "a" and "".
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            String paragraph = text.substring(start, end == -1 ? text.length() : end);
            String line = "";
            int from = 0;
            while (from <= paragraph.length()) {
                int space = paragraph.indexOf(' ', from);
                // Double spaces produce empty words, each joined with one space, so runs of spaces
                // survive inside a line.
                String word = paragraph.substring(from, space == -1 ? paragraph.length() : space);
                String joined = line.length() == 0 ? word : line + " " + word;
                // An empty line always takes the word, so a word wider than maxWidth stays whole
                // on its own over-wide line. Example with room for "a b": "a b\nc" gives "a b"
                // then "c".
                if (font.stringWidth(joined) <= maxWidth || line.length() == 0) {
                    line = joined;
                } else {
                    result.addElement(line);
                    line = word;
                }
                // Steps past the space, or to length + 1 after the last word so the loop ends.
                from = space == -1 ? paragraph.length() + 1 : space + 1;
            }
            result.addElement(line);
            start = end == -1 ? text.length() + 1 : end + 1;
        }
        return result;
    }

    private int visibleLines() {
        // Rows that fit below the title row and 4 pixels of padding. Example: rowHeight 14 and 3
        // rows give height 14 * 4 + 4 = 60 and (60 - 14 - 4) / 14 = 3; when height was clamped,
        // fewer fit and the rest scroll.
        return (height - rowHeight - 4) / rowHeight;
    }

    private void layout() {
        Font font = MainCanvas2.offscreen.getFont();
        int w = font.stringWidth(title != null ? title : "") + 8;
        int count = items.size();
        if (count == 0) {
            // Message boxes take a fixed width regardless of the title; their row count is the
            // wrapped lines plus one for the progress square in box 23.
            w = MainCanvas2.screenWidth - 20;
            count = lines.size() + (menuId == 23 ? 1 : 0);
        }
        for (int i = 0; i < items.size(); i++) {
            if (getLabel(i) != null) {
                String info = (String) item(i)[3];
                // Label width, plus right-hand text and an 8-pixel gap when present, plus 12 for
                // the 6-pixel insets paint uses on each side.
                w = Math.max(w, font.stringWidth(getLabel(i)) + (info != null ? font.stringWidth(info) + 8 : 0) + 12);
            }
        }
        // Both clamps keep at least 5 pixels of canvas around the centred box; the extra row added
        // to height is the title bar.
        width = Math.min(w, MainCanvas2.screenWidth - 10);
        height = Math.min(rowHeight * (count + 1) + 4, MainCanvas2.bodyHeight - 10);
    }

    public final void paint(Graphics g) {
        int x = (MainCanvas2.screenWidth - width) / 2;
        // Centred horizontally on the screen and vertically in the body, shifted down by menuTop.
        int y = (MainCanvas2.bodyHeight - height) / 2 + MainCanvas2.menuTop;
        g.setFont(MainCanvas2.offscreen.getFont());
        g.setColor(255, 255, 255);
        g.fillRect(x, y, width, height);
        g.setColor(51, 85, 153);
        g.fillRect(x, y, width, rowHeight);
        // The border is drawn in the title bar's colour.
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(255, 255, 255);
        // The title is cut to width - 8 so it stays within the 4-pixel insets.
        g.drawString(MainCanvas2.truncateText(title != null ? title : "", width - 8, g), x + 4, y + 1, Graphics.TOP | Graphics.LEFT);
        // Content starts 2 pixels under the title bar, taken from the 4 pixels layout added to
        // height.
        int rowY = y + rowHeight + 2;
        if (items.isEmpty()) {
            g.setColor(0, 0, 0);
            for (int i = top; i < lines.size() && i < top + visibleLines(); i++) {
                g.drawString((String) lines.elementAt(i), x + 4, rowY, Graphics.TOP | Graphics.LEFT);
                rowY += rowHeight;
            }
            if (animation != null) {
                // The 5x5 square sits under the last drawn line and moves 8 pixels right per
                // frame, from x + 4 to x + 28.
                g.fillRect(x + 4 + step * 8, rowY + rowHeight / 2 - 2, 5, 5);
            }
            return;
        }
        // Only the window starting at top that visibleLines allows is drawn; later rows show only
        // after scrolling.
        for (int i = top; i < items.size() && i < top + visibleLines(); i++) {
            if (getLabel(i) == null) {
                g.setColor(160, 160, 160);
                // A separator is a grey rule across the middle of its row, 4 pixels in from each
                // side.
                g.drawLine(x + 4, rowY + rowHeight / 2, x + width - 5, rowY + rowHeight / 2);
            } else {
                if (i == selectedIndex) {
                    g.setColor(142, 179, 231);
                    // The highlight fills the inner width 2 pixels from each side and is drawn
                    // before the label so the text sits on it.
                    g.fillRect(x + 2, rowY, width - 4, rowHeight);
                }
                if (((Integer) item(i)[2]).intValue() == 2) {
                    g.setColor(160, 160, 160);
                } else {
                    g.setColor(0, 0, 0);
                }
                g.drawString(getLabel(i), x + 6, rowY + 1, Graphics.TOP | Graphics.LEFT);
                if (item(i)[3] != null) {
                    // Right-hand text is anchored at its right end, 6 pixels inside the box edge.
                    g.drawString((String) item(i)[3], x + width - 6, rowY + 1, Graphics.TOP | Graphics.RIGHT);
                }
            }
            rowY += rowHeight;
        }
    }

    public static void staticClinitSuperClone() {
        // Repeats the class-load call made by the static initializer.
        MultiME.classLoaded("f");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
