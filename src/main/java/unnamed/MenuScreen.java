/*
 * Holds a pop-up's rows as Object arrays of key, label, style, right-hand text and id or, with no
 * rows, a dialog text wrapped into lines, and paints either as a box with a title bar centred
 * below the header. Each mutation calls layout, which sets width and height; cursor movement and
 * painting derive the visible window from them through visibleLines. A progress dialog runs its
 * own thread that advances a four-step animation and repaints the owner every 400 ms until
 * stopProgress clears the thread field.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * A pop-up list or dialog box drawn over the canvas. The canvas centres it below the header from
 * width and height. Rows carry a key, a label (null for a separator), a style (2 = disabled), a
 * text drawn on the right and an id. Dialogs (20 notice, 21 error, 22 confirm, 23 progress) show
 * a wrapped text instead of rows.
 */
public final class MenuScreen implements Runnable {

    /**
     * Inside this class only layout reads it, where 23 reserves a row for the progress square.
     */
    public int menuType;
    public String title;
    public int returnState;
    /**
     * Row index of the highlight; writing it directly skips the separator handling of moveUp and
     * moveDown.
     */
    public int selectedIndex;
    /**
     * Pixel size of the box, set only by layout and clamped to the canvas and content area.
     */
    public int width;
    public int height;
    private MainCanvas owner;
    private Vector rows = new Vector();
    private Vector textLines = new Vector();
    /**
     * First visible row, or first visible text line when there are no rows; resetCursor and
     * setText reset it.
     */
    private int top;
    private int rowHeight;
    /**
     * The running progress thread; run keeps looping only while this field names it.
     */
    private Thread progress;
    /**
     * Frame 0 to 3, advanced by the progress thread and read by paint.
     */
    private int progressStep;

    static {
        MultiME.classLoaded("bl");
    }

    public MenuScreen(MainCanvas owner, int menuType, String title, int returnState) {
        this.owner = owner;
        this.menuType = menuType;
        this.title = title;
        this.returnState = returnState;
        // Row pitch is the measuring font's height plus 2 pixels; paint sets the same font, so
        // sizes match the drawing.
        rowHeight = MainCanvas.measureGraphics.getFont().getHeight() + 2;
        // Runs before any row is added, so a new box starts as a text box canvasWidth - 20 wide
        // and one title row plus 4 pixels high.
        layout();
    }

    public final void addItem(int key, String label, byte style, String extra, int id) {
        // Row array positions: 0 key, 1 label, 2 style, 3 right-hand text, 4 id.
        rows.addElement(new Object[] { new Integer(key), label, new Integer(style), extra, new Integer(id) });
        // The cursor never rests on a separator, e.g. a room list that starts with one.
        if (getLabel(selectedIndex) == null) {
            selectedIndex = rows.size() - 1;
        }
        layout();
    }

    public final void setItem(int index, int key, String label, byte style, String extra, int id) {
        // Replaces in place and leaves selectedIndex alone; an out-of-range index throws from
        // Vector.
        rows.setElementAt(new Object[] { new Integer(key), label, new Integer(style), extra, new Integer(id) }, index);
        layout();
    }

    /**
     * Inserts a row at index, so the rows after it move down by one.
     */
    public final void addInput(int key, int index, String label, byte style) {
        // Inserted rows have no right-hand text and id -1; selectedIndex is not adjusted, so an
        // insert at or before it shifts which row is highlighted.
        rows.insertElementAt(new Object[] { new Integer(key), label, new Integer(style), null, new Integer(-1) }, index);
        layout();
    }

    public final int getItemCount() {
        return rows.size();
    }

    public final String getLabel(int index) {
        return (String) row(index)[1];
    }

    public final int getItemKey(int index) {
        return ((Integer) row(index)[0]).intValue();
    }

    public final int getItemId(int index) {
        return ((Integer) row(index)[4]).intValue();
    }

    public final boolean isDisabled(int index) {
        // Tests only style 2; a separator with another style counts as enabled here.
        return ((Integer) row(index)[2]).intValue() == 2;
    }

    private Object[] row(int index) {
        return (Object[]) rows.elementAt(index);
    }

    public final void resetCursor() {
        selectedIndex = 0;
        top = 0;
    }

