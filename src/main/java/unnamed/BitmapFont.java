package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * One of the game's four fonts. No glyph art is shipped, so each font draws with a device font in the
 * colour its resource name stands for; no resource file is read.
 * Text for wrapping is encoded as one byte per character: codes 0..127 are ASCII ('\n' = forced line
 * break), codes 128..255 index {@link #EXTRA}, anything else becomes '?'.
 */
public class BitmapFont {
	// accented letters and punctuation of the French, Czech, German and Spanish texts
	private static final String EXTRA = "\u00C0\u00C1\u00C2\u00C4\u00C6\u00C7\u00C8\u00C9\u00CA\u00CB\u00CD\u00CE\u00CF\u00D1\u00D3\u00D4"
			+ "\u00D6\u00D9\u00DA\u00DB\u00DC\u00DD\u0178\u0152\u010C\u010E\u011A\u0147\u0158\u0160\u0164\u016E\u017D"
			+ "\u00E0\u00E1\u00E2\u00E4\u00E6\u00E7\u00E8\u00E9\u00EA\u00EB\u00ED\u00EE\u00EF\u00F1\u00F3\u00F4"
			+ "\u00F6\u00F9\u00FA\u00FB\u00FC\u00FD\u00FF\u0153\u010D\u010F\u011B\u0148\u0159\u0161\u0165\u016F\u017E"
			+ "\u00DF\u00A1\u00BF\u00AB\u00BB\u00B0\u2019\u2018\u201A\u201C\u201D\u201E\u2026\u2013\u2014\u20AC\u00A9\u00A0\u00B7";

	private final Font font;
	private final int color;
	private int spacing;

	public BitmapFont(String resourceName) {
		if ("/fyellow".equals(resourceName)) {
			// titles and soft-key labels on the dark red header/footer bars
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
			color = 0xFFCC00;
		} else if ("/fblack".equals(resourceName)) {
			// unselected menu items and plain texts on the light menu background
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			color = 0x000000;
		} else if ("/fyellow2".equals(resourceName)) {
			// selected menu item / language, drawn on a dark highlight
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
			color = 0xFFFF00;
		} else {
			// "/fsmall": body text on white message boxes and the light menu background
			font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
			color = 0x000000;
		}
	}

	public void setSpacing(int px) {
		spacing = px;
	}

	public int getHeight() {
		return font.getHeight();
	}

	public int stringWidth(String s) {
		if (s == null) {
			return 0;
		}
		if (spacing == 0) {
			return font.stringWidth(s);
		}
		int w = 0;
		for (int i = 0; i < s.length(); i++) {
			w += font.charWidth(s.charAt(i)) + spacing;
		}
		return w;
	}

	public void drawString(Graphics g, String s, int x, int y, int anchor) {
		if (s == null) {
			return;
		}
		if ((anchor & Graphics.HCENTER) != 0) {
			x -= stringWidth(s) >> 1;
		} else if ((anchor & Graphics.RIGHT) != 0) {
			x -= stringWidth(s);
		}
		if ((anchor & Graphics.BOTTOM) != 0) {
			y -= font.getHeight();
		} else if ((anchor & Graphics.VCENTER) != 0) {
			y -= font.getHeight() >> 1;
		} else if ((anchor & Graphics.BASELINE) != 0) {
			y -= font.getBaselinePosition();
		}
		g.setFont(font);
		g.setColor(color);
		if (spacing == 0) {
			g.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
			return;
		}
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			g.drawChar(c, x, y, Graphics.LEFT | Graphics.TOP);
			x += font.charWidth(c) + spacing;
		}
	}

	public byte[] encode(String s) {
		byte[] text = new byte[s.length()];
		for (int i = 0; i < text.length; i++) {
			char c = s.charAt(i);
			int code = c;
			if (c >= 128) {
				code = EXTRA.indexOf(c);
				code = code < 0 ? '?' : code + 128;
			}
			text[i] = (byte) code;
		}
		return text;
	}

	private static char decode(byte b) {
		return b >= 0 ? (char) b : EXTRA.charAt((b & 0xFF) - 128);
	}

	private int charWidth(byte b) {
		return font.charWidth(decode(b)) + spacing;
	}

	/**
	 * Word-wraps the text in place by turning the space before an overflowing word into '\n'.
	 * A word wider than the width stays alone on its (too long) line. Returns the line count.
	 */
	public int wrap(byte[] text, int width) {
		if (text.length == 0) {
			return 0;
		}
		int lines = 1;
		int lineWidth = 0;
		int lastSpace = -1;
		for (int i = 0; i < text.length; i++) {
			if (text[i] == '\n') {
				lines++;
				lineWidth = 0;
				lastSpace = -1;
				continue;
			}
			if (text[i] == ' ') {
				lastSpace = i;
			}
			lineWidth += charWidth(text[i]);
			if (lineWidth > width && lastSpace >= 0) {
				text[lastSpace] = '\n';
				lines++;
				lineWidth = 0;
				for (int j = lastSpace + 1; j <= i; j++) {
					lineWidth += charWidth(text[j]);
				}
				lastSpace = -1;
			}
		}
		return lines;
	}

	/**
	 * Draws wrapped text, one line every getHeight() pixels, shifted up by scrollPx pixels. Each line is
	 * aligned horizontally per anchor on x; with VCENTER the whole block is centred on y, otherwise y is
	 * its top. If height >= 0 only the band [y, y + height) is drawn.
	 */
	public void drawText(Graphics g, byte[] text, int x, int y, int width, int height, int scrollPx, int anchor) {
		int h = font.getHeight();
		int lines = 1;
		for (int i = 0; i < text.length; i++) {
			if (text[i] == '\n') {
				lines++;
			}
		}
		int top = y - scrollPx;
		if ((anchor & Graphics.VCENTER) != 0) {
			top -= lines * h >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			top -= lines * h;
		}
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		if (height >= 0) {
			g.clipRect(clipX, y, clipW, height);
		}
		int lineAnchor = (anchor & (Graphics.HCENTER | Graphics.RIGHT)) | Graphics.TOP;
		int start = 0;
		for (int i = 0; i <= text.length; i++) {
			if (i == text.length || text[i] == '\n') {
				if (height < 0 || top + h > y && top < y + height) {
					StringBuffer line = new StringBuffer(i - start);
					for (int j = start; j < i; j++) {
						line.append(decode(text[j]));
					}
					drawString(g, line.toString(), x, top, lineAnchor);
				}
				top += h;
				start = i + 1;
			}
		}
		g.setClip(clipX, clipY, clipW, clipH);
	}
}
