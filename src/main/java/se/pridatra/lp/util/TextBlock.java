package se.pridatra.lp.util;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.gui.WidgetScreen;

/**
 * A block of text laid out in lines within a fixed width: wrapped paragraphs, label/value
 * columns, spaces, separators, images and icons. It is painted in the current colour unless a
 * part has its own.
 */
public class TextBlock {
	/** The default font. */
	public TextRenderer font;
	/** Lines are centred in the width. */
	public boolean centered = false;
	/** A frame is drawn around the block. */
	public boolean boxed = false;
	/** Paragraphs are wrapped at the width; otherwise they are cut with "...". */
	public boolean wrapText = true;
	/** The block is painted in a scrolling pane. */
	public boolean scrollable = true;

	private int width;
	private Vector parts = new Vector();
	private int height = 0;
	private int lineCount = 0;
	/** Height of the open column line, 0 when no line is open. */
	private int openHeight = 0;
	/** Where text beside the icon added last starts. */
	private int iconEnd = 0;

	/** One drawn piece: text, image or icon frame, or a separator line when all are null. */
	private static final class Part {
		String text;
		TextRenderer font;
		Image image;
		/** Frame of an icon strip, -1 for a whole image. */
		int frame = -1;
		int x, y, color = -1;
	}

	public TextBlock(String text, TextRenderer font, int width) {
		this(font, width);
		addText(text);
	}

	public TextBlock(TextRenderer font, int width) {
		this.font = font;
		this.width = width;
	}

	public int getHeight() {
		return height + openHeight;
	}

	public int getWidth() {
		return width;
	}

	public int getLineCount() {
		return lineCount;
	}

	public void clear() {
		parts.removeAllElements();
		height = 0;
		lineCount = 0;
		openHeight = 0;
	}

	/** Drops the content, so it can be collected. */
	public void release() {
		clear();
	}

	/** Replaces the content with one line. */
	public void setText(String s) {
		clear();
		addPart(s, font, 0, height, -1);
		height = font.lineHeight;
		lineCount = 1;
	}

	/** Replaces the content with a wrapped paragraph. */
	public void setWrappedText(String s) {
		clear();
		addText(s);
	}

	/** A heading line in the large font at the top of a boxed block. */
	public void setHeading(String s) {
		addWrapped(s, WidgetScreen.fontLarge, 0, -1);
	}

	public void addText(String s) {
		addWrapped(s, font, 0, -1);
	}

	public void addText(String s, int indent) {
		addWrapped(s, font, indent, -1);
	}

	public void addStyledText(String s, TextRenderer f) {
		addWrapped(s, f, 0, -1);
	}

	/** A paragraph in the colour rgb; the returned field covers it. */
	public LinkField addStyledLine(String s, TextRenderer f, int rgb, int indent) {
		closeLine();
		int top = height;
		addWrapped(s, f, indent, rgb);
		return new LinkField(s, indent, top, width - indent, height - top);
	}

	/**
	 * Puts s at x on the open line (opening one if needed); a text too wide for the rest of the
	 * width wraps there. endLine closes the line after it.
	 */
	public void addLine(String s, TextRenderer f, int x, boolean endLine) {
		Vector lines = split(s, f, width - x);
		for (int i = 0; i < lines.size(); i++) {
			addPart((String) lines.elementAt(i), f, x, height + i * f.lineHeight, -1);
		}
		openHeight = Math.max(openHeight, lines.size() * f.lineHeight);
		if (endLine) {
			closeLine();
		}
	}

	public void addSpace(int px) {
		closeLine();
		height += px;
	}

	public void addSeparator() {
		closeLine();
		Part p = new Part();
		p.y = height + 2;
		parts.addElement(p);
		height += 5;
	}

	public void addImage(Image img) {
		closeLine();
		Part p = new Part();
		p.image = img;
		p.y = height;
		parts.addElement(p);
		height += img.getHeight();
	}

	/** Frame iconIndex of /icons.png at indent on the open line. */
	public void addIcon(int iconIndex, int indent) {
		Image strip = GraphicsUtil.loadImage("/icons.png");
		if (strip != null) {
			Part p = new Part();
			p.image = strip;
			p.frame = iconIndex;
			p.x = indent;
			p.y = height;
			parts.addElement(p);
			openHeight = Math.max(openHeight, strip.getHeight());
		}
		iconEnd = indent + 16 + 10;
	}

