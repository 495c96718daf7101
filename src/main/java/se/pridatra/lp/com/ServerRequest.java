package se.pridatra.lp.com;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.ItemDetailScreen;
import se.pridatra.lp.gui.MenuItems;
import se.pridatra.lp.localsearch.LocalSearchRequest;
import se.pridatra.lp.localsearch.SearchResult;
import se.pridatra.lp.map.MapTile;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Account;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.FuelStation;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.ListAction;
import se.pridatra.lp.util.MapFilter;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.util.RouteMessage;
import se.pridatra.lp.util.SearchRequest;
import se.pridatra.lp.util.StreamHelper;

/**
 * A request to the navigation server. Each runs on its own thread, over HTTP (Settings.protocol
 * 0) or a socket (1), to the primary or the alternate server (Settings.useAltServer), whose
 * addresses are the application properties LP-Server-Http, LP-Server-Http-Alt, LP-Server-Socket
 * and LP-Server-Socket-Alt. The reply goes to the handler's onResult(type, data), a failure to
 * onEvent(type, code, data): 1000 no connection, 1002 transfer failed, 1003 cancelled, or the
 * server's code (70 with its message as data, 51 not available).
 */
public class ServerRequest implements Runnable {

	/** Bytes of the stored items counted while StreamHelper.countBytes is set. */
	public static int storageSize = 0;
	private static String session = null;

	/** The type of the running request, 0 once it has finished. */
	public int state;
	private final int type;
	private final CommandHandler handler;
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();
	private final DataOutputStream out = new DataOutputStream(body);
	private boolean protocolSocket = Settings.protocol == 1;
	private boolean alternate = Settings.useAltServer;
	private volatile boolean cancelled = false;
	private volatile boolean progressShown = false;
	private Connection connection;
	/** What the reply fills or refers to. */
	private Object context;
	private Object routeTiles;

	private ServerRequest(int type, CommandHandler handler) throws IOException {
		this.type = type;
		this.handler = handler;
		if (session == null) {
			session = Long.toString(System.currentTimeMillis(), 36) + Integer.toString(new Random().nextInt() & 0xffff, 36);
		}
		out.writeUTF("LP1");
		out.writeUTF(session);
		String account = Account.getId();
		out.writeUTF(account == null ? "" : account);
		out.writeShort(type);
	}

	private static ServerRequest create(int type, CommandHandler h) {
		try {
			return new ServerRequest(type, h);
		} catch (IOException e) {
			// writing to memory does not fail
			return null;
		}
	}

	private ServerRequest start() {
		state = type;
		new Thread(this).start();
		return this;
	}

	/* Requests */

	public static ServerRequest requestRoute(GpsPosition src, Vector via, int distType, CommandHandler h) {
		return route(2, src, via, distType, 0, 0, h);
	}

	public static ServerRequest requestRouteWithMaps(GpsPosition src, Vector via, int distType, int oldCount, int oldDelta, CommandHandler h) {
		return route(7, src, via, distType, oldCount, oldDelta, h);
	}

	private static ServerRequest route(int type, GpsPosition src, Vector via, int distType, int oldCount, int oldDelta, CommandHandler h) {
		ServerRequest r = create(type, h);
		try {
			r.writePoint(src);
			r.out.writeShort(src.heading);
			r.out.writeByte(distType);
			r.out.writeShort(via.size());
			for (int i = 0; i < via.size(); i++) {
				((MapItem) via.elementAt(i)).writeTo(r.out, 0, false);
			}
			r.out.writeShort(oldCount);
			r.out.writeShort(oldDelta);
		} catch (IOException e) {
		}
		r.context = via;
		return r.start();
	}

	/** The tiles of the current route from index mapEnd on. */
	public static ServerRequest requestMaps(int mapEnd, CommandHandler h) {
		ServerRequest r = create(3, h);
		try {
			r.out.writeShort(mapEnd);
		} catch (IOException e) {
		}
		return r.start();
	}

