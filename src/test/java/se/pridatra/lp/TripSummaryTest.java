/*
 * Drives a route from the Stephansplatz to the Oper until the trip summary screen (17) appears,
 * then checks the title, destination, distance and route setting that screen holds.
 */
package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.gui.TripSummary;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.MapItem;

/**
 * The trip summary (17) after a route ends at its destination.
 */
public class TripSummaryTest {

	@BeforeClass
	public static void start() {
		Fixes.startBehindRegistration();
	}

	@Test
	public void arrivalShowsTheFiguresOfTheTrip() {
		Settings.speedAlert = false;
		Fixes.at(GuidanceTest.STEPHANSPLATZ, 180);
		Route r = Fixes.routeTo(0, GuidanceTest.item("Oper", GuidanceTest.OPER));
		// driveUntil yields false if screen 17 never appears, so the cast below is reached only
		// after arrival; the distance shown must equal the whole route's length.
		assertTrue(GuidanceTest.driveUntil(r, () -> Emulator.screenId() == 17));
		TripSummary summary = (TripSummary) Lightpilot.currentScreen;
		assertEquals("Ziel erreicht", summary.title);
		assertEquals("Oper", ((MapItem) ServerPagesTest.field(summary, "destination")).getName());
		assertEquals(r.length, ServerPagesTest.field(summary, "distance"));
		assertEquals("Schnellste", ServerPagesTest.field(summary, "routeSettings"));
	}
}
