package se.pridatra.lp;

import java.util.Vector;

import se.pridatra.lp.gui.ConnectionPopup;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RoutePoint;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapItem;

/**
 * Test helper of the route tests: the MIDlet behind registration with the stand-in server, and
 * GPS fixes handed to the receiver as NMEA sentences.
 */
final class Fixes {

	private static GeoPoint last = null;
	private static int second = 0;

	private Fixes() {
	}

	static void startBehindRegistration() {
		Emulator.start();
	}

	/** A fix at p, driving at 30 km/h towards heading. */
	static void at(GeoPoint p, int heading) {
		second++;
		String hms = two(10 + second / 3600 % 10) + two(second / 60 % 60) + two(second % 60) + ".00";
		String s = "GPRMC," + hms + ",A," + coordinate(p.x, 2) + "," + (p.x < 0 ? "S" : "N") + ","
				+ coordinate(p.y, 3) + "," + (p.y < 0 ? "W" : "E") + ",16.2," + heading + ",171226,,,A";
		int sum = 0;
		for (int i = 0; i < s.length(); i++)
			sum ^= s.charAt(i);
		String hex = Integer.toHexString(sum).toUpperCase();
		Lightpilot.gps.parse("$" + s + "*" + (hex.length() < 2 ? "0" + hex : hex));
		last = p;
	}

	/** A fix at p, heading along the route from the last fix. */
	static void drive(GeoPoint p, Route route) {
		at(p, last == null || last.distanceTo(p) == 0 ? 0 : last.bearingTo(p));
	}

	/** The point offset metres along the route, or null past its end. */
	static GeoPoint along(Route r, int offset) {
		for (int i = 1; i < r.getVertexCount(); i++) {
			RoutePoint a = r.getVertex(i - 1);
			RoutePoint b = r.getVertex(i);
			if (b.offset >= offset && b.offset > a.offset) {
				int f = Math.max(0, offset - a.offset);
				int n = b.offset - a.offset;
				return new GeoPoint(a.x + (b.x - a.x) * f / n, a.y + (b.y - a.y) * f / n);
			}
		}
		return null;
	}

	/** Starts a route through the stops (route option type) and waits until it is installed. */
	static Route routeTo(int type, MapItem stop) {
		Vector via = new Vector();
		via.addElement(stop);
		return routeThrough(type, via);
	}

	static Route routeThrough(int type, Vector via) {
		RouteNavigator nav = Lightpilot.navigator;
		Route old = nav.getRoute();
		nav.startRoute(via, type, false);
		if (!Emulator.waitUntil(() -> nav.getRoute() != null && nav.getRoute() != old && nav.getState() == 2, 8000))
			throw new IllegalStateException("no route from the stand-in");
		Emulator.waitUntil(() -> !(Lightpilot.transition instanceof ConnectionPopup), 2000);
		return nav.getRoute();
	}

	private static String coordinate(int v, int degreeDigits) {
		int a = Math.abs(v);
		String deg = Integer.toString(a / 100000);
		while (deg.length() < degreeDigits)
			deg = "0" + deg;
		// minutes with four decimals
		long min = (long) (a % 100000) * 60 * 10000 / 100000;
		String m = Long.toString(min / 10000);
		String frac = Long.toString(10000 + min % 10000).substring(1);
		return deg + (m.length() < 2 ? "0" + m : m) + "." + frac;
	}

	private static String two(int v) {
		return v < 10 ? "0" + v : Integer.toString(v);
	}
}
