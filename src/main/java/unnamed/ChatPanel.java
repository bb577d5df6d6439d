/*
 * Wraps chat messages into fixed-height lines and paints a scrollable window of them, drawing
 * smiley codes as 12-pixel icons. addMessage splits a message into space-separated words and packs
 * them into ChatLine2 entries no wider than the view. It keeps only the newest 100 lines and
 * points the window at the latest ones. paint walks the inclusive firstIndex..lastIndex window
 * either top-down or bottom-up, depending on align. scrollUp and scrollDown shift that window and
 * switch align. The layout sizes are static values copied from MainCanvas2 when the class
 * initialises, and every method that reads or changes lines after construction synchronises on the
 * panel.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ChatPanel{
    /**
     * Top edge of the chat area, copied from MainCanvas2.menuTop when the class initialises.
     */
    public static int topY;
    /**
     * Inset in pixels on each side; viewHeight and viewWidth subtract it twice, so a body 200
     * pixels high gives a viewHeight of 194.
     */
    public static int margin;
    public static int viewHeight;
    public static int viewWidth;
    /**
     * ChatLine2 entries with the oldest first; addMessage trims the list to 100.
     */
    private Vector lines;
    /**
     * Font height measured on MainCanvas2.offscreen plus 3 pixels of spacing; paint and the
     * scrolling code step by this amount.
     */
    private int lineHeight;
    /**
     * firstIndex and lastIndex bound the painted lines, both ends inclusive.
     */
    private int firstIndex = 0;
    private int lastIndex = 0;
    public boolean pending = false;
    public int network;
    public String title = null;
    public int chatType = 0;
    public Contact2 contact = null;
    /**
     * With ALIGN_UP, paint puts firstIndex at the top and draws downward; with ALIGN_DOWN, it puts
     * lastIndex at the bottom and draws upward.
     */
    public static int ALIGN_UP;
    public static int ALIGN_DOWN;
    public int align = ALIGN_UP;
    /**
     * Smiley codes in lower case; callers lowercase the text before matching, so ":D" and ":P"
     * match as well.
     */
    private static String[] SMILEYS;
	static {
		MultiME.classLoaded("h");
		// The sizes are copied only once here; later changes to MainCanvas2 reach this class only
		// when staticClinitSuperClone runs again.
		ChatPanel.topY = MainCanvas2.menuTop;
		ChatPanel.margin = 3;
		ChatPanel.viewHeight = MainCanvas2.bodyHeight - 2 * ChatPanel.margin;
		ChatPanel.viewWidth = MainCanvas2.screenWidth - 2 * ChatPanel.margin;
		ChatPanel.ALIGN_UP = 0;
		ChatPanel.ALIGN_DOWN = 1;
		ChatPanel.SMILEYS = new String[] { ":)", ":-)", ":|", ":-|", ":(", ":-(", ":d", ":-d", ":s", ":-s", ":p", ":-p", ";)", ";-)", ":o", ":-o", ":-*", ":*", ":x", ":@" };

	}
    
    public ChatPanel(final Contact2 contact, final int network, final String title, final int chatType) {
        this.contact = contact;
        this.network = network;
        this.title = title;
        this.chatType = chatType;
        this.lines = new Vector();
        this.lineHeight = MainCanvas2.measureFontHeight(MainCanvas2.offscreen) + 3;
    }
    
    /**
     * Each painted line shows its prefix in its colour, then its text in black, with each smiley
     * replaced by an icon that advances x by 12 pixels.
     */
    public final void paint(final Graphics graphics) {
        synchronized (this) {
            if (this.lines.size() > 0) {
                graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
                // The starting index depends on direction: firstIndex when painting top-down,
                // lastIndex when painting bottom-up.
                int i = (this.align == ChatPanel.ALIGN_UP) ? this.firstIndex : this.lastIndex;
                // The y of the first line drawn. For example, with topY 20, margin 3, viewHeight
                // 194 and lineHeight 15, ALIGN_UP starts at 23 and ALIGN_DOWN starts at 20 + 3 +
                // 194 - 15 = 202.
                int n = (this.align == ChatPanel.ALIGN_UP) ? (ChatPanel.topY + ChatPanel.margin) : (ChatPanel.topY + ChatPanel.margin + ChatPanel.viewHeight - this.lineHeight);
                // Text starts 3 pixels inside the left margin.
                final int n2 = ChatPanel.margin + 3;
                while ((this.align == ChatPanel.ALIGN_UP) ? (i <= this.lastIndex) : (i >= this.firstIndex)) {
                    final ChatLine2 chatLine = (ChatLine2)this.lines.elementAt(i);
                    int n3 = 0;
                    int beginIndex = 0;
                    int n4 = n2;
                    // Colour codes 0 to 4 choose the prefix colour; any other code keeps whatever
                    // colour is currently set. The text is then shifted right by the stored prefix
                    // width.
                    if (chatLine.prefix != null) {
                        switch (chatLine.colour) {
                            case 0: {
                                graphics.setColor(550964);
                                break;
                            }
                            case 1: {
                                graphics.setColor(64, 106, 192);
                                break;
                            }
                            case 2: {
                                graphics.setColor(255, 0, 0);
                                break;
                            }
                            case 3: {
                                graphics.setColor(255, 115, 0);
                                break;
                            }
                            case 4: {
                                graphics.setColor(252, 197, 4);
                                break;
                            }
                        }
                        graphics.drawString(chatLine.prefix, n2, n, Graphics.TOP | Graphics.LEFT);
                        n4 += chatLine.width;
                    }
                    final int length = chatLine.text.length();
                    graphics.setColor(0, 0, 0);
                    // draw the text, replacing each smiley by its 12-pixel icon
                    while (n3 < length) {
                        final String smiley;
                        // When a smiley starts at n3, the plain text since beginIndex is drawn
                        // first, then the icon, and scanning resumes after the code. For "hi :)
                        // yo", index 3 matches, so "hi " is drawn, then the icon, and beginIndex
                        // becomes 5.
                        if ((smiley = findSmileyAt(chatLine.text, n3)).length() > 0) {
                            final String substring;
                            graphics.drawString(substring = chatLine.text.substring(beginIndex, n3), n4, n, Graphics.TOP | Graphics.LEFT);
                            n4 += graphics.getFont().stringWidth(substring);
                            graphics.drawImage(MainCanvas2.getIcon(getSmileyIcon(smiley)), n4, n, Graphics.TOP | Graphics.LEFT);
                            n4 += 12;
                            n3 += smiley.length();
                            beginIndex = n3;
                        }
                        else {
                            ++n3;
                        }
                    }
                    // Whatever follows the last smiley, or the whole text if there is none, is
                    // drawn here.
                    final String substring2 = chatLine.text.substring(beginIndex);
                    graphics.drawString(substring2, n4, n, Graphics.TOP | Graphics.LEFT);
                    if (this.align == ChatPanel.ALIGN_UP) {
                        n += this.lineHeight;
                        ++i;
                    }
                    else {
                        n -= this.lineHeight;
                        --i;
                    }
                }
                // The up arrow appears when earlier lines lie above the window. It also appears
                // when painting bottom-up reached index 0 and the next slot above it falls above
                // the view's top.
                if (this.firstIndex > 0 || (this.firstIndex == 0 && this.align != ChatPanel.ALIGN_UP && n < ChatPanel.topY + ChatPanel.margin)) {
                    drawUpArrow(graphics, ChatPanel.margin, ChatPanel.topY + ChatPanel.margin);
                }
                // The down arrow appears when later lines lie below the window, or when painting
                // top-down reached the last line and the next slot falls below the view.
                // drawDownArrow moves itself to the bottom edge.
                if (this.lastIndex < this.lines.size() - 1 || (this.lastIndex == this.lines.size() - 1 && this.align != ChatPanel.ALIGN_DOWN && n > ChatPanel.topY + ChatPanel.viewHeight + ChatPanel.margin)) {
                    drawDownArrow(graphics, ChatPanel.margin, ChatPanel.topY + ChatPanel.margin);
                }
            }
        }
    }
    
    /**
     * These contact accessors return null, or -1 for the numeric ones, when the panel has no
     * contact.
     */
    public final String getCaption() {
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
    
    public final int getId() {
        if (this.contact != null) {
            return this.contact.id;
        }
        return -1;
    }
    
    public final String getMigName() {
        if (this.contact != null) {
            return this.contact.migName;
        }
        return null;
    }
    
    public final String getAimName() {
        if (this.contact != null) {
            return this.contact.aimName;
        }
        return null;
    }
    
    public final String getMsnName() {
        if (this.contact != null) {
            return this.contact.msnName;
        }
        return null;
    }
    
    public final String getYahooName() {
        if (this.contact != null) {
            return this.contact.yahooName;
        }
        return null;
    }
    
    /**
     * Wraps a trimmed message and appends its lines. Width checks subtract the text width of each
     * smiley and add 12 per icon. A word that fits joins the current line, a word too wide for any
     * line is split, and otherwise the current line is closed and the word starts the next one.
     */
    public final synchronized void addMessage(final int colour, final String prefix, String s) {
        synchronized (this) {
            s = s.trim();
            final int length = s.length();
            int i = 0;
            int n = 0;
            // Usable line width. For example, a 176-pixel screen gives viewWidth 170 and a line
            // width of 153.
            final int n2 = ChatPanel.viewWidth - 17;
            final Font font = MainCanvas2.offscreen.getFont();
            ChatLine2 chatLine = null;
            // n3 and n4 hold the smiley text width and icon width on the current line;
            // wordTextWidth and wordIconWidth hold the same for the current word.
            int n3 = 0;
            int n4 = 0;
            int wordTextWidth = 0;
            int wordIconWidth = 0;
            (chatLine = new ChatLine2()).prefix = MainCanvas2.truncateText(prefix, n2 - font.stringWidth(":"), MainCanvas2.offscreen);
            chatLine.width = font.stringWidth(chatLine.prefix);
            chatLine.colour = colour;
            // The first line's text begins with ":", so a prefix "bob" and the message "hi" become
            // "bob" then ": hi".
            String text = ":";
            // count the space-separated words
            if (length > 0) {
                // The word count is the number of spaces plus 1, so consecutive spaces yield empty
                // words. An empty message yields zero words and adds no line.
                ++i;
                while ((n = s.indexOf(" ", n) + 1) > 0) {
                    ++i;
                }
            }
            int n6 = 0;
            for (int j = 0; j < i; ++j) {
                String substring;
                if (j < i - 1) {
                    substring = s.substring(n6, s.indexOf(" ", n6));
                    n6 = s.indexOf(" ", n6) + 1;
                }
                else {
                    substring = s.substring(n6, length);
                }
                int index = substring.indexOf(":");
                int index2 = substring.indexOf(";");
                final String lowerCase = substring.toLowerCase();
                // smileys in the word are drawn as 12-pixel icons instead of their text
                while (index >= 0 || index2 >= 0) {
                    if (index == index2) {
                        break;
                    }
                    int val;
                    // The search continues from whichever of ':' or ';' comes first in the word.
                    if (index2 < 0 || index >= 0 && index < index2) {
                        val = index;
                    }
                    else {
                        val = index2;
                    }
                    int n7 = 0;
                    int n8 = 0;
                    while (n7 < ChatPanel.SMILEYS.length) {
                        // On a match, the smiley's text width and 12 pixels are added to both the
                        // line tallies and the word tallies, and the search restarts after the
                        // code. With no match, it moves on one character and stops at the end of
                        // the word.
                        if (lowerCase.startsWith(ChatPanel.SMILEYS[n7], val)) {
                            n8 = 1;
                            break;
                        }
                        ++n7;
                    }
                    if (n8 != 0) {
                        wordIconWidth += 12;
                        wordTextWidth += font.stringWidth(ChatPanel.SMILEYS[n7]);
                        n3 += font.stringWidth(ChatPanel.SMILEYS[n7]);
                        n4 += 12;
                        index = substring.indexOf(":", val + ChatPanel.SMILEYS[n7].length());
                        index2 = substring.indexOf(";", val + ChatPanel.SMILEYS[n7].length());
                    }
                    else {
                        if (val + 1 >= substring.length()) {
                            break;
                        }
                        index = substring.indexOf(":", val + 1);
                        index2 = substring.indexOf(";", val + 1);
                    }
                }
                // A word fits when the text plus a space plus the word, minus smiley text, plus
                // icons, plus prefix width is at most n2. The second branch handles an empty
                // current line, which can be left behind by a split.
                if (text.length() > 0 && font.stringWidth(text + " " + substring) - n3 + n4 + chatLine.width <= n2) {
                    text = text.concat(" " + substring);
                }
                else if (text.length() == 0 && font.stringWidth(substring) - n3 + n4 + chatLine.width <= n2) {
                    text = text.concat(substring);
                }
                else if (font.stringWidth(substring) - wordTextWidth + wordIconWidth + chatLine.width > n2) {
                    // the word is wider than a line: split it over several lines
                    do {
                        // k grows by one character, or by a whole smiley found at k + 1 counted as
                        // 12 pixels, while the first k + 1 characters still fit after the current
                        // text. The first k characters then close a line.
                        int k = 0;
                        while (substring.length() >= k + 1) {
                            final String smiley;
                            if ((smiley = findSmileyAt(substring, k + 1)).length() == 0) {
                                if ((text.length() <= 0 || font.stringWidth(text + " " + substring.substring(0, k + 1)) - n3 + n4 + chatLine.width > n2) && (text.length() != 0 || font.stringWidth(substring.substring(0, k + 1)) - n3 + n4 + chatLine.width > n2)) {
                                    break;
                                }
                                ++k;
                                continue;
                            }
                            else if ((text.length() <= 0 || font.stringWidth(text + " " + substring.substring(0, k + 1)) - n3 + n4 + 12 + chatLine.width > n2) && (text.length() != 0 || font.stringWidth(substring.substring(0, k + 1)) - n3 + n4 + 12 + chatLine.width > n2)) {
                                break;
                            }
                            n4 += 12;
                            n3 += font.stringWidth(smiley);
                            k += smiley.length();
                        }
                        // The line is closed either with the pending text plus a space and the
                        // word's head, or with the head alone when no text is pending.
                        if (text.length() > 0) {
                            chatLine.text = text + " " + substring.substring(0, k);
                            this.lines.addElement(chatLine);
                            chatLine = new ChatLine2();
                        }
                        else {
                            chatLine.text = substring.substring(0, k);
                            this.lines.addElement(chatLine);
                            chatLine = new ChatLine2();
                        }
                        // The tallies reset for the new line, and the rest of the word is tested
                        // again using the new line's zero prefix width; whatever finally fits
                        // becomes the pending text.
                        n3 = 0;
                        n4 = 0;
                        text = "";
                        substring = substring.substring(k, substring.length());
                    } while (font.stringWidth(substring) + chatLine.width > n2);
                    text = substring;
                }
                else {
                    // The pending line is closed, and the word starts the next line, carrying its
                    // own smiley tallies.
                    chatLine.text = text;
                    this.lines.addElement(chatLine);
                    chatLine = new ChatLine2();
                    text = substring;
                    n3 = wordTextWidth;
                    n4 = wordIconWidth;
                }
                if (j + 1 == i) {
                    // After the last word, the pending text becomes the final line.
                    chatLine.text = text;
                    this.lines.addElement(chatLine);
                    chatLine = new ChatLine2();
                    n3 = 0;
                    n4 = 0;
                }
                // The per-word tallies reset before the next word.
                wordTextWidth = 0;
                wordIconWidth = 0;
            }
            // The oldest lines are dropped, so only the newest 100 stay.
            while (this.lines.size() > 100) {
                this.lines.removeElementAt(0);
            }
            // The window jumps to the newest lines and spans viewHeight / lineHeight + 1 of them.
            // For example, 30 lines with 194 / 15 = 12 give a window of 17..29, drawn bottom-up.
            // When fewer lines exist, it starts at 0 and is drawn top-down.
            this.lastIndex = this.lines.size() - 1;
            this.firstIndex = this.lastIndex - ChatPanel.viewHeight / this.lineHeight;
            if (this.firstIndex < 0) {
                this.firstIndex = 0;
                this.align = ChatPanel.ALIGN_UP;
            }
            else {
                this.align = ChatPanel.ALIGN_DOWN;
            }
        }
    }
    
    /**
     * Draws a 4-row black triangle near the top-right corner. Each row spans one more pixel on
     * both sides than the row above, so the rows are 2, 4, 6 and 8 pixels wide.
     */
    private static void drawUpArrow(final Graphics graphics, int n, int n2) {
        n += ChatPanel.viewWidth - 6;
        n2 += 2;
        graphics.setColor(0, 0, 0);
        for (int i = 0; i < 4; ++i) {
            graphics.drawLine(n, n2, n + 1 + 2 * i, n2);
            --n;
            ++n2;
        }
    }
    
    /**
     * Mirror of drawUpArrow, placed viewHeight - 6 below the given y: the rows narrow from 8 to 2
     * pixels going down.
     */
    private static void drawDownArrow(final Graphics graphics, int n, int n2) {
        n += ChatPanel.viewWidth - 10;
        n2 += ChatPanel.viewHeight - 6;
        graphics.setColor(0, 0, 0);
        for (int i = 3; i >= 0; --i) {
            graphics.drawLine(n, n2, n + 1 + 2 * i, n2);
            ++n;
            ++n2;
        }
    }
    
    /**
     * When top-aligned, this shifts the window up one line if lines remain above. When
     * bottom-aligned, the first call only switches to ALIGN_UP, which keeps the same window but
     * anchors firstIndex at the top. It returns false only when there are no lines.
     */
    public final boolean scrollUp() {
        synchronized (this) {
            if (this.lines.size() > 0) {
                if (this.firstIndex > 0 && this.align == ChatPanel.ALIGN_UP) {
                    --this.firstIndex;
                    --this.lastIndex;
                }
                this.align = ChatPanel.ALIGN_UP;
                return true;
            }
            return false;
        }
    }
    
    /**
     * When bottom-aligned, this shifts the window down one line if lines remain below. It returns
     * false only when there are no lines.
     */
    public final boolean scrollDown() {
        synchronized (this) {
            if (this.lines.size() > 0) {
                if (this.lastIndex < this.lines.size() - 1 && this.align == ChatPanel.ALIGN_DOWN) {
                    ++this.firstIndex;
                    ++this.lastIndex;
                }
                // height of the visible lines
                int height = 0;
                int index = this.firstIndex;
                do {
                    height += this.lineHeight;
                    ++index;
                } while (index <= this.lastIndex);
                // The panel switches to bottom-up painting once the window's lines fill the view:
                // for example, 13 lines of 15 pixels make 195, which is at least 194. With fewer
                // lines, the current align is kept.
                if (height >= ChatPanel.viewHeight) {
                    this.align = ChatPanel.ALIGN_DOWN;
                }
                return true;
            }
            return false;
        }
    }
    
    /**
     * Returns the first SMILEYS entry starting at index n of the lower-cased text, or an empty
     * string; callers test the result's length.
     */
    private static String findSmileyAt(final String s, final int n) {
        final String s2 = s.toLowerCase();
        for (int i = 0; i < ChatPanel.SMILEYS.length; ++i) {
            if (s2.startsWith(ChatPanel.SMILEYS[i], n)) {
                return ChatPanel.SMILEYS[i];
            }
        }
        return "";
    }
    
    /**
     * Maps a smiley code to the icon index that paint passes to MainCanvas2.getIcon. The spellings
     * with and without "-" share an icon, and unlisted codes give 0.
     */
    private static int getSmileyIcon(final String anObject) {
        for (int i = 0; i < ChatPanel.SMILEYS.length; ++i) {
            if (anObject.compareTo(":)") == 0 || anObject.compareTo(":-)") == 0) {
                return 20;
            }
            if (anObject.compareTo(":|") == 0 || anObject.compareTo(":-|") == 0) {
                return 21;
            }
            if (anObject.compareTo(":(") == 0 || anObject.compareTo(":-(") == 0) {
                return 22;
            }
            if (anObject.compareTo(":d") == 0 || anObject.compareTo(":-d") == 0) {
                return 23;
            }
            if (anObject.compareTo(";)") == 0 || anObject.compareTo(";-)") == 0) {
                return 24;
            }
            if (anObject.compareTo(":-p") == 0 || anObject.compareTo(":p") == 0) {
                return 26;
            }
            if (anObject.compareTo(":s") == 0 || anObject.compareTo(":-s") == 0) {
                return 25;
            }
            if (anObject.compareTo(":o") == 0 || anObject.compareTo(":-o") == 0) {
                return 27;
            }
            if (anObject.compareTo(":*") == 0 || anObject.compareTo(":-*") == 0) {
                return 28;
            }
            if (anObject.compareTo(":x") == 0) {
                return 29;
            }
            if (anObject.compareTo(":@") == 0) {
                return 9;
            }
        }
        return 0;
    }
    
    /**
     * Repeats the static initialiser's assignments, re-reading the layout sizes from MainCanvas2.
     */
    public static void staticClinitSuperClone() {
		MultiME.classLoaded("h");
		ChatPanel.topY = MainCanvas2.menuTop;
		ChatPanel.margin = 3;
		ChatPanel.viewHeight = MainCanvas2.bodyHeight - 2 * ChatPanel.margin;
		ChatPanel.viewWidth = MainCanvas2.screenWidth - 2 * ChatPanel.margin;
		ChatPanel.ALIGN_UP = 0;
		ChatPanel.ALIGN_DOWN = 1;
		ChatPanel.SMILEYS = new String[] { ":)", ":-)", ":|", ":-|", ":(", ":-(", ":d", ":-d", ":s", ":-s", ":p", ":-p", ";)", ";-)", ":o", ":-o", ":-*", ":*", ":x", ":@" };
	}
    
    /**
     * Zeroes the layout values; SMILEYS is left as it is, and ALIGN_UP and ALIGN_DOWN both read 0
     * until staticClinitSuperClone runs.
     */
    public static void staticSuperCleaningRoutine() {
		ChatPanel.topY = 0;
		ChatPanel.margin = 0;
		ChatPanel.viewHeight = 0;
		ChatPanel.viewWidth = 0;
		ChatPanel.ALIGN_UP = 0;
		ChatPanel.ALIGN_DOWN = 0;
	}
}
