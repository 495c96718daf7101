package se.pridatra.lp.widget;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.gui.BaseScreen;
import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.gui.TitledScreen;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.GraphicsUtil;

/**
 * A text-line oriented widget displaying a value, popup to show selectable values
 * and open a dialog to edit the value. Edit dialog can be of different kinds.
 */
public class ChoiceField extends Widget implements Focusable {
	
	/**
	 * The current value of the widget.
	 */
	protected Object value = "";
	
	/** The label displayed if labelShown is true. */
	public String label = null;
	
	/** True => show label above (not in) widget, false => do not show label */
	public boolean labelShown = false;
	
	/** Optional hint text shown below the widget when it is in focus. */
	public String hint = null;
	
	/** The popup list of selectable values. */
	public Choice list = null;
	
	/** The command sent to the parent screen when an item is chosen from the list. */
	private short closeAction = 1;
	
	/** True if the value is only chosen from the list, false if it is edited in a dialog. */
	protected boolean listOnly = false;
	
	/** The kind of dialog that should be opened when editing. */
	protected int dialogKind = STYLE_DEFAULT;
	
	/** If not -1, the color to use for label. */
	public int labelColor = -1;
	
	/** If not -1, the color to use for hint. */
	public int hintColor = -1;
	
	/** Dialog kinds passed to the edit dialog. */
	public static int STYLE_DEFAULT = 1<<20;
	public static int STYLE_WIDE = 1<<21;
	public static int STYLE_COMPACT = 1<<19;
	
	public static int MODE_ONE = 2;
	public static int MODE_MANY = 3;
	
	/**
	 * Creates a list-only field. The value can only be picked from the popup list and is never
	 * typed into an edit dialog.
	 */
	public ChoiceField(WidgetScreen parent, String label, boolean showLabel) {
		super(parent);
		this.label = label;
		this.listOnly = true;
		labelShown = showLabel;
	}
	
	/**
	 * Create a field whose value is edited in a dialog.
	 * 
	 * @param parent The screen containing this widget.
	 * @param label Short description of field.
	 * @param showLabel True to show the label above the field.
	 * @param dialogKind The kind of dialog opened when editing.
	 * @return The created field.
	 */
	public static ChoiceField create(WidgetScreen parent, String label, boolean showLabel, int dialogKind)
	{
		return new NumericField(parent, label, showLabel, dialogKind);
	}
	
	/**
	 * Create a field whose value is edited in a dialog.
	 * 
	 * @param parent The screen containing this widget.
	 * @param label Short description of field.
	 * @param showLabel True to show the label above the field.
	 * @param dialogKind The kind of dialog opened when editing.
	 */
	public ChoiceField(WidgetScreen parent, String label, boolean showLabel, int dialogKind)
	{
		super(parent);
		this.label = label;
		// Values of this field are typed into an edit dialog of the given kind instead of only
		// being picked from the list.
		this.listOnly = false;
		labelShown = showLabel;
		this.dialogKind = dialogKind;
	}
	
	/**
	 * Set the items and the initial selection.
	 * @param items Items to choose from.
	 * @param selectedIndex Index of the initially selected item, or -1.
	 * @param closeAction Command sent to the parent screen when an item is chosen.
	 */
	public void setItems(Vector items, int selectedIndex, short closeAction) {
		// The popup list is created on the first call and reused after that, so the listener is
		// registered only once. Later calls only replace the items and the close action.
		if (list == null) {
			list = new Choice(parent);
			list.setListener(this);
		}
		this.closeAction = closeAction;
		list.setItems(items);
		
		// With -1 the list starts on the first item, but value keeps what it held before, so the
		// shown value need not be a list item.
		if (selectedIndex != -1) {
			list.select(selectedIndex);
			value = list.getSelectedItem();
		}
		else {
			list.select(0);
		}
	}
	
