/*
 * Checks that the "Simulieren" command (16) on the guidance screen feeds the navigator fixes of
 * its own: after a fix at Stephansplatz and a route to Karlsplatz, the test waits for the
 * simulated position and guided state, then for the distance along the route to grow.
 */
package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import se.pridatra.lp.gps.GpsControl;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.MapItem;

/**
 * "Simulieren" drives the current route from its geometry without a device; the navigator takes
 * the fixes like a receiver's.
 */
public class GpsSimulationTest {

	@Test
	public void simulierenDrivesTheRoute() {
		Fixes.startBehindRegistration();
		// The route start waits for a fix, so one is given before routeTo.
		Fixes.at(GuidanceTest.STEPHANSPLATZ, 180);
		Route r = Fixes.routeTo(0, new MapItem((byte) 3, "Karlsplatz", null, GuidanceTest.KARLSPLATZ));
		Lightpilot.showScreen(4, true);
		assertEquals(4, Emulator.screenId());

		GpsControl gps = Lightpilot.gps;
		Emulator.command(16); // "Simulieren"
		assertTrue(gps.isSimulating());
		assertTrue(Emulator.waitUntil(() -> gps.position.mode == 3 && Lightpilot.navigator.getState() == 3, 5000));
		// The fixes of Fixes.at carry 16.2 in their sentence, so a speed of 50 comes from the
		// simulation.
		assertEquals(50, gps.position.speed);
		// The baseline is read only after state 3 is reached, so a later gain of 20 shows
		// movement.
		int along = Lightpilot.navigator.getDistanceAlongRoute();
		assertTrue("the simulation does not move along the route",
				Emulator.waitUntil(() -> Lightpilot.navigator.getDistanceAlongRoute() >= along + 20, 5000));
		assertEquals(3, Lightpilot.navigator.getState());
		// Still short of the route's length, so the drive has not simply jumped to its end.
		assertTrue(r.length > Lightpilot.navigator.getDistanceAlongRoute());
	}
}
