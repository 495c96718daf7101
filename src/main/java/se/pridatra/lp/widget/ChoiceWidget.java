/*
 * Cycles an index through a Vector of choices and paints the chosen entry's text in a frame whose
 * colour follows the focus; handleKey wraps at either end and only repaints, while select also
 * notifies the parent screen.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.gui.WidgetScreen;

/**
 * A one-line selector: shows the selected choice between two arrows; keys 2 and 5 step through
 * the choices.
 */
public class ChoiceWidget extends Widget {
	private Vector choices;
	private int selected = 0;

	public ChoiceWidget(WidgetScreen parent, Vector choices) {
		super(parent);
		this.choices = choices;
	}

	public void setChoices(Vector choices) {
		this.choices = choices;
		selected = 0;
	}

	/** Selects the choice and tells the parent (command 39). */
	public void select(int index) {
		selected = index;
		parent.handleCommand((short) 39);
	}

	public int getSelectedIndex() {
		return selected;
	}

	public void paint(Graphics g, int x, int y) {
		String text = choices == null || selected >= choices.size() ? "" : choices.elementAt(selected).toString();
		g.setColor(Colors.palette[focused ? 95 : 91]);
		g.drawRect(x, y, width - 1, height - 1);
		g.setColor(Colors.palette[3]);
		WidgetScreen.fontBase.drawText(g, "< " + text + " >", x + 4, y + (height - WidgetScreen.fontBase.lineHeight) / 2);
	}

	public boolean handleKey(int keyCode, boolean repeat) {
		int n = choices == null ? 0 : choices.size();
		if (n == 0 || (keyCode != 2 && keyCode != 5))
			return false;
		// Adding n - 1 steps back by one without going negative: with 3 choices, index 0 and key 2
		// give (0 + 2) % 3 = 2.
		selected = (selected + (keyCode == 5 ? 1 : n - 1)) % n;
		invalidate();
		return true;
	}
}
