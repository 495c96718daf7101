package se.pridatra.lp.map;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.util.MapFilter;

/**
 * A piece of the map along the route: its bounds and the street lines inside them.
 */
public class MapTile {

	public MapFilter bounds;
	/** One polyline per street: x0, y0, x1, y1, ... in GeoPoint units. */
	public int[][] lines;
	/** The street name of each line. */
	public String[] names;
	/** Time of the last use in ms. */
	public long lastUse;

	public MapTile(DataInputStream in) throws IOException {
		bounds = new MapFilter(in.readInt(), in.readInt(), in.readInt(), in.readInt());
		int n = in.readShort();
		lines = new int[n][];
		names = new String[n];
		for (int i = 0; i < n; i++) {
			names[i] = in.readUTF();
			int[] line = new int[in.readShort() * 2];
			for (int j = 0; j < line.length; j++) {
				line[j] = in.readInt();
			}
			lines[i] = line;
		}
		touch();
	}

	public void touch() {
		lastUse = System.currentTimeMillis();
	}

	/** Drops the street lines; the bounds stay. */
	public void release() {
		lines = new int[0][];
		names = new String[0];
	}
}
