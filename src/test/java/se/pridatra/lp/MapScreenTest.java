package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.gui.ListMenu;
import se.pridatra.lp.gui.MapScreen;
import se.pridatra.lp.gui.ZoomBar;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapItem;

/**
 * The map (screen 3): opened from home, zoomed through the ZoomBar, panned with the direction keys;
 * the address of a point on it; the layers chosen on screen 32.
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

	/** Opens the map centred on the Opernring of the stand-in's streets. */
	private static MapScreen mapAtOpernring() {
		Emulator.command(3);
		MapScreen map = Lightpilot.mapView;
		MapItem opernring = new MapItem((byte) 4, "Opernring", null, new GeoPoint(4820285, 1637000));
		opernring.handleCommand((short) 3); // "Karte zeigen"
		map.removeItem(opernring);
		Emulator.idle();
		return map;
	}

	@Test
	public void choosingAPointShowsItsAddressFromTheServer() {
		mapAtOpernring();
		Emulator.press(Emulator.FIRE);
		assertTrue(Emulator.popup() instanceof ListMenu);
		assertTrue(Emulator.waitUntil(() -> Emulator.popup().title.startsWith("Opernring "), 5000));
		Emulator.press(Emulator.SOFT_RIGHT);
	}

	@Test
	public void layerChoicesChangeTheMapAndAreSaved() {
		MapScreen map = mapAtOpernring();
		assertTrue(Emulator.waitUntil(() -> map.messageList != null && map.messageList.size() > 0, 5000));

		// '*', Einstellungen opens the settings at Kartendetails
		Emulator.press(Emulator.STAR);
		Emulator.command(31);
		Emulator.press(Emulator.FIRE);
		assertEquals(32, Emulator.screenId());
		// TMC-Info, Baustelle, Straßenzustand and the messages' row (below Favoriten) off; back saves
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(0, Settings.mapLayerFlags);
		assertFalse(map.showMessages);
		// Back to the map through the settings menu
		while (Emulator.popup() != null)
			Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(3, Emulator.screenId());
		assertTrue(Emulator.waitUntil(() -> map.messageList.size() == 0, 5000));

		// A restart reads the choice back
		Settings.mapLayerFlags = 0xffff;
		map.showMessages = true;
		Settings.load();
		assertEquals(0, Settings.mapLayerFlags);
		assertFalse(map.showMessages);
	}
}