	/**
	 * Set the items and the initial selection.
	 * @param items Items to choose from.
	 * @param selectedIndex Index of the initially selected item, or -1.
	 * @param closeAction Command sent to the parent screen when an item is chosen.
	 * @param multi Multiple / one item(s) select in the list
	 */
	public void setItemsMulti(Vector items, int selectedIndex, short closeAction, boolean multi) {
		setItems(items, selectedIndex, closeAction);
		// This runs after setItems, so the list already exists when the flag is set.
		list.multiSelect = multi;
	}
	
	/**
	 * Set the items with a separate focused and selected index.
	 */
	public void setItemsWithSelection(Vector items, int focusedIndex, int selectedIndex, short closeAction, boolean multi, int popupMode)
	{
		setItems(items, selectedIndex, closeAction);
		
		// This is applied after setItems has set the selection, so the focused row can differ from
		// the selected one.
		list.setFocusedIndex(focusedIndex);
		list.multiSelect = multi;
		list.popupMode = popupMode;
	}
	
	/**
	 * setItems must have been called first, because the list is read directly here.
	 */
	public void selectItem(int index) {
		Object item = list.getItem(index);
		list.select(index);
		value = item;
	}
	
	public void paint(Graphics g, int x, int y) {
		//Draw the background and frame.
		int labelOffsetX = 5;
		int textPaddingX = 2;
		int modeIndicatorWidth = 2;
		int w = width - 2;
		boolean singleItem = listOnly && (list == null || list.size() <= 1);
		if (listOnly) {
			if (focused) {
				// When focused, the box is drawn one pixel outside the widget bounds on every
				// side, so neighbouring widgets must leave that margin.
				GraphicsUtil.drawRoundedBox(g, x - 1, y - 1, width + 2, height + 2, (height + 2) / 2, 2, 107, 104, 105, "/selectedChoiceCorner.png");
				g.setColor(Colors.palette[106]);
			}
			else {
				GraphicsUtil.drawRoundedBox(g, x, y, width, height, height/2, 1, 103, 100, 101, "/normalChoiceCorner.png");
				g.setColor(Colors.palette[102]);
			}
		}
		else {
			// Palette indices for the dialog-field look. When focused, all three are replaced
			// together.
			int grayLight = 91;
			int gradDark = 87;
			int text = 88;
			if (focused) {
				grayLight = 95;
				gradDark = 93;
				text = 94;
			}
			if (singleItem) {
				g.setColor(0xcccccc);
				g.fillRect(x+1, y+1, width-2, height-2);
			}
			else {
				GraphicsUtil.drawGradientBox(g, x, y, width, height, height / 4, grayLight, gradDark);
			}
			if (focused) {
				g.setColor(Colors.palette[96]);
				g.drawRect(x, y, width - 1, height - 1);
				g.drawRect(x - 1, y - 1, width + 1, height + 1);
			}
			else {
				int c = Colors.palette[92];
				// A palette entry of -1 means the unfocused frame is not drawn.
				if (c != -1)
				{
					g.setColor(c);
					g.drawRect(x, y, width - 1, height - 1);
				}
			}
			g.setColor(Colors.palette[text]);
		}

		//Draw text, ellipsis if too long
		int textOriginX = x + labelOffsetX;
		// Centres the value line vertically, moved down 2 px. Example: height 24 and line height
		// 16 give y + 2 + 4 = y + 6.
		int valueStartY = y + 2 + (height - WidgetScreen.fontBase.lineHeight) / 2;
		// Space left for text after the left offset, padding and mode indicator. Example: width
		// 100 gives 100 - (2 + 2 + 5) = 91.
		int textWidthUsed = width - (modeIndicatorWidth + textPaddingX + labelOffsetX);
		String str = (value == null ? null : value.toString());
		String preFix = null;
		
		// Clips long text to width - 2 inside the frame. The clip is reset to the whole display
		// afterwards, because the label and hint are drawn outside the widget.
		g.setClip(x, y, w, height);
		
		if (str == null) {
			str = "";
		}
		// The arrow appears only when there is more than one item. Its width plus 2 px is taken
		// from the text space.
		if (list != null && list.size() > 1) {
			int ax = x + width - 4;
			int ay = y + height / 2;
			Image ai = GraphicsUtil.loadImage("/arrowDown.png");
			g.drawImage(ai, ax, ay, Graphics.RIGHT | Graphics.TOP);
			
			textWidthUsed -= ai.getWidth() + 2;
		} 
		
		TextRenderer font = WidgetScreen.fontBase;
		// These two placeholder values are drawn in the smaller label font.
		if (listOnly && (str.equals("<Alle>") || str.equals("<Keine>")))
		{
			font = WidgetScreen.scrollUnit;
		}
		font.drawText(g, font.ellipsize(str, textWidthUsed), textOriginX, valueStartY);
		
		Displayable disp = Lightpilot.getCanvas();
		g.setClip(0, 0, disp.getWidth(), disp.getHeight());
		
		//Draw label
		if (labelShown) {
			g.setColor(labelColor != -1 ? labelColor : Colors.palette[89]);
			// The label sits one label line above the widget top and is right-aligned to its right
			// edge. topPadding reserves this room.
			int labelStartY = y - WidgetScreen.scrollUnit.lineHeight;
			WidgetScreen.scrollUnit.drawText(g, this.label, x + width - WidgetScreen.scrollUnit.textWidth(this.label), labelStartY);
		}
		
		if (hint != null && focused) {
			g.setColor(hintColor != -1 ? hintColor : Colors.palette[90]);
			// The hint is drawn 2 px below the widget. bottomPadding reserves this room.
			WidgetScreen.fontLarge.drawText(g, hint, x, y + height + 2);
		}
	}
	