	/** The distance to an item, beside the icon added last. */
	public void addItemDistance(MapItem item) {
		addLine(item.getDistanceText(), font, iconEnd, true);
	}

	/** The distance from the GPS position to a point, beside the icon added last. */
	public void addDistance(GeoPoint p) {
		addLine(GraphicsUtil.formatDistance(Lightpilot.gps.position.distanceTo(p)), font, iconEnd, true);
	}

	/** The distance that came with a place, beside the icon added last. */
	public void addPlaceDistance(Place place) {
		addLine(GraphicsUtil.formatDistance(place.distance), font, iconEnd, true);
	}

	/** Draws the block at x, y and returns its height. */
	public int paint(Graphics g, int x, int y) {
		paint(g, x, y, 0, Integer.MAX_VALUE / 2);
		return getHeight();
	}

	/** Draws the parts that fall into the view of viewHeight px, scrolled by scrollOffset. */
	public void paint(Graphics g, int x, int y, int scrollOffset, int viewHeight) {
		int color = g.getColor();
		if (boxed) {
			g.drawRect(x - 3, y - 3 - scrollOffset, width + 5, getHeight() + 5);
		}
		for (int i = 0; i < parts.size(); i++) {
			Part p = (Part) parts.elementAt(i);
			int py = y + p.y - scrollOffset;
			int ph = p.text != null ? p.font.lineHeight : p.image != null ? p.image.getHeight() : 1;
			if (py > y + viewHeight || py + ph < y) {
				continue;
			}
			g.setColor(p.color != -1 ? p.color : color);
			if (p.text != null) {
				int px = centered ? (width - p.font.textWidth(p.text)) / 2 : p.x;
				p.font.drawText(g, p.text, x + px, py);
			}
			else if (p.image != null && p.frame >= 0) {
				GraphicsUtil.drawFrame(g, p.image, p.frame, 16, 0, x + p.x, py, 0);
			}
			else if (p.image != null) {
				g.drawImage(p.image, x + (centered ? width / 2 : 0), py, Graphics.TOP | (centered ? Graphics.HCENTER : Graphics.LEFT));
			}
			else {
				g.drawLine(x, py, x + width - 1, py);
			}
		}
		g.setColor(color);
	}

	private void closeLine() {
		if (openHeight > 0) {
			height += openHeight;
			lineCount++;
			openHeight = 0;
		}
	}

	private void addPart(String s, TextRenderer f, int x, int y, int color) {
		Part p = new Part();
		p.text = s;
		p.font = f;
		p.x = x;
		p.y = y;
		p.color = color;
		parts.addElement(p);
	}

	private void addWrapped(String s, TextRenderer f, int indent, int color) {
		closeLine();
		Vector lines = split(s, f, width - indent);
		for (int i = 0; i < lines.size(); i++) {
			addPart((String) lines.elementAt(i), f, indent, height, color);
			height += f.lineHeight;
			lineCount++;
		}
	}

	/** Splits s at newlines and, when wrapping, between words so each line fits w. */
	private Vector split(String s, TextRenderer f, int w) {
		Vector lines = new Vector();
		if (s == null) {
			return lines;
		}
		int start = 0;
		while (start <= s.length()) {
			int nl = s.indexOf('\n', start);
			String para = s.substring(start, nl == -1 ? s.length() : nl);
			if (!wrapText) {
				lines.addElement(f.ellipsize(para, w));
			}
			else {
				wrap(para, f, w, lines);
			}
			if (nl == -1) {
				break;
			}
			start = nl + 1;
		}
		return lines;
	}

	private static void wrap(String para, TextRenderer f, int w, Vector lines) {
		while (para.length() > 1 && f.textWidth(para) > w) {
			int cut = para.length();
			// Longest prefix that fits, then back to the last space in it.
			while (cut > 1 && f.textWidth(para.substring(0, cut)) > w) {
				cut--;
			}
			int sp = para.lastIndexOf(' ', cut);
			if (sp > 0) {
				cut = sp;
			}
			lines.addElement(para.substring(0, cut));
			para = para.substring(sp > 0 ? cut + 1 : cut);
		}
		lines.addElement(para);
	}
}
