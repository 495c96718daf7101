package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.route.Route;

/**
 * The screen where the route can be viewed as text instructions.
 */
public class RouteDescription extends BaseScreen {

	private RouteNavigator routeNavigator = null;

	/**
	 * Creates the route description screen.
	 */
	public RouteDescription(MainCanvas canvas) {
		super(canvas, 1, 37);
		title = "Routenbeschreibung";
		scrollable = true;
		routeNavigator = Lightpilot.navigator;
		mode = 0;
		setTitle("Routenbeschreibung", "textDescription");
	}

	public boolean layout() {
		return true;
	}

	private Route getRoute() {
		return routeNavigator.getRoute();
	}

	/**
	 * Overridden from BaseScreen to handle screen specific commands.
	 */
	public void handleCommand(short cmd) {
		// Commands other than 0 are ignored here and are not passed to BaseScreen.
		switch (cmd) {
		case 0:
			Lightpilot.closeScreen();
			break;
		}
	}

	/**
	 * Paint the screen to fill the given graphics.
	 * @param g the graphics object
	 */
	public void paint(Graphics g) {
		int w = contentWidth();
		// The route returns the scroll offset to keep in r[0] and its content height in r[1].
		int[] r = getRoute().paintDescription(g, scrollOffset, 0, topMargin,
					w - WidgetScreen.spacingHint, height - (topMargin + bottomBarHeight));
		scrollOffset = r[0];
		contentHeight = topMargin + r[1];

		super.paint(g);
	}

    public boolean handleKey(int keyCode, boolean isRepeat) {
    	switch(keyCode) {
    	// Keys 1 and 6 step between offsets that the route defines, not by a fixed amount.
    	case 1:
    		scrollOffset = getRoute().previousOffset(scrollOffset);
    		refreshDisplay(false);
    		return true;
    	case 6:
    		scrollOffset = getRoute().nextOffset(scrollOffset);
    		refreshDisplay(false);
    		return true;
    	// Key 8 is reported as unhandled and is not passed on to BaseScreen.
    	case 8:
    		return false;
    	default:
    		return super.handleKey(keyCode, isRepeat);
    	}
    }

}
