package se.pridatra.lp.util;

import java.util.Vector;

/**
 * The traffic incidents along a part of the route.
 */
public class PoiList {

	/** first route vertex and length in metres of the part asked for */
	public int start;
	public int range;
	/** who reported the incidents */
	public String source;
	/** ms since the epoch */
	public long validUntil;
	private Vector items = new Vector();

	public PoiList(int start, int range) {
		this.start = start;
		this.range = range;
	}

	public void add(Place p) {
		items.addElement(p);
	}

	public int size() {
		return items.size();
	}

	public Place getItem(int i) {
		return (Place) items.elementAt(i);
	}

	public Place find(int id) {
		for (int i = 0; i < items.size(); i++) {
			if (getItem(i).id == id) {
				return getItem(i);
			}
		}
		return null;
	}

	/**
	 * Marks the incidents passed at the given distance along the route as seen.
	 *
	 * @return true if none is left ahead
	 */
	public boolean updateOffset(int offset) {
		boolean none = true;
		for (int i = 0; i < items.size(); i++) {
			if (getItem(i).offset < offset) {
				getItem(i).status = 0;
			} else {
				none = false;
			}
		}
		return none;
	}

	/** @return the area of all incidents */
	public MapFilter getFilter() {
		MapFilter f = new MapFilter();
		for (int i = 0; i < items.size(); i++) {
			GeoPoint[] c = getItem(i).points;
			for (int j = 0; c != null && j < c.length; j++) {
				f.include(c[j]);
			}
		}
		return f;
	}

	public String getDescription() {
		return source;
	}

	public String toString() {
		return "Verkehrsinformation";
	}
}
