package se.pridatra.lp.route;

import se.pridatra.lp.util.GeoPoint;

/**
 * A vertex of the route line.
 */
public class RoutePoint extends GeoPoint {

	/** metres from the start of the route */
	public int offset;

	public RoutePoint(int x, int y, int offset) {
		super(x, y);
		this.offset = offset;
	}
}