    /**
     * Moves to the previous row that is not a separator; without rows it scrolls the text.
     */
    public final void moveUp() {
        // A text dialog scrolls by lines; top stays at 0 or above here and stops in moveDown once
        // the last line shows.
        if (rows.isEmpty()) {
            if (top > 0) {
                top--;
            }
            return;
        }
        // Walks up to the nearest labelled row; disabled rows are not skipped, and with no
        // labelled row above the selection is unchanged.
        for (int i = selectedIndex - 1; i >= 0; i--) {
            if (getLabel(i) != null) {
                selectedIndex = i;
                break;
            }
        }
        // Scrolls so a selection above the window becomes its first row.
        if (selectedIndex < top) {
            top = selectedIndex;
        }
    }

    public final void moveDown() {
        if (rows.isEmpty()) {
            if (top + visibleLines() < textLines.size()) {
                top++;
            }
            return;
        }
        for (int i = selectedIndex + 1; i < rows.size(); i++) {
            if (getLabel(i) != null) {
                selectedIndex = i;
                break;
            }
        }
        // Example: 4 visible rows, top 0, selection moved to 5 gives top 5 - 4 + 1 = 2, showing
        // rows 2 to 5 with the selection at the bottom.
        if (selectedIndex >= top + visibleLines()) {
            top = selectedIndex - visibleLines() + 1;
        }
    }

    /**
     * Sets the wrapped body text of a dialog and sizes the box to it.
     */
    public final void setText(String text) {
        // Text boxes are canvasWidth - 20 wide and indent text 4 pixels, so a full line of
        // canvasWidth - 28 ends 4 pixels short of the right edge.
        textLines = wrapText(text, MainCanvas.canvasWidth - 28);
        top = 0;
        layout();
    }

    /**
     * Starts the small animation of the progress dialog; stopProgress stops it.
     */
    public final synchronized void startProgress() {
        // Repeated calls while running start nothing; after stopProgress a new thread starts and
        // the old one exits when it next checks.
        if (progress == null) {
            progress = new Thread(this);
            progress.start();
        }
    }

    public final synchronized void stopProgress() {
        // No interrupt is sent; the thread ends after its current sleep, and paint hides the
        // square at once because it tests progress.
        progress = null;
    }

