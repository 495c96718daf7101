package se.pridatra.lp.route;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.util.StreamHelper;

/**
 * A calculated route: the vertices of its line, the junctions with their maneuvers and the
 * stops. Junction 0 is the start, the last junction the destination.
 */
public class Route {

	private static final String[] OPTIONS = { "Schnellste", "Einfachste", "K\u00fcrzeste", "Keine Autobahnen",
			"Autobahn bevorzug.", "Autobahn vermeid.", "Schnellste", "Fu\u00dfg\u00e4nger" };

	/** route option 0..7; 7 pedestrian */
	public int type;
	public int routeId;
	/** metres */
	public int length;
	public int initialLength;
	/** seconds */
	public int duration;
	public boolean rerouted = false;
	/** the local search results along the route */
	public ItemList searchResults;
	public PoiList traffic;

	private RoutePoint[] vertices;
	private int[] junctions;
	private int[] turns;
	/** the remaining via stops, in route order */
	private Vector viaStops = new Vector();
	private Vector destinations;
	private Address[] addresses;
	private Place laneInfo;

	/**
	 * Reads a route as the server sends it, for the stops the request named.
	 */
	public Route(DataInputStream in, Vector stops) throws IOException {
		StreamHelper h = new StreamHelper();
		destinations = new Vector();
		for (int i = 0; i < stops.size(); i++) {
			destinations.addElement(stops.elementAt(i));
		}
		routeId = in.readInt();
		type = in.readByte();
		length = in.readInt();
		initialLength = length;
		duration = in.readInt();
		addresses = new Address[stops.size()];
		for (int i = 0; i < addresses.length; i++) {
			addresses[i] = new Address(in, h);
		}
		int n = in.readInt();
		vertices = new RoutePoint[n];
		Vector j = new Vector();
		Vector t = new Vector();
		for (int i = 0; i < n; i++) {
			int kind = in.readByte();
			int x = in.readInt();
			int y = in.readInt();
			int offset = in.readInt();
			if (kind == 0) {
				vertices[i] = new RoutePoint(x, y, offset);
				continue;
			}
			RouteSegment s = (kind == 2) ? new RouteJunction(x, y, offset) : new RouteSegment(x, y, offset);
			s.time = in.readInt();
			s.speedLimit = in.readShort();
			s.roadName = h.readString(in);
			if (in.readByte() > 0) {
				// The warning's text and the text of its framed box (SplitLabel), which may be absent.
				s.warnings = new String[] { in.readUTF(), h.readString(in) };
				s.warningDistance = in.readInt();
			}
			int stop = in.readShort();
			if (stop >= 0) {
				s.stop = (MapItem) stops.elementAt(stop);
				if (stop < stops.size() - 1) {
					viaStops.addElement(s);
				}
			}
			if (kind == 2) {
				RouteJunction s2 = (RouteJunction) s;
				s2.type = in.readByte();
				s2.angle = in.readShort();
				s2.side = in.readByte();
				s2.exitIndex = in.readByte();
				s2.exitCount = in.readByte();
				s2.endMargin = in.readShort();
				s2.length = in.readInt();
				s2.text = h.readString(in);
				j.addElement(new Integer(i));
			}
			t.addElement(new Integer(i));
			vertices[i] = s;
		}
		junctions = toArray(j);
		turns = toArray(t);
	}

	private static int[] toArray(Vector v) {
		int[] a = new int[v.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = ((Integer) v.elementAt(i)).intValue();
		}
		return a;
	}

	/** The first index in list whose vertex is at or after vertex. */
	private static int indexAt(int[] list, int vertex) {
		for (int i = 0; i < list.length; i++) {
			if (list[i] >= vertex) {
				return i;
			}
		}
		return list.length - 1;
	}

	public RoutePoint getVertex(int i) {
		return vertices[i];
	}

	public int getVertexCount() {
		return vertices.length;
	}

	/** @return the vertex index of a junction */
	public int getVertexIndex(int junction) {
		return junctions[junction];
	}

	/** @return the vertex index of stop i of getDestinations() */
	public int findVertex(int stop) {
		Object item = destinations.elementAt(stop);
		for (int i = 0; i < vertices.length - 1; i++) {
			if (vertices[i] instanceof RouteSegment && ((RouteSegment) vertices[i]).stop == item) {
				return i;
			}
		}
		return vertices.length - 1;
	}

	/** metres from vertex i to the next */
	public int getSegmentLength(int i) {
		return vertices[Math.min(i + 1, vertices.length - 1)].offset - vertices[i].offset;
	}

