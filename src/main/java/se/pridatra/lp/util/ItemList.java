package se.pridatra.lp.util;

import java.util.Vector;

/**
 * A list of items from a search. A list with cameras covers the circle of radius metres
 * around center and warns of the speed cameras in it.
 */
public class ItemList {

	/** 0 ok, else the search must be refined */
	public int status = 0;
	/** a message from the server, or null */
	public String message;
	/** 0 person, 1 company, 3 address, 7 nearby */
	public int type;
	public String title;
	public String subtitle;
	/** 0 alphabetical, 1 by distance */
	public int sortOrder = 0;
	public MapItem selected;
	/** speed cameras as {x, y, speed limit}; non-null marks a camera list */
	public int[][] cameras;
	public boolean hasCameras;
	public GeoPoint center;
	public int radius;
	/** ms since the epoch, 0 never */
	public long expiry;
	/** metres along the route the results cover */
	public int coveredOffset;
	public Vector items = new Vector();

	public void addItem(MapItem item) {
		items.addElement(item);
	}

	public int size() {
		return items.size();
	}

	public MapItem getItem(int i) {
		return (MapItem) items.elementAt(i);
	}

	public String toString() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	/** @return the area of the items, or null if none has a coordinate */
	public MapFilter getArea() {
		MapFilter f = null;
		for (int i = 0; i < items.size(); i++) {
			GeoPoint p = getItem(i).coord;
			if (p != null) {
				if (f == null) {
					f = new MapFilter();
				}
				f.include(p);
			}
		}
		return f;
	}

	/** Sorts the items, 0 alphabetically and 1 by distance. */
	public void sort(int order) {
		sortOrder = order;
		for (int i = 1; i < items.size(); i++) {
			MapItem m = getItem(i);
			int j = i;
			while (j > 0 && getItem(j - 1).compareBy(m, order == 1 ? 1 : 0) > 0) {
				items.setElementAt(items.elementAt(j - 1), j);
				j--;
			}
			items.setElementAt(m, j);
		}
	}

	/**
	 * @return metres from p to the edge of the area covered, negative outside
	 */
	public int nearestDistance(GeoPoint p) {
		return (center == null) ? -1 : radius - center.distanceTo(p);
	}

	/**
	 * The nearest camera ahead within 600 m: {1 within 200 m, or 2 approaching; speed limit;
	 * distance}, or null.
	 */
	public int[] checkCameras(GpsPosition p) {
		if (cameras == null) {
			return null;
		}
		int[] best = null;
		for (int i = 0; i < cameras.length; i++) {
			GeoPoint c = new GeoPoint(cameras[i][0], cameras[i][1]);
			int d = p.distanceTo(c);
			if (d < 600 && p.headingDifference(p.bearingTo(c)) < 60 && (best == null || d < best[2])) {
				best = new int[] { d < 200 ? 1 : 2, cameras[i][2], d };
			}
		}
		return best;
	}
}