	/** Speed cameras around a position, or places along the current route. */
	public static ServerRequest requestLocalSearch(LocalSearchRequest req, CommandHandler h) {
		ServerRequest r = create(15, h);
		try {
			r.out.writeShort(req.type);
			r.out.writeByte(req.direction);
			r.out.writeInt(req.segmentIndex);
			r.out.writeBoolean(req.position != null);
			if (req.position != null) {
				r.writePoint(req.position);
				r.out.writeShort(req.position.heading);
			}
		} catch (IOException e) {
		}
		return r.start();
	}

	/**
	 * Traffic incidents on the current route from the vertex and over the metres the window
	 * names; area, if given, limits them to an area.
	 */
	public static ServerRequest requestTraffic(PoiList window, MapFilter area, int category, int routeId, CommandHandler h) {
		ServerRequest r = create(10, h);
		try {
			r.out.writeInt(window.start);
			r.out.writeInt(window.range);
			r.out.writeBoolean(area != null);
			if (area != null) {
				r.out.writeInt(area.minX);
				r.out.writeInt(area.minY);
				r.out.writeInt(area.maxX);
				r.out.writeInt(area.maxY);
			}
			r.out.writeShort(category);
			r.out.writeInt(routeId);
		} catch (IOException e) {
		}
		r.context = window;
		return r.start();
	}

	/** Places of a category around a point or along the route. */
	public static ServerRequest createSearch(LocalSearchRequest req, CommandHandler h) {
		ServerRequest r = create(5, h);
		try {
			r.out.writeInt(req.categoryId);
			StreamHelper.writeString(r.out, req.query);
			r.out.writeByte(req.mode);
			r.out.writeBoolean(req.center != null);
			if (req.center != null) {
				r.writePoint(req.center);
			}
			r.out.writeInt(req.route == null ? 0 : req.route.routeId);
			StreamHelper.writeString(r.out, req.target == null ? null : req.target.getName());
			StreamHelper.writeString(r.out, req.extraText);
			r.out.writeShort(req.extraIndex);
		} catch (IOException e) {
		}
		r.context = new Integer(req.mode == 2 ? 2 : 3);
		return r.start();
	}

	/** A page (0 the first) of a directory search; the reply is the same SearchRequest, filled. */
	public static ServerRequest requestSearchPage(SearchRequest sr, int page, CommandHandler h) {
		ServerRequest r = create(8, h);
		try {
			StreamHelper.writeString(r.out, sr.countryCode);
			StreamHelper.writeString(r.out, sr.name);
			StreamHelper.writeString(r.out, sr.place);
			r.out.writeByte(sr.type);
			r.out.writeShort(sr.directoryId);
			StreamHelper.writeString(r.out, (String) sr.reference);
			r.out.writeShort(page);
		} catch (IOException e) {
		}
		r.context = sr;
		return r.start();
	}

	/**
	 * Addresses matching a query. single asks for the best match only, near sorts by the
	 * distance to it. The reply is an Object[] holding the ItemList.
	 */
	public static ServerRequest addressLookup(Address addr, boolean single, GeoPoint near, CommandHandler h) {
		return address(9, addr, single, near, h, null);
	}

	private static ServerRequest address(int type, Address addr, boolean single, GeoPoint near, CommandHandler h, MapItem station) {
		ServerRequest r = create(type, h);
		r.context = station;
		try {
			addr.writeTo(r.out);
			r.out.writeBoolean(single);
			r.out.writeBoolean(near != null);
			if (near != null) {
				r.writePoint(near);
			}
		} catch (IOException e) {
		}
		return r.start();
	}

	/** The crossing of two streets of a city ("##myCurrentLocation,lat,lon" for the map position). */
	public static ServerRequest findIntersection(String land, String city, String street, String crossing, CommandHandler h) {
		ServerRequest r = create(11, h);
		try {
			StreamHelper.writeString(r.out, land);
			StreamHelper.writeString(r.out, city);
			StreamHelper.writeString(r.out, street);
			StreamHelper.writeString(r.out, crossing);
		} catch (IOException e) {
		}
		return r.start();
	}

