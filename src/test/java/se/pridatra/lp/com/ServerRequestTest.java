/*
 * Sends each kind of ServerRequest to the server that Emulator.start runs, and checks what reaches
 * the handler. A Reply records the result type, code and data, and each test blocks on it until a
 * callback arrives. Successful calls arrive through onResult with code 0; failures arrive through
 * onEvent with their own code, for example 70 with the server's message as data. The methods run
 * in name order, so the route tests keep their order and the transport test, which stops the
 * server, runs last.
 */
package se.pridatra.lp.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.ItemDetailScreen;
import se.pridatra.lp.localsearch.LocalSearchRequest;
import se.pridatra.lp.localsearch.SearchResult;
import se.pridatra.lp.map.MapTile;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteJunction;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.ListAction;
import se.pridatra.lp.util.MapFilter;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.util.SearchRequest;

/**
 * Each request type through the stand-in server: the object its caller reads, and the codes of
 * the failure paths. The last test stops the server.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServerRequestTest {

	/**
	 * Coordinates are in hundred-thousandths of a degree: 4820800 is 48.208 degrees north, which
	 * the position query in searchesFilterTheDataByTheQuery writes as 48 degrees 12.480 minutes.
	 */
	static final GpsPosition STEPHANSPLATZ = new GpsPosition(4820800, 1637200, 0);

	/** Records the reply or failure a request hands to its handler. */
	static class Reply implements CommandHandler {
		/**
		 * Both start at -1, and code stays negative until a callback arrives, which is what await
		 * polls for.
		 */
		int type = -1, code = -1;
		Object data;

		/**
		 * Commands are ignored; only results and events are recorded.
		 */
		public void handleCommand(short c) {
		}

		/**
		 * A result always sets code 0, which lets result() tell it apart from any failure code
		 * that onEvent sets; notifyAll wakes an await blocked in wait.
		 */
		public synchronized void onResult(int t, Object d) {
			type = t;
			data = d;
			code = 0;
			notifyAll();
		}

		public synchronized void onEvent(int t, int c, Object d) {
			type = t;
			code = c;
			data = d;
			notifyAll();
		}

		/**
		 * Waits at most ten seconds and wakes at least every 100 ms to recheck; on timeout the
		 * code is still -1 and the reply is returned anyway, so a caller asserting a code sees -1.
		 */
		synchronized Reply await() throws InterruptedException {
			long end = System.currentTimeMillis() + 10000;
			while (code < 0 && System.currentTimeMillis() < end)
				wait(100);
			return this;
		}

		/**
		 * When the request ended in an event, this fails and puts the data in the message, for
		 * example the server's text that comes with code 70; otherwise it checks the result type
		 * that this kind of request delivers.
		 */
		Object result(int expectedType) throws InterruptedException {
			await();
			assertEquals("failed with " + data, 0, code);
			assertEquals(expectedType, type);
			return data;
		}
	}

	@BeforeClass
	public static void start() {
		// Starts the application and its server once for the whole class; the last test in name
		// order stops that server.
		Emulator.start();
	}

	/**
	 * Builds a MapItem with the given name and point and no address; requestItemDetails later
	 * fills in its place.
	 */
	static MapItem item(String name, int x, int y) {
		return new MapItem((byte) 4, name, null, new GeoPoint(x, y));
	}

	/**
	 * Blocks until the route arrives and returns it; any failure code fails the calling test
	 * through Reply.result.
	 */
	static Route route(GpsPosition from, Vector via, int option) throws InterruptedException {
		Reply r = new Reply();
		ServerRequest.requestRoute(from, via, option, r);
		return (Route) r.result(2);
	}

	@Test
	public void placeDetailsLoadTheIncidentText() {
		// showPlace loads the details in the background, so the test polls up to five seconds for
		// the explanation text before it checks the source and that the detail screen (6) is
		// shown.
		Place accident = new Place();
		accident.id = 2;
		accident.name = "Praterstraße";
		ItemDetailScreen.showPlace(accident, true);
		assertTrue(Emulator.waitUntil(() -> "Unfall, Stau".equals(accident.explanation), 5000));
		assertEquals("Polizei", accident.source);
		assertEquals(6, Emulator.screenId());
	}

	@Test
	public void routeFollowsTheStreetsWithTurnsLimitsAndTimes() throws Exception {
		Vector via = new Vector();
		via.addElement(item("Westbahnhof", 4819650, 1633800));
		// The only via item becomes the destination, and getDestination returns that same object.
		Route route = route(STEPHANSPLATZ, via, 0);

		// Graben, Heldenplatz, Getreidemarkt, Mariahilfer Straße
		assertEquals(5, route.getJunctionCount());
		RouteJunction start = route.getJunction(0);
		assertEquals("Graben", start.roadName);
		assertEquals(30, start.speedLimit);
		RouteJunction turn = route.getJunction(3);
		assertEquals(4, turn.getType());
		assertEquals(2, turn.getSide());
		assertEquals("Rechts abbiegen in Mariahilfer Straße", turn.text);
		assertEquals(50, turn.speedLimit);
		assertEquals(44, route.getJunction(4).getType());
		assertEquals(via.elementAt(0), route.getDestination());

		// offsets are the distances along the line, times follow from the limits
		int length = 0;
		// Sums the distances between consecutive vertices. Each distance is rounded, so the total
		// may differ from route.length by up to one per vertex, which is the tolerance used.
		for (int i = 1; i < route.getVertexCount(); i++)
			length += route.getVertex(i - 1).distanceTo(route.getVertex(i));
		assertTrue(Math.abs(route.length - length) < route.getVertexCount());
		// The last junction sits at the end of the line, and the turn's length is what remains
		// from the turn to that end.
		assertEquals(route.length, route.getJunction(4).offset);
		assertEquals(route.getJunction(4).offset - turn.offset, turn.length);
		int time = 0;
		// Each of the three stretches before the turn takes metres times 3.6 divided by the limit
		// in km/h, written as *36/(limit*10) to stay in integers: 500 m at 50 km/h gives
		// 500*36/500 = 36 s. Each division drops a fraction, hence the tolerance of 3 seconds.
		for (int i = 0; i < 3; i++)
			time += (route.getJunction(i + 1).offset - route.getJunction(i).offset) * 36 / (route.getJunction(i).speedLimit * 10);
		assertEquals(time, turn.time, 3);
		// The time at the last junction equals the whole trip's duration, so junction times count
		// from the start.
		assertEquals(route.duration, route.getJunction(4).time);
		// Going from junction 3 to its vertex index and back must return 3.
		assertEquals(3, route.getJunctionIndex(route.getVertexIndex(3)));

		// the session keeps the route for the maps, traffic and searches along it
		Reply maps = new Reply();
		// No route is passed: the reply depends on the route the session computed last, so this
		// must follow the route request above.
		ServerRequest.requestMaps(0, maps);
		maps.result(3);

		// No position is set. The search runs along the stored route, and coveredOffset equal to
		// route.length shows that the whole route was covered.
		LocalSearchRequest along = new LocalSearchRequest();
		along.type = 5100;
		along.direction = 2;
		Reply r = new Reply();
		ServerRequest.requestLocalSearch(along, r);
		ItemList fuel = (ItemList) r.result(15);
		assertNull(fuel.cameras);
		assertEquals(route.length, fuel.coveredOffset);
		assertEquals(1, fuel.size());
		assertEquals("OMV Mariahilfer Straße", fuel.getItem(0).getName());
		assertEquals(2, ((SearchResult) fuel.getItem(0)).listType);
	}

	@Test
	public void routeOptionsAndStopsChangeTheRoute() throws Exception {
		Vector via = new Vector();
		MapItem karlsplatz = item("Karlsplatz", 4819980, 1637450);
		via.addElement(item("Hauptbahnhof", 4818500, 1637600));
		GpsPosition praterstern = new GpsPosition(4821850, 1639200, 0);
		// From the Praterstern, option 0 takes the A23 at 100 km/h, while option 3 must keep it
		// off every junction and so takes longer.
		Route fastest = route(praterstern, via, 0);
		assertEquals("A23", fastest.getJunction(0).roadName);
		assertEquals(100, fastest.getJunction(0).speedLimit);
		Route noMotorway = route(praterstern, via, 3);
		assertTrue(noMotorway.length > 0);
		for (int i = 0; i < noMotorway.getJunctionCount(); i++)
			assertTrue(!"A23".equals(noMotorway.getJunction(i).roadName));
		assertTrue(fastest.duration < noMotorway.duration);

		// Inserting Karlsplatz before the destination makes it a via stop and splits the route
		// into two legs; removeStop merges them back into one.
		via.insertElementAt(karlsplatz, 0);
		Route twoLegs = route(praterstern, via, 0);
		assertEquals(2, twoLegs.getLegCount());
		assertEquals(karlsplatz, twoLegs.getViaStop(0).stop);
		twoLegs.removeStop(karlsplatz);
		assertEquals(1, twoLegs.getLegCount());
		assertEquals(1, twoLegs.getDestinations().size());

		// traffic on this route: the accident on the Praterstraße
		Reply r = new Reply();
		// The route id given picks the route whose traffic is listed. One above noMotorway's id is
		// accepted here, while fastest's id is refused below. validUntil lies ahead of now.
		ServerRequest.requestTraffic(new PoiList(0, 65535), null, 0, noMotorway.routeId + 1, r);
		PoiList traffic = (PoiList) r.result(10);
		assertEquals(1, traffic.size());
		assertEquals(2, traffic.getItem(0).id);
		assertTrue(traffic.validUntil > System.currentTimeMillis());

		// a destination off the street network (Graz) has no route
		Vector graz = new Vector();
		// No route can be built to this point, so the request ends in event code 70 with the
		// server's message as data instead of a Route.
		graz.addElement(item("Graz", 4706700, 1545000));
		r = new Reply();
		ServerRequest.requestRoute(praterstern, graz, 0, r);
		assertEquals(70, r.await().code);
		assertEquals("Es wurde keine Route gefunden.", r.data);

		// an old route id is refused with the server's message
		r = new Reply();
		ServerRequest.requestTraffic(new PoiList(0, 65535), null, 0, fastest.routeId, r);
		assertEquals(70, r.await().code);
	}

	@Test
	public void camerasWarnAheadAndPedestrianSearchIsNotAvailable() throws Exception {
		LocalSearchRequest req = new LocalSearchRequest();
		// The list from this search around STEPHANSPLATZ is flagged hasCameras. checkCameras
		// depends on the heading of the driving position: at 180 it returns {1, 50, 112}, at 0 it
		// returns null.
		req.type = 1000;
		req.direction = 3;
		req.position = STEPHANSPLATZ;
		Reply r = new Reply();
		ServerRequest.requestLocalSearch(req, r);
		ItemList cameras = (ItemList) r.result(15);
		assertTrue(cameras.hasCameras);
		GpsPosition driving = new GpsPosition(4820600, 1636980, 0);
		driving.heading = 180;
		assertArrayEquals(new int[] { 1, 50, 112 }, cameras.checkCameras(driving));
		driving.heading = 0;
		assertNull(cameras.checkCameras(driving));
		// nearestDistance shrinks by exactly how far the driving position lies from the search
		// centre.
		assertEquals(5000 - STEPHANSPLATZ.distanceTo(driving), cameras.nearestDistance(driving));

		// Type 5300 with direction 2 ends in event code 51, the answer the test name calls
		// pedestrian search not available.
		req.type = 5300;
		req.direction = 2;
		r = new Reply();
		ServerRequest.requestLocalSearch(req, r);
		assertEquals(51, r.await().code);
	}

	@Test
	public void searchesFilterTheDataByTheQuery() throws Exception {
		LocalSearchRequest near = new LocalSearchRequest();
		near.categoryId = 200;
		near.mode = 1;
		near.center = STEPHANSPLATZ;
		Reply r = new Reply();
		ServerRequest.createSearch(near, r);
		// Two places of category 200 lie near the Stephansplatz; the second one's subtitle joins
		// its category and its distance.
		ItemList places = (ItemList) r.result(5);
		assertEquals(2, places.size());
		assertEquals("Restaurant Zum Ring", places.getItem(0).getName());
		assertEquals("Café, 557 m entfernt", ((SearchResult) places.getItem(1)).getSubtitle());

		// a directory search without a place first offers the places as stages
		SearchRequest huber = new SearchRequest("AT", "huber", "", 0, 1);
		r = new Reply();
		ServerRequest.requestSearchPage(huber, 0, r);
		// The page reply returns the request object itself, filled in place; with no place given
		// it holds two stages.
		assertTrue(r.result(8) == huber);
		assertEquals(2, huber.stages.length);
		// A request built from a stage's reference searches within that stage. Its reply has no
		// further stages, two rows, and page set to 1.
		SearchRequest inWien = new SearchRequest(huber, huber.stages[0].reference);
		r = new Reply();
		ServerRequest.requestSearchPage(inWien, 0, r);
		r.result(8);
		assertNull(inWien.stages);
		assertEquals(2, inWien.size());
		assertEquals("01 5123456", inWien.getItem(0).phone);
		assertEquals(1, inWien.page);

		Address query = new Address();
		query.countryCode = "AT";
		query.query = "Wien";
		query.street = "Kärntner Str. 12";
		r = new Reply();
		ServerRequest.addressLookup(query, false, null, r);
		// The lookup's result is an array whose first element holds the matches. The typed
		// "Kärntner Str. 12" comes back with the street name written in full and the house number
		// split off.
		ItemList found = (ItemList) ((Object[]) r.result(9))[0];
		assertEquals(1, found.size());
		Address a = found.getItem(0).place;
		assertEquals("Kärntner Straße", a.street);
		assertEquals("12", a.number);
		assertEquals("1010", a.postalCode);
		// house 12 lies 120 m along the street from the Stephansplatz
		assertEquals(120, STEPHANSPLATZ.distanceTo(found.getItem(0).coord), 2);

		r = new Reply();
		// Herren is only a prefix of the second street; the one crossing found is named with both
		// full street names.
		ServerRequest.findIntersection("AT", "Wien", "Graben", "Herren", r);
		ItemList crossing = (ItemList) r.result(11);
		assertEquals(1, crossing.size());
		assertEquals("Graben / Herrengasse", crossing.getItem(0).getName());

		r = new Reply();
		// A point just south of the Stephansplatz comes back as the address whose title joins
		// street and number.
		ServerRequest.reverseGeocode(new GeoPoint(4820500, 1637150), r);
		assertEquals("Kärntner Straße 33", ((Address) r.result(13)).getTitle());

		r = new Reply();
		// Degrees and decimal minutes: 16 22.320 is 16 + 22.32/60 = 16.372 degrees, which is
		// 1637200, and 48 12.480 is 48.208, which is 4820800. So the result equals STEPHANSPLATZ
		// even though the east value is given first.
		ServerRequest.requestPosition("E 16 22.320", "N 48 12.480", r);
		assertEquals(STEPHANSPLATZ, r.result(14));
		r = new Reply();
		// A word where degrees are expected cannot be read, so the request ends in code 70.
		ServerRequest.requestPosition("Osten", "N 48", r);
		assertEquals(70, r.await().code);

		r = new Reply();
		ServerRequest.requestAltCoordinate(STEPHANSPLATZ, r);
		assertEquals("UTM 33U 601932 5340329", r.result(4));
	}

	@Test
	public void itemAndPlanRequestsFillWhatTheScreensShow() throws Exception {
		MapItem station = item("Westbahnhof", 4819650, 1633800);
		Reply r = new Reply();
		// The details request fills the item passed in: details[0] is that same object, its place
		// gets the street, and details[3] carries the straight-line distance labelled Luftlinie.
		ServerRequest.requestItemDetails(station, 100, STEPHANSPLATZ, 0, false, false, true, false, r);
		Object[] details = (Object[]) r.result(23);
		assertTrue(details[0] == station);
		assertEquals("Mariahilfer Straße", station.place.street);
		assertEquals("3,3 km", details[2]);
		assertEquals("Luftlinie 2,8 km", details[3]);

		Vector stops = new Vector();
		stops.addElement(item("Karlsplatz", 4819980, 1637450));
		stops.addElement(station);
		r = new Reply();
		// The 77 comes back as plan[0]. plan[1] and plan[2] belong to the two stops in order, and
		// their first values grow from the first stop to the second.
		ServerRequest.requestTravelPlan(STEPHANSPLATZ, stops, 0, 77, r);
		Object[] plan = (Object[]) r.result(27);
		assertEquals(new Integer(77), plan[0]);
		int first = ((Integer) ((Object[]) plan[1])[0]).intValue();
		int second = ((Integer) ((Object[]) plan[2])[0]).intValue();
		assertTrue(first > 0 && second > first);

		r = new Reply();
		// The weather reply carries the requested position as a GeoPoint and an image as wide as
		// the 200 passed in.
		ServerRequest.requestWeather(STEPHANSPLATZ, 2, 200, 0x0000ff, false, r);
		Object[] weather = (Object[]) r.result(31);
		assertEquals(new GeoPoint(4820800, 1637200), weather[1]);
		assertEquals(200, ((Image) weather[2]).getWidth());

		r = new Reply();
		// The message text writes the item's point in degrees with trailing zeros dropped: 4819650
		// becomes 48.1965 and 1633800 becomes 16.338.
		ServerRequest.publishPosition(station, r, "0664 1234567");
		Object[] sms = (Object[]) r.result(24);
		assertEquals("0664 1234567", sms[1]);
		assertEquals("Meine Position: Westbahnhof 48.1965,16.338", sms[2]);

		MapFilter area = new MapFilter(4820000, 1637000, 4821000, 1638000);
		r = new Reply();
		// The area spans 1000 units, 0.01 degree, each way. It comes back as four tiles, the first
		// with lines, plus a list with one item in it.
		ServerRequest.requestMapArea(area, 0xffff, r);
		Object[] map = (Object[]) r.result(29);
		MapTile[] tiles = (MapTile[]) map[0];
		assertEquals(4, tiles.length);
		assertTrue(tiles[0].lines.length > 0);
		assertEquals(1, ((ItemList) map[1]).size());
	}

	@Test
	public void accountRequestsAnswerNotPaid() throws Exception {
		Reply r = new Reply();
		// The subscription page holds its status text at page[1] and a Vector of ListAction
		// entries at page[2].
		ServerRequest.requestSubscriptionInfo(r);
		Object[] page = (Object[]) r.result(16);
		assertEquals("Subskription: nicht bezahlt", page[1]);
		assertEquals("Code eingeben", ((ListAction) ((Vector) page[2]).elementAt(0)).id);

		r = new Reply();
		// For this account both paths fail: send ends in code 70, and register returns null.
		ServerRequest.send("12345", r);
		assertEquals(70, r.await().code);
		assertNull(ServerRequest.register("ABC-12345-ABCDE-1234", r, false));

		r = new Reply();
		ServerRequest.requestWebPortal(r);
		assertEquals("test-account", ((Object[]) r.result(26))[5]);
	}

	@Test
	public void transportWorksOverSocketAndFailuresHaveTheirCodes() throws Exception {
		Reply r;
		// the socket carries the same requests
		Settings.protocol = 1;
		try {
			r = new Reply();
			ServerRequest.testConnection(r, 1, false);
			r.result(20);
			r = new Reply();
			ServerRequest.reverseGeocode(STEPHANSPLATZ, r);
			assertNotNull(r.result(13));
		} finally {
			Settings.protocol = 0;
		}

		r = new Reply();
		// Cancelling right after sending makes the handler receive event code 1003 instead of a
		// route.
		ServerRequest.requestRoute(STEPHANSPLATZ, new Vector(), 0, r).cancel();
		assertEquals(1003, r.await().code);

		// Once the server is stopped, the connection test fails with code 1000; name order is what
		// makes this test run after all the others.
		Emulator.server.stop();
		r = new Reply();
		ServerRequest.testConnection(r, 0, false);
		assertEquals(1000, r.await().code);
	}
}
