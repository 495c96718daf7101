package se.pridatra.lp.util;

/**
 * The area of a text line inside a TextBlock, such as a phone number or a web address.
 */
public class LinkField {
	public String text;
	public int x, y, width, height;
	/** Where the TextBlock is drawn on the screen. */
	public int offsetX, offsetY;

	public LinkField(String text, int x, int y, int width, int height) {
		this.text = text;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void setOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}
}
