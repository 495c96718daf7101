package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.gui.ConnectionPopup;
import se.pridatra.lp.gui.PopupQuestion;
import se.pridatra.lp.map.MapTile;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapFilter;
import se.pridatra.lp.util.MapItem;

/**
 * The navigator on a route of the stand-in server, fed with GPS fixes: on the route, off it
 * (recalculated), and at the destination.
 */
public class RouteNavigatorTest {

	static final GeoPoint STEPHANSPLATZ = new GeoPoint(4820800, 1637200);
	static final GeoPoint KARLSPLATZ = new GeoPoint(4819980, 1637450);

	@BeforeClass
	public static void start() {
		Fixes.startBehindRegistration();
	}

	@Test
	public void followsLeavesAndReachesTheRoute() {
		RouteNavigator nav = Lightpilot.navigator;
		Fixes.at(STEPHANSPLATZ, 180);
		Route route = Fixes.routeTo(0, new MapItem((byte) 3, "Karlsplatz", null, KARLSPLATZ));
		assertEquals(2, nav.getState());

		// On the route: every fix matches, the remaining distance falls, the turns come in order.
		int remaining = Integer.MAX_VALUE;
		int turn = -1;
		int half = route.getVertex(route.getVertexCount() - 1).offset / 2;
		for (GeoPoint p = Fixes.along(route, 20); p != null && nav.getDistanceAlongRoute() < half; p = Fixes.along(route, nav.getDistanceAlongRoute() + 25)) {
			Fixes.drive(p, route);
			assertEquals(3, nav.getState());
			assertTrue(nav.getRemainingTotal() <= remaining);
			assertTrue(nav.getRouteIndex() >= turn);
			remaining = nav.getRemainingTotal();
			turn = nav.getRouteIndex();
		}
		assertTrue(remaining < route.length);

		// Off the route, 200 m east: state 4 and the wrong-way question; declined, the next
		// off-route fixes recalculate the route from there.
		GeoPoint off = new GeoPoint(Lightpilot.gps.position.x, Lightpilot.gps.position.y + 270);
		Fixes.at(off, 90);
		assertEquals(4, nav.getState());
		assertTrue(Lightpilot.transition instanceof PopupQuestion);
		Lightpilot.transition.handleCommand((short) 7);
		for (int i = 0; i < 5 && !(Lightpilot.transition instanceof ConnectionPopup); i++)
			Fixes.at(off, 90);
		assertTrue(Emulator.waitUntil(() -> nav.getRoute() != route && nav.getState() == 2, 5000));
		Route rerouted = nav.getRoute();
		assertNotSame(route, rerouted);
		assertTrue(rerouted.rerouted);
		assertEquals(1, rerouted.getDestinations().size());

		// To the destination: arrival ends the guidance.
		for (GeoPoint p = Fixes.along(rerouted, 10); nav.getState() != 5 && p != null; p = Fixes.along(rerouted, nav.getDistanceAlongRoute() + 25))
			Fixes.drive(p, rerouted);
		Fixes.drive(rerouted.getVertex(rerouted.getVertexCount() - 1), rerouted);
		assertEquals(5, nav.getState());
	}

	@Test
	public void twentyFiveTilesInViewGiveTheFirstTwenty() throws IOException {
		RouteNavigator nav = Lightpilot.navigator;
		Fixes.at(STEPHANSPLATZ, 180);
		Fixes.routeTo(0, new MapItem((byte) 3, "Karlsplatz", null, KARLSPLATZ));
		// 25 tiles along the route, all inside the drawn area
		nav.setMapWindow(null, 0, 25, 0, 0);
		for (int i = 0; i < 25; i++) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(4819000 + i * 100);
			out.writeInt(1636000);
			out.writeInt(4819100 + i * 100);
			out.writeInt(1638000);
			out.writeShort(0);
			nav.storeMap(new MapTile(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))), i, 0, 0);
		}
		MapTile[] shown = nav.collectMaps(STEPHANSPLATZ, new MapFilter(4818000, 1630000, 4823000, 1640000));
		for (int i = 0; i < 20; i++)
			assertTrue(shown[i] != null);
		assertNull(shown[20]);
	}
}
