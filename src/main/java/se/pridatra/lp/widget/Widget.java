package se.pridatra.lp.widget;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.gui.WidgetScreen;

/**
 * A rectangular element of a WidgetScreen that paints itself and can take the focus and keys.
 */
public abstract class Widget {
	public WidgetScreen parent;
	public int x, y, width, height;
	public boolean visible = true;
	public boolean focused = false;
	public boolean active = true;

	public Widget(WidgetScreen parent) {
		this.parent = parent;
	}

	public void setBounds(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.width = w;
		this.height = h;
	}

	public abstract void paint(Graphics g, int x, int y);

	/**
	 * @return True if the widget handled the key.
	 */
	public boolean handleKey(int keyCode, boolean repeat) {
		return false;
	}

	public boolean isFocusable() {
		return active;
	}

	/**
	 * @param direction 0 when set directly, 1 when reached scrolling up, 2 scrolling down.
	 */
	public void focus(int direction) {
		focused = true;
	}

	public void unfocus() {
		focused = false;
	}

	/** Room kept visible above the widget when the screen scrolls to it. */
	public int topPadding() {
		return 0;
	}

	/** Room kept visible below the widget when the screen scrolls to it. */
	public int bottomPadding() {
		return 0;
	}

	/** The soft-key icon mode the widget asks for while focused. */
	public int getMode() {
		return 0;
	}

	public void onPress(int keyCode) {
	}

	/** Repaints the widget after its state changed. */
	public void invalidate() {
		parent.refreshDisplay(false);
	}
}
