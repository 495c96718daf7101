/*
 * Screen that shows live GPS readings (coordinates, speed and heading) and, while a navigation
 * target is set, a boxed panel with the target's name, its distance, a compass needle and its
 * bearing. setTarget stores the target on the shared instance registered as screen 13 and shows
 * that screen. paint reads Lightpilot.gps.position on every repaint. Menu commands and number keys
 * both go through handleCommand: switching units saves the settings and schedules command 69,
 * which redraws the screen. Command 55 asks the server for an alternative coordinate, whose text
 * comes back in onResult, and command 603 frames the position and target on the map screen.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.util.MapFilter;
import se.pridatra.lp.util.MapItem;

/**
 * A screen with navigation information.
 */
public class NavigationInfo extends BaseScreen {

	/**
	 * Null means no navigation target, so paint draws only the GPS block. It is assigned only
	 * through setTarget.
	 */
	private MapItem target;

	/**
	 * Create the screen.
	 */
	public NavigationInfo(MainCanvas canvas) {
		super(canvas, 2, 13);
		target = null;
	}

	/**
	 * Works on the instance that Lightpilot.getScreen(13) returns, cast to NavigationInfo, so that
	 * slot must hold this screen type. Passing null removes the target panel on the next paint.
	 */
	public static void setTarget(MapItem target) {
		NavigationInfo screen = (NavigationInfo)Lightpilot.getScreen(13);
		screen.target = target;
		Lightpilot.showScreen(13, false);
	}

	public boolean layout() {
		return true;
	}

	/**
	 * Paint the screen on the specified canvas.
	 * @param g the graphics object to use
	 */
	public void paint(Graphics g) {
		super.paint(g);

	    GpsPosition gps = Lightpilot.gps.position;

		TextRenderer font = WidgetScreen.fontSmall;

		int w = contentWidth();
		int y = topMargin + 10;
		// Centres of the left and right text columns at one quarter and three quarters of the
		// width; for example, w = 240 gives 60 and 180.
		int lxc = w / 4;
		int rxc = w - w/4;
		int dy = WidgetScreen.fontLarge.lineHeight - 1;

		String speed;
		if (Settings.nauticalUnits) {
			int knots = gps.speedKnots;
			// speedKnots is printed as tenths with one decimal digit, so 123 becomes "12.3 kn".
			speed = "" + (knots/10) + "." + (knots%10) + " kn";
		} else {
			speed = GraphicsUtil.formatSpeed(gps.speed, false, true);
		}

		g.setColor(Colors.palette[3]);
		WidgetScreen.fontSmall.drawTextBaseline(g, gps.formatX(), w / 2, y);
		y += WidgetScreen.fontSmall.lineHeight - 1;
		WidgetScreen.fontSmall.drawTextBaseline(g, gps.formatY(), w / 2, y);
		y += WidgetScreen.fontSmall.lineHeight;
		WidgetScreen.fontLarge.drawTextBaseline(g, "Geschwindigk.", lxc, y);
		WidgetScreen.fontLarge.drawTextBaseline(g, "Fahrtrichtung", rxc, y);
		y += dy;
		if (speed != null)
		font.drawTextBaseline(g, speed, lxc, y);
		font.drawTextBaseline(g, Integer.toString(gps.heading) + "\u00b0", rxc, y);
		y += font.lineHeight;

		if (target != null) {
			// bottomY is the lowest usable y above the bottom bar; the target box and compass are
			// sized to stop above it.
			int bottomY = height - bottomBarHeight;

			// position and distance of the target
			GeoPoint pos = target.coord;
			int distance = gps.distanceTo(pos);
			String distText = GraphicsUtil.formatDistance(distance, Settings.nauticalUnits);

			int hy0 = y + 4;
			// The box is inset 10 px on each side, so w = 240 gives hw = 220, and its height
			// reaches down to 10 px above bottomY.
			int hw = w - 2*10;
			int hh = bottomY - hy0 - 10;
			// The header strip is at least 19 px tall, or the base font's line height plus one
			// when that is larger.
			int hcapSize = Math.max(WidgetScreen.fontBase.lineHeight + 1, 19);

			// item box
			g.setColor(Colors.palette[6]);
			g.fillRect(10, hy0, hw, hh);
			g.setColor(Colors.palette[16]);
			g.drawRect(10, hy0, hw, hh);
			g.setColor(Colors.palette[31]);
			// These two lines draw a second colour one pixel outside the right and bottom borders
			// of the box.
			g.drawLine(10 + hw + 1, hy0 + 1, 10 + hw + 1, hy0 + hh + 1);
			g.drawLine(10 + 1, hy0 + hh + 1, 10 + hw + 1, hy0 + hh + 1);

			// item header
			g.setColor(Colors.palette[12]);
			g.fillRect(10 + 1, hy0 + 1, hw - 1, hcapSize - 1);
			g.setColor(Colors.palette[15]);
			GraphicsUtil.drawIcon(g, "/icons.png", 4, 16, 0,
					10 + 2, hy0 + 2, 0);
			// The name is shortened to hw - 38 px so it leaves room for the icon drawn at the left
			// of the header.
			WidgetScreen.fontBase.drawTextBaseline(g, WidgetScreen.fontBase.ellipsize(target.getName(), hw - 38), w / 2, hy0 + 2);
			g.setColor(Colors.palette[16]);
			g.drawLine(10, hy0 + hcapSize, 10 + hw, hy0 + hcapSize);

			int cy0 = y + (hcapSize + 20 - 1);
			// compas direction and needle
			String compasText = null;
			// The compass and bearing appear only when distanceTo returns more than 10; at 10 or
			// less, only the distance text is drawn.
			if (distance > 10) {
				int bearing = gps.bearingTo(pos);
				int angle = gps.relativeAngle(bearing);
				int h = bottomY - cy0;
				int cy = cy0 + h/2 - 10;
				// The needle angle is the bearing made relative to the current heading. The size
				// is the smaller of lxc - 20 and the space from cy down to 20 px above bottomY.
				GraphicsUtil.drawCompass(g, lxc + 10, cy,
						Math.min(lxc - 2 * 10, bottomY - cy - 20), angle);
				// The compass bearing is shown as it is, 0 north and 90 east.
				compasText = Integer.toString(bearing) + "\u00b0";
			}

			// distance and bearing text
			WidgetScreen.fontLarge.drawTextBaseline(g, "Entfernung", rxc, cy0);
			y = cy0 + dy;
			font.drawTextBaseline(g, distText, rxc, y);
			y += font.lineHeight;
			if (compasText != null) {
				WidgetScreen.fontLarge.drawTextBaseline(g, "Richtung", rxc, y);
				y += dy;
				font.drawTextBaseline(g, compasText, rxc, y);
				y += font.lineHeight;
			}
		}

		super.paint(g);
	}