	/**
	 * @param value The value set of this item.
	 */
	public void setValue(Object value) {
		this.value = value;
	}
	
	/**
	 * @param text The new value as text.
	 */
	public void setText(String text) {
		this.value = text;
	}

	/**
	 * Set the value and refresh the display.
	 * 
	 * @param newValue The new value of the widget.
	 */
	public void onTextEntered(short currentCommand, String newValue) {
		value = newValue;
		parent.refreshDisplay(false);
	}

	/**
	 * @return The current value of the widget.
	 */
	public Object getValue() {
		return value;
	}
	
	/**
	 * @return The current value as text.
	 */
	public String getText() {
		// value must not be null here, because toString is called on it directly.
		return value.toString();
	}
	
	/**
	 * @return The index of the selected item, or 0 when there is no list.
	 */
	public int getSelectedIndex() {
		return (list != null ? list.getSelectedIndex() : 0);
	}

	/**
	 * Places the popup list in screen coordinates and makes it the parent's open popup.
	 */
	protected void layoutPopup() {
		WidgetScreen s = Lightpilot.currentScreen;
		// The usable height leaves out the bottom bar. Subtracting the scroll offset turns the
		// widget top from content coordinates into screen coordinates.
		int dw = s.width, dh = s.height - s.bottomBarHeight,
				x = this.x, y = this.y - parent.scrollOffset, w = width, h = list.getPreferredHeight();
		boolean scroll = false;
		int margin = 2;

		// Titled screens draw their content from an origin, so the list is shifted by it.
		if (parent instanceof TitledScreen) {
			x += parent.originX;
			y += parent.originY;
		}
		
		// If the list does not fit below the field, it is moved up. If it does not fit on the
		// screen at all, it is pinned 26 px plus the margin from the top, cut to the remaining
		// height and made to scroll. Example: dh 300 and h 400 give y 28 and h 270.
		if (h > dh - (this.y - parent.scrollOffset)) {
			if (h > dh - BaseScreen.BAR_HEIGHT - margin*2) {
				//Does not fit on either side
				y = BaseScreen.BAR_HEIGHT + margin;
				h = dh - BaseScreen.BAR_HEIGHT - margin*2;
				scroll = true;
			}
			else {
				y = dh - h - margin;
			}
		}
		
		// The preferred width is asked with the scroll flag, so it includes room for a scroll bar
		// when one is needed.
		int listWidth = list.getPreferredWidth(scroll);
		// The list only ever grows wider than the field. If it would cross the right edge, it is
		// shifted left to end at that edge. Example: dw 240, left 100 and listWidth 180 give x 60
		// and w 180. A list wider than the screen fills it from x 0.
		if (listWidth > w) {	//Make the list bigger.
			if (listWidth > dw-this.x) {
				if(listWidth > dw) {	//Reaches the limit of the screen
					w = dw;
					x = 0;
				}
				else {
					w = listWidth;
					x = dw - listWidth;
				}
			}
			else {
				w = listWidth;
			}
		}
		list.setBounds(x, y, w, h);
		// Syncs the list selection with the current value. If nothing ends up selected, the first
		// item is used.
		if (value != null) {
			list.setSelectedItem(value);
		}
		else {
			list.select(list.getSelectedIndex());
		}
		
		if (list.getSelectedIndex() == -1) {
			list.select(0);
		}
		
		// Once the list is the parent's popup, commitIfPopupOpen treats this field as having an
		// open popup.
		parent.popup = list;
		parent.refreshDisplay(false);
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
		String ch = GraphicsUtil.keyChar(keyCode);
		if (keyCode == Canvas.FIRE) {
			if (listOnly) {
				// List-only fields open the popup only when there are at least two items, but FIRE
				// is consumed either way.
				if (list.size() > 1) {
					layoutPopup();
				}
			}
			else {
				int maxChars = 160;
				String txt = getText();
				// The editor limit is the current length plus 160, so the existing text always
				// fits with room for 160 more characters.
				int len = maxChars + txt.length();
				Lightpilot.showTextInput(this, (short) 0, label, dialogKind, len, "Ok", null, txt);
			}
			
			return true;
		}
		else if (keyCode == Canvas.RIGHT && list != null && list.size() > 1 && !listOnly) {
			layoutPopup();
			return true;
		}
		else if (!listOnly && ch != null) {
			parent.popup = null;
			int maxChars = 160;
			Lightpilot.showTextInput(this, (short) 0, label, dialogKind, getText().length() + maxChars, "Ok", null, getText()+ch);
			return true;
		}
		else if (keyCode == 268435206 && !listOnly) {
			setText("");
			parent.refreshDisplay(false);
			return true;
		}
		
		return false;
	}

