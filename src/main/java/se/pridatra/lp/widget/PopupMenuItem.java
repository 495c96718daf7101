/*
 * Draws one row of a popup or sub-menu as an icon column, a label and an optional right-aligned
 * text, on top of the key handling and marquee timing of MenuEntry. The style value picks a set of
 * palette indices and a corner image. The row is highlighted only when it is focused and the
 * parent screen is full-screen. In that state a label that does not fit scrolls as a marquee;
 * otherwise it is cut with an ellipsis.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.GraphicsUtil;

public class PopupMenuItem extends MenuEntry {
	private int style = 0;
	
	public PopupMenuItem(WidgetScreen parent, String picture, String label, String stateLabel, short action, boolean enabled, Vector subItems, int menuStyle, String command, int style) {
		super(parent, picture, label, stateLabel, action, enabled, subItems, menuStyle, command);
		this.style = style;
	}
	
	public PopupMenuItem(WidgetScreen parent, String picture, String label, String stateLabel, short action, int style) {
		// Enabled, with no sub-items, and with no icon because name is Colors.emptyText.
		super(parent, picture, label, stateLabel, action, true, null, 0, Colors.emptyText);
		this.style = style;
	}
	
	public static int getItemHeight() {
		// The 34 px floor wins for small fonts: a line height of 14 gives max(max(20, 16), 34) =
		// 34, while a line height of 40 gives 42.
		return Math.max(Math.max(20, WidgetScreen.fontBase.lineHeight + 2), 34);
	}
	
	public void paint(Graphics g, int x, int y) {
		// The label starts after two paddings and the icon column, so xs = x + 48.
		int iconWidth = 28, paddingX = 10, yi = y + (height - WidgetScreen.fontBase.lineHeight)/2 + 1, xs = x + paddingX*2 + iconWidth;
		int wi = WidgetScreen.fontBase.textWidth(label), forceMarqueeListLimit = 1000;
		boolean forceMarqueeList = focused && parent.isFullScreen();
		
		// The first three indices go to drawRoundedBox for the highlighted row. cbto is the label
		// colour when highlighted and cboo when not; 57 and 56 replace them for disabled entries.
		int cbgc = 39, cc = 35, cgc = 36, cbto = 38, cboo = 37;//Main
		String roundedCorner = "/mainMenuCorner.png";
		
		if (style == 1) {	//Sub-menu
			cbgc = 44;
			cc = 40;
			cgc = 41;
			cbto = 43;
			cboo = 42;
			roundedCorner = "/mainSubMenuCorner.png";
		}
		else if (style == 2) {	//Action popup
			cbgc = 55;
			cc = 51;
			cgc = 52;
			cbto = 54;
			cboo = 53;
			roundedCorner = "/actionPopupCorner.png";
		}
		
		if (forceMarqueeList) {
			GraphicsUtil.drawRoundedBox(g, x, y, width-1, height, height/2, 2, cbgc, cc, cgc, roundedCorner);
			g.setColor(Colors.palette[enabled ? cbto : 57]);
		}
		else {
			g.setColor(Colors.palette[enabled ? cboo : 56]);
		}
		
		// Compared by reference against the Colors.emptyText marker.
		if (name != Colors.emptyText) {
			GraphicsUtil.drawIcon(g, x + paddingX + iconWidth/2, y + height/2, name, focused, 3);
		}
		
		// This is the label room when there is no right text: for a width of 200 it is 200 - 48 -
		// 3 = 149, or 139 when highlighted.
		int wt = x + width - xs - 2- (forceMarqueeList ? paddingX : 0)-1;
		if (rightText != null) {
			int wix = x + width - WidgetScreen.fontLarge.textWidth(rightText) - paddingX - 2;
			WidgetScreen.fontLarge.drawText(g, rightText, wix, yi + (WidgetScreen.fontBase.lineHeight - WidgetScreen.fontLarge.lineHeight) / 2);
			// Right text narrows the label so it ends one padding before that text.
			wt = wix - xs - paddingX;
		}
		
			
		if (wt > 0) {
			if (forceMarqueeList && wi > wt) {
				// The clip reaches paddingX - 1 past the label room so the scrolling text fills
				// the gap.
				g.setClip(xs, y, wt + paddingX - 1, height);
				WidgetScreen.fontBase.drawText(g, label, xs - getMarqueeOffset(wi, wt), yi);
				parent.clipToDisplay(g);
			}
			else {
				WidgetScreen.fontBase.drawText(g, WidgetScreen.fontBase.ellipsize(label, wt), xs, yi);
			}
		}
	}
}