	/**
	 * The map tiles of an area, and the messages (traffic incidents) in it when layers asks for
	 * them; the reply is {MapTile[], ItemList}.
	 */
	public static ServerRequest requestMapArea(MapFilter area, int layers, CommandHandler h) {
		ServerRequest r = create(29, h);
		try {
			r.out.writeInt(area.minX);
			r.out.writeInt(area.minY);
			r.out.writeInt(area.maxX);
			r.out.writeInt(area.maxY);
			r.out.writeInt(layers);
		} catch (IOException e) {
		}
		return r.start();
	}

	/** The address at a point. */
	public static ServerRequest reverseGeocode(GeoPoint coord, CommandHandler h) {
		ServerRequest r = create(13, h);
		try {
			r.writePoint(coord);
		} catch (IOException e) {
		}
		return r.start();
	}

	/** Sends the item's position to the phone numbers given; the reply holds the SMS to send. */
	public static ServerRequest publishPosition(MapItem item, CommandHandler h, String phone) {
		ServerRequest r = create(24, h);
		try {
			item.writeTo(r.out, 0, false);
			r.out.writeUTF(phone);
		} catch (IOException e) {
		}
		return r.start();
	}

	/** The point a typed coordinate names, e.g. "E 11 57.740" and "N 57 42.223". */
	public static ServerRequest requestPosition(String longitude, String latitude, CommandHandler h) {
		ServerRequest r = create(14, h);
		try {
			r.out.writeUTF(longitude);
			r.out.writeUTF(latitude);
		} catch (IOException e) {
		}
		return r.start();
	}

	/** The position of an address, for a station being located; reply {ItemList, station}. */
	public static ServerRequest requestPosition(Address addr, boolean single, MapItem station, CommandHandler h) {
		return address(1, addr, single, null, h, station);
	}

	/** The point in another coordinate system (UTM), as text. */
	public static ServerRequest requestAltCoordinate(GeoPoint pos, CommandHandler h) {
		ServerRequest r = create(4, h);
		try {
			r.writePoint(pos);
		} catch (IOException e) {
		}
		return r.start();
	}

	/**
	 * Distance, time and address of each stop of a travel plan from pos; the reply starts with the
	 * stopsHash sent.
	 */
	public static ServerRequest requestTravelPlan(GpsPosition pos, Vector stops, int routeId, int stopsHash, CommandHandler h) {
		ServerRequest r = create(27, h);
		try {
			r.writePoint(pos);
			r.out.writeInt(routeId);
			r.out.writeInt(stopsHash);
			r.out.writeShort(stops.size());
			for (int i = 0; i < stops.size(); i++) {
				((MapItem) stops.elementAt(i)).writeTo(r.out, 0, false);
			}
		} catch (IOException e) {
		}
		return r.start();
	}

	/** Loads the user's data with the PIN set; items, if given, are sent along. */
	public static ServerRequest loadData(Vector items, CommandHandler h) {
		ServerRequest r = create(18, h);
		try {
			StreamHelper.writeString(r.out, Settings.pinCode);
			r.out.writeShort(items == null ? 0 : items.size());
			for (int i = 0; items != null && i < items.size(); i++) {
				((MapItem) items.elementAt(i)).writeTo(r.out, 0, false);
			}
		} catch (IOException e) {
		}
		return r.start();
	}

	/** Saves a trip report, its recorded fixes (GpsPosition), in the user's web profile. */
	public static ServerRequest createTripUpload(Vector report, CommandHandler h) {
		ServerRequest r = create(17, h);
		try {
			r.out.writeInt(report == null ? 0 : report.size());
			for (int i = 0; report != null && i < report.size(); i++) {
				((GpsPosition) report.elementAt(i)).write(r.out, true);
			}
			StreamHelper.writeString(r.out, Settings.tripNotes);
			r.out.writeInt(Settings.startOdometer);
			r.out.writeByte(Settings.routeType);
		} catch (IOException e) {
		}
		return r.start();
	}

	public static ServerRequest requestSubscriptionInfo(CommandHandler h) {
		return create(16, h).start();
	}

	/** Sends a renewal code or a payload of a subscription action. */
	public static ServerRequest send(String code, CommandHandler h) {
		ServerRequest r = create(19, h);
		try {
			r.out.writeUTF(code);
		} catch (IOException e) {
		}
		return r.start();
	}

