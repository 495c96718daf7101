package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.GraphicsUtil;

/**
 * Button with centred outlined text that sends its action to the parent on FIRE.
 */
public class TextButton extends Widget {
	public String text;
	public short action;
	public boolean enabled = true;
	
	/** Pass the right key to the parent screen as down if set. */
	public boolean rightKeyEnabled = false;
	
	/** Pass the left key to the parent screen as up if set. */
	public boolean leftKeyEnabled = false;
	
	/**
	 * Create a text button.
	 * 
	 * @param parent
	 *            The screen containing this widget.
	 * @param text
	 *            The text of the button.
	 * @param action
	 *            The command action fired when the button is pressed.
	 */
	public TextButton(WidgetScreen parent, String text, short action) {
		super(parent);
		this.text = text;
		this.action = action;
	}

	public void setText(String text) {
		this.text = text;
	}
	
	public String getText() {
		return text;
	}
	
	public void setAction(short action) {
		this.action = action;
	}
	
	public boolean isFocusable() {
		// Disabled buttons cannot take focus.
		return enabled && active;
	}
	
	public void paint(Graphics g, int x, int y) {
		boolean full = focused && parent.isFullScreen();
		GraphicsUtil.drawButton(g, full, x, y, width, height);
		
		if (text != null) {
			TextRenderer font = WidgetScreen.scrollUnit;
			int strW = font.textWidth(text);
			// Centred horizontally, so text wider than the button starts left of x.
			int xx = x + (width-strW)/2, yy = y + 1 + (height-font.lineHeight)/2;
			
			if (full) {
				font.drawOutlinedText(g, text, false, xx, yy, 28, 27);
			}
			else {
				font.drawOutlinedText(g, text, false, xx, yy, 23, 22);
			}
		}
	}
	
	/**
	 * Implement this method to handle key events before the default handling
	 * occurs.
	 * 
	 * @param keyCode
	 *            The key or game action code.
	 * @param repeat
	 *            True if the key press indicates that the key is held down.
	 * @return True if the widget handled the event.
	 */
	public boolean handleKey(int keyCode, boolean repeat) {
		if (keyCode == Canvas.FIRE && active) {
			parent.handleCommand(action);
			return true;
		}
		else if (keyCode == Canvas.LEFT && leftKeyEnabled) {
			parent.handleKey(Canvas.UP, repeat);
			return true;
		}
		else if (keyCode == Canvas.RIGHT && rightKeyEnabled) {
			parent.handleKey(Canvas.DOWN, repeat);
			return true;
		}
		else {
			return false;
		}
	}
	
	public int measureWidth(int min) {
		// The text width plus 20 px, but never less than min.
		return Math.max(min, WidgetScreen.scrollUnit.textWidth(getText()) + 20);
	}
}