	public RouteJunction getJunction(int i) {
		return (RouteJunction) vertices[junctions[i]];
	}

	public int getJunctionCount() {
		return junctions.length;
	}

	/** @return the junction at or next after a vertex */
	public int getJunctionIndex(int vertex) {
		return indexAt(junctions, vertex);
	}

	public RouteSegment getTurn(int i) {
		return (RouteSegment) vertices[turns[i]];
	}

	/** @return the turn at or next after a vertex */
	public int getTurnIndex(int vertex) {
		return indexAt(turns, vertex);
	}

	/** Stops still ahead, the destination not counted, plus one. */
	public int getLegCount() {
		return viaStops.size() + 1;
	}

	public RouteSegment getViaStop(int i) {
		return (RouteSegment) viaStops.elementAt(i);
	}

	public void removeStop(MapItem stop) {
		for (int i = 0; i < viaStops.size(); i++) {
			if (getViaStop(i).stop == stop) {
				viaStops.removeElementAt(i);
				break;
			}
		}
		int i = destinations.indexOf(stop);
		if (i >= 0 && destinations.size() > 1) {
			destinations.removeElementAt(i);
			Address[] a = new Address[addresses.length - 1];
			System.arraycopy(addresses, 0, a, 0, i);
			System.arraycopy(addresses, i + 1, a, i, a.length - i);
			addresses = a;
		}
	}

	/** @return the stops of the route, the destination last */
	public Vector getDestinations() {
		Vector v = new Vector();
		for (int i = 0; i < destinations.size(); i++) {
			v.addElement(destinations.elementAt(i));
		}
		return v;
	}

	public MapItem getDestination() {
		return (MapItem) destinations.lastElement();
	}

	public int getStopCount() {
		return destinations.size();
	}

	public MapItem getStop(int i) {
		return (MapItem) destinations.elementAt(i);
	}

	public boolean contains(MapItem item) {
		return destinations.contains(item);
	}

	/** @return the address the server found for a stop, or the stop's own */
	public Address getAddressFor(MapItem stop) {
		int i = destinations.indexOf(stop);
		return (i >= 0 && addresses[i] != null) ? addresses[i] : stop.place;
	}

	public Place getLaneInfo() {
		return laneInfo;
	}

	public boolean hasTraffic() {
		return traffic != null && traffic.size() > 0;
	}

	public void dispose() {
		vertices = new RoutePoint[0];
		junctions = new int[0];
		turns = new int[0];
		viaStops.removeAllElements();
		searchResults = null;
		traffic = null;
	}

	/** The progress text while a route is calculated, e.g. "Schnellste Route nach Ulm". */
	public static String describe(int option, String destName) {
		return describeSettings(option) + " Route nach " + destName;
	}

	public static String describeSettings(int option) {
		return OPTIONS[option];
	}

	/**
	 * Paints the list of maneuvers, one row each, scrolled by scroll pixels.
	 *
	 * @return the scroll offset kept (limited to the content) and the content height
	 */
	public int[] paintDescription(Graphics g, int scroll, int x, int y, int w, int h) {
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int row = rowHeight();
		int height = junctions.length * row;
		scroll = Math.max(0, Math.min(scroll, height - h));
		g.setFont(f);
		for (int i = 0; i < junctions.length; i++) {
			int ry = y + i * row - scroll;
			if (ry + row < y || ry > y + h) {
				continue;
			}
			RouteJunction s = getJunction(i);
			g.setColor(0x000000);
			g.drawString(s.text == null ? "" : s.text, x + 4, ry + 2, Graphics.TOP | Graphics.LEFT);
			String d = (s.offset >= 1000) ? (s.offset / 1000) + "," + (s.offset % 1000) / 100 + " km" : s.offset + " m";
			g.setColor(0x606060);
			g.drawString(d, x + 4, ry + 2 + f.getHeight(), Graphics.TOP | Graphics.LEFT);
			g.drawLine(x, ry + row - 1, x + w, ry + row - 1);
		}
		return new int[] { scroll, height };
	}

	private static int rowHeight() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight() * 2 + 5;
	}

	public int previousOffset(int scroll) {
		return Math.max(0, (scroll - 1) / rowHeight() * rowHeight());
	}

	public int nextOffset(int scroll) {
		return Math.min((junctions.length - 1) * rowHeight(), (scroll / rowHeight() + 1) * rowHeight());
	}
}
