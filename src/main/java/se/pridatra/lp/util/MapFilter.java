package se.pridatra.lp.util;

/**
 * A geographic area: the bounding box of the points included (GeoPoint units).
 */
public class MapFilter {

	public int minX = Integer.MAX_VALUE;
	public int minY = Integer.MAX_VALUE;
	public int maxX = Integer.MIN_VALUE;
	public int maxY = Integer.MIN_VALUE;

	public MapFilter() {
	}

	public MapFilter(int minX, int minY, int maxX, int maxY) {
		this.minX = minX;
		this.minY = minY;
		this.maxX = maxX;
		this.maxY = maxY;
	}

	/** Widens the area to hold p. */
	public void include(GeoPoint p) {
		minX = Math.min(minX, p.x);
		minY = Math.min(minY, p.y);
		maxX = Math.max(maxX, p.x);
		maxY = Math.max(maxY, p.y);
	}

	public boolean contains(GeoPoint p) {
		return p.x >= minX && p.x <= maxX && p.y >= minY && p.y <= maxY;
	}

	/** @return true if f lies wholly inside this area */
	public boolean covers(MapFilter f) {
		return f.minX >= minX && f.maxX <= maxX && f.minY >= minY && f.maxY <= maxY;
	}

	public boolean intersects(MapFilter f) {
		return f.minX <= maxX && f.maxX >= minX && f.minY <= maxY && f.maxY >= minY;
	}
}
