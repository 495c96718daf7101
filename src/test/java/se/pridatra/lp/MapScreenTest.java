package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.gui.MapScreen;
import se.pridatra.lp.gui.ZoomBar;

/**
 * The map (screen 3): opened from home, zoomed through the ZoomBar, panned with the direction keys.
 */
public class MapScreenTest {

	@BeforeClass
	public static void start() {
		Emulator.start();
	}

	@Test
	public void mapOpensFromHomeZoomsAndPans() {
		// The home entry "Karte"
		Emulator.command(3);
		assertEquals(3, Emulator.screenId());
		MapScreen map = Lightpilot.mapView;
		int zoom = map.getDisplayedZoom();

		// '3' opens the ZoomBar one step in; fire applies it
		Emulator.press('3');
		assertTrue(Emulator.popup() instanceof ZoomBar);
		Emulator.press('3');
		Emulator.press(Emulator.FIRE);
		assertNull(Emulator.popup());
		assertEquals(zoom * 4, map.getDisplayedZoom());
		assertEquals(map.scaleForZoom(zoom * 4), map.scale);

		// '1' steps out again
		Emulator.press('1');
		Emulator.press(Emulator.FIRE);
		assertEquals(zoom * 2, map.getDisplayedZoom());

		// Right moves the centre east and stops following the position
		int lon = map.center.y;
		int lat = map.center.x;
		Emulator.press(Emulator.RIGHT);
		assertFalse(map.following);
		assertTrue(map.center.y > lon);
		Emulator.press(Emulator.UP);
		assertTrue(map.center.x > lat);
	}
}
