package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the strings of /strings.txt, one string a line with the line's number as its id: wrapped
 * text for ImageBank's panel, and the soft keys' labels.
 */
public final class TextRenderer {

	private String strings[];
	private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	private int anchor = Graphics.TOP | Graphics.LEFT;
	public int lineHeight = font.getHeight();
	public int itemHeight = lineHeight;

	public TextRenderer() {
		String text = "";
		try {
			InputStream in = getClass().getResourceAsStream("/strings.txt");
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			byte buffer[] = new byte[0x1000];
			for (int n; (n = in.read(buffer)) > 0;)
				bytes.write(buffer, 0, n);
			text = new String(bytes.toByteArray(), "UTF-8");
			in.close();
		} catch (Exception e) {
		}
		int count = 1;
		for (int i = text.indexOf('\n'); i >= 0; i = text.indexOf('\n', i + 1))
			count++;
		strings = new String[count];
		int start = 0;
		for (int i = 0; i < count; i++) {
			int end = text.indexOf('\n', start);
			if (end < 0)
				end = text.length();
			strings[i] = text.substring(start, end);
			start = end + 1;
		}
	}

	public String getString(int id) {
		return id >= 0 && id < strings.length ? strings[id] : "";
	}

	// Style 1 centres drawText's lines on x.
	public void setStyle(int style) {
		anchor = Graphics.TOP | (style == 1 ? Graphics.HCENTER : Graphics.LEFT);
	}

	public void resetStyle() {
		setStyle(0);
	}

	// End of the line that starts at start: the words that fit in width, or one word alone.
	private int lineEnd(String text, int start, int width) {
		int end = -1;
		for (int space = start; space < text.length();) {
			space = text.indexOf(' ', space + 1);
			if (space < 0)
				space = text.length();
			if (end >= 0 && font.substringWidth(text, start, space - start) > width)
				break;
			end = space;
		}
		return end;
	}

	/**
	 * Wraps string id to width from offset and returns {pageCount, start0, end0, start1, end1, ...}
	 * for pages of the given number of lines. Lines are split at single spaces; ImageBank always
	 * passes wrap as true.
	 */
	public int[] paginate(boolean wrap, int id, int width, int lines, int offset) {
		String text = getString(id);
		int count = 0;
		for (int start = offset; start < text.length(); start = lineEnd(text, start, width) + 1)
			count++;
		int pages[] = new int[1 + 2 * Math.max(1, (count + lines - 1) / lines)];
		pages[0] = (pages.length - 1) / 2;
		int line = 0;
		for (int start = offset; start < text.length(); line++) {
			int end = lineEnd(text, start, width);
			if (line % lines == 0)
				pages[1 + line / lines * 2] = start;
			pages[2 + line / lines * 2] = end;
			start = end + 1;
		}
		return pages;
	}

	public void drawText(Graphics g, int x, int y, int width, int id, int offset) {
		String text = getString(id);
		g.setFont(font);
		for (int line = 0; line < ScreenState.visibleLines && offset < text.length(); line++) {
			int end = lineEnd(text, offset, width);
			g.drawSubstring(text, offset, end - offset, x, y + line * lineHeight, anchor);
			offset = end + 1;
		}
	}

	public void drawItem(Graphics g, int x, int y, int item) {
		g.setFont(font);
		g.drawString(getString(item), x, y, Graphics.TOP | Graphics.LEFT);
	}

	public int itemWidth(int item) {
		return font.stringWidth(getString(item));
	}
}