    public final void run() {
        while (progress == Thread.currentThread()) {
            progressStep = (progressStep + 1) % 4;
            // Asks the owner to repaint each frame; the drawing itself happens in paint.
            owner.repaint();
            // Exceptions from sleep, interrupts included, are swallowed and the loop condition
            // decides whether to go on.
            try {
                Thread.sleep(400L);
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * Splits text into lines no wider than maxWidth, at spaces and at line breaks.
     */
    public static Vector wrapText(String text, int maxWidth) {
        Font font = MainCanvas.measureGraphics.getFont();
        Vector lines = new Vector();
        // Null yields no lines; an empty string yields one empty line, since both loops run once
        // when start and from equal the length.
        if (text == null) {
            return lines;
        }
        int start = 0;
        // The last piece moves start to length + 1, so a text ending in a line break gets an empty
        // last line, e.g. "hi\n" gives "hi" and "".
        while (start <= text.length()) {
            int end = text.indexOf('\n', start);
            String paragraph = text.substring(start, end == -1 ? text.length() : end);
            String line = "";
            int from = 0;
            while (from <= paragraph.length()) {
                int space = paragraph.indexOf(' ', from);
                String word = paragraph.substring(from, space == -1 ? paragraph.length() : space);
                String joined = line.length() == 0 ? word : line + " " + word;
                // An empty line accepts any word, so a word wider than maxWidth is never split and
                // its line overflows. Example with room for "to be": "to be or" gives "to be" then
                // "or".
                if (font.stringWidth(joined) <= maxWidth || line.length() == 0) {
                    line = joined;
                } else {
                    lines.addElement(line);
                    line = word;
                }
                // Jumps past the space, or to length + 1 after the last word to leave the loop.
                from = space == -1 ? paragraph.length() + 1 : space + 1;
            }
            lines.addElement(line);
            start = end == -1 ? text.length() + 1 : end + 1;
        }
        return lines;
    }

    private int visibleLines() {
        // Rows that fit under the title row and 4 pixels of padding. Example: rowHeight 12 and 5
        // rows give height 12 * 6 + 4 = 76 and (76 - 12 - 4) / 12 = 5; a clamped height shows
        // fewer and the rest scroll.
        return (height - rowHeight - 4) / rowHeight;
    }

    private void layout() {
        Font font = MainCanvas.measureGraphics.getFont();
        // Starts from title width plus the 8 pixels of title inset.
        int w = font.stringWidth(title != null ? title : "") + 8;
        int count = rows.size();
        if (count == 0) {
            // Text boxes take a fixed width whatever the title; their count is the wrapped lines
            // plus one for the progress square of type 23.
            w = MainCanvas.canvasWidth - 20;
            count = textLines.size() + (menuType == 23 ? 1 : 0);
        }
        for (int i = 0; i < rows.size(); i++) {
            if (getLabel(i) != null) {
                String right = (String) row(i)[3];
                // Label width, plus right-hand text and an 8-pixel gap when present, plus 12 for
                // the 6-pixel insets paint uses on both sides.
                w = Math.max(w, font.stringWidth(getLabel(i)) + (right != null ? font.stringWidth(right) + 8 : 0) + 12);
            }
        }
        // The clamps leave at least 5 pixels of canvas around the centred box; the count + 1 in
        // height is the title bar.
        width = Math.min(w, MainCanvas.canvasWidth - 10);
        height = Math.min(rowHeight * (count + 1) + 4, MainCanvas.contentHeight - 10);
    }

    public final void paint(Graphics g) {
        int x = (MainCanvas.canvasWidth - width) / 2;
        // Centred on the canvas width and in the content area, shifted down by contentTop.
        int y = (MainCanvas.contentHeight - height) / 2 + MainCanvas.contentTop;
        g.setFont(MainCanvas.measureGraphics.getFont());
        g.setColor(255, 255, 255);
        g.fillRect(x, y, width, height);
        g.setColor(51, 85, 153);
        g.fillRect(x, y, width, rowHeight);
        g.drawRect(x, y, width - 1, height - 1);
        g.setColor(255, 255, 255);
        // fitText cuts the title to width - 8 so it fits between the 4-pixel insets.
        g.drawString(MainCanvas.fitText(title != null ? title : "", width - 8, g), x + 4, y + 1, Graphics.TOP | Graphics.LEFT);
        int rowY = y + rowHeight + 2;
        if (rows.isEmpty()) {
            g.setColor(0, 0, 0);
            for (int i = top; i < textLines.size() && i < top + visibleLines(); i++) {
                g.drawString((String) textLines.elementAt(i), x + 4, rowY, Graphics.TOP | Graphics.LEFT);
                rowY += rowHeight;
            }
            if (progress != null) {
                // The 5x5 square lies under the last drawn line and moves 8 pixels right per
                // frame, from x + 4 to x + 28.
                g.fillRect(x + 4 + progressStep * 8, rowY + rowHeight / 2 - 2, 5, 5);
            }
            return;
        }
        // Only the window from top of visibleLines rows is drawn; later rows need scrolling.
        for (int i = top; i < rows.size() && i < top + visibleLines(); i++) {
            if (getLabel(i) == null) {
                g.setColor(160, 160, 160);
                g.drawLine(x + 4, rowY + rowHeight / 2, x + width - 5, rowY + rowHeight / 2);
            } else {
                if (i == selectedIndex) {
                    g.setColor(142, 179, 231);
                    // The highlight is drawn first, 2 pixels in from each side, so the label is
                    // drawn on top of it.
                    g.fillRect(x + 2, rowY, width - 4, rowHeight);
                }
                if (isDisabled(i)) {
                    g.setColor(160, 160, 160);
                } else {
                    g.setColor(0, 0, 0);
                }
                g.drawString(getLabel(i), x + 6, rowY + 1, Graphics.TOP | Graphics.LEFT);
                if (row(i)[3] != null) {
                    // Right-hand text is anchored at its right end, 6 pixels inside the box.
                    g.drawString((String) row(i)[3], x + width - 6, rowY + 1, Graphics.TOP | Graphics.RIGHT);
                }
            }
            rowY += rowHeight;
        }
    }

    public static void staticClinitSuperClone() {
        // Repeats the class-load call of the static initializer.
        MultiME.classLoaded("bl");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
