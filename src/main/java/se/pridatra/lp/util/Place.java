package se.pridatra.lp.util;

import javax.microedition.lcdui.Graphics;

/**
 * An information entry: a traffic incident on the route, a lane picture or a stage of a
 * directory search.
 */
public class Place {

	public int id;
	/** 0 seen */
	public int status = 1;
	/** what the server needs to refine a search with this entry */
	public Object reference;
	public String name;
	/** the text, null until the place data is loaded */
	public String explanation;
	public String source;
	/** metres, -1 not given */
	public int distance = -1;
	/** where the entry applies */
	public GeoPoint[] points;
	/** metres along the route */
	public int offset;
	/** ms since the epoch, 0 open */
	public long validUntil;

	public String title() {
		return name;
	}

	/** @return the area of the points, or null without any */
	public MapFilter getArea() {
		if (points == null || points.length == 0) {
			return null;
		}
		MapFilter f = new MapFilter();
		for (int i = 0; i < points.length; i++) {
			f.include(points[i]);
		}
		return f;
	}

	/** @return the end of validity as text, or null if open */
	public String validity() {
		if (validUntil == 0) {
			return null;
		}
		java.util.Calendar c = java.util.Calendar.getInstance();
		c.setTime(new java.util.Date(validUntil));
		return c.get(java.util.Calendar.DAY_OF_MONTH) + "." + (c.get(java.util.Calendar.MONTH) + 1) + "."
				+ c.get(java.util.Calendar.YEAR) + " " + c.get(java.util.Calendar.HOUR_OF_DAY) + ":"
				+ Integer.toString(100 + c.get(java.util.Calendar.MINUTE)).substring(1);
	}

	/** A warning triangle, filled while unseen. */
	public void paintIcon(Graphics g, int x, int y, int size) {
		g.setColor(0xd00000);
		if (status != 0) {
			g.fillTriangle(x + size / 2, y, x, y + size, x + size, y + size);
		} else {
			g.drawLine(x + size / 2, y, x, y + size);
			g.drawLine(x, y + size, x + size, y + size);
			g.drawLine(x + size, y + size, x + size / 2, y);
		}
	}

	/**
	 * Draws the entry as a box with its title at x, y (the lane picture of the guidance).
	 *
	 * @return the area drawn
	 */
	public Rect paint(Graphics g, int x, int y) {
		int w = g.getFont().stringWidth(name) + 8;
		int h = g.getFont().getHeight() + 4;
		g.setColor(0x202020);
		g.fillRect(x, y - h, w, h);
		g.setColor(0xffffff);
		g.drawString(name, x + 4, y - h + 2, Graphics.TOP | Graphics.LEFT);
		return new Rect(x, y - h, w, h);
	}

	public String toString() {
		return name;
	}
}