	/**
	 * Registers a code of 20 letters and digits.
	 *
	 * @return null if the code is not one
	 */
	public static ServerRequest register(String code, CommandHandler h, boolean renew) throws IOException {
		if (code == null || code.length() != 20) {
			return null;
		}
		for (int i = 0; i < 20; i++) {
			char c = code.charAt(i);
			if (!((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z'))) {
				return null;
			}
		}
		ServerRequest r = new ServerRequest(12, h);
		r.out.writeUTF(code);
		r.out.writeBoolean(renew);
		return r.start();
	}

	/** Asks for a trial code. */
	public static ServerRequest requestTrial(CommandHandler h) {
		return create(21, h).start();
	}

	/** Tests the given protocol (0 http, 1 socket) and server. */
	public static ServerRequest testConnection(CommandHandler h, int protocol, boolean useAlt) {
		ServerRequest r = create(20, h);
		r.protocolSocket = protocol == 1;
		r.alternate = useAlt;
		return r.start();
	}

	/** Reports positions, each an Object[2] {GpsPosition, Integer speed}. */
	public static ServerRequest submit(Vector list, CommandHandler h) {
		ServerRequest r = create(22, h);
		try {
			StreamHelper.writeString(r.out, Settings.pinCode);
			r.out.writeShort(list.size());
			for (int i = 0; i < list.size(); i++) {
				Object[] e = (Object[]) list.elementAt(i);
				((GpsPosition) e[0]).write(r.out, true);
				r.out.writeInt(((Integer) e[1]).intValue());
			}
		} catch (IOException e) {
		}
		return r.start();
	}

	public static ServerRequest requestWebPortal(CommandHandler h) {
		return create(26, h).start();
	}

	/**
	 * The weather forecast at loc for days days, drawn into an image width wide in color.
	 */
	public static ServerRequest requestWeather(GeoPoint loc, int days, int width, int color, boolean onRoute, CommandHandler h) {
		ServerRequest r = create(31, h);
		try {
			r.writePoint(loc);
			r.out.writeByte(days);
			r.out.writeBoolean(onRoute);
		} catch (IOException e) {
		}
		r.context = new int[] { width, color };
		return r.start();
	}

	/**
	 * Address, distance and time from actualLoc of an item, which the reply fills.
	 */
	public static ServerRequest requestItemDetails(MapItem item, int imageWidth, GeoPoint actualLoc, int options, boolean resultImage,
			boolean fuelPrice, boolean needAddress, boolean renew, CommandHandler h) {
		ServerRequest r = create(23, h);
		try {
			item.writeTo(r.out, 0, false);
			r.out.writeBoolean(actualLoc != null);
			if (actualLoc != null) {
				r.writePoint(actualLoc);
			}
			r.out.writeBoolean(needAddress);
		} catch (IOException e) {
		}
		r.context = item;
		return r.start();
	}

	/** Explanation and source of each Place in items, handed to ItemDetailScreen.updateEntry. */
	public static ServerRequest requestPlaceData(Vector items, CommandHandler h) {
		ServerRequest r = create(28, h);
		Vector places = new Vector();
		for (int i = 0; i < items.size(); i++) {
			if (items.elementAt(i) instanceof Place) {
				places.addElement(items.elementAt(i));
			}
		}
		try {
			r.out.writeShort(places.size());
			for (int i = 0; i < places.size(); i++) {
				r.out.writeInt(((Place) places.elementAt(i)).id);
			}
		} catch (IOException e) {
		}
		return r.start();
	}

	/* State */

	/** true if an account is registered, which the server's services need */
	public static boolean isAvailable() {
		return Account.isLoggedIn();
	}

	public static boolean trialUsed() {
		return Settings.trialMode != 0;
	}

	/** Starts a new server session, which drops the route state kept for the old one. */
	public static void resetAccount() {
		session = null;
	}

	public boolean isRunning() {
		return state != 0;
	}

	/** Stops the request; its handler gets 1003. */
	public void cancel() {
		cancelled = true;
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (IOException e) {
		}
	}

	/** A progress popup shows this request, so the reply's progress is reported to it. */
	public void notifyProgress() {
		progressShown = true;
	}

	/* Transfer */

	private void writePoint(GeoPoint p) throws IOException {
		out.writeInt(p.x);
		out.writeInt(p.y);
	}

	private static GeoPoint readPoint(DataInputStream in) throws IOException {
		return new GeoPoint(in.readInt(), in.readInt());
	}

	public void run() {
		byte[] reply = null;
		int code = 0;
		try {
			String name = "LP-Server-" + (protocolSocket ? "Socket" : "Http") + (alternate ? "-Alt" : "");
			String url = Lightpilot.instance.getAppProperty(name);
			if (url == null) {
				throw new IOException("no " + name);
			}
			InputStream is;
			OutputStream os;
			byte[] data = body.toByteArray();
			try {
				connection = Connector.open(url, Connector.READ_WRITE);
				if (protocolSocket) {
					os = ((StreamConnection) connection).openOutputStream();
					DataOutputStream dos = new DataOutputStream(os);
					dos.writeInt(data.length);
					dos.write(data);
					dos.flush();
					is = ((StreamConnection) connection).openInputStream();
				} else {
					HttpConnection http = (HttpConnection) connection;
					http.setRequestMethod(HttpConnection.POST);
					http.setRequestProperty("Content-Type", "application/octet-stream");
					os = http.openOutputStream();
					os.write(data);
					os.flush();
					if (http.getResponseCode() != HttpConnection.HTTP_OK) {
						code = 1002;
					}
					is = http.openInputStream();
				}
			} catch (IOException e) {
				code = 1000;
				throw e;
			}
			code = 1002;
			DataInputStream din = new DataInputStream(is);
			int length = protocolSocket ? din.readInt() : (int) ((HttpConnection) connection).getLength();
			reply = readFully(din, length);
			connection.close();
			code = 0;
		} catch (Exception e) {
			if (code == 0) {
				code = 1000;
			}
		}
		if (cancelled) {
			code = 1003;
		}
		deliver(code, reply);
	}

	/** Reads the reply, reporting the progress to the popup that shows this request. */
	private byte[] readFully(DataInputStream in, int length) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream(length > 0 ? length : 1024);
		byte[] buf = new byte[1024];
		int n;
		while ((length < 0 || b.size() < length) && (n = in.read(buf, 0, length < 0 ? buf.length : Math.min(buf.length, length - b.size()))) > 0) {
			b.write(buf, 0, n);
			if (progressShown && length > 0) {
				Lightpilot.setProgress(b.size(), length);
			}
		}
		if (length > 0 && b.size() < length) {
			throw new IOException("short reply");
		}
		return b.toByteArray();
	}

	private void deliver(int code, byte[] reply) {
		Object result = null;
		Object message = null;
		if (code == 0) {
			try {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(reply));
				int status = in.readInt();
				if (status != 0) {
					code = status;
					message = new StreamHelper().readString(in);
				} else {
					result = parse(in);
				}
			} catch (Exception e) {
				Lightpilot.logError("ServerRequest " + type, e);
				code = 1002;
			}
		}
		state = 0;
		if (code == 0) {
			// the tiles first: the navigator reads them as soon as the route is installed
			afterResult(result);
			handler.onResult(type, result);
		} else {
			handler.onEvent(type, code, message);
		}
	}

