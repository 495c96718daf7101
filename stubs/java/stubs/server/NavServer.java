// Stand-in for the navigation server: answers the client's requests (se.pridatra.lp.com.ServerRequest)
// over HTTP (POST) and a plain socket on 127.0.0.1, computed from the request and the data of
// stubs/data/navserver.txt (NavData). Routes are searched over the street network and kept per
// session for the later map, traffic and search requests. Registration and trial always refuse
// (code 70 with a message); the subscription is "not paid".
package stubs.server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpServer;

import stubs.server.NavData.Edge;
import stubs.server.NavData.Node;
import stubs.server.NavData.Pt;
import stubs.server.NavData.Street;
import stubs.server.NavData.Town;

public class NavServer {

	/** A refusal: the client's onEvent gets the code and the text. */
	static class Refusal extends Exception {
		final int code;

		Refusal(int code, String text) {
			super(text);
			this.code = code;
		}
	}

	/** What the server keeps of a client between requests. */
	static class Session {
		int routeId;
		Route route;
		List<long[]> tiles = new ArrayList<>();
		int positionsReported;
	}

	/** A calculated route: its vertices with the metres from the start. */
	static class Route {
		final List<Pt> vertices = new ArrayList<>();
		final List<Integer> offsets = new ArrayList<>();

		int length() {
			return offsets.get(offsets.size() - 1);
		}
	}

	private static final int TILE = 1000; // 0.01 degrees
	private static final String[] DAYS = { "Heute", "Morgen", "\u00dcbermorgen" };

	final NavData data;
	private final HttpServer http;
	private final ServerSocket socket;
	private final Map<String, Session> sessions = new ConcurrentHashMap<>();
	private volatile boolean running = true;
	private final java.util.concurrent.atomic.AtomicInteger routeIds = new java.util.concurrent.atomic.AtomicInteger();
	/** The trip reports uploaded (17), each "fixes Positionen metres m|notes|odometer|route type". */
	public final List<String> tripReports = Collections.synchronizedList(new ArrayList<>());