	/**
	 * Returns the menu items for this screen.
	 */
	public Vector getMenuItems() {
		Vector items = new Vector();
		// The menu offers only the unit system that is not active: command 53 switches to land
		// units and 54 to nautical units.
		if (Settings.nauticalUnits) {
			items.addElement(new MenuCommand("Land Einheiten", (short) 53));
		} else {
			items.addElement(new MenuCommand("Nautische Einheiten", (short) 54));
		}
		items.addElement(new MenuCommand("Alt. Koordinate", (short) 55));
		items.addElement(new MenuCommand("Routen\u00fcbersicht", (short) 603));
		items.addElement(new MenuCommand("Navigation abbrechen", (short) 32));
		return items;
	}

	/**
	 * Handle commands
	 */
	public void handleCommand(short cmd) {
		switch(cmd) {
		case 0:
			Lightpilot.showScreen(0, false);
			break;
		case 54:
			// fall through
		case 53:
			// Both 53 and 54 invert the flag instead of setting it, so the result depends on the
			// current state. The repaint runs 200 ms later through command 69, which comes back to
			// this screen.
			Settings.nauticalUnits = !Settings.nauticalUnits;
			Lightpilot.saveSettings();
			Lightpilot.timer.schedule(200L, (short) 69, this);
			break;
		case 55:
		{
			// The server request is shown with a progress popup; its answer reaches onResult
			// below.
			Lightpilot.showProgress("Daten laden", ServerRequest.requestAltCoordinate(Lightpilot.gps.position, this));
			break;
		}
		case 66:
			handleKey(1, false);
			break;
		case 32:
			Lightpilot.showScreen(0, false);
			Lightpilot.closePopup();
			break;
		case 603: {
			MapFilter mf = new MapFilter();
			mf.include(Lightpilot.gps.position);
			// Frames the current position and, when one is set, the target on the map screen.
			if (target != null) {
				mf.include(target.coord);
			}
			MapScreen mapS = (MapScreen)Lightpilot.getScreen(3);
			mapS.showArea(mf, target);
			}break;
		case 69:
			refreshDisplay(false);
			break;
		}
	}

	/**
	 * Callback from ServerRequest
	 */
	public void onResult(int requestId, Object data) {
		// The request result is cast to String and shown as the message text.
		Lightpilot.showMessage("Alt. Koordinate",
				(String)data, null);
	}

	/**
	 * The digit codes 48, 50, 53 and 56 are the ASCII values of the keys 0, 2, 5 and 8, and each
	 * one runs a menu command. Of the two large codes, the first builds the menu and the others
	 * act as back. Every path returns false.
	 */
	public boolean handleKey(int keyCode, boolean isRepeat) {
		switch (keyCode) {
		case 48:
			handleCommand((short) 0);
			return false;
		case 50:
			handleCommand(Settings.nauticalUnits ? (short) 53 : (short) 54);
			return false;
		case 53:
			handleCommand((short) 55);
			return false;
		case 56:
			handleCommand((short) 603);
			return false;
		case 268435203:
			buildMenu();
			break;
		case 268435204:
		case 268435205:
			handleCommand((short) 0);
			break;
		}
		return false;
	}

}
