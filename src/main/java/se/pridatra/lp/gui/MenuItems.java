package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.RouteMessage;
import se.pridatra.lp.util.TextBlock;

/**
 * Screen 19: the route messages that the Extras menu lists (commands 200 and up), one at a time.
 */
public class MenuItems extends BaseScreen {

	/** The messages of the current route (RouteMessage), or null. */
	public static Vector routeMessages = null;

	private String text = null;

	public MenuItems(MainCanvas canvas) {
		super(canvas, 0, 19);
		scrollable = true;
		setSoftKeys("Zur\u00fcck", (short) 0, null, (short) -1);
	}

	public void handleCommand(short command) {
		if (command >= 200 && routeMessages != null && command - 200 < routeMessages.size()) {
			RouteMessage msg = (RouteMessage) routeMessages.elementAt(command - 200);
			setTitle(msg.title, "routeMessages");
			text = msg.text;
			scrollOffset = 0;
			Lightpilot.showScreen(19, true);
		} else {
			super.handleCommand(command);
		}
	}

	public void paint(Graphics g) {
		g.setColor(Colors.palette[3]);
		if (text != null) {
			contentHeight = topMargin + 20 + new TextBlock(text, WidgetScreen.fontLarge, contentWidth() - 20).paint(g, 10, topMargin + 10 - scrollOffset);
		}
		super.paint(g);
	}
}
