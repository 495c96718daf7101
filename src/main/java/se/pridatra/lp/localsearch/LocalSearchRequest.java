package se.pridatra.lp.localsearch;

import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.MapItem;

/**
 * A search for places of a category around a point or along the route. The navigator's
 * searches along the route (types 5100..5400) and for speed cameras (type 1000) use
 * type, direction, segmentIndex and position.
 */
public class LocalSearchRequest {

	public int type;
	/** 2 along the route, 3 around position */
	public int direction;
	public int segmentIndex;
	public GpsPosition position;

	/** the SearchCategory id */
	public int categoryId;
	public String query;
	/** 1 around center, 2 along route */
	public int mode;
	public GeoPoint center;
	/** the item searched around, or null */
	public MapItem target;
	public Route route;
	public String extraText;
	public int extraIndex;

	/** A text search needs some text; a category search needs its place. */
	public boolean isValid() {
		if (query != null && query.trim().length() == 0 && categoryId == 0) {
			return false;
		}
		return (mode == 1 && center != null) || (mode == 2 && route != null) || (mode == 0 && center != null);
	}
}
