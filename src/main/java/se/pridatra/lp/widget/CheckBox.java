package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.util.TextBlock;

/**
 * A check-box with a text label. The label either wraps over several lines or
 * stays on a single line.
 */
public class CheckBox extends Widget {
	private TextBlock text;
	private boolean checked = false;
	
	/**
	 * Create a check-box with a text label.
	 * 
	 * @param parent
	 *            The screen containing this widget.
	 * @param label
	 *            The text associated with this check-box.
	 * @param doubleLabel
	 *            When true, the label wraps and the widget grows to fit it.
	 * @param w Total width of the widget.
	 */
	public CheckBox(WidgetScreen parent, String label, boolean doubleLabel, int w) {
		super(parent);
		
		this.width = w;
		TextRenderer font = WidgetScreen.scrollUnit;
		int lineHeight = font.lineHeight;
		int checkSize = 16;
		// Single-line height is the taller of the 16 px box and one text line. The text gets the
		// width left after the box and a 3 px gap.
		height = Math.max(checkSize, lineHeight);
		text = new TextBlock(font, w - checkSize - 3);
		
		if (label != null) {
			if (doubleLabel) {
				text.setWrappedText(label);
				// A wrapped label grows the widget only when it spans more than one line.
				int addY = 1 + (height-lineHeight)/2;
				if (text.getLineCount() > 1) {
					height = addY + text.getHeight();
				}
			}
			else {
				text.setText(label);
			}
		}
	}
	
	public void setText(String value) {
		// Replacing the text does not re-measure the widget height.
		text.clear();
		text.setText(value);
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}
	
	public void paint(Graphics g, int x, int y) {
		g.setColor(Colors.palette[focused ? 111 : 109]);
		int lineHeight = text.font.lineHeight;
		int checkSize = 16;
		int h = Math.max(checkSize, lineHeight);
		// The box is centred within the single-line height, so it lines up with the first line
		// even when the label wraps.
		int addY = y + (h - checkSize)/2;
		g.fillRect(x + 1, addY + 1, checkSize - 2, checkSize - 2);
		g.setColor(Colors.palette[focused ? 112 : 108]);
		g.drawRect(x, addY, checkSize - 1, checkSize - 1);
		if (focused) {
			g.drawRect(x - 1, addY - 1, checkSize + 1, checkSize + 1);
		}
		
		if (checked) {
			g.drawImage(GraphicsUtil.loadImage(focused ? "/cbChecked_selected.png" : "/cbChecked.png"), x + 2, addY + 2, 0);
		}
		
		g.setColor(Colors.palette[3]);
		text.paint(g, x + checkSize + 3, y + 1 + (h - lineHeight)/2);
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
		if (keyCode == Canvas.FIRE) {
			// Every FIRE toggles the state and then sends command 40 to the parent.
			checked = !checked;
			invalidate();
			parent.handleCommand((short) 40);
			return true;
		}
		return false;
	}
}