	/** Parses the reply into the object the handler of this type reads. */
	private Object parse(DataInputStream in) throws IOException {
		StreamHelper h = new StreamHelper();
		switch (type) {
		case 2:
		case 7: {
			Route route = new Route(in, (Vector) context);
			routeTiles = readTiles(in);
			MenuItems.routeMessages = new Vector();
			for (int i = in.readShort(); i > 0; i--) {
				RouteMessage m = new RouteMessage();
				m.title = in.readUTF();
				m.text = in.readUTF();
				MenuItems.routeMessages.addElement(m);
			}
			return route;
		}
		case 3:
			routeTiles = readTiles(in);
			return null;
		case 4:
		case 19:
		case 21:
			return in.readUTF();
		case 5: {
			ItemList list = new ItemList();
			readListHeader(in, h, list);
			int n = in.readShort();
			for (int i = 0; i < n; i++) {
				list.addItem(new SearchResult(in, h, ((Integer) context).intValue()));
			}
			return list;
		}
		case 8: {
			SearchRequest sr = (SearchRequest) context;
			sr.items.removeAllElements();
			readListHeader(in, h, sr);
			sr.page = in.readShort();
			sr.pageCount = in.readShort();
			sr.sortable = in.readBoolean();
			int stages = in.readShort();
			sr.stages = null;
			if (stages > 0) {
				sr.stages = new Place[stages];
				for (int i = 0; i < stages; i++) {
					sr.stages[i] = new Place();
					sr.stages[i].id = i;
					sr.stages[i].name = in.readUTF();
					sr.stages[i].reference = in.readUTF();
				}
			}
			sr.route = sr.stages;
			readItems(in, h, sr);
			return sr;
		}
		case 1:
		case 9:
		case 11: {
			ItemList list = new ItemList();
			readListHeader(in, h, list);
			readItems(in, h, list);
			if (type == 11) {
				return list;
			}
			return (context == null) ? new Object[] { list } : new Object[] { list, context };
		}
		case 10: {
			PoiList list = (PoiList) context;
			list.source = h.readString(in);
			list.validUntil = System.currentTimeMillis() + in.readInt() * 1000L;
			int n = in.readShort();
			for (int i = 0; i < n; i++) {
				list.add(readPlace(in, h));
			}
			return list;
		}
		case 12: {
			Object[] r = new Object[8];
			for (int i = 0; i < 8; i++) {
				r[i] = h.readString(in);
			}
			Account.store((String) r[0]);
			return r;
		}
		case 13:
			return new Address(in, h);
		case 14:
			return readPoint(in);
		case 15: {
			ItemList list = new ItemList();
			if (in.readBoolean()) {
				list.center = readPoint(in);
				list.radius = in.readInt();
				int n = in.readShort();
				list.cameras = new int[n][];
				for (int i = 0; i < n; i++) {
					list.cameras[i] = new int[] { in.readInt(), in.readInt(), in.readShort() };
				}
				list.hasCameras = n > 0;
			} else {
				list.coveredOffset = in.readInt();
				int n = in.readShort();
				for (int i = 0; i < n; i++) {
					list.addItem(new SearchResult(in, h, 2));
				}
			}
			int valid = in.readInt();
			list.expiry = (valid == 0) ? 0 : System.currentTimeMillis() + valid * 1000L;
			return list;
		}
		case 16: {
			String bodyText = in.readUTF();
			String header = in.readUTF();
			int n = in.readShort();
			Vector actions = new Vector();
			for (int i = 0; i < n; i++) {
				int kind = in.readByte();
				String[] s = new String[8];
				for (int j = 0; j < 8; j++) {
					s[j] = h.readString(in);
				}
				actions.addElement(new ListAction(kind, s[0], s[1], s[2], s[3], s[4], s[5], s[6], s[7]));
			}
			return new Object[] { bodyText, header, actions };
		}
		case 23: {
			MapItem item = (MapItem) context;
			if (in.readBoolean()) {
				item.place = new Address(in, h);
			}
			Object[] r = new Object[6];
			r[0] = item;
			for (int i = 2; i < 6; i++) {
				r[i] = h.readString(in);
			}
			return r;
		}
		case 24:
			return new Object[] { h.readString(in), h.readString(in), h.readString(in), new Integer(in.readInt()) };
		case 26: {
			Object[] r = new Object[7];
			for (int i = 0; i < 7; i++) {
				r[i] = h.readString(in);
			}
			return r;
		}
		case 27: {
			int hash = in.readInt();
			int n = in.readShort();
			Object[] r = new Object[n + 1];
			r[0] = new Integer(hash);
			for (int i = 0; i < n; i++) {
				r[i + 1] = new Object[] { new Integer(in.readInt()), new Integer(in.readInt()), new Address(in, h) };
			}
			return r;
		}
		case 28: {
			int n = in.readShort();
			for (int i = 0; i < n; i++) {
				((ItemDetailScreen) handler).updateEntry(in.readInt(), h.readString(in), h.readString(in), in.readBoolean());
			}
			return null;
		}
		case 29: {
			Object[] tiles = readTiles(in);
			ItemList messages = new ItemList();
			readListHeader(in, h, messages);
			readItems(in, h, messages);
			return new Object[] { tiles[4], messages };
		}
		case 31: {
			String name = h.readString(in);
			GeoPoint p = readPoint(in);
			return new Object[] { name, p, drawForecast(in, ((int[]) context)[0], ((int[]) context)[1]) };
		}
		default:
			return null;
		}
	}

