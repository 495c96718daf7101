package se.pridatra.lp.route;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A junction of the route with its maneuver. Types: 0 straight on, 4 turn, 8 and 16 bear,
 * 12 merge onto a motorway, 20 and 24 motorway exit, 28 U-turn, 32 roundabout, 36 fork,
 * 44 destination, 56 ferry.
 */
public class RouteJunction extends RouteSegment {

	private static final int SIGN = 48;

	public int type;
	/** degrees of the turn, negative left, positive right */
	public int angle;
	/** 1 left, 2 right */
	public int side;
	public int exitIndex;
	public int exitCount;
	/** metres before the junction where the maneuver counts as reached */
	public int endMargin;
	/** metres to the next junction */
	public int length;
	/** the instruction, e.g. "Rechts abbiegen in Hauptstraße" */
	public String text;

	public RouteJunction(int x, int y, int offset) {
		super(x, y, offset);
	}

	public int getType() {
		return type;
	}

	public int getSide() {
		return side;
	}

	public boolean shouldAnnounce() {
		return type != 0;
	}

	/** A turn that needs an early announcement. */
	public boolean isMajor() {
		return type == 4 || type == 12 || type == 20 || type == 24 || type == 28 || type == 32 || type == 56;
	}

	/** Motorway exits and forks show a direction sign. */
	public boolean isDirectionSign() {
		return type == 20 || type == 24 || type == 36;
	}

	public static int signWidth(String dstText) {
		if (dstText == null) {
			return SIGN;
		}
		return Math.max(SIGN, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL).stringWidth(dstText) + 6);
	}

	/**
	 * Draws the sign of this maneuver.
	 *
	 * @param extraH extra height at the top (status bar)
	 * @param second a smaller sign for the maneuver that follows
	 * @return width and height drawn
	 */
	public int[] draw(Graphics g, int x, int y, int extraH, boolean second, String dstText) {
		int a = angle;
		if (type == 28) {
			a = (side == 2) ? 180 : -180;
		} else if (type == 0) {
			a = 0;
		}
		return paintSign(g, x, y, extraH, second ? SIGN * 2 / 3 : SIGN, a, type == 44 || type == 32, dstText);
	}

	/** Draws an arrow pointing along bearing (0 up, clockwise in degrees). */
	public static int[] drawArrow(Graphics g, int x, int y, int extraH, int bearing, String dstText) {
		return paintSign(g, x, y, extraH, SIGN, bearing > 180 ? bearing - 360 : bearing, false, dstText);
	}

	private static int[] paintSign(Graphics g, int x, int y, int extraH, int size, int a, boolean ring, String dstText) {
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		int w = (size == SIGN) ? signWidth(dstText) : size;
		int h = extraH + size + ((dstText != null) ? f.getHeight() : 0);
		g.setColor(0x1f4f9f);
		g.fillRect(x, y, w, h);
		g.setColor(0xffffff);
		int cx = x + w / 2;
		int cy = y + extraH + size / 2;
		int r = size / 3;
		// stem from the bottom to the centre, then the head towards the angle
		g.fillRect(cx - 2, cy, 4, r);
		double rad = Math.toRadians(a);
		int hx = cx + (int) (Math.sin(rad) * r);
		int hy = cy - (int) (Math.cos(rad) * r);
		for (int d = -1; d <= 1; d++) {
			g.drawLine(cx + d, cy, hx + d, hy);
			g.drawLine(cx, cy + d, hx, hy + d);
		}
		int lx = hx + (int) (Math.sin(rad + 2.5) * r / 2);
		int ly = hy - (int) (Math.cos(rad + 2.5) * r / 2);
		int rx = hx + (int) (Math.sin(rad - 2.5) * r / 2);
		int ry = hy - (int) (Math.cos(rad - 2.5) * r / 2);
		g.fillTriangle(hx, hy, lx, ly, rx, ry);
		if (ring) {
			g.drawArc(cx - r / 2, cy - r / 2, r, r, 0, 360);
		}
		if (dstText != null) {
			g.setFont(f);
			g.drawString(dstText, cx, y + extraH + size, Graphics.TOP | Graphics.HCENTER);
		}
		return new int[] { w, h };
	}
}
