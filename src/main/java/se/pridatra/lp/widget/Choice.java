package se.pridatra.lp.widget;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.GraphicsUtil;

/**
 * A vertical list of items, one row each, with a focus cursor and a selected item. It is a
 * widget of a screen or the popup list of a ChoiceField.
 */
public class Choice extends Widget {
	/** The selection stays on the marked row while the cursor moves. */
	public boolean multiSelect = false;
	/** Soft-key mode set by ChoiceField.setItemsWithSelection. */
	public int popupMode = 0;
	/** The soft-key mode while the list is focused. */
	public int selectionMode = 0;
	public boolean readOnly = false;
	public boolean noScrollBar = false;
	/** Rows show their distance. */
	public boolean showDistance = false;
	/** Another widget follows below, so DOWN on the last row moves on to it. */
	public boolean reserveBottom = false;

	private int style;
	private Vector items = new Vector();
	private int selected = -1;
	private int cursor = 0;
	private int firstRow = 0;
	private ChoiceField listener = null;

	public Choice(WidgetScreen parent) {
		this(parent, 0);
	}

	/**
	 * @param style 0 for a popup list, else a list on a screen; 3 is the travel plan, whose rows
	 *        show their distance and travel time below the name.
	 */
	public Choice(WidgetScreen parent, int style) {
		super(parent);
		this.style = style;
	}

	public void setListener(ChoiceField listener) {
		this.listener = listener;
	}

	public void setItems(Vector items) {
		this.items = items;
		selected = -1;
		cursor = 0;
		firstRow = 0;
	}

	public void append(Object item) {
		items.addElement(item);
	}

	public void removeAll() {
		items = new Vector();
		selected = -1;
		cursor = 0;
		firstRow = 0;
	}

	public int size() {
		return items.size();
	}

	public Object getItem(int index) {
		return items.elementAt(index);
	}

	public int getSelectedIndex() {
		return selected;
	}

	public Object getSelectedItem() {
		return selected >= 0 && selected < items.size() ? items.elementAt(selected) : null;
	}

	/** Selects the row and moves the cursor to it. */
	public void select(int index) {
		selected = index;
		if (index >= 0) {
			cursor = index;
		}
	}

	/** Selects the row holding an equal item, or nothing. */
	public void setSelectedItem(Object item) {
		select(items.indexOf(item));
	}

	public void setFocusedIndex(int index) {
		cursor = index;
	}

	public int getMode() {
		return selectionMode;
	}

	private int rowHeight() {
		return WidgetScreen.rowHeight + (style == 3 ? 2 * WidgetScreen.fontSmall.lineHeight : 0);
	}

	public int getPreferredHeight() {
		return items.size() * rowHeight() + 2;
	}

	public int getPreferredWidth(boolean withScrollbar) {
		int w = 0;
		for (int i = 0; i < items.size(); i++) {
			w = Math.max(w, WidgetScreen.fontBase.textWidth(items.elementAt(i).toString()));
		}
		return w + 12 + (withScrollbar ? WidgetScreen.scrollBarWidth + 2 : 0);
	}

	public void paint(Graphics g, int x, int y) {
		int rh = rowHeight();
		int rows = Math.max(1, (height - 2) / rh);
		// Keeps the cursor row in view.
		if (cursor < firstRow) {
			firstRow = cursor;
		}
		else if (cursor >= firstRow + rows) {
			firstRow = cursor - rows + 1;
		}
		boolean scroll = items.size() > rows && !noScrollBar;
		int w = width - (scroll ? WidgetScreen.scrollBarWidth + 2 : 0);
		if (style == 0) {
			g.setColor(Colors.palette[221]);
			g.fillRect(x, y, width, height);
			g.setColor(Colors.palette[227]);
			g.drawRect(x, y, width - 1, height - 1);
		}
		TextRenderer font = WidgetScreen.fontBase;
		for (int i = firstRow; i < items.size() && i < firstRow + rows; i++) {
			int ry = y + 1 + (i - firstRow) * rh;
			boolean hi = i == cursor && (focused || style == 0);
			if (hi) {
				GraphicsUtil.drawRoundedBox(g, x + 1, ry, w - 2, rh, WidgetScreen.rowHeight / 2, 1, 226, 223, 224, null);
				g.setColor(Colors.palette[225]);
			}
			else {
				g.setColor(Colors.palette[style == 0 ? 222 : 3]);
			}
			int tx = x + 6;
			if (multiSelect) {
				g.drawRect(tx, ry + (rh - 10) / 2, 9, 9);
				if (i == selected) {
					g.fillRect(tx + 2, ry + (rh - 10) / 2 + 2, 6, 6);
				}
				tx += 14;
			}
			Object item = items.elementAt(i);
			int right = x + w - 4;
			String dist = showDistance && item instanceof ListRow ? ((ListRow) item).getDistanceText() : null;
			if (dist != null) {
				right -= font.textWidth(dist);
				font.drawText(g, dist, right, ry + (rh - font.lineHeight) / 2 + 1);
				right -= 6;
			}
			font.drawText(g, font.ellipsize(item.toString(), right - tx), tx, ry + (WidgetScreen.rowHeight - font.lineHeight) / 2 + 1);
			if (style == 3) {
				TextRenderer small = WidgetScreen.fontSmall;
				small.drawText(g, ((ListRow) item).getDistanceText(), tx, ry + WidgetScreen.rowHeight);
				small.drawText(g, ((ListRow) item).getTimeText(), tx, ry + WidgetScreen.rowHeight + small.lineHeight);
			}
		}
		if (scroll) {
			int h = height - 2;
			GraphicsUtil.drawScrollBar(g, y + 1, h, x + width - WidgetScreen.scrollBarWidth - 1,
					h * firstRow / items.size(), h * rows / items.size(), 73, 74, 75);
		}
	}

	public boolean handleKey(int keyCode, boolean repeat) {
		switch (keyCode) {
		case Canvas.UP:
			if (cursor > 0) {
				moveTo(cursor - 1);
				return true;
			}
			return style == 0;
		case Canvas.DOWN:
			if (cursor < items.size() - 1) {
				moveTo(cursor + 1);
				return true;
			}
			return !reserveBottom;
		case Canvas.FIRE:
			if (items.size() == 0) {
				return false;
			}
			selected = cursor;
			if (listener != null) {
				listener.commitSelection((short) 1);
				return true;
			}
			// A list on a screen hands the pick to the screen as command 1.
			parent.handleCommand((short) 1);
			return true;
		}
		return false;
	}

	private void moveTo(int row) {
		cursor = row;
		if (!multiSelect) {
			selected = row;
		}
		parent.refreshDisplay(false);
	}
}
