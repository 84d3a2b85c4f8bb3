import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Bitmap fonts. A font is an image of equal glyph cells in a row and the characters they cover,
 * in UTF-8, one character a cell. A character the font does not cover takes a space.
 */
public final class Resources {
	static Resources instance;
	Image[] fontImages;
	String[] fontChars;
	int[] glyphWidths;
	int[] lineSpacings;
	int[] charSpacings;
	
	private Resources(final int count) {
		this.fontImages = new Image[count];
		this.fontChars = new String[count];
		this.glyphWidths = new int[count];
		this.lineSpacings = new int[count];
		this.charSpacings = new int[count];
	}
	
	static Resources getInstance(final int count) {
		if (instance == null) {
			instance = new Resources(count);
		}
		return instance;
	}
	
	final void addFont(final int index, final Image image, final byte[] data, final int lineSpacing, final int charSpacing) throws Exception {
		this.fontChars[index] = new String(data, "UTF-8");
		this.glyphWidths[index] = image.getWidth() / this.fontChars[index].length();
		this.lineSpacings[index] = lineSpacing;
		this.charSpacings[index] = charSpacing;
		// Set last: a font with its image is ready to draw.
		this.fontImages[index] = image;
	}
	
	/**
	 * The height of a line: the glyphs and the spacing under them.
	 */
	final int getFontHeight(final int font) {
		return this.fontImages[font].getHeight() + this.lineSpacings[font];
	}
	
	final int stringWidth(final int font, final String text) {
		return text.length() * (this.glyphWidths[font] + this.charSpacings[font]);
	}
	
	/**
	 * Splits text at spaces into lines no wider than width; a word wider than width stands alone.
	 */
	final Vector wrapText(final int font, final String text, final int width) {
		final Vector lines = new Vector();
		String line = "";
		int start = 0;
		while (start < text.length()) {
			int end = text.indexOf(' ', start);
			if (end < 0) {
				end = text.length();
			}
			final String word = text.substring(start, end);
			final String joined = (line.length() == 0) ? word : (line + " " + word);
			if (line.length() > 0 && this.stringWidth(font, joined) > width) {
				lines.addElement(line);
				line = word;
			}
			else {
				line = joined;
			}
			start = end + 1;
		}
		if (line.length() > 0) {
			lines.addElement(line);
		}
		return lines;
	}
	
	/**
	 * Draws text with its glyphs' bottom at y: anchor 0 centres it on x, 1 starts it at x.
	 */
	final void drawString(final Graphics graphics, final int font, final String text, final int x, final int y, final int anchor) {
		final int advance = this.glyphWidths[font] + this.charSpacings[font];
		final int height = this.fontImages[font].getHeight();
		int left = (anchor == 0) ? (x - this.stringWidth(font, text) / 2) : x;
		for (int index = 0; index < text.length(); ++index) {
			final int glyph = this.fontChars[font].indexOf(text.charAt(index));
			if (glyph >= 0) {
				graphics.drawRegion(this.fontImages[font], glyph * this.glyphWidths[font], 0, this.glyphWidths[font], height, 0, left, y - height, Graphics.TOP | Graphics.LEFT);
			}
			left += advance;
		}
	}
}
