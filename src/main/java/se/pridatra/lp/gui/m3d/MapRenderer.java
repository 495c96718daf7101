/*
 * Paints a flat, north-up map. It fills the background, works out the scale from the zoom and the
 * latitude, draws the street lines of the tiles around the position, then the route and a heading
 * triangle. Tiles are fetched through navigator.collectMaps only when the cache is empty; refresh
 * and each new fix empty it. sx and sy use position, cx, cy, kx and ky as paint sets them, so they
 * are only valid during paint.
 */
package se.pridatra.lp.gui.m3d;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.gui.MapView;
import se.pridatra.lp.map.MapTile;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.MapFilter;

/**
 * Draws the guidance map plainly, north up in a flat projection: background, the street lines of
 * the route's map tiles, the route and the position marker.
 */
public class MapRenderer extends MapView {

	private GpsPosition position = null;
	private MapTile[] tiles = null;
	private double kx = 1;
	private double ky = 1;
	private int cx = 0;
	private int cy = 0;

	public void refresh() {
		tiles = null;
	}

	public void update(GpsPosition p, boolean showMap) {
		if (p != null && p.hasLocation()) {
			position = p;
			// A new fix empties the tile cache, so the next paint fetches tiles around the new
			// position.
			tiles = null;
		}
		if (showMap) {
			Lightpilot.getCanvas().requestRepaint(false, false);
		}
	}

	public void paint(Graphics g, GpsPosition p) {
		if (p != null && p.hasLocation()) {
			position = p;
		}
		g.setClip(x, y, width, height);
		g.setColor(0xF2EFE6);
		g.fillRect(x, y, width, height);
		if (position != null) {
			// Pixels per GeoPoint unit (1e-5 degree): about 2 m per pixel, or 8 when zoomed out.
			ky = 1.1119508 / (zoomedOut ? 8 : 2);
			// Longitude units shrink by cos(latitude). At 48° with zoomedOut false, ky is about
			// 0.556 and kx about 0.372.
			kx = ky * Math.cos(Math.toRadians(position.x / 100000.0));
			cx = x + width / 2;
			cy = y + height / 2;
			MapTile[] shown = tiles;
			if (shown == null) {
				// The filter reaches height/ky latitude units and width/kx longitude units on each
				// side, twice the half-screen. For example, a height of 200 at ky 0.556 gives
				// ±360.
				MapFilter view = new MapFilter(position.x - (int) (height / ky), position.y - (int) (width / kx),
						position.x + (int) (height / ky), position.y + (int) (width / kx));
				tiles = shown = Lightpilot.navigator.collectMaps(position, view);
			}
			g.setColor(0x9A9A9A);
			// A null entry ends the tile list early.
			for (int t = 0; t < shown.length && shown[t] != null; t++) {
				int[][] lines = shown[t].lines;
				for (int l = 0; l < lines.length; l++) {
					int[] pts = lines[l];
					// The points are read as latitude, longitude pairs, so pts[i-1] goes to sx and
					// pts[i-2] to sy.
					for (int i = 2; i + 1 < pts.length; i += 2) {
						g.drawLine(sx(pts[i - 1]), sy(pts[i - 2]), sx(pts[i + 1]), sy(pts[i]));
					}
				}
			}
			Route route = Lightpilot.navigator.getRoute();
			if (route != null) {
				g.setColor(0x3050E0);
				for (int i = 1; i < route.getVertexCount(); i++) {
					GeoPoint a = route.getVertex(i - 1);
					GeoPoint b = route.getVertex(i);
					g.drawLine(sx(a.y), sy(a.x), sx(b.y), sy(b.x));
					// The same segment drawn again one pixel to the right makes the route two
					// pixels wide.
					g.drawLine(sx(a.y) + 1, sy(a.x), sx(b.y) + 1, sy(b.x));
				}
			}
			// The marker: a triangle pointing along the heading.
			int h = Math.max(position.heading, 0);
			double s = Math.sin(Math.toRadians(h));
			double c = Math.cos(Math.toRadians(h));
			g.setColor(0xD02020);
			g.fillTriangle(cx + (int) (9 * s), cy - (int) (9 * c),
					cx + (int) (-6 * s + 6 * c), cy - (int) (-6 * c - 6 * s),
					cx + (int) (-6 * s - 6 * c), cy - (int) (-6 * c + 6 * s));
		}
		g.setClip(0, 0, Lightpilot.getCanvas().getWidth(), Lightpilot.getCanvas().getHeight());
	}

	private int sx(int lon) {
		return cx + (int) ((lon - position.y) * kx);
	}

	private int sy(int lat) {
		return cy - (int) ((lat - position.x) * ky);
	}
}
