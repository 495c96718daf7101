package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.util.GpsPosition;

/**
 * The map area of the guidance screen: its bounds and zoom state; the drawing is the renderer's.
 */
public abstract class MapView {

	public int x = 0;
	public int y = 0;
	public int width = 0;
	public int height = 0;
	public boolean zoomedOut = false;

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void toggleZoom() {
		zoomedOut = !zoomedOut;
	}

	/** New tiles or search results arrived. */
	public abstract void refresh();

	/** A new position; showMap tells whether the map is on screen. */
	public abstract void update(GpsPosition position, boolean showMap);

	/** Paints the map at the position, or at the last updated one when it is null. */
	public abstract void paint(Graphics g, GpsPosition position);
}