	/** Hands the map tiles of a route or maps reply to the navigator that asked. */
	private void afterResult(Object result) {
		if ((type == 2 || type == 7 || type == 3) && handler instanceof RouteNavigator) {
			Object[] tiles = (Object[]) routeTiles;
			RouteNavigator nav = (RouteNavigator) handler;
			int first = ((Integer) tiles[0]).intValue();
			int count = ((Integer) tiles[1]).intValue();
			int oldCount = ((Integer) tiles[2]).intValue();
			int oldDelta = ((Integer) tiles[3]).intValue();
			MapTile[] maps = (MapTile[]) tiles[4];
			int i = 0;
			if (type != 3) {
				nav.setMapWindow(maps.length > 0 ? maps[0] : null, first, count, oldCount, oldDelta);
				i = 1;
			}
			for (; i < maps.length; i++) {
				nav.storeMap(maps[i], first + i, oldCount, oldDelta);
			}
		} else if (type == 28) {
			Lightpilot.closePopup();
		}
	}

	/** {first index, tile count, tiles kept, of which not loaded, MapTile[]} */
	private static Object[] readTiles(DataInputStream in) throws IOException {
		Object[] r = new Object[5];
		for (int i = 0; i < 4; i++) {
			r[i] = new Integer(in.readShort());
		}
		MapTile[] maps = new MapTile[in.readShort()];
		for (int i = 0; i < maps.length; i++) {
			maps[i] = new MapTile(in);
		}
		r[4] = maps;
		return r;
	}

