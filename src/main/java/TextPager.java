/*
 * Wraps a string into lines that fit a pixel width using a J2ME Font, storing each line as an
 * offset and length pair in a short array. The pager then pages or pixel-scrolls through those
 * lines and draws the visible ones inside a clip. wrap must run first, because it sets the font,
 * lineHeight and line table that scroll, paint, turnPage and setViewHeight all read.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextPager {
	private final static char SEPARATOR_CHAR = '^';
	public String text = "";
	public int scrollOffset, firstLine;
	private int entryCount;
	public int lineCount;
	public int width;
	public int clipHeight, linesPerPage, lineHeight;
	private short[] segments;
	private Font font;

	public TextPager(int maxLines) {
		// Each line takes two shorts, so maxLines lines fit before wrap grows the array by 20
		// entries.
		segments = new short[maxLines << 1];
	}

	/**
	 * Breaks the text into lines that fit the given width. A '^' in the text
	 * forces a line break.
	 * 
	 * @param text
	 *            the text to wrap
	 * @param w
	 *            the view width
	 * @param h
	 *            the view height
	 * @param font
	 *            the font used for measuring and drawing
	 */
	public void wrap(String text, int w, int h, Font font) {
		this.font = font;
		this.text = text;
		scrollOffset = 0;
		firstLine = 0;
		this.entryCount = 0;
		this.lineHeight = font.getHeight() + 1;
		this.linesPerPage = h / lineHeight;
		this.clipHeight = this.linesPerPage * lineHeight;
		this.width = w;
		// This gives a first guess of characters per line: with w=176 and a 16-pixel sample glyph,
		// the guess is 11 characters.
		int avgCharMaxWidth = w / font.stringWidth("新");
		int seg_start, seg_end, seg_len;
		int textLength = text.length();
		int newline_pos;
		newline_pos = text.indexOf(SEPARATOR_CHAR);
		seg_start = 0;
		int segCapacity = segments.length;

		for (;;) {
			if (seg_start >= textLength)
				break;

			seg_end = seg_start + avgCharMaxWidth;
			if (seg_end > textLength)
				seg_end = textLength;

			// There must be room for both values of the next pair before either is written.
			if (this.entryCount + 2 >= segCapacity) {
				short[] temp = new short[segCapacity + 20];
				System.arraycopy(segments, 0, temp, 0, segCapacity);
				segments = temp;
				segCapacity += 20;
			}
			int strWidth = font.substringWidth(text, seg_start, seg_end
					- seg_start);
			// If the guess is too wide, it shrinks until the text fits; if it is too narrow, it
			// grows until one more character would overflow. At the end of the text, the guess
			// settles on textLength.
			if (strWidth > w) {
				do {
					seg_end--;
				} while (font.substringWidth(text, seg_start, seg_end
						- seg_start) > w);
			} else if (strWidth < w) {
				for (;;) {
					seg_end++;
					if (seg_end >= textLength)
						seg_end = textLength + 1;
					else if (font.substringWidth(text, seg_start,
							seg_end - seg_start) <= w)
						continue;
					seg_end--;
					break;
				}
			}
			// When even one character is wider than w, the segment is forced to one character so
			// seg_start always advances.
			seg_len = Math.max(seg_end - seg_start, 1); // 至少一个字符，否则窄于一字时不前进
			if (seg_len > 0) {
				segments[this.entryCount++] = (short) seg_start;
				// If the separator falls inside or just after this line, the line ends at the
				// separator, possibly with zero length, and the separator itself is skipped.
				if (newline_pos >= 0 && seg_start + seg_len >= newline_pos) {
					// 换行符分割，并跳过换行符
					segments[this.entryCount++] = (short) (newline_pos - seg_start);
					seg_start = newline_pos + 1;
					newline_pos = text.indexOf(SEPARATOR_CHAR, seg_start);
				} else {
					segments[this.entryCount++] = (short) seg_len;
					seg_start += seg_len;
				}
			}
		}
		lineCount = entryCount >> 1;
	}

	/**
	 * 滚动本文
	 * 
	 * @param yofs
	 *            滚动的象素，向上滚动为正数，向下滚动为负数。
	 */
	public void scroll(int yofs) {
		if (yofs > 0) // up
		{
			if (firstLine < lineCount - linesPerPage) {
				scrollOffset -= yofs;
				// With lineHeight 13, an offset of -10 and yofs 5, the offset becomes -15; it is
				// then folded to -2 and firstLine advances by one.
				if (scrollOffset < -lineHeight) {
					scrollOffset += lineHeight;
					firstLine++;
				}
			}
		} else if (firstLine > 0
				|| (firstLine == 0 && scrollOffset < 0)) {
			// down

			scrollOffset -= yofs;
			// A positive offset means the previous line is scrolled in; at the top, the offset is
			// clamped to 0.
			if (scrollOffset > 0) {
				if (firstLine == 0) {
					scrollOffset = 0;
				} else {
					scrollOffset -= lineHeight;
					firstLine--;
				}
			}
		}
	}

	public void paint(Graphics g, int x, int y, int anchorType, int color) {
		if (this.entryCount <= 0)
			return;

		g.setFont(font);
		g.setColor(color);
		g.setClip(x, y, this.width, clipHeight);
		// A negative scrollOffset moves text upward, and the clip hides the part above y.
		y += scrollOffset;

		int anchor;
		switch (anchorType) {
		case 0:
			anchor = 0;
			break;
		case 1:
			anchor = Graphics.HCENTER | Graphics.TOP;
			x = x + (this.width >> 1);
			break;
		case 2:
			anchor = Graphics.RIGHT | Graphics.TOP;
			x += this.width;
			break;
		default:
			anchor = 0;
			break;
		}

		int drawlines = 0;
		int index = (firstLine << 1);
		// draw
		while (drawlines++ <= linesPerPage) {
			if (index >= this.entryCount)
				break;
			int offset = segments[index++];
			int length = segments[index++];
			g.drawSubstring(text, offset, length, x, y, anchor);
			y += lineHeight;
		}
	}

	/**
	 * set the view height
	 * 
	 * @param height
	 *            the height
	 */
	public void setViewHeight(int height) {
		this.clipHeight = height;
		// This reuses lineHeight from the last wrap, and clipHeight is left unrounded here.
		this.linesPerPage = height / lineHeight;
	}

	public void turnPage(boolean isNext) {
		// No paging happens when there are fewer lines than one page.
		if (lineCount < linesPerPage) {
			return;
		}
		if (isNext) {
			if (firstLine + linesPerPage < lineCount) {
				firstLine += linesPerPage;
			}
		} else {
			if (firstLine - linesPerPage >= 0) {
				firstLine -= linesPerPage;
			} else {
				firstLine = 0;
			}
		}
		// Turning a page realigns the top line with the top of the view.
		scrollOffset = 0;
	}
}