	/**
	 * Commit the current selection from a popup opened by this widget. Close
	 * the popup and send the close action to the parent screen if the action
	 * type is "select".
	 */
	public void commitSelection(short actionType) {
		// Only action type 1 commits the selection. Any other type leaves the popup open and the
		// value unchanged.
		if (actionType == 1) {
			setValue(list.getSelectedItem());
			
			parent.popup = null;
			parent.refreshDisplay(false);
			
			// The display is repainted with the popup already cleared before the parent handles
			// the close command.
			GraphicsUtil.repaintDisplay(Lightpilot.getCanvas());
			
			parent.handleCommand(closeAction);
		}
	}
	
	public boolean commitIfPopupOpen() {
		// Returns true only when this field's own list is the parent's open popup.
		if (list == null || parent.popup != list) {
			return false;
		}
		commitSelection((short) 1);
		return true;
	}
	
	public boolean isFocusable() {
		// A list-only field with fewer than two items can never take focus. A dialog field can
		// whenever it is active.
		return active && (!listOnly || (list != null && list.size() >= 2));
	}

	public boolean isListOnly() {
		return listOnly;
	}

	public int topPadding() {
		// Always adds 10 px of spacing. Example: a label line height of 12 gives 22.
		return (labelShown ? WidgetScreen.scrollUnit.lineHeight : 0) + 10;
	}
	
	public int bottomPadding() {
		return (hint != null ? WidgetScreen.fontLarge.lineHeight : 0) + 10;
	}

	public int getMode() {
		// Returns 2 when there is more than one item and 0 otherwise, the same threshold used for
		// the arrow and for FIRE.
		return list != null && list.size() > 1 ? 2 : 0;
	}
}