	private static void readListHeader(DataInputStream in, StreamHelper h, ItemList list) throws IOException {
		list.status = in.readByte();
		list.type = in.readByte();
		list.message = h.readString(in);
		list.title = h.readString(in);
		list.subtitle = h.readString(in);
	}

	private static void readItems(DataInputStream in, StreamHelper h, ItemList list) throws IOException {
		int n = in.readShort();
		for (int i = 0; i < n; i++) {
			boolean fuel = in.readBoolean();
			list.addItem(fuel ? new FuelStation(in, h) : new MapItem(in, h, 0, 7));
		}
	}

	private static Place readPlace(DataInputStream in, StreamHelper h) throws IOException {
		Place p = new Place();
		p.id = in.readInt();
		p.name = in.readUTF();
		p.explanation = h.readString(in);
		p.source = h.readString(in);
		p.offset = in.readInt();
		p.distance = in.readInt();
		p.points = new GeoPoint[in.readShort()];
		for (int i = 0; i < p.points.length; i++) {
			p.points[i] = readPoint(in);
		}
		p.validUntil = in.readLong();
		return p;
	}

	/** Draws the forecast rows (day, text, min/max) in the text colour into an image filled with color, the background. */
	private static Image drawForecast(DataInputStream in, int width, int color) throws IOException {
		int n = in.readShort();
		Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int row = f.getHeight() * 2 + 4;
		Image img = Image.createImage(Math.max(width, 10), Math.max(row * n, 1));
		Graphics g = img.getGraphics();
		g.setColor(color);
		g.fillRect(0, 0, img.getWidth(), img.getHeight());
		g.setFont(f);
		g.setColor(se.pridatra.lp.Colors.palette[3]);
		for (int i = 0; i < n; i++) {
			String day = in.readUTF();
			String text = in.readUTF();
			int min = in.readShort();
			int max = in.readShort();
			int y = i * row;
			g.drawString(day, 2, y + 2, Graphics.TOP | Graphics.LEFT);
			g.drawString(min + "\u00b0 / " + max + "\u00b0", width - 2, y + 2, Graphics.TOP | Graphics.RIGHT);
			g.drawString(text, 2, y + 2 + f.getHeight(), Graphics.TOP | Graphics.LEFT);
		}
		return img;
	}
}
