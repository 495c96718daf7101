// Stand-in for the navigation server's data: the street network, towns, places, directory
// entries, speed cameras, traffic incidents and weather of stubs/data/navserver.txt, with the
// geometry, the route search over the streets and the geocoding the handlers compute from.
package stubs.server;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.PriorityQueue;

class NavData {

	/** A point in 1e-5 degrees, x latitude, y longitude (as the client's GeoPoint). */
	static class Pt {
		final int x, y;

		Pt(int x, int y) {
			this.x = x;
			this.y = y;
		}
	}

	static class Node extends Pt {
		final int id;
		final String name;
		final List<Edge> edges = new ArrayList<>();

		Node(int id, int x, int y, String name) {
			super(x, y);
			this.id = id;
			this.name = name;
		}
	}

	static class Street {
		final String name;
		final int speed;
		final String postal;
		final List<Node> nodes = new ArrayList<>();

		Street(String name, int speed, String postal) {
			this.name = name;
			this.speed = speed;
			this.postal = postal;
		}

		boolean motorway() {
			return speed >= 100;
		}

		int length() {
			int l = 0;
			for (int i = 1; i < nodes.size(); i++) {
				l += dist(nodes.get(i - 1), nodes.get(i));
			}
			return l;
		}

		/** The point metres along the street. */
		Pt at(int metres) {
			for (int i = 1; i < nodes.size(); i++) {
				int d = dist(nodes.get(i - 1), nodes.get(i));
				if (metres <= d) {
					return lerp(nodes.get(i - 1), nodes.get(i), d == 0 ? 0 : metres / (double) d);
				}
				metres -= d;
			}
			return nodes.get(nodes.size() - 1);
		}
	}

	static class Edge {
		final Node from, to;
		final Street street;
		final int length;

		Edge(Node from, Node to, Street street) {
			this.from = from;
			this.to = to;
			this.street = street;
			this.length = dist(from, to);
		}
	}

	static class Town extends Pt {
		final String name, country, postal;

		Town(String name, int x, int y, String country, String postal) {
			super(x, y);
			this.name = name;
			this.country = country;
			this.postal = postal;
		}
	}

	static class Poi extends Pt {
		final String name, phone, street, number;
		final int category;

		Poi(String name, int category, int x, int y, String phone, String street, String number) {
			super(x, y);
			this.name = name;
			this.category = category;
			this.phone = phone;
			this.street = street;
			this.number = number;
		}
	}

	static class Entry {
		final int kind;
		final String name, street, number, postal, town, phone;

		Entry(String[] f) {
			kind = Integer.parseInt(f[0]);
			name = f[1];
			street = f[2];
			number = f[3];
			postal = f[4];
			town = f[5];
			phone = f[6];
		}
	}

	static class Camera extends Pt {
		final int limit;

		Camera(int x, int y, int limit) {
			super(x, y);
			this.limit = limit;
		}
	}

	static class Incident extends Pt {
		final int id, hours;
		final String street, text, source;

		Incident(String[] f) {
			super(deg(f[2]), deg(f[3]));
			id = Integer.parseInt(f[0]);
			street = f[1];
			text = f[4];
			source = f[5];
			hours = Integer.parseInt(f[6]);
		}
	}

	final Map<Integer, Node> nodes = new HashMap<>();
	final List<Street> streets = new ArrayList<>();
	final List<Town> towns = new ArrayList<>();
	final List<Poi> pois = new ArrayList<>();
	final List<Entry> entries = new ArrayList<>();
	final List<Camera> cameras = new ArrayList<>();
	final List<Incident> incidents = new ArrayList<>();
	final Map<String, String[]> weather = new HashMap<>();

