package se.pridatra.lp.route;

import se.pridatra.lp.util.MapItem;

/**
 * A vertex where the road changes or a via stop lies; the road data hold from here on.
 */
public class RouteSegment extends RoutePoint {

	/** seconds from the start of the route */
	public int time;
	/** km/h */
	public short speedLimit;
	public String roadName;
	/** the road ahead's warning text and framed box text, shown within warningDistance metres */
	public String[] warnings;
	public int warningDistance;
	/** the via stop at this point, or null */
	public MapItem stop;

	public RouteSegment(int x, int y, int offset) {
		super(x, y, offset);
	}
}
