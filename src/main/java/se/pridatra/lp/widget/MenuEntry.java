package se.pridatra.lp.widget;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.gui.ListMenu;
import se.pridatra.lp.gui.MenuCommand;
import se.pridatra.lp.gui.PopupMenu;
import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.GraphicsUtil;

/**
 * A single entry in a menu, optionally opening a sub menu.
 */
public class MenuEntry extends Widget {
	/**
	 * name holds the picture passed to the constructor.
	 */
	public String name;
	public String label;
	public short action;
	public String rightText;
	public boolean enabled = true;
	private long pressTime = 0;
	public Vector subItems;
	public String command;
	public int subItemStyle;
	
	/**
	 * @param parent The parent screen containing this item.
	 * @param picture The picture associated with this item.
	 * @param label The [important] text of this item.
	 * @param stateLabel The less relevant text of this item.
	 */
	public MenuEntry(WidgetScreen parent, String picture, String label, String stateLabel, short action, boolean enabled, Vector subItems, int menuStyle, String command) {
		super(parent);
		
		this.name = picture;
		this.label = label;
		this.rightText = stateLabel;
		this.action = action;
		this.enabled = enabled;
		this.subItems = subItems;
		this.subItemStyle = menuStyle;
		this.command = command;
		// Entries with sub-items and no state text get ">", which is drawn as an arrow image
		// rather than as text.
		if (stateLabel == null && subItems != null) {
			rightText = ">";
		}
	}

	public static int getItemHeight() {
		return WidgetScreen.fontBase.lineHeight + 4 + 4;
	}
	
	private int measureRightText(String s) {
		if (s == null) {
			return 0;
		}
		else if (s.equals(">")) {
			return GraphicsUtil.loadImage("/menuArrowSide.png").getWidth();
		}
		else {
			return WidgetScreen.fontLarge.textWidth(s);
		}
	}
	
	public void paint(Graphics g, int x, int y) {
		if (focused) {
			GraphicsUtil.drawRoundedBox(g, x, y, width, height, height/2, 2, 226, 223, 224, "/menuPopupCorner.png");
			g.setColor(Colors.palette[225]);
		}
		else {
			g.setColor(Colors.palette[222]);
		}
		
		TextRenderer tr = WidgetScreen.fontBase, fontLarge = WidgetScreen.fontLarge;
		// Label width is width minus the left padding, 2 px, the right text plus padding if any,
		// and one more padding when focused. Example: width 200 with right text 30 gives 148, or
		// 138 when focused.
		int rtxtW = measureRightText(rightText), paddingX = 10, wi = width-paddingX-2-(rtxtW == 0 ? 0 : rtxtW + paddingX)-(focused ? paddingX : 0);
		int xi = x+paddingX, yi = y + 1 + (height-tr.lineHeight)/2, lw = tr.textWidth(label);
		
		// A focused label that is too long scrolls inside a clip. Otherwise the label is
		// ellipsized.
		if (focused && lw > wi) {
			g.setClip(xi, y, wi + paddingX - 1, height);
			tr.drawText(g, label, xi - getMarqueeOffset(lw, wi), yi);
			parent.clipToDisplay(g);
		}
		else {
			tr.drawText(g, tr.ellipsize(label, wi), xi, yi);
		}
		
		if (">".equals(rightText)) {	//Draw the sub menu arrow, highlighted when focused
			g.drawImage(GraphicsUtil.loadImage(focused ? "/menuArrowSide_selected.png" : "/menuArrowSide.png"), x + width - paddingX - 2, y + height/2, Graphics.RIGHT | Graphics.VCENTER);
		}
		else if (rightText != null) {
			fontLarge.drawText(g, rightText, x + width - rtxtW - paddingX - 2, yi + (tr.lineHeight - fontLarge.lineHeight) / 2);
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
		// Sub-menus open even when the entry is disabled. The parent must be a PopupMenu or else a
		// ListMenu.
		if (subItems != null && (keyCode == Canvas.RIGHT || keyCode == Canvas.FIRE) && active) {
			if (parent instanceof PopupMenu) {
				((PopupMenu) parent).openSubMenu(subItems, command, this);
			}
			else {
				((ListMenu) parent).openSubmenu(subItems, subItemStyle, command, this);
			}
			return true;
		}
		else {
			// Only entries that are both active and enabled send their action.
			if ((keyCode == Canvas.RIGHT || keyCode == Canvas.FIRE) && active && enabled) {
				parent.handleCommand(action);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Measure the width of the command for placing the text in a very small menu.
	 */
	public static int measureCommandWidth(MenuCommand bc) {
		String label = bc.getLabel();
		int r = WidgetScreen.fontBase.textWidth(label) + 2 + 20;
		return r;
	}
	
	public static int measureCommandText(MenuCommand bc) {
		// Commands with sub-commands are measured as ">".
		String mLabel = (bc.subCommands != null ? ">" : bc.menuLabel);
		if (mLabel != null) {
			return WidgetScreen.fontBase.textWidth(mLabel) + 10;
		}
		return 0;
	}
	
	public void onPress(int keyCode) {
		// Marquee timing restarts from the latest press.
		pressTime = System.currentTimeMillis();
		super.onPress(keyCode);
	}
	
	/**
	 * Marquee cycle: 1500 ms still at the start, then 30 ms per pixel, then 1500 ms still at the
	 * end. Example: an overflow of 50 px gives a 4500 ms cycle, and at 2100 ms the offset is 20.
	 */
	protected int getMarqueeOffset(int lw, int wi) {
		//Offset from text start to text end.
		int offs = lw - wi, waiting = 1500;
		//Total time for scroll to end, wait for start/end to end/start.
		int elapsed = (int) (System.currentTimeMillis() - pressTime) % (waiting + offs*30 + waiting);

		if (elapsed > waiting) {					//If reached the end of the peek wait, scroll out with constant 30ms/offset unit:
			offs = (elapsed-waiting)/30;
			offs = Math.min(offs, lw - wi);
		}
		else {
			//Within peek wait
			offs = 0;
		}

		//Reschedule the repaint that keeps the text moving
		Lightpilot.timer.cancel(parent, (short) 69);
		Lightpilot.timer.schedule(100L, (short) 69, parent);

		return offs;
	}
}
