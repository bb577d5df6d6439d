/*
 * Keeps one conversation's scrollback as pre-wrapped rows and draws the visible slice with inline
 * smiley icons. addMessage trims each message, word-wraps it against innerWidth (counting each
 * smiley as a 12-pixel icon rather than its text), caps history at 100 rows, then jumps the view
 * to the newest row. paint reads firstVisible, lastVisible and scrollMode, which addMessage,
 * scrollUp and scrollDown change, all under the instance lock. The layout statics are read from
 * MainCanvas3 once at class load and can be zeroed or restored by the two static routines at the
 * end.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ChatSession {

	static {
		MultiME.classLoaded("x");
	}

	/**
	 * Screen-wide layout values, shared by all sessions; innerHeight and innerWidth are the chat
	 * area minus padding on both sides.
	 */
	public static int top = MainCanvas3.headerHeight;
	public static int padding = 3;

	public static int innerHeight = MainCanvas3.chatHeight - 2 * padding;
	public static int innerWidth = MainCanvas3.screenWidth - 2 * padding;

	private int firstVisible = 0;
	private int lastVisible = 0;

	private Vector lines;

	public boolean dirty = false;

	public int type;
	public String label = null;
	public int level = 0;
	public ContactDetails contact = null;

	public static int anchorBottom = 0;
	public static int anchorTop = 1;

	/**
	 * anchorBottom draws rows from firstVisible downward from the top edge; anchorTop draws from
	 * lastVisible upward from the bottom edge, so the newest row sits at the bottom.
	 */
	public int scrollMode = anchorBottom;

	private int lineHeight;

	private static String[] smileys = { ":)", ":-)", ":|", ":-|", ":(",
			":-(", ":d", ":-d", ":s", ":-s", ":p", ":-p", ";)", ";-)", ":o",
			":-o", ":-*", ":*", ":x", ":@" };

	public ChatSession(ContactDetails contact, int type, String text, int level) {
		this.contact = contact;
		this.type = type;
		this.label = text;
		this.level = level;
		lines = new Vector();
		// Fixed per session at construction, so later font changes in MainCanvas3 do not affect
		// row spacing here.
		lineHeight = MainCanvas3.textHeight(MainCanvas3.measureGraphics) + 3;
	}

	public final void paint(Graphics graphics) {
		synchronized (this) {
			if (lines.size() > 0) {
				graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL,
						Font.STYLE_PLAIN, Font.SIZE_SMALL));

				// In anchorTop mode the loop walks backwards, placing the first drawn row one
				// lineHeight above the bottom of the inner area.
				int i = (scrollMode == anchorBottom ? firstVisible
						: lastVisible);
				int py = (scrollMode == anchorBottom ? top + padding : top
						+ padding + innerHeight - lineHeight);
				int px = padding + 3;

				ChatLine3 line;

				while (scrollMode == anchorBottom ? (i <= lastVisible)
						: (i >= firstVisible)) {
					line = (ChatLine3) (lines.elementAt(i));

					int x = px;
					int k = 0;
					int g = 0;

					if (line.prefix != null) {
						// Colour codes 0 to 4 pick a fixed sender colour; any other code keeps
						// whatever colour graphics already has.
						switch (line.colour) {
						case 0:
							graphics.setColor(0x086834);
							break;
						case 1:
							graphics.setColor(64, 106, 192);
							break;
						case 2:
							graphics.setColor(0xff0000);
							break;
						case 3:
							graphics.setColor(0xff7300);
							break;
						case 4:
							graphics.setColor(0xfcc504);
							break;
						}

						graphics.drawString(line.prefix, x, py, Graphics.TOP
								| Graphics.LEFT);
						// width holds the pixel width of the sender label, so the message starts
						// just after it.
						x += line.width;
					}

					String token;

					int n = line.text.length();
					graphics.setColor(0, 0, 0);

					// g marks where the pending plain text starts; each smiley flushes text from g
					// to k, draws its icon 12 pixels wide, then skips the smiley's characters.
					while (k < n) {
						if ((token = smileyAt(line.text, k)).length() > 0) {
							String subs = line.text.substring(g, k);
							graphics.drawString(subs, x, py, Graphics.TOP
									| Graphics.LEFT);

							x += graphics.getFont().stringWidth(subs);

							graphics.drawImage(MainCanvas3.getIcon(smileyIndex(token)),
									x, py, Graphics.TOP | Graphics.LEFT);

							x += 12;

							k += token.length();
							g = k;
						} else {
							k++;
						}
					}

					// Draws whatever plain text follows the last smiley, or the whole text if
					// there was none.
					graphics.drawString(line.text.substring(g), x, py,
							Graphics.TOP | Graphics.LEFT);

					if (scrollMode == anchorBottom) {
						py += lineHeight;
						i++;
					} else {
						py -= lineHeight;
						i--;
					}
				}

				// In anchorTop mode py ends one step above the last drawn row, so a value above
				// the top edge means row 0 was partly cut off and an up arrow is still shown.
				if ((firstVisible > 0)
						|| ((firstVisible == 0)
								&& (scrollMode != anchorBottom) && (py < top
								+ padding))) {
					drawUpArrow(graphics, padding, top + padding);
				}
				if ((lastVisible < lines.size() - 1)
						|| ((lastVisible == lines.size() - 1)
								&& (scrollMode != anchorTop) && (py > top
								+ innerHeight + padding))) {
					drawDownArrow(graphics, padding, top + padding);
				}
			}
		}
	}

	public final String getName() {
		if (contact != null) {
			return contact.name;
		} else {
			return null;
		}
	}

	public final int getStatus() {
		if (contact != null) {
			return contact.status;
		} else {
			return -1;
		}
	}

	public final int getId() {
		if (contact != null) {
			return contact.id;
		} else {
			return -1;
		}
	}

	public final String getUsername() {
		if (contact != null) {
			return contact.username;
		} else {
			return null;
		}
	}

	public final String getAim() {
		if (contact != null) {
			return contact.aim;
		} else {
			return null;
		}
	}

	public final String getMsn() {
		if (contact != null) {
			return contact.msn;
		} else {
			return null;
		}
	}

	public final String getYahoo() {
		if (contact != null) {
			return contact.yahoo;
		} else {
			return null;
		}
	}

	public final synchronized void addMessage(int colour, String fromUser,
			String message) {
		// An empty message gives zero words, so no rows are added, not even the sender label row.
		message = message.trim();

		int n = message.length();
		int maxWidth = innerWidth - 17;
		int h = 0;
		int last = 0;

		int shiftTextW = 0;
		int shiftIconW = 0;
		int wordW = 0;
		int wordIconW = 0;

		Font font = MainCanvas3.measureGraphics.getFont();
		ChatLine3 addLine;

		addLine = new ChatLine3();
		// Only the first row carries the sender label; later ChatLine3 rows are created without one.
		addLine.prefix = MainCanvas3.truncateText(fromUser, maxWidth
				- font.stringWidth(":"), MainCanvas3.measureGraphics);
		addLine.width = font.stringWidth(addLine.prefix);
		addLine.colour = colour;

		// The pending row text starts with ":" so the first row reads as the label followed by a
		// colon.
		String source = ":";

		// count the space separated words
		if (n > 0) {
			// Counts spaces plus one; for "a b c" indexOf returns 1 then 3 then -1, so h ends at
			// 3. Repeated spaces yield empty words.
			do {
				h++;
			} while ((last = (message.indexOf(" ", last) + 1)) > 0);
		}

		int start = 0;
		for (int j = 0; j < h; j++) {
			String p;

			if (j < (h - 1)) {
				p = message.substring(start, message.indexOf(" ", start));
				start = message.indexOf(" ", start) + 1;
			} else {
				p = message.substring(start, n);
			}

			int i = p.indexOf(":");
			int q = p.indexOf(";");
			String pLower = p.toLowerCase();

			// sum up the text and icon widths of the smileys in this word
			while (((i >= 0) || (q >= 0)) && (i != q)) {
				boolean found = false;
				// Takes the earlier of the two matches, so no smiley in the word is skipped.
				int rq = (q < 0 || (i >= 0 && i < q)) ? i : q;
				int k;

				for (k = 0; k < smileys.length; k++) {
					if (pLower.startsWith(smileys[k], rq)) {
						found = true;
						break;
					}
				}

				if (found) {
					wordIconW += 12;
					wordW += font.stringWidth(smileys[k]);
					shiftTextW += font.stringWidth(smileys[k]);
					shiftIconW += 12;

					i = p.indexOf(":", rq + smileys[k].length());
					q = p.indexOf(";", rq + smileys[k].length());

					continue;
				}

				// No smiley at rq, so step one character past it and look for the next candidate.
				if ((rq + 1) >= p.length()) {
					break;
				}
				rq++;
				i = p.indexOf(":", rq);
				q = p.indexOf(";", rq);
			}

			// The width test swaps each smiley's text width for its 12-pixel icon width, matching
			// how paint will draw it.
			if ((source.length() > 0)
					&& ((font.stringWidth(source + " " + p) - shiftTextW)
							+ shiftIconW + addLine.width <= maxWidth)) {
				source = source.concat(new StringBuffer().append(" ").append(p)
						.toString());
			} else if ((source.length() == 0)
					&& ((font.stringWidth(p) - shiftTextW) + shiftIconW
							+ addLine.width <= maxWidth)) {
				source = source.concat(p);
			} else if ((font.stringWidth(p) - wordW) + wordIconW + addLine.width > maxWidth) {
				// the word alone is too wide: split it over several lines
				do {
					// Grows k one character at a time, or by a whole smiley, while the prefix
					// still fits; the fitting part is emitted as a full row and the rest of the
					// word loops again.
					int k = 0;
					while (p.length() >= (k + 1)) {
						String token = smileyAt(p, (k + 1));
						if (token.length() == 0) {
							if ((source.length() > 0)
									&& ((font.stringWidth(source + " "
											+ p.substring(0, k + 1)) - shiftTextW) + shiftIconW + addLine.width <= maxWidth)) {
								k++;
								continue;
							}
							if ((source.length() == 0)
									&& ((font.stringWidth(p.substring(0, k + 1)) - shiftTextW) + shiftIconW + addLine.width <= maxWidth)) {
								k++;
								continue;
							}
						} else {
							if ((source.length() > 0)
									&& ((font.stringWidth(source + " "
											+ p.substring(0, k + 1)) - shiftTextW) + shiftIconW + 12 + addLine.width <= maxWidth)) {
								shiftIconW += 12;
								shiftTextW += font.stringWidth(token);
								k += token.length();
								continue;
							}
							if ((source.length() == 0)
									&& ((font.stringWidth(p.substring(0, k + 1)) - shiftTextW) + shiftIconW + 12 + addLine.width <= maxWidth)) {
								shiftIconW += 12;
								shiftTextW += font.stringWidth(token);
								k += token.length();
								continue;
							}
						}
						break;
					}

					if (source.length() > 0) {
						addLine.text = source + " " + p.substring(0, k);
						lines.addElement(addLine);

						addLine = new ChatLine3();
					} else {
						addLine.text = p.substring(0, k);
						lines.addElement(addLine);

						addLine = new ChatLine3();
					}

					shiftTextW = 0;
					shiftIconW = 0;
					source = "";

					p = p.substring(k, p.length());
				} while ((font.stringWidth(p) - 0) + 0 + addLine.width > maxWidth);

				source = p;
			} else {
				addLine.text = source;
				lines.addElement(addLine);

				addLine = new ChatLine3();

				// The word that did not fit starts the new row, so its own smiley adjustments
				// carry over into the running totals.
				shiftTextW = wordW;
				shiftIconW = wordIconW;

				source = p;
			}

			// The last word always flushes the pending row.
			if ((j + 1) == h) {
				addLine.text = source;
				lines.addElement(addLine);

				addLine = new ChatLine3();

				shiftTextW = 0;
				shiftIconW = 0;
			}

			wordIconW = 0;
			wordW = 0;
		}

		// Keeps only the newest 100 rows, dropping the oldest first.
		while (lines.size() > 100) {
			lines.removeElementAt(0);
		}

		lastVisible = lines.size() - 1;

		{
			// Example: innerHeight 120 and lineHeight 15 give 8, so with 20 rows the view is 11 to
			// 19 in anchorTop mode; with 5 rows firstVisible clamps to 0 and rows draw from the
			// top.
			this.firstVisible = lastVisible - (innerHeight / lineHeight);
			if (this.firstVisible < 0) {
				this.firstVisible = 0;
				scrollMode = anchorBottom;
			} else {
				scrollMode = anchorTop;
			}
		}
	}

	private static void drawUpArrow(Graphics graphics, int x, int y) {
		int i;

		// Draws four rows of growing width, each one pixel further left and down, near the right
		// edge of the area, forming an upward triangle.
		int xs = x + innerWidth - 6;
		int ys = y + 2;

		graphics.setColor(0, 0, 0);

		for (i = 0; i < 4; i++) {
			graphics.drawLine(xs, ys, xs + 1 + 2 * i, ys);
			xs--;
			ys++;
		}
	}

	private static void drawDownArrow(Graphics graphics, int x, int y) {
		int i;

		// Mirror of drawUpArrow: rows shrink in width while moving right and down near the
		// bottom-right corner.
		int xs = x + innerWidth - 10;
		int ys = y + innerHeight - 6;

		graphics.setColor(0, 0, 0);

		for (i = 3; i >= 0; i--) {
			graphics.drawLine(xs, ys, xs + 1 + 2 * i, ys);
			xs++;
			ys++;
		}
	}

	public final boolean scrollUp() {
		synchronized (this) {
			if (lines.size() > 0) {
				// From anchorTop the first call only switches to anchorBottom so the same rows
				// redraw from the top; later calls shift the window up one row.
				if ((firstVisible > 0) && (scrollMode == anchorBottom)) {
					firstVisible--;
					lastVisible--;
				}
				scrollMode = anchorBottom;
				return true;
			}
			return false;
		}
	}

	public final boolean scrollDown() {
		synchronized (this) {
			if (lines.size() > 0) {
				int h = 0;

				// Only shifts when already in anchorTop mode; otherwise it first checks whether
				// the current rows fill the area.
				if ((lastVisible < lines.size() - 1)
						&& (scrollMode == anchorTop)) {
					firstVisible++;
					lastVisible++;
				}

				// Adds the height of each row from firstVisible to lastVisible; for example 9 rows
				// of 15 give 135, which is at least 120, so the view switches to bottom anchoring.
				int i = firstVisible;
				do {
					h += lineHeight;
					i++;
				} while (i <= lastVisible);

				if (h >= innerHeight) {
					scrollMode = anchorTop;
				}
				return true;
			}
			return false;
		}
	}

	private static String smileyAt(String haystack, int beginIndex) {
		// Matching is case-insensitive, so ":D" is found as ":d"; an index at or past the end
		// matches nothing and gives "".
		String str = haystack.toLowerCase();
		for (int i = 0; i < smileys.length; i++) {
			if (str.startsWith(smileys[i], beginIndex)) {
				return smileys[i];
			}
		}

		return "";
	}

	/**
	 * Maps a smiley to its icon index for MainCanvas3.getIcon; unknown text gives 0.
	 */
	private static int smileyIndex(String smiley) {
		for (int i = 0; i < smileys.length; i++) {

			if ((smiley.compareTo(":)") == 0) || (smiley.compareTo(":-)") == 0)) {
				return 20;
			} else if ((smiley.compareTo(":|") == 0)
					|| (smiley.compareTo(":-|") == 0)) {
				return 21;
			} else if ((smiley.compareTo(":(") == 0)
					|| (smiley.compareTo(":-(") == 0)) {
				return 22;
			} else if ((smiley.compareTo(":d") == 0)
					|| (smiley.compareTo(":-d") == 0)) {
				return 23;
			} else if ((smiley.compareTo(";)") == 0)
					|| (smiley.compareTo(";-)") == 0)) {
				return 24;
			} else if ((smiley.compareTo(":-p") == 0)
					|| (smiley.compareTo(":p") == 0)) {
				return 26;
			} else if ((smiley.compareTo(":s") == 0)
					|| (smiley.compareTo(":-s") == 0)) {
				return 25;
			} else if ((smiley.compareTo(":o") == 0)
					|| (smiley.compareTo(":-o") == 0)) {
				return 27;
			} else if ((smiley.compareTo(":*") == 0)
					|| (smiley.compareTo(":-*") == 0)) {
				return 28;
			} else if (smiley.compareTo(":x") == 0) {
				return 29;
			} else if (smiley.compareTo(":@") == 0) {
				return 9;
			}
		}

		return 0;
	}

	/**
	 * Re-runs the static setup, recomputing the layout values from MainCanvas3's current values,
	 * so those should be set first.
	 */
	public static void staticClinitSuperClone() {
		MultiME.classLoaded("x");
		top = MainCanvas3.headerHeight;
		padding = 3;
		innerHeight = MainCanvas3.chatHeight - 2 * padding;
		innerWidth = MainCanvas3.screenWidth - 2 * padding;
		anchorBottom = 0;
		anchorTop = 1;
		smileys = new String[] { ":)", ":-)", ":|", ":-|", ":(", ":-(",
				":d", ":-d", ":s", ":-s", ":p", ":-p", ";)", ";-)", ":o",
				":-o", ":-*", ":*", ":x", ":@" };
	}

	public static void staticSuperCleaningRoutine() {
		// Zeroes the layout statics; the smiley table is left as it is.
		top = 0;
		padding = 0;
		innerHeight = 0;
		innerWidth = 0;
		anchorBottom = 0;
		anchorTop = 0;
	}
}
