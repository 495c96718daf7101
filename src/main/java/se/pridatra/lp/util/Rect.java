/*
 * Holds an area by its top-left corner and size; Place.paint returns one for its box.
 */
package se.pridatra.lp.util;

/**
 * A rectangle in screen pixels.
 */
public class Rect {

	public int left;
	public int top;
	public int width;
	public int height;

	public Rect(int left, int top, int width, int height) {
		this.left = left;
		this.top = top;
		this.width = width;
		this.height = height;
	}
}