	NavData(Path file) throws IOException {
		for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
			if (line.length() < 3 || line.startsWith("#")) {
				continue;
			}
			String[] f = line.substring(2).split("\\|");
			switch (line.charAt(0)) {
			case 'N':
				nodes.put(Integer.parseInt(f[0]), new Node(Integer.parseInt(f[0]), deg(f[1]), deg(f[2]), f[3]));
				break;
			case 'S': {
				Street s = new Street(f[0], Integer.parseInt(f[1]), f[2]);
				for (String id : f[3].split(" ")) {
					s.nodes.add(nodes.get(Integer.parseInt(id)));
				}
				for (int i = 1; i < s.nodes.size(); i++) {
					Node a = s.nodes.get(i - 1), b = s.nodes.get(i);
					a.edges.add(new Edge(a, b, s));
					b.edges.add(new Edge(b, a, s));
				}
				streets.add(s);
				break;
			}
			case 'T':
				towns.add(new Town(f[0], deg(f[1]), deg(f[2]), f[3], f[4]));
				break;
			case 'P':
				pois.add(new Poi(f[0], Integer.parseInt(f[1]), deg(f[2]), deg(f[3]), f[4], f[5], f[6]));
				break;
			case 'D':
				entries.add(new Entry(f));
				break;
			case 'C':
				cameras.add(new Camera(deg(f[0]), deg(f[1]), Integer.parseInt(f[2])));
				break;
			case 'I':
				incidents.add(new Incident(f));
				break;
			case 'W':
				weather.put(f[0], Arrays.copyOfRange(f, 1, f.length));
				break;
			default:
				throw new IOException("bad line: " + line);
			}
		}
	}

	/* Geometry (as the client's GeoPoint: flat earth, metres) */

	static int deg(String s) {
		return (int) Math.round(Double.parseDouble(s.trim()) * 100000);
	}

	static double lonScale(int x) {
		return 1.1119508 * Math.cos(Math.toRadians(x / 100000.0));
	}

	static int dist(Pt a, Pt b) {
		double dn = (b.x - a.x) * 1.1119508;
		double de = (b.y - a.y) * lonScale(a.x);
		return (int) Math.round(Math.sqrt(dn * dn + de * de));
	}

	/** Compass bearing a to b, 0..359. */
	static int bearing(Pt a, Pt b) {
		double deg = Math.toDegrees(Math.atan2((b.y - a.y) * lonScale(a.x), (b.x - a.x) * 1.1119508));
		return ((int) Math.round(deg) + 360) % 360;
	}

	static Pt lerp(Pt a, Pt b, double t) {
		return new Pt(a.x + (int) Math.round((b.x - a.x) * t), a.y + (int) Math.round((b.y - a.y) * t));
	}

	/** The fraction of a-b nearest to p. */
	static double project(Pt p, Pt a, Pt b) {
		double s = lonScale(p.x) / 1.1119508;
		double bx = b.x - a.x, by = (b.y - a.y) * s, px = p.x - a.x, py = (p.y - a.y) * s;
		double len = bx * bx + by * by;
		return len == 0 ? 0 : Math.max(0, Math.min(1, (px * bx + py * by) / len));
	}

	/** Distance from p to the segment a-b. */
	static int distToSegment(Pt p, Pt a, Pt b) {
		return dist(p, lerp(a, b, project(p, a, b)));
	}

	/* Lookups */

	static String norm(String s) {
		return s == null ? "" : s.trim().toLowerCase(Locale.GERMAN).replace("str.", "straße").replace("strasse", "straße");
	}

	Node nearestNode(Pt p) {
		Node best = null;
		for (Node n : nodes.values()) {
			if (best == null || dist(p, n) < dist(p, best)) {
				best = n;
			}
		}
		return best;
	}

	Town nearestTown(Pt p) {
		Town best = null;
		for (Town t : towns) {
			if (best == null || dist(p, t) < dist(p, best)) {
				best = t;
			}
		}
		return best;
	}

	Town town(String name) {
		for (Town t : towns) {
			if (norm(t.name).equals(norm(name))) {
				return t;
			}
		}
		return null;
	}

	/** Streets whose name starts with the query (case and "str." ignored). */
	List<Street> findStreets(String query) {
		List<Street> r = new ArrayList<>();
		String q = norm(query);
		for (Street s : streets) {
			if (q.length() > 0 && norm(s.name).startsWith(q)) {
				r.add(s);
			}
		}
		return r;
	}

	Street street(String name) {
		for (Street s : streets) {
			if (s.name.equals(name)) {
				return s;
			}
		}
		return null;
	}

	/** House n lies n * 10 metres along its street. */
	Pt house(Street s, String number) {
		int n = 1;
		try {
			n = Integer.parseInt(number.replaceAll("[^0-9]", ""));
		} catch (NumberFormatException e) {
		}
		return s.at(Math.min(s.length(), n * 10));
	}

	/** The street nearest to p and the house number there, or null far from any (over 300 m). */
	Object[] nearestStreet(Pt p) {
		Street best = null;
		int bestD = 300;
		int along = 0;
		for (Street s : streets) {
			int off = 0;
			for (int i = 1; i < s.nodes.size(); i++) {
				Node a = s.nodes.get(i - 1), b = s.nodes.get(i);
				int d = distToSegment(p, a, b);
				if (d < bestD) {
					bestD = d;
					best = s;
					along = off + (int) Math.round(dist(a, b) * project(p, a, b));
				}
				off += dist(a, b);
			}
		}
		return best == null ? null : new Object[] { best, Math.max(1, along / 10) };
	}

	/* Routing */

	/**
	 * The cheapest path of edges from a to b for a route option (0 fastest, 1 easiest, 2 shortest,
	 * 3 no motorways, 4 prefer motorways, 5 avoid motorways, 7 pedestrian), or null.
	 */
	List<Edge> path(Node a, Node b, int option) {
		Map<Node, Double> cost = new HashMap<>();
		Map<Node, Edge> via = new HashMap<>();
		PriorityQueue<Object[]> queue = new PriorityQueue<>((p, q) -> Double.compare((Double) p[1], (Double) q[1]));
		cost.put(a, 0.0);
		queue.add(new Object[] { a, 0.0 });
		while (!queue.isEmpty()) {
			Object[] e = queue.poll();
			Node n = (Node) e[0];
			double c = (Double) e[1];
			if (c > cost.get(n)) {
				continue;
			}
			if (n == b) {
				break;
			}
			for (Edge edge : n.edges) {
				double w = weight(edge, option, via.get(n));
				if (w < 0) {
					continue;
				}
				Double old = cost.get(edge.to);
				if (old == null || c + w < old) {
					cost.put(edge.to, c + w);
					via.put(edge.to, edge);
					queue.add(new Object[] { edge.to, c + w });
				}
			}
		}
		if (!cost.containsKey(b)) {
			return null;
		}
		List<Edge> r = new ArrayList<>();
		for (Node n = b; n != a; n = via.get(n).from) {
			r.add(0, via.get(n));
		}
		return r;
	}

	private static double weight(Edge e, int option, Edge before) {
		boolean mw = e.street.motorway();
		double time = e.length / (speed(e.street, option) / 3.6);
		switch (option) {
		case 1:
			// easiest: every change of street costs a minute
			return time + ((before != null && before.street != e.street) ? 60 : 0);
		case 2:
			return e.length;
		case 3:
			return mw ? -1 : time;
		case 4:
			return mw ? time * 0.5 : time;
		case 5:
			return mw ? time * 3 : time;
		case 7:
			return mw ? -1 : e.length;
		default:
			return time;
		}
	}

	/** km/h on a street; 5 on foot. */
	static int speed(Street s, int option) {
		return option == 7 ? 5 : s.speed;
	}
}