	public NavServer(int httpPort, int socketPort, String dataFile) throws IOException {
		data = new NavData(Paths.get(dataFile));
		InetAddress lo = InetAddress.getLoopbackAddress();
		http = HttpServer.create(new InetSocketAddress(lo, httpPort), 10);
		http.createContext("/", ex -> {
			byte[] reply = answer(readAll(ex.getRequestBody()));
			ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		socket = new ServerSocket(socketPort, 10, lo);
	}

	/** Positions reported by all clients (request 22). */
	public int positionsReported() {
		int n = 0;
		for (Session s : sessions.values())
			n += s.positionsReported;
		return n;
	}

	public int getHttpPort() {
		return http.getAddress().getPort();
	}

	public int getSocketPort() {
		return socket.getLocalPort();
	}

	public void start() {
		http.start();
		Thread t = new Thread(() -> {
			while (running) {
				try {
					Socket s = socket.accept();
					new Thread(() -> serve(s)).start();
				} catch (IOException e) {
					// closed
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		running = false;
		http.stop(0);
		try {
			socket.close();
		} catch (IOException e) {
		}
	}

	private void serve(Socket s) {
		try (Socket c = s) {
			DataInputStream in = new DataInputStream(c.getInputStream());
			byte[] req = new byte[in.readInt()];
			in.readFully(req);
			byte[] reply = answer(req);
			DataOutputStream out = new DataOutputStream(c.getOutputStream());
			out.writeInt(reply.length);
			out.write(reply);
			out.flush();
		} catch (IOException e) {
			// the client went away
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			b.write(buf, 0, n);
		}
		return b.toByteArray();
	}

	/** Answers one request: status 0 and the reply, or the refusal's code and text. */
	byte[] answer(byte[] request) throws IOException {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(request));
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try {
			if (!"LP1".equals(in.readUTF())) {
				throw new Refusal(70, "Unbekanntes Protokoll.");
			}
			Session session = sessions.computeIfAbsent(in.readUTF(), k -> new Session());
			String account = in.readUTF();
			handle(in.readShort(), in, new DataOutputStream(body), session, account);
			out.writeInt(0);
			out.write(body.toByteArray());
		} catch (Refusal r) {
			out.writeInt(r.code);
			str(out, r.getMessage());
		}
		return b.toByteArray();
	}

	private void handle(int type, DataInputStream in, DataOutputStream out, Session s, String account) throws IOException, Refusal {
		switch (type) {
		case 1:
		case 9:
			addressLookup(in, out);
			break;
		case 2:
		case 7:
			route(in, out, s);
			break;
		case 3:
			maps(in.readShort(), out, s);
			break;
		case 4:
			out.writeUTF(utm(readPt(in)));
			break;
		case 5:
			createSearch(in, out, s);
			break;
		case 8:
			directory(in, out);
			break;
		case 10:
			traffic(in, out, s);
			break;
		case 11:
			intersection(in, out);
			break;
		case 12:
			throw new Refusal(70, "Der Registrierungscode ist ung\u00fcltig.");
		case 13:
			address(out, readPt(in));
			break;
		case 14:
			position(in.readUTF(), in.readUTF(), out);
			break;
		case 15:
			localSearch(in, out, s);
			break;
		case 16:
			out.writeUTF("Ihre Subskription ist nicht bezahlt.\n\nGeben Sie einen Verl\u00e4ngerungscode ein, um sie zu verl\u00e4ngern.");
			out.writeUTF("Subskription: nicht bezahlt");
			out.writeShort(1);
			out.writeByte(1);
			str(out, "Code eingeben");
			for (int i = 0; i < 7; i++) {
				str(out, null);
			}
			break;
		case 19:
			throw new Refusal(70, "Der Code ist ung\u00fcltig. Ihre Subskription ist nicht bezahlt.");
		case 21:
			throw new Refusal(70, "Es kann zur Zeit keine Testversion vergeben werden.");
		case 17: {
			// the recorded fixes (compact GpsPosition: point, time, heading, mode) and the metres along them
			int n = in.readInt();
			int metres = 0;
			Pt last = null;
			for (int i = 0; i < n; i++) {
				Pt p = readPt(in);
				in.readLong();
				in.readShort();
				in.readByte();
				metres += last == null ? 0 : NavData.dist(last, p);
				last = p;
			}
			tripReports.add(n + " Positionen " + metres + " m|" + readStr(in) + "|" + in.readInt() + "|" + in.readByte());
			break;
		}
		case 18:
		case 20:
			break;
		case 22:
			readStr(in);
			s.positionsReported += in.readShort();
			break;
		case 23:
			itemDetails(in, out);
			break;
		case 24: {
			Object[] item = readItem(in);
			String phone = in.readUTF();
			Pt p = (Pt) item[1];
			str(out, null);
			str(out, phone);
			str(out, "Meine Position: " + item[0] + " " + p.x / 100000.0 + "," + p.y / 100000.0);
			out.writeInt(0);
			break;
		}
		case 26: {
			boolean known = account.length() > 0;
			for (int i = 0; i < 3; i++) {
				str(out, null);
			}
			str(out, known ? "Ihr Webportal ist eingerichtet." : "Nicht registriert.");
			str(out, known ? "Anmeldung unter portal.example" : null);
			str(out, known ? account : null);
			str(out, known ? Integer.toString(Math.abs(account.hashCode() % 1000000)) : null);
			break;
		}
		case 27:
			travelPlan(in, out);
			break;
		case 28: {
			int n = in.readShort();
			List<NavData.Incident> found = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				int id = in.readInt();
				for (NavData.Incident inc : data.incidents) {
					if (inc.id == id) {
						found.add(inc);
					}
				}
			}
			out.writeShort(found.size());
			for (NavData.Incident inc : found) {
				out.writeInt(inc.id);
				str(out, inc.text);
				str(out, inc.source);
				out.writeBoolean(true);
			}
			break;
		}
		case 29:
			mapArea(in, out);
			break;
		case 31:
			weather(in, out);
			break;
		default:
			throw new Refusal(51, "Diese Funktion ist nicht verf\u00fcgbar.");
		}
	}

	/* Wire format, as the client's StreamHelper, Address and MapItem */

	static void str(DataOutputStream out, String s) throws IOException {
		out.writeBoolean(s != null);
		if (s != null) {
			out.writeUTF(s);
		}
	}

	static String readStr(DataInputStream in) throws IOException {
		return in.readBoolean() ? in.readUTF() : null;
	}

	static Pt readPt(DataInputStream in) throws IOException {
		return new Pt(in.readInt(), in.readInt());
	}

	/** Address: country code, country, query, street, number, city, place name, district, postal code, municipality. */
	static void address(DataOutputStream out, String street, String number, String postal, Town town, String query) throws IOException {
		str(out, town == null ? null : town.country);
		str(out, town == null ? null : "\u00d6sterreich");
		str(out, query);
		str(out, street);
		str(out, number);
		str(out, town == null ? null : town.name);
		str(out, null);
		out.writeUTF("");
		out.writeUTF(postal == null ? "" : postal);
		out.writeUTF(town == null ? "" : town.name);
	}

	private void address(DataOutputStream out, Pt p) throws IOException {
		Object[] s = data.nearestStreet(p);
		Town t = data.nearestTown(p);
		if (s == null) {
			address(out, null, null, t.postal, t, null);
		} else {
			Street st = (Street) s[0];
			address(out, st.name, s[1].toString(), st.postal, t, null);
		}
	}

	static Object[] readAddress(DataInputStream in) throws IOException {
		Object[] a = new Object[10];
		for (int i = 0; i < 7; i++) {
			a[i] = readStr(in);
		}
		for (int i = 7; i < 10; i++) {
			a[i] = in.readUTF();
		}
		return a;
	}

	/** A MapItem as the client reads it (remote id 0). */
	static void item(DataOutputStream out, String name, String phone, Pt p) throws IOException {
		out.writeInt(0);
		str(out, name);
		out.writeByte(0);
		str(out, phone);
		str(out, null);
		out.writeInt(0);
		str(out, null);
		out.writeByte(-1);
	}

	/** The end of an item: its address and coordinate. */
	static void itemEnd(DataOutputStream out, boolean hasAddress, Pt p) throws IOException {
		if (!hasAddress) {
			out.writeBoolean(false);
		}
		out.writeInt(p.x);
		out.writeInt(p.y);
	}

	/** Reads a MapItem as the client writes it: {name, coordinate}. */
	static Object[] readItem(DataInputStream in) throws IOException {
		if (in.readInt() != 0) {
			in.readInt();
			in.readBoolean();
			in.readBoolean();
		}
		String name = readStr(in);
		in.readByte();
		readStr(in);
		readStr(in);
		in.readInt();
		readStr(in);
		int parts = in.readByte();
		for (int i = 0; i < parts; i++) {
			in.readUTF();
		}
		if (in.readBoolean()) {
			readAddress(in);
		}
		return new Object[] { name, new Pt(in.readInt(), in.readInt()) };
	}

	private void addressItem(DataOutputStream out, String name, Street st, String number, Town t, Pt p, String query) throws IOException {
		out.writeBoolean(false); // not a fuel station
		item(out, name, null, p);
		out.writeBoolean(true);
		address(out, st == null ? null : st.name, number, st == null ? t.postal : st.postal, t, query);
		itemEnd(out, true, p);
	}

	static void listHeader(DataOutputStream out, int status, int type, String message, String title, String subtitle) throws IOException {
		out.writeByte(status);
		out.writeByte(type);
		str(out, message);
		str(out, title);
		str(out, subtitle);
	}

	/** "##myCurrentLocation,lat,lon" (degrees or 1e-5 degrees) gives the point, else null. */
	static Pt myLocation(String q) {
		if (q == null || !q.startsWith("##myCurrentLocation,")) {
			return null;
		}
		String[] f = q.substring(20).split(",");
		if (f[0].contains(".")) {
			return new Pt(NavData.deg(f[0]), NavData.deg(f[1]));
		}
		return new Pt(Integer.parseInt(f[0].trim()), Integer.parseInt(f[1].trim()));
	}

	private Town townOf(String query) {
		Pt p = myLocation(query);
		return p != null ? data.nearestTown(p) : data.town(query);
	}

	/** Streets of the network that belong to the town. */
	private List<Street> streetsIn(Town t, String query) {
		List<Street> r = new ArrayList<>();
		for (Street s : data.findStreets(query)) {
			if (data.nearestTown(s.nodes.get(0)) == t) {
				r.add(s);
			}
		}
		return r;
	}

	/* Handlers */

	private void addressLookup(DataInputStream in, DataOutputStream out) throws IOException {
		Object[] a = readAddress(in);
		boolean single = in.readBoolean();
		if (in.readBoolean()) {
			readPt(in);
		}
		String query = (String) a[2];
		Town t = townOf(query);
		String text = a[3] == null ? "" : ((String) a[3]).trim();
		Matcher m = Pattern.compile("^(.*?)\\s*(\\d+\\w?)?$").matcher(text);
		m.matches();
		String streetName = m.group(1);
		String number = m.group(2);
		if (t == null) {
			listHeader(out, 0, 3, "Der Ort wurde nicht gefunden.", query, null);
			out.writeShort(0);
			return;
		}
		if (streetName.length() == 0) {
			listHeader(out, 0, 3, null, t.name, null);
			out.writeShort(1);
			addressItem(out, t.name, null, null, t, t, t.name);
			return;
		}
		List<Street> found = streetsIn(t, streetName);
		if (found.size() > 8) {
			listHeader(out, 1, 3, null, t.name, null);
			out.writeShort(0);
			return;
		}
		if (single && found.size() > 1) {
			found = found.subList(0, 1);
		}
		listHeader(out, 0, 3, found.isEmpty() ? "Die Stra\u00dfe wurde nicht gefunden." : null, text, t.name);
		out.writeShort(found.size());
		for (Street st : found) {
			Pt p = number == null ? st.at(st.length() / 2) : data.house(st, number);
			addressItem(out, number == null ? st.name : st.name + " " + number, st, number, t, p, t.name);
		}
	}

	private void intersection(DataInputStream in, DataOutputStream out) throws IOException {
		readStr(in);
		String city = readStr(in);
		String street = readStr(in);
		String crossing = readStr(in);
		Town t = townOf(city);
		List<String> names = new ArrayList<>();
		List<Object[]> found = new ArrayList<>();
		if (t != null) {
			for (Street a : streetsIn(t, street)) {
				for (Street b : crossing == null || crossing.length() == 0 ? data.streets : streetsIn(t, crossing)) {
					if (a == b) {
						continue;
					}
					for (Node n : a.nodes) {
						if (b.nodes.contains(n) && !names.contains(a.name + " / " + b.name)) {
							names.add(a.name + " / " + b.name);
							found.add(new Object[] { a, n });
						}
					}
				}
			}
		}
		listHeader(out, 0, 3, found.isEmpty() ? "Keine Kreuzung gefunden." : null, street, t == null ? null : t.name);
		out.writeShort(found.size());
		for (int i = 0; i < found.size(); i++) {
			addressItem(out, names.get(i), (Street) found.get(i)[0], null, t, (Node) found.get(i)[1], t.name);
		}
	}

	/** "N 48 12.480", "N 48 12 28.8", "48.208" or "-16.372"; S and W (or a minus) are negative. */
	static int parseCoordinate(String s, String neg) throws Refusal {
		String t = s.trim().toUpperCase();
		int sign = 1;
		if (t.length() > 0 && "NSEWO".indexOf(t.charAt(0)) >= 0) {
			sign = neg.indexOf(t.charAt(0)) >= 0 ? -1 : 1;
			t = t.substring(1).trim();
		}
		try {
			String[] f = t.replace(',', '.').replace("\u00b0", " ").replace("'", " ").trim().split("\\s+");
			double v = Double.parseDouble(f[0]);
			if (f.length > 1) {
				v += Double.parseDouble(f[1]) / 60;
			}
			if (f.length > 2) {
				v += Double.parseDouble(f[2]) / 3600;
			}
			return (int) Math.round(sign * v * 100000);
		} catch (RuntimeException e) {
			throw new Refusal(70, "Die Position ist nicht in einem bekannten Format angegeben.");
		}
	}

	private void position(String lon, String lat, DataOutputStream out) throws IOException, Refusal {
		int y = parseCoordinate(lon, "W");
		int x = parseCoordinate(lat, "S");
		if (Math.abs(x) > 9000000 || Math.abs(y) > 18000000) {
			throw new Refusal(70, "Die Position liegt au\u00dferhalb des g\u00fcltigen Bereichs.");
		}
		out.writeInt(x);
		out.writeInt(y);
	}

	/** UTM coordinate of a point (WGS84), e.g. "UTM 33U 601800 5340600". */
	static String utm(Pt p) {
		double lat = Math.toRadians(p.x / 100000.0), lon = p.y / 100000.0;
		// The zone is taken from the longitude alone, so the UTM grid's wider zone 32 north of 56°
		// N and its zones 31, 33, 35 and 37 between 72° and 84° N are not applied here.
		int zone = (int) Math.floor((lon + 180) / 6) + 1;
		double lon0 = Math.toRadians((zone - 1) * 6 - 180 + 3);
		double a = 6378137, f = 1 / 298.257223563, e2 = f * (2 - f), k0 = 0.9996;
		double n = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
		double t = Math.tan(lat) * Math.tan(lat), c = e2 / (1 - e2) * Math.cos(lat) * Math.cos(lat);
		double aa = Math.cos(lat) * (Math.toRadians(lon) - lon0);
		double m = a * ((1 - e2 / 4 - 3 * e2 * e2 / 64) * lat - (3 * e2 / 8 + 3 * e2 * e2 / 32) * Math.sin(2 * lat)
				+ (15 * e2 * e2 / 256) * Math.sin(4 * lat));
		double east = k0 * n * (aa + (1 - t + c) * aa * aa * aa / 6) + 500000;
		double north = k0 * (m + n * Math.tan(lat) * (aa * aa / 2 + (5 - t + 9 * c) * aa * aa * aa * aa / 24));
		if (lat < 0) {
			north += 10000000;
		}
		char band = "CDEFGHJKLMNPQRSTUVWXX".charAt((int) Math.floor((p.x / 100000.0 + 80) / 8));
		return "UTM " + zone + band + " " + Math.round(east) + " " + Math.round(north);
	}

	/* Routes */

	/** The route over the network from p through the stops; null if a stop cannot be reached. */
	Object[] findRoute(Pt from, List<Pt> stops, int option) {
		List<Pt> pts = new ArrayList<>();
		List<Street> roads = new ArrayList<>();
		List<Integer> stopAt = new ArrayList<>();
		Node cur = data.nearestNode(from);
		if (NavData.dist(from, cur) > 20000) {
			return null; // off the street network
		}
		if (NavData.dist(from, cur) > 5) {
			pts.add(from);
			roads.add(cur.edges.isEmpty() ? null : cur.edges.get(0).street);
		}
		pts.add(cur);
		for (Pt stop : stops) {
			Node target = data.nearestNode(stop);
			if (NavData.dist(stop, target) > 20000) {
				return null;
			}
			List<Edge> path = data.path(cur, target, option);
			if (path == null) {
				return null;
			}
			for (Edge e : path) {
				roads.add(e.street);
				pts.add(e.to);
			}
			stopAt.add(pts.size() - 1);
			cur = target;
		}
		roads.add(roads.isEmpty() ? (cur.edges.isEmpty() ? null : cur.edges.get(0).street) : roads.get(roads.size() - 1));
		return new Object[] { pts, roads, stopAt };
	}

	static String roadName(Street s) {
		return s == null ? "" : s.name;
	}

	@SuppressWarnings("unchecked")
	private void route(DataInputStream in, DataOutputStream out, Session s) throws IOException, Refusal {
		Pt src = readPt(in);
		in.readShort();
		int option = in.readByte();
		int n = in.readShort();
		List<Pt> stops = new ArrayList<>();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < n; i++) {
			Object[] item = readItem(in);
			names.add((String) item[0]);
			stops.add((Pt) item[1]);
		}
		int oldCount = in.readShort();
		int oldDelta = in.readShort();
		Object[] found = n == 0 ? null : findRoute(src, stops, option);
		if (found == null) {
			throw new Refusal(70, "Es wurde keine Route gefunden.");
		}
		List<Pt> pts = (List<Pt>) found[0];
		List<Street> roads = (List<Street>) found[1];
		List<Integer> stopAt = (List<Integer>) found[2];
		Route route = new Route();
		int[] offsets = new int[pts.size()];
		int[] times = new int[pts.size()];
		for (int i = 1; i < pts.size(); i++) {
			int d = NavData.dist(pts.get(i - 1), pts.get(i));
			offsets[i] = offsets[i - 1] + d;
			Street road = roads.get(i - 1);
			times[i] = times[i - 1] + (int) Math.round(d * 3.6 / (road == null ? 30 : NavData.speed(road, option)));
		}
		for (int i = 0; i < pts.size(); i++) {
			route.vertices.add(pts.get(i));
			route.offsets.add(offsets[i]);
		}
		// junctions: the start, the destination, and nodes where streets meet or the street changes
		List<Integer> junctions = new ArrayList<>();
		for (int i = 0; i < pts.size(); i++) {
			Pt p = pts.get(i);
			boolean node = p instanceof Node && ((Node) p).edges.size() > 2;
			if (i == 0 || i == pts.size() - 1 || node || roads.get(i - 1) != roads.get(i)) {
				junctions.add(i);
			}
		}
		s.routeId = routeIds.incrementAndGet();
		s.route = route;
		out.writeInt(s.routeId);
		out.writeByte(option);
		out.writeInt(offsets[pts.size() - 1]);
		out.writeInt(times[pts.size() - 1]);
		for (Pt stop : stops) {
			address(out, stop);
		}
		out.writeInt(pts.size());
		for (int i = 0; i < pts.size(); i++) {
			Pt p = pts.get(i);
			int j = junctions.indexOf(i);
			int stop = stopAt.indexOf(i);
			int kind = j >= 0 ? 2 : (stop >= 0 ? 1 : 0);
			out.writeByte(kind);
			out.writeInt(p.x);
			out.writeInt(p.y);
			out.writeInt(offsets[i]);
			if (kind == 0) {
				continue;
			}
			Street road = roads.get(i);
			out.writeInt(times[i]);
			out.writeShort(road == null ? 30 : NavData.speed(road, option));
			str(out, roadName(road));
			NavData.Incident warning = null;
			for (NavData.Incident inc : data.incidents) {
				if (road != null && inc.street.equals(road.name)) {
					warning = inc;
				}
			}
			if (warning == null) {
				out.writeByte(0);
			} else {
				out.writeByte(1);
				out.writeUTF(warning.text);
				str(out, warning.street);
				out.writeInt(500);
			}
			out.writeShort(stop);
			if (kind == 2) {
				int type = 0, angle = 0;
				if (i == pts.size() - 1) {
					type = 44;
				} else if (i > 0) {
					angle = ((NavData.bearing(p, pts.get(i + 1)) - NavData.bearing(pts.get(i - 1), p) + 540) % 360) - 180;
					Street before = roads.get(i - 1);
					type = turnType(angle, before != null && before.motorway(), road != null && road.motorway());
				}
				out.writeByte(type);
				out.writeShort(angle);
				out.writeByte(angle > 0 ? 2 : 1);
				out.writeByte(0);
				out.writeByte(0);
				out.writeShort(0);
				int next = j + 1 < junctions.size() ? junctions.get(j + 1) : i;
				out.writeInt(offsets[next] - offsets[i]);
				str(out, instruction(type, angle, i == 0, roadName(road), names.get(names.size() - 1)));
			}
		}
		List<long[]> old = s.tiles;
		s.tiles = tilesAlong(route);
		// A reroute keeps the tiles the old route ends with, as far as the client holds them
		// (its last oldCount tiles, of which the last oldDelta are not loaded yet).
		int kept = 0;
		while (kept < oldCount && kept < old.size() && kept < s.tiles.size() - 1
				&& Arrays.equals(old.get(old.size() - 1 - kept), s.tiles.get(s.tiles.size() - 1 - kept))) {
			kept++;
		}
		if (kept <= oldDelta) {
			kept = 0;
		}
		writeTiles(out, s.tiles, 0, Math.min(10, s.tiles.size() - kept), kept, kept == 0 ? 0 : oldDelta);
		// the route messages the client offers in its Extras menu: the streets and the figures
		List<String> streets = new ArrayList<>();
		for (Street road : roads) {
			if (road != null && !streets.contains(road.name)) {
				streets.add(road.name);
			}
		}
		out.writeShort(1);
		out.writeUTF("Routeninfo");
		out.writeUTF(km(offsets[pts.size() - 1]) + ", " + (times[pts.size() - 1] + 59) / 60 + " Min. \u00fcber "
				+ String.join(", ", streets) + ".");
	}

	/** 0 straight on, 4 turn, 8 bear, 12 onto a motorway, 20 off it, 28 U-turn. */
	static int turnType(int angle, boolean fromMotorway, boolean toMotorway) {
		int a = Math.abs(angle);
		if (!fromMotorway && toMotorway) {
			return 12;
		}
		if (fromMotorway && !toMotorway) {
			return 20;
		}
		return a < 20 ? 0 : a < 45 ? 8 : a < 150 ? 4 : 28;
	}

	static String instruction(int type, int angle, boolean start, String road, String dest) {
		String side = angle > 0 ? "Rechts" : "Links";
		if (start) {
			return "Losfahren auf " + road;
		}
		switch (type) {
		case 4:
			return side + " abbiegen in " + road;
		case 8:
			return side + " halten auf " + road;
		case 12:
			return "Auffahren auf " + road;
		case 20:
			return "Abfahren auf " + road;
		case 28:
			return "Wenden auf " + road;
		case 44:
			return "Ziel erreicht: " + dest;
		default:
			return "Weiter auf " + road;
		}
	}

	/** The tiles the route passes, in route order, as {x, y} tile numbers. */
	static List<long[]> tilesAlong(Route r) {
		LinkedHashSet<String> keys = new LinkedHashSet<>();
		List<long[]> tiles = new ArrayList<>();
		for (int i = 0; i < r.vertices.size(); i++) {
			Pt a = r.vertices.get(i), b = r.vertices.get(Math.min(i + 1, r.vertices.size() - 1));
			int steps = Math.max(1, NavData.dist(a, b) / 100);
			for (int k = 0; k <= steps; k++) {
				Pt p = NavData.lerp(a, b, k / (double) steps);
				long tx = Math.floorDiv(p.x, TILE), ty = Math.floorDiv(p.y, TILE);
				if (keys.add(tx + "," + ty)) {
					tiles.add(new long[] { tx, ty });
				}
			}
		}
		return tiles;
	}

	/** Up to 10 tiles of the route from first: first, count, kept, not loaded, n, tiles. */
	private void writeTiles(DataOutputStream out, Session s, int first) throws IOException {
		writeTiles(out, s.tiles, first, 10, 0, 0);
	}

	private void writeTiles(DataOutputStream out, List<long[]> tiles, int first, int max, int kept, int notLoaded) throws IOException {
		int n = Math.max(0, Math.min(max, tiles.size() - first));
		out.writeShort(first);
		out.writeShort(tiles.size());
		out.writeShort(kept);
		out.writeShort(notLoaded);
		out.writeShort(n);
		for (int i = first; i < first + n; i++) {
			long[] t = tiles.get(i);
			int minX = (int) t[0] * TILE, minY = (int) t[1] * TILE, maxX = minX + TILE, maxY = minY + TILE;
			out.writeInt(minX);
			out.writeInt(minY);
			out.writeInt(maxX);
			out.writeInt(maxY);
			List<Object[]> lines = new ArrayList<>();
			for (Street st : data.streets) {
				for (int k = 1; k < st.nodes.size(); k++) {
					Node a = st.nodes.get(k - 1), b = st.nodes.get(k);
					if (Math.max(a.x, b.x) >= minX && Math.min(a.x, b.x) <= maxX && Math.max(a.y, b.y) >= minY && Math.min(a.y, b.y) <= maxY) {
						lines.add(new Object[] { st.name, a, b });
					}
				}
			}
			out.writeShort(lines.size());
			for (Object[] l : lines) {
				out.writeUTF((String) l[0]);
				out.writeShort(2);
				for (int k = 1; k < 3; k++) {
					out.writeInt(((Pt) l[k]).x);
					out.writeInt(((Pt) l[k]).y);
				}
			}
		}
	}

	/** The tiles of an area (at most 64) and, unless layers is 0, the incidents in it. */
	private void mapArea(DataInputStream in, DataOutputStream out) throws IOException, Refusal {
		int minX = in.readInt(), minY = in.readInt(), maxX = in.readInt(), maxY = in.readInt();
		int layers = in.readInt();
		List<long[]> tiles = new ArrayList<>();
		for (long tx = Math.floorDiv(minX, TILE); tx <= Math.floorDiv(maxX, TILE); tx++) {
			for (long ty = Math.floorDiv(minY, TILE); ty <= Math.floorDiv(maxY, TILE); ty++) {
				tiles.add(new long[] { tx, ty });
			}
		}
		if (tiles.size() > 64) {
			throw new Refusal(70, "Der Kartenausschnitt ist zu gro\u00df.");
		}
		writeTiles(out, tiles, 0, 64, 0, 0);
		List<NavData.Incident> found = new ArrayList<>();
		for (NavData.Incident inc : data.incidents) {
			if (layers != 0 && inc.x >= minX && inc.x <= maxX && inc.y >= minY && inc.y <= maxY) {
				found.add(inc);
			}
		}
		listHeader(out, 0, 3, null, found.size() + " Verkehrsmeldungen", null);
		out.writeShort(found.size());
		for (NavData.Incident inc : found) {
			out.writeBoolean(false);
			item(out, inc.street + ": " + inc.text, null, inc);
			itemEnd(out, false, inc);
		}
	}

	private void maps(int first, DataOutputStream out, Session s) throws IOException, Refusal {
		if (s.route == null) {
			throw new Refusal(70, "Es ist keine Route berechnet.");
		}
		writeTiles(out, s, first);
	}

	/** The metres along the route of the point of the route nearest to p, and that distance. */
	static int[] alongRoute(Route r, Pt p, int fromVertex) {
		int best = Integer.MAX_VALUE, at = 0;
		for (int i = Math.max(0, fromVertex - 1); i + 1 < r.vertices.size(); i++) {
			Pt a = r.vertices.get(i), b = r.vertices.get(i + 1);
			int d = NavData.distToSegment(p, a, b);
			if (d < best) {
				best = d;
				at = r.offsets.get(i) + (int) Math.round(NavData.dist(a, b) * NavData.project(p, a, b));
			}
		}
		return new int[] { at, best };
	}

	private void localSearch(DataInputStream in, DataOutputStream out, Session s) throws IOException, Refusal {
		int type = in.readShort();
		in.readByte();
		int segment = in.readInt();
		Pt pos = in.readBoolean() ? readPt(in) : null;
		if (pos != null) {
			in.readShort();
		}
		if (type == 1000) {
			if (pos == null) {
				throw new Refusal(70, "Keine Position.");
			}
			List<NavData.Camera> near = new ArrayList<>();
			for (NavData.Camera c : data.cameras) {
				if (NavData.dist(pos, c) <= 5000) {
					near.add(c);
				}
			}
			out.writeBoolean(true);
			out.writeInt(pos.x);
			out.writeInt(pos.y);
			out.writeInt(5000);
			out.writeShort(near.size());
			for (NavData.Camera c : near) {
				out.writeInt(c.x);
				out.writeInt(c.y);
				out.writeShort(c.limit);
			}
			out.writeInt(600);
			return;
		}
		if (type != 5100 && type != 5200) {
			throw new Refusal(51, "Diese Suche ist f\u00fcr Fu\u00dfg\u00e4nger nicht verf\u00fcgbar.");
		}
		if (s.route == null) {
			throw new Refusal(70, "Es ist keine Route berechnet.");
		}
		int from = s.route.offsets.get(Math.max(0, Math.min(segment, s.route.offsets.size() - 1) - 1));
		int covered = Math.min(s.route.length(), from + 20000);
		List<Object[]> hits = new ArrayList<>();
		for (NavData.Poi p : data.pois) {
			boolean wanted = p.category / 100 == (type == 5100 ? 1 : 2);
			int[] a = alongRoute(s.route, p, segment);
			if (wanted && a[1] <= 300 && a[0] >= from && a[0] <= covered) {
				hits.add(new Object[] { p, a[0] });
			}
		}
		hits.sort((x, y) -> (Integer) x[1] - (Integer) y[1]);
		out.writeBoolean(false);
		out.writeInt(covered);
		out.writeShort(hits.size());
		for (Object[] h : hits) {
			searchResult(out, (NavData.Poi) h[0], km((Integer) h[1] - from) + " entlang der Route");
		}
		out.writeInt(600);
	}

	static String category(int c) {
		switch (c / 100) {
		case 1:
			return "Tankstelle";
		case 2:
			return c == 202 ? "Caf\u00e9" : "Restaurant";
		case 3:
			return c == 302 ? "Camping" : "Hotel";
		case 4:
			return "Parken";
		default:
			return "Werkstatt";
		}
	}

	static String km(int m) {
		return m < 1000 ? m + " m" : (m / 1000) + "," + (m % 1000) / 100 + " km";
	}

	/** A SearchResult: the MapItem with its address, then the subtitle. */
	private void searchResult(DataOutputStream out, NavData.Poi p, String where) throws IOException {
		item(out, p.name, p.phone, p);
		out.writeBoolean(true);
		Street st = data.street(p.street);
		address(out, p.street, p.number, st == null ? data.nearestTown(p).postal : st.postal, data.nearestTown(p), null);
		itemEnd(out, true, p);
		str(out, category(p.category) + ", " + where);
	}

	private void createSearch(DataInputStream in, DataOutputStream out, Session s) throws IOException, Refusal {
		int category = in.readInt();
		String query = readStr(in);
		int mode = in.readByte();
		Pt center = in.readBoolean() ? readPt(in) : null;
		in.readInt();
		String target = readStr(in);
		readStr(in);
		in.readShort();
		if (mode == 2 && s.route == null) {
			throw new Refusal(70, "Es ist keine Route berechnet.");
		}
		if (mode != 2 && center == null) {
			throw new Refusal(70, "Keine Position.");
		}
		String q = NavData.norm(query);
		List<Object[]> hits = new ArrayList<>();
		for (NavData.Poi p : data.pois) {
			boolean cat = category == 0 || p.category == category || (category % 100 == 0 && p.category / 100 == category / 100);
			if (!cat || (q.length() > 0 && !NavData.norm(p.name).contains(q))) {
				continue;
			}
			if (mode == 2) {
				int[] a = alongRoute(s.route, p, 0);
				if (a[1] <= 300) {
					hits.add(new Object[] { p, a[0] });
				}
			} else if (NavData.dist(center, p) <= 10000) {
				hits.add(new Object[] { p, NavData.dist(center, p) });
			}
		}
		hits.sort((x, y) -> (Integer) x[1] - (Integer) y[1]);
		String where = mode == 2 ? "#destName" : (target == null ? "hier" : target);
		listHeader(out, 0, 7, hits.isEmpty() ? "Keine Treffer in der N\u00e4he von " + where + "." : null, "In der N\u00e4he", where);
		out.writeShort(hits.size());
		for (Object[] h : hits) {
			searchResult(out, (NavData.Poi) h[0], km((Integer) h[1]) + (mode == 2 ? " ab Start" : " entfernt"));
		}
	}

	private void directory(DataInputStream in, DataOutputStream out) throws IOException {
		readStr(in);
		String name = NavData.norm(readStr(in)).replace("*", "");
		String place = readStr(in);
		int kind = in.readByte();
		in.readShort();
		String reference = readStr(in);
		int page = Math.max(1, in.readShort());
		if (reference != null) {
			place = reference;
		}
		Pt near = myLocation(place);
		String town = near == null && place != null ? NavData.norm(place).replace("*", "") : "";
		List<NavData.Entry> hits = new ArrayList<>();
		LinkedHashSet<String> towns = new LinkedHashSet<>();
		for (NavData.Entry e : data.entries) {
			Town t = data.town(e.town);
			boolean at = near != null ? t != null && NavData.dist(near, t) < 20000 : NavData.norm(e.town).startsWith(town);
			if (e.kind == kind && NavData.norm(e.name).contains(name) && at) {
				hits.add(e);
				towns.add(e.town);
			}
		}
		boolean stages = town.length() == 0 && near == null && towns.size() > 1;
		int pages = stages ? 1 : Math.max(1, (hits.size() + 4) / 5);
		page = Math.min(page, pages);
		listHeader(out, 0, kind, stages ? "Bitte w\u00e4hlen Sie einen Ort." : null, kind == 0 ? "Personen" : "Firmen", null);
		out.writeShort(page);
		out.writeShort(pages);
		out.writeBoolean(!stages);
		if (stages) {
			out.writeShort(towns.size());
			for (String t : towns) {
				out.writeUTF(t);
				out.writeUTF(t);
			}
			out.writeShort(0);
			return;
		}
		out.writeShort(0);
		List<NavData.Entry> shown = hits.subList((page - 1) * 5, Math.min(hits.size(), page * 5));
		out.writeShort(shown.size());
		for (NavData.Entry e : shown) {
			Town t = data.town(e.town);
			Street st = data.street(e.street);
			Pt p = st != null && data.nearestTown(st.nodes.get(0)) == t ? data.house(st, e.number) : t;
			out.writeBoolean(false);
			item(out, e.name, e.phone, p);
			out.writeBoolean(true);
			address(out, e.street, e.number, e.postal, t, null);
			itemEnd(out, true, p);
		}
	}

	private void traffic(DataInputStream in, DataOutputStream out, Session s) throws IOException, Refusal {
		int start = in.readInt();
		int range = in.readInt();
		int[] area = null;
		if (in.readBoolean()) {
			area = new int[] { in.readInt(), in.readInt(), in.readInt(), in.readInt() };
		}
		in.readShort();
		int routeId = in.readInt();
		if (s.route == null || routeId != s.routeId) {
			throw new Refusal(70, "Es ist keine Route berechnet.");
		}
		int from = s.route.offsets.get(Math.max(0, Math.min(start, s.route.offsets.size() - 1) - 1));
		List<Object[]> hits = new ArrayList<>();
		for (NavData.Incident inc : data.incidents) {
			int[] a = alongRoute(s.route, inc, start);
			boolean inArea = area == null || (inc.x >= area[0] && inc.y >= area[1] && inc.x <= area[2] && inc.y <= area[3]);
			if (a[1] <= 150 && a[0] >= from && a[0] - from <= range && inArea) {
				hits.add(new Object[] { inc, a[0] });
			}
		}
		str(out, "Verkehrsinformation");
		out.writeInt(300);
		out.writeShort(hits.size());
		for (Object[] h : hits) {
			NavData.Incident inc = (NavData.Incident) h[0];
			out.writeInt(inc.id);
			out.writeUTF(inc.street);
			str(out, null);
			str(out, null);
			out.writeInt((Integer) h[1]);
			out.writeInt(-1);
			out.writeShort(1);
			out.writeInt(inc.x);
			out.writeInt(inc.y);
			out.writeLong(System.currentTimeMillis() + inc.hours * 3600000L);
		}
	}

	@SuppressWarnings("unchecked")
	private void itemDetails(DataInputStream in, DataOutputStream out) throws IOException {
		Object[] item = readItem(in);
		Pt p = (Pt) item[1];
		Pt from = in.readBoolean() ? readPt(in) : null;
		boolean needAddress = in.readBoolean();
		out.writeBoolean(needAddress);
		if (needAddress) {
			address(out, p);
		}
		Object[] r = from == null ? null : findRoute(from, Collections.singletonList(p), 0);
		if (r == null) {
			for (int i = 0; i < 4; i++) {
				str(out, null);
			}
			return;
		}
		List<Pt> pts = (List<Pt>) r[0];
		List<Street> roads = (List<Street>) r[1];
		int length = 0, time = 0;
		Street main = null;
		int mainLength = -1;
		for (int i = 1; i < pts.size(); i++) {
			int d = NavData.dist(pts.get(i - 1), pts.get(i));
			Street road = roads.get(i - 1);
			length += d;
			time += (int) Math.round(d * 3.6 / (road == null ? 30 : road.speed));
			if (road != null && d > mainLength) {
				main = road;
				mainLength = d;
			}
		}
		str(out, km(length));
		str(out, "Luftlinie " + km(NavData.dist(from, p)));
		str(out, Math.max(1, (time + 30) / 60) + " Min.");
		str(out, main == null ? null : "\u00fcber " + main.name);
	}

	@SuppressWarnings("unchecked")
	private void travelPlan(DataInputStream in, DataOutputStream out) throws IOException {
		Pt pos = readPt(in);
		in.readInt();
		int hash = in.readInt();
		int n = in.readShort();
		out.writeInt(hash);
		out.writeShort(n);
		Pt from = pos;
		int dist = 0, time = 0;
		for (int i = 0; i < n; i++) {
			Pt stop = (Pt) readItem(in)[1];
			Object[] r = findRoute(from, Collections.singletonList(stop), 0);
			if (r == null) {
				dist += NavData.dist(from, stop);
				time += NavData.dist(from, stop) * 36 / 300;
			} else {
				List<Pt> pts = (List<Pt>) r[0];
				List<Street> roads = (List<Street>) r[1];
				for (int k = 1; k < pts.size(); k++) {
					int d = NavData.dist(pts.get(k - 1), pts.get(k));
					dist += d;
					time += (int) Math.round(d * 3.6 / (roads.get(k - 1) == null ? 30 : roads.get(k - 1).speed));
				}
			}
			out.writeInt(dist);
			out.writeInt(time);
			address(out, stop);
			from = stop;
		}
	}

	private void weather(DataInputStream in, DataOutputStream out) throws IOException, Refusal {
		Pt p = readPt(in);
		int days = in.readByte();
		in.readBoolean();
		Town best = null;
		for (Town t : data.towns) {
			if (data.weather.containsKey(t.name) && (best == null || NavData.dist(p, t) < NavData.dist(p, best))) {
				best = t;
			}
		}
		if (best == null || NavData.dist(p, best) > 100000) {
			throw new Refusal(70, "F\u00fcr diesen Ort gibt es keinen Wetterbericht.");
		}
		String[] w = data.weather.get(best.name);
		str(out, null);
		// the forecast's position is the point asked for, which the client compares with its item
		out.writeInt(p.x);
		out.writeInt(p.y);
		int n = Math.min(days, w.length / 3);
		out.writeShort(n);
		for (int i = 0; i < n; i++) {
			out.writeUTF(DAYS[i] + " in " + best.name);
			out.writeUTF(w[i * 3]);
			out.writeShort(Integer.parseInt(w[i * 3 + 1]));
			out.writeShort(Integer.parseInt(w[i * 3 + 2]));
		}
	}

	/** Starts the server: NavServer [httpPort [socketPort [dataFile]]] (0 picks a free port). */
	public static void main(String[] args) throws Exception {
		int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		int socketPort = args.length > 1 ? Integer.parseInt(args[1]) : 8081;
		String file = args.length > 2 ? args[2] : "stubs/data/navserver.txt";
		NavServer s = new NavServer(httpPort, socketPort, file);
		s.start();
		System.out.println("NavServer: http://127.0.0.1:" + s.getHttpPort() + "/lp socket://127.0.0.1:" + s.getSocketPort());
	}
}
