/*
 * Turns keypad codes into one text field's contents. In digits-only mode a digit key is inserted
 * at once. Otherwise the key becomes a pending letter that cycles through its KEYS entry and is
 * not yet part of text. commit() inserts that letter when a different key, the cursor keys, the
 * timeout, deselection or serialize() comes. draw() shows the committed text with the pending
 * letter spliced in at the cursor, and scrolls so the caret stays visible.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * One field of the server's registration form: a label above an editable box, typed with the keypad
 * (multi-tap letters, or digits only). Mode bit 0 = digits only, bit 1 = masked.
 */
public class Board {
	/**
	 * Indexed by key code minus 48 ('0'). Pressing '2' four times quickly gives a, b, c, then 2,
	 * and a fifth press wraps back to a.
	 */
	private static final String[] KEYS = { " 0", ".,?!-@'1", "abc2", "def3", "ghi4", "jkl5", "mno6", "pqrs7", "tuv8", "wxyz9" };
	/**
	 * Milliseconds, measured from the last digit press, within which the same key advances the
	 * pending letter instead of starting a new one.
	 */
	private static final int TAP_TIMEOUT = 1000;

	public int id;
	private final BitmapFont font;
	private final int mode;
	private final int maxLen;
	private final String label;
	private final StringBuffer text;
	private final int width;
	private final int colBorder;
	private final int colFill;
	private final int colText;
	private final int colFocus;
	private boolean selected;
	private int cursor;
	/**
	 * Key code 48..57 of the letter still being cycled, or -1 when there is none.
	 */
	private int pendingKey = -1;
	private int pendingIndex;
	private long pendingTime;

	public Board(BitmapFont font, Integer id, Integer mode, Integer maxLen, String label, String text, int width,
			int colBorder, int colFill, int colText, int colFocus) {
		this.font = font;
		this.id = id.intValue();
		this.mode = mode.intValue();
		int len = maxLen.intValue();
		// Clamps the length to 1..255, so 0 or -5 becomes 32, 300 becomes 255 and 20 stays 20.
		this.maxLen = len <= 0 ? 32 : len > 255 ? 255 : len;
		this.label = label;
		this.text = new StringBuffer(text == null ? "" : text);
		this.width = width;
		this.colBorder = colBorder;
		this.colFill = colFill;
		this.colText = colText;
		this.colFocus = colFocus;
		cursor = this.text.length();
	}

	/**
	 * The letter is dropped if the field is full, but the pending state is cleared either way.
	 */
	private void commit() {
		if (pendingKey >= 0) {
			if (text.length() < maxLen) {
				text.insert(cursor++, KEYS[pendingKey - 48].charAt(pendingIndex));
			}
			pendingKey = -1;
		}
	}

	public void typeKey(int key) {
		// The letter is committed before the cursor moves, so it lands where it was shown.
		if (key == -3 || key == -4) {
			commit();
			if (key == -3 && cursor > 0) {
				cursor--;
			} else if (key == -4 && cursor < text.length()) {
				cursor++;
			}
			return;
		}
		if (key < 48 || key > 57) {
			return;
		}
		long now = System.currentTimeMillis();
		if ((mode & 1) != 0) {
			if (text.length() < maxLen) {
				text.insert(cursor++, (char) key);
			}
		} else if (key == pendingKey && now - pendingTime < TAP_TIMEOUT) {
			pendingIndex = (pendingIndex + 1) % KEYS[key - 48].length();
		} else {
			commit();
			if (text.length() < maxLen) {
				pendingKey = key;
				pendingIndex = 0;
			}
		}
		// Set on every digit, so the timeout runs from the latest press.
		pendingTime = now;
	}

	public void setSelected(boolean selected) {
		if (!selected) {
			// Committing on focus loss keeps a still-cycling letter from being lost when another
			// field takes the keys.
			commit();
		}
		this.selected = selected;
	}

	public void deleteChar() {
		// A pending letter is discarded first, without touching text. Only after that does the key
		// remove the character before the cursor.
		if (pendingKey >= 0) {
			pendingKey = -1;
		} else if (cursor > 0) {
			text.deleteCharAt(--cursor);
		}
	}

	public String serialize() {
		// Commits first so the returned string includes a letter still cycling.
		commit();
		return text.toString();
	}

	/**
	 * Draws the label and the box at (x, y) and returns the height used, including a 2 px gap.
	 */
	public int draw(Graphics g, int x, int y) {
		long now = System.currentTimeMillis();
		// A letter idle for the timeout becomes permanent at the next repaint, even with no
		// further key.
		if (pendingKey >= 0 && now - pendingTime >= TAP_TIMEOUT) {
			commit();
		}
		int top = y;
		int h = font.getHeight();
		if (label != null && label.length() > 0) {
			font.drawString(g, label, x, y, Graphics.LEFT | Graphics.TOP);
			y += h;
		}
		int boxHeight = h + 4;
		g.setColor(colFill);
		g.fillRect(x, y, width, boxHeight);
		g.setColor(selected ? colFocus : colBorder);
		// Width minus one keeps the border inside the filled box. It uses the focus colour while
		// selected.
		g.drawRect(x, y, width - 1, boxHeight - 1);
		// shown text: committed text (masked if bit 1) with the pending multi-tap letter at the cursor
		StringBuffer shown = new StringBuffer();
		for (int i = 0; i < text.length(); i++) {
			shown.append((mode & 2) != 0 ? '*' : text.charAt(i));
		}
		int caret = cursor;
		if (pendingKey >= 0) {
			// The pending letter is inserted after masking, so it shows as itself. The caret moves
			// past it.
			shown.insert(cursor, KEYS[pendingKey - 48].charAt(pendingIndex));
			caret++;
		}
		String s = shown.toString();
		int caretX = font.stringWidth(s.substring(0, caret));
		// Keeps the caret inside the box's inner width. With width 100 and caretX 120, scroll is
		// 26, so the caret lands at x+97, inside the clip that ends at x+98.
		int scroll = caretX > width - 6 ? caretX - (width - 6) : 0;
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		g.clipRect(x + 2, y + 1, width - 4, boxHeight - 2);
		font.drawString(g, s, x + 3 - scroll, y + 2, Graphics.LEFT | Graphics.TOP);
		// Blinks with a 500 ms on, 500 ms off cycle from the parity of now/500, and only while
		// focused.
		if (selected && (now / 500 & 1) == 0) {
			g.setColor(colText);
			g.fillRect(x + 3 - scroll + caretX, y + 2, 1, h);
		}
		g.setClip(clipX, clipY, clipW, clipH);
		// Label height (if any) plus box height plus 2.
		return y + boxHeight + 2 - top;
	}
}
