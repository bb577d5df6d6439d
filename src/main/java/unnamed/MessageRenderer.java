/*
 * Holds the word-wrapped lines of one conversation and paints the visible slice of them.
 * addMessage trims and splits incoming text into words and wraps them into ChatLine entries,
 * counting each smiley code as a 12-pixel icon. It keeps the newest 100 entries and moves the
 * visible range firstIndex..lastIndex to the end. paint draws that range anchored at the top or
 * bottom of the view according to scrollMode, replacing smiley codes with MainCanvas icons, and
 * scrollUp and scrollDown shift the range. These methods synchronize on the instance, and the
 * static view geometry comes from MainCanvas when the class initializes.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class MessageRenderer {
    /**
     * View geometry shared by all renderers. baseY is the top of the content area; viewHeight and
     * viewWidth are the MainCanvas content height and canvas width minus padding on both sides, so
     * a canvas width of 176 gives viewWidth 170.
     */
    public static int baseY;
    public static int padding;
    public static int viewHeight;
    public static int viewWidth;

    /**
     * Wrapped lines, oldest first; addMessage appends to this and trims it back to 100 entries.
     */
    private Vector lines;
    private int lineHeight;
    /**
     * Inclusive range of lines that paint draws; addMessage resets it to the newest lines and the
     * scroll methods shift it one line at a time.
     */
    private int firstIndex = 0;
    private int lastIndex = 0;
    public boolean pending = false;

    public int messageType;

    public String roomName = null;
    public int chatType = 0;

    public Profile contact = null;
    /**
     * In top mode paint walks down from firstIndex at the top edge; in bottom mode it walks up
     * from lastIndex at the bottom edge, so the newest line sits on the bottom of the view.
     */
    public static int MODE_TOP;
    public static int MODE_BOTTOM;

    public int scrollMode = MODE_TOP;

    /**
     * Codes recognised as smileys. Matching runs on a lowercased copy of the text, so ":D" and
     * ":P" also match. Each code is measured as a 12-pixel icon when wrapping and drawn as that
     * icon in paint.
     */
    private static String[] smileyCodes;

    static {
        MultiME.classLoaded("bn");
        baseY = MainCanvas.contentTop;
        padding = 3;
        viewHeight = MainCanvas.contentHeight - (2 * padding);
        viewWidth = MainCanvas.canvasWidth - (2 * padding);
        MODE_TOP = 0;
        MODE_BOTTOM = 1;
        smileyCodes = new String[]{":)", ":-)", ":|", ":-|", ":(", ":-(", ":d", ":-d", ":s", ":-s", ":p", ":-p", ";)", ";-)", ":o", ":-o", ":-*", ":*", ":x", ":@"};
    }

    public MessageRenderer(Profile contact, int messageType, String roomName, int chatType) {
        this.contact = contact;
        this.messageType = messageType;
        this.roomName = roomName;
        this.chatType = chatType;

        this.lines = new Vector();

        // Each line takes the measured font height plus 3 pixels of spacing; addMessage divides
        // viewHeight by this to size the visible range, and scrollDown sums it to decide the mode.
        this.lineHeight = MainCanvas.measureFontHeight(MainCanvas.measureGraphics) + 3;
    }

    /**
     * Draws nothing when there are no lines. Otherwise it draws each line of the range, then adds
     * scroll arrows when more lines lie beyond either edge of the view.
     */
    public final void paint(Graphics g) {
        synchronized (this) {
            if (this.lines.size() > 0) {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));

                int i;

                if (this.scrollMode == MODE_TOP) {
                    i = this.firstIndex;
                } else {
                    i = this.lastIndex;
                }

                int y;

                if (this.scrollMode == MODE_TOP) {
                    y = baseY + padding;
                } else {
                    // In bottom mode the first drawn line is the bottom one: with baseY 20,
                    // padding 3, viewHeight 200 and lineHeight 15 it starts at y = 20 + 3 + 200 -
                    // 15 = 208, and each earlier line goes 15 pixels higher.
                    y = (baseY + padding + viewHeight) - this.lineHeight;
                }

                // Text starts 3 pixels inside the left padding.
                int tmpX = padding + 3;

                // Stops once i passes lastIndex in top mode or drops below firstIndex in bottom
                // mode; after the loop y holds the position one step past the last drawn line,
                // which the arrow checks use.
                while (true) {
                    if (this.scrollMode == MODE_TOP) {
                        if (i <= this.lastIndex) {
                        } else {
                            break;
                        }
                    } else if (i >= this.firstIndex) {
                    } else {
                        break;
                    }
                    ChatLine line = (ChatLine) this.lines.elementAt(i);

                    int index = 0;
                    // Shadows the field; it marks the end of the text already drawn on this line.
                    int lastIndex = 0;

                    int x = tmpX;

                    // Only the first line of a message carries a prefix. colorIndex 0 to 4 picks
                    // its color, and any other value keeps the current color.
                    if (line.prefix != null) {
                        switch (line.colorIndex) {
                            case 0:
                                g.setColor(0x86834);
                                break;
                            case 1:
                                g.setColor(0x406ac0);
                                break;
                            case 2:
                                g.setColor(0xff0000);
                                break;
                            case 3:
                                g.setColor(0xff7300);
                                break;
                            case 4:
                                g.setColor(0xfcc504);
                                break;
                        }
                        g.drawString(line.prefix, tmpX, y, Graphics.TOP | Graphics.LEFT);
                        // Message text continues after the measured prefix width.
                        x = tmpX + line.prefixWidth;
                    }
                    int lenContent = line.text.length();
                    g.setColor(0, 0, 0);

                    // Scans every character for a smiley code. For "hi :) yo" the match at index 3
                    // draws "hi ", then the icon, sets lastIndex to 5 and moves x on by 12; the
                    // remaining " yo" is drawn after the loop.
                    while (index < lenContent) {
                        String key = smileyAt(line.text, index);
                        if (key.length() > 0) {
                            // draw the text before the smiley, then the smiley icon in place of its code
                            String str = line.text.substring(lastIndex, index);
                            g.drawString(str, x, y, Graphics.TOP | Graphics.LEFT);
                            x += g.getFont().stringWidth(str);
                            g.drawImage(MainCanvas.getIcon(smileyIconIndex(key)), x, y, Graphics.TOP | Graphics.LEFT);
                            lastIndex = index += key.length();
                            x += 12;
                        } else {
                            index++;
                        }
                    }
                    // Draws the text after the last smiley, or the whole line when it has none.
                    g.drawString(line.text.substring(lastIndex, lenContent), x, y, Graphics.TOP | Graphics.LEFT);
                    if (this.scrollMode == MODE_TOP) {
                        y += this.lineHeight;
                        i++;
                        continue;
                    } else {
                        y -= this.lineHeight;
                        i--;
                        continue;
                    }
                }
                // Shows the up arrow when lines exist above firstIndex, or in bottom mode when
                // walking up from lastIndex went past the top edge.
                if (this.firstIndex > 0) {
                    drawScrollUp(g, padding, baseY + padding);
                } else if (this.firstIndex == 0) {
                    if (this.scrollMode != MODE_TOP) {
                        if (y < baseY + padding) {
                            drawScrollUp(g, padding, baseY + padding);
                        }
                    }
                }

                // Shows the down arrow when lines exist after lastIndex, or in top mode at the
                // last line when the drawn lines ran past the bottom edge. Both arrow helpers take
                // the top-left of the view and place themselves.
                if (this.lastIndex < this.lines.size() - 1) {
                    drawScrollDown(g, padding, baseY + padding);
                } else {
                    if (this.lastIndex != this.lines.size() - 1) {
                        return;
                    }
                    if (this.scrollMode != MODE_BOTTOM) {
                        if (y > baseY + viewHeight + padding) {
                            drawScrollDown(g, padding, baseY + padding);
                        }
                    }
                }
            }
        }
    }

    /**
     * These getters read the attached contact and return null, or -1 for the numeric ones, when
     * the renderer has no contact.
     */
    public final String getName() {
        if (this.contact != null) {
            return this.contact.name;
        }
        return null;
    }

    public final int getStatus() {
        if (this.contact != null) {
            return this.contact.status;
        }
        return -1;
    }

    public final int getContactId() {
        if (this.contact != null) {
            return this.contact.id;
        }
        return -1;
    }

    public final String getUsername() {
        if (this.contact != null) {
            return this.contact.username;
        }
        return null;
    }

    public final String getAimUsername() {
        if (this.contact != null) {
            return this.contact.aimUsername;
        }
        return null;
    }

    public final String getMsnUsername() {
        if (this.contact != null) {
            return this.contact.msnUsername;
        }
        return null;
    }

    public final String getYahooId() {
        if (this.contact != null) {
            return this.contact.yahooId;
        }
        return null;
    }

    /**
     * Wraps the prefix, a colon and the text into ChatLine entries no wider than maxWidth. A
     * line's width is its string width minus the width of its smiley codes plus 12 pixels per
     * smiley, matching how paint draws them. i becomes the first line's colorIndex. Text that is
     * empty after trimming adds no line, not even the prefix.
     */
    public final synchronized void addMessage(int i, String prefix, String text) {
        synchronized (this) {
            String content = text.trim();
            int textLen = content.length();
            // 17 pixels of viewWidth are kept free for the arrows and margins.
            int maxWidth = viewWidth - 17;
            int wordCount = 0;
            int spacePos = 0;
            // widths of the smiley codes and of their icons on the current line
            int lineCodeWidth = 0;
            int lineIconWidth = 0;
            // the same for the current word only
            int wordCodeWidth = 0;
            int wordIconWidth = 0;

            Font font = MainCanvas.measureGraphics.getFont();

            ChatLine line = new ChatLine();
            // The prefix is shortened by MainCanvas.fitText so it plus the colon fit. Later
            // ChatLine objects keep a null prefix and prefixWidth 0, so continuation lines get the
            // full width.
            line.prefix = MainCanvas.fitText(prefix, maxWidth - font.stringWidth(":"), MainCanvas.measureGraphics);
            line.prefixWidth = font.stringWidth(line.prefix);
            line.colorIndex = i;
            // The first line starts as ":" so it reads prefix, colon, space, words: prefix "Ann"
            // and text "hi" give "Ann" drawn in color followed by ": hi".
            String lineText = ":";

            // Counts words as spaces plus one: "a b c" finds spaces at 1 and 3, giving 3.
            // Consecutive spaces yield empty words.
            if (textLen > 0) {
                do {
                    wordCount++;
                } while ((spacePos = content.indexOf(" ", spacePos) + 1) > 0);
            }

            int wordStart = 0;
            // Every word but the last ends at the next space; the last runs to the end of the
            // text.
            for (int w = 0; w < wordCount; w++) {
                String word;
                if (w < wordCount - 1) {
                    word = content.substring(wordStart, content.indexOf(" ", wordStart));
                    wordStart = content.indexOf(" ", wordStart) + 1;
                } else {
                    word = content.substring(wordStart, textLen);
                }

                // Measures this word's smileys. The loop takes the nearer ':' or ';'. If a code
                // starts there, it adds the code's width and 12 pixels to both the word and line
                // tallies and continues after the code; otherwise it moves one character on. It
                // stops when neither sign remains, since both indexes are then -1. For ":)x", ":)"
                // matches at 0 and nothing follows.
                int colonIndex = word.indexOf(":");
                int semicolonIndex = word.indexOf(";");
                String lowerWord = word.toLowerCase();

                // measure the smileys of this word, which are drawn as icons instead of text
                while ((colonIndex >= 0 || semicolonIndex >= 0) && colonIndex != semicolonIndex) {
                    boolean found = false;
                    int pos = semicolonIndex < 0 || colonIndex >= 0 && colonIndex < semicolonIndex ? colonIndex : semicolonIndex;
                    int k;
                    for (k = 0; k < smileyCodes.length; k++) {
                        if (lowerWord.startsWith(smileyCodes[k], pos)) {
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        wordIconWidth += 12;
                        wordCodeWidth += font.stringWidth(smileyCodes[k]);
                        lineCodeWidth += font.stringWidth(smileyCodes[k]);
                        lineIconWidth += 12;
                        colonIndex = word.indexOf(":", pos + smileyCodes[k].length());
                        semicolonIndex = word.indexOf(";", pos + smileyCodes[k].length());
                        continue;
                    }
                    // An unmatched sign as the word's last character ends the search.
                    if (pos + 1 >= word.length()) {
                        break;
                    }
                    pos++;
                    colonIndex = word.indexOf(":", pos);
                    semicolonIndex = word.indexOf(";", pos);
                }

                // The line tallies already include this word's smileys. The word is appended after
                // a space when the line stays within maxWidth, or starts an empty line when it
                // fits alone. A word too wide even for a line of its own is split; otherwise the
                // current line is emitted and the word starts the next one.
                if (lineText.length() > 0
                        && font.stringWidth(lineText + " " + word) - lineCodeWidth + lineIconWidth + line.prefixWidth <= maxWidth) {
                    lineText = lineText.concat(" " + word);
                } else if (lineText.length() == 0
                        && font.stringWidth(word) - lineCodeWidth + lineIconWidth + line.prefixWidth <= maxWidth) {
                    lineText = lineText.concat(word);
                } else if (font.stringWidth(word) - wordCodeWidth + wordIconWidth + line.prefixWidth > maxWidth) {
                    // the word is too wide for a line of its own: break it up
                    do {
                        // Grows fitLength one character at a time while the current line plus
                        // word.substring(0, fitLength + 1) still fits. The piece is emitted as a
                        // line, and the rest of the word is processed again until the remainder
                        // fits on one line.
                        int fitLength = 0;
                        while (word.length() >= fitLength + 1) {
                            // When a smiley code starts at fitLength + 1, the step counts 12
                            // pixels for its icon and advances fitLength by the code's length
                            // instead of by one.
                            String smiley = smileyAt(word, fitLength + 1);
                            if (smiley.length() == 0) {
                                if (lineText.length() > 0 && font.stringWidth(lineText + " "
                                        + word.substring(0, fitLength + 1)) - lineCodeWidth + lineIconWidth + line.prefixWidth <= maxWidth) {
                                    fitLength++;
                                    continue;
                                }
                                if (lineText.length() == 0 && font.stringWidth(word.substring(0, fitLength + 1))
                                        - lineCodeWidth + lineIconWidth + line.prefixWidth <= maxWidth) {
                                    fitLength++;
                                    continue;
                                }
                            } else {
                                if (lineText.length() > 0 && font.stringWidth(lineText + " "
                                        + word.substring(0, fitLength + 1)) - lineCodeWidth + lineIconWidth + 12
                                        + line.prefixWidth <= maxWidth) {
                                    lineIconWidth += 12;
                                    lineCodeWidth += font.stringWidth(smiley);
                                    fitLength += smiley.length();
                                    continue;
                                }
                                if (lineText.length() == 0 && font.stringWidth(word.substring(0, fitLength + 1))
                                        - lineCodeWidth + lineIconWidth + 12 + line.prefixWidth <= maxWidth) {
                                    lineIconWidth += 12;
                                    lineCodeWidth += font.stringWidth(smiley);
                                    fitLength += smiley.length();
                                    continue;
                                }
                            }
                            break;
                        }
                        // A non-empty line gets the piece after a space; an empty one holds the
                        // piece alone. Either way the line is stored and a fresh, prefix-less line
                        // begins.
                        if (lineText.length() > 0) {
                            line.text = lineText + " " + word.substring(0, fitLength);
                            this.lines.addElement(line);
                            line = new ChatLine();
                        } else {
                            line.text = word.substring(0, fitLength);
                            this.lines.addElement(line);
                            line = new ChatLine();
                        }
                        // Tallies restart for the new line.
                        lineCodeWidth = 0;
                        lineIconWidth = 0;
                        lineText = "";
                        word = word.substring(fitLength, word.length());
                    } while (font.stringWidth(word) - lineCodeWidth + lineIconWidth + line.prefixWidth > maxWidth);
                    // The part of the word that fits becomes the start of the next line.
                    lineText = word;
                } else {
                    // The current line is full: it is stored, and the word opens the new line,
                    // carrying its own smiley tallies.
                    line.text = lineText;
                    this.lines.addElement(line);
                    line = new ChatLine();
                    lineCodeWidth = wordCodeWidth;
                    lineIconWidth = wordIconWidth;
                    lineText = word;
                }

                // After the last word the pending text is flushed as the final line.
                if (w + 1 == wordCount) {
                    line.text = lineText;
                    this.lines.addElement(line);
                    line = new ChatLine();
                    lineCodeWidth = 0;
                    lineIconWidth = 0;
                }
                // Word tallies restart for each word.
                wordIconWidth = 0;
                wordCodeWidth = 0;
            }

            // Only the newest 100 lines are kept; removing from index 0 drops the oldest, which
            // can remove a message's prefix line while leaving its continuation lines.
            while (this.lines.size() > 100) {
                this.lines.removeElementAt(0);
            }
            // Jumps to the newest lines. With 30 lines, viewHeight 200 and lineHeight 15,
            // lastIndex is 29 and firstIndex 29 - 13 = 16, in bottom mode. With 5 lines,
            // firstIndex would be -9, so it clamps to 0 and switches to top mode.
            this.lastIndex = this.lines.size() - 1;
            this.firstIndex = this.lastIndex - viewHeight / this.lineHeight;
            if (this.firstIndex < 0) {
                this.firstIndex = 0;
                this.scrollMode = MODE_TOP;
            } else {
                this.scrollMode = MODE_BOTTOM;
            }
        }
    }

    /**
     * Draws an up arrow near the view's right edge as 4 rows of 2, 4, 6 and 8 pixels, each row one
     * pixel lower and one pixel further left, so the point is at the top.
     */
    private static void drawScrollUp(Graphics graphics, int offsetX, int offsetY) {
        int x = offsetX + (viewWidth - 6);
        int y = offsetY + 2;
        graphics.setColor(0, 0, 0);
        for (int i = 0; i < 4; i++) {
            graphics.drawLine(x, y, x + 1 + (2 * i), y);
            x--;
            y++;
        }
    }

    /**
     * Draws a down arrow near the bottom right as 4 rows narrowing from 8 to 2 pixels, each row
     * one pixel lower and one further right, so the point is at the bottom.
     */
    private static void drawScrollDown(Graphics graphics, int offsetX, int offsetY) {
        int x = offsetX + (viewWidth - 10);
        int y = offsetY + (viewHeight - 6);
        graphics.setColor(0, 0, 0);
        for (int i = 3; i >= 0; i--) {
            graphics.drawLine(x, y, x + 1 + (2 * i), y);
            x++;
            y++;
        }
    }

    /**
     * In top mode it moves the range one line up unless firstIndex is already 0. In bottom mode it
     * only switches to top mode, so the first press re-anchors the same range at the top edge.
     * Returns false only when there are no lines.
     */
    public final boolean scrollUp() {
        synchronized (this) {
            if (this.lines.size() > 0) {
                if ((this.firstIndex > 0) && (this.scrollMode == MODE_TOP)) {
                    this.firstIndex--;
                    this.lastIndex--;
                }
                this.scrollMode = MODE_TOP;
                return true;
            }
            return false;
        }
    }

    /**
     * Mirrors scrollUp: in bottom mode it shifts the range one line down unless lastIndex is
     * already the last line. Returns false only when there are no lines.
     */
    public final boolean scrollDown() {
        synchronized (this) {
            if (this.lines.size() > 0) {
                if ((this.lastIndex < this.lines.size() - 1) && (this.scrollMode == MODE_BOTTOM)) {
                    this.firstIndex++;
                    this.lastIndex++;
                }
                // Sums lineHeight over the range and switches to bottom mode only when that fills
                // viewHeight. Fourteen lines of 15 pixels make 210 of 200, so the mode switches,
                // while shorter conversations stay anchored at the top.
                int length = 0;
                int i = this.firstIndex;
                do {
                    length += this.lineHeight;
                    i++;
                } while (i <= this.lastIndex);
                if (length >= viewHeight) {
                    this.scrollMode = MODE_BOTTOM;
                }
                return true;
            }
            return false;
        }
    }

    /**
     * Returns the first code in smileyCodes order that starts at offset in the lowercased string,
     * or "" when none does, including when offset is at or past the end.
     */
    private static String smileyAt(String str, int offset) {

        String lowercaseS = str.toLowerCase();
        for (int i = 0; i < smileyCodes.length; i++) {
            if (lowercaseS.startsWith(smileyCodes[i], offset)) {
                return smileyCodes[i];
            }
        }
        return "";
    }

    /**
     * Maps a smiley code to a MainCanvas icon index. Each code with and without the '-' maps to
     * the same index, and a string matching no code yields 0 once the loop has run through
     * smileyCodes.length passes.
     */
    private static int smileyIconIndex(String str) {
        int i = 0;
        while (i < smileyCodes.length) {
            if ((str.compareTo(":)") == 0) || (str.compareTo(":-)") == 0)) {
                return 20;
            }
            if ((str.compareTo(":|") == 0) || (str.compareTo(":-|") == 0)) {
                return 21;
            }
            if ((str.compareTo(":(") == 0) || (str.compareTo(":-(") == 0)) {
                return 22;
            }
            if ((str.compareTo(":d") == 0) || (str.compareTo(":-d") == 0)) {
                return 23;
            }
            if ((str.compareTo(";)") == 0) || (str.compareTo(";-)") == 0)) {
                return 24;
            }
            if ((str.compareTo(":-p") == 0) || (str.compareTo(":p") == 0)) {
                return 26;
            }
            if ((str.compareTo(":s") == 0) || (str.compareTo(":-s") == 0)) {
                return 25;
            }
            if ((str.compareTo(":o") == 0) || (str.compareTo(":-o") == 0)) {
                return 27;
            }
            if ((str.compareTo(":*") == 0) || (str.compareTo(":-*") == 0)) {
                return 28;
            }
            if (str.compareTo(":x") == 0) {
                return 29;
            }
            if (str.compareTo(":@") == 0) {
                return 9;
            }
            i++;
        }

        return 0;
    }

    /**
     * Repeats the static initializer's assignments, re-reading the MainCanvas geometry, so the
     * statics hold values again after staticSuperCleaningRoutine has zeroed them.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bn");

        baseY = MainCanvas.contentTop;
        padding = 3;
        viewHeight = MainCanvas.contentHeight - (2 * padding);
        viewWidth = MainCanvas.canvasWidth - (2 * padding);
        MODE_TOP = 0;
        MODE_BOTTOM = 1;
        smileyCodes = new String[]{":)", ":-)", ":|", ":-|", ":(", ":-(", ":d", ":-d", ":s", ":-s", ":p", ":-p", ";)", ";-)", ":o", ":-o", ":-*", ":*", ":x", ":@"};

    }

    /**
     * Zeroes the geometry and both mode constants; smileyCodes keeps its array.
     */
    public static void staticSuperCleaningRoutine() {
        baseY = 0;
        padding = 0;
        viewHeight = 0;
        viewWidth = 0;
        MODE_TOP = 0;
        MODE_BOTTOM = 0;

    }

}
