package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.gui.ItemDetailScreen;
import se.pridatra.lp.gui.ListMenu;
import se.pridatra.lp.gui.PopupQuestion;
import se.pridatra.lp.gui.ResultScreen;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.StreamHelper;
import se.pridatra.lp.widget.ScrollPane;

/**
 * Favourites (screen 2): an item saved from its menu is kept in the record store, opens its
 * details (screen 6) also after the list was shown empty, and can be edited and deleted.
 */
public class FavouritesTest {

	@BeforeClass
	public static void start() {
		Emulator.start();
	}

	/** The saved destinations as a restarted program reads them from the record store. */
	private static Vector savedAfterRestart() {
		return new ResultScreen(Emulator.canvas()).getSavedItems();
	}

	/** The height of the body of the details shown (screen 6). */
	private static int detailsBodyHeight() {
		try {
			Field f = ItemDetailScreen.class.getDeclaredField("scrollPane");
			f.setAccessible(true);
			return ((ScrollPane) f.get(Lightpilot.currentScreen)).contentHeight;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void savedItemSurvivesARestartAndIsEditedAndDeleted() {
		// the list shown while still empty
		Emulator.command(50);
		assertEquals(2, Emulator.screenId());
		Emulator.command(0);

		// with an address, whose lines the details wrap to their width
		MapItem place = new MapItem((byte) 3, "Kartenposition", null, new GeoPoint(4820800, 1637200));
		place.place = new Address();
		place.place.street = "Stephansplatz";
		place.place.postalCode = "1010";
		place.place.city = "Wien";
		place.showMenu(3, false);
		assertTrue(Emulator.popup() instanceof ListMenu);
		Emulator.command(8); // "Speichern"
		Emulator.enterText("Zuhause");

		Vector saved = savedAfterRestart();
		assertEquals(1, saved.size());
		MapItem favourite = (MapItem) saved.elementAt(0);
		assertEquals("Zuhause", favourite.getName());
		assertEquals(new GeoPoint(4820800, 1637200), favourite.coord);

		// The home entry "Favoriten" lists it; fire opens its details, fire there its menu
		while (Emulator.popup() != null)
			Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.command(50);
		assertEquals(2, Emulator.screenId());
		Emulator.press(Emulator.FIRE);
		assertEquals(6, Emulator.screenId());
		assertEquals("Zuhause", Lightpilot.currentScreen.title);
		// the first details of the session are laid out as the next ones
		int body = detailsBodyHeight();
		Emulator.command(0);
		Emulator.press(Emulator.FIRE);
		assertEquals(body, detailsBodyHeight());
		Emulator.press(Emulator.FIRE);
		assertTrue(Emulator.popup() instanceof ListMenu);
		Emulator.press(Emulator.SOFT_RIGHT);

		// A saved item offers "Bearbeiten" instead of "Speichern"
		favourite = (MapItem) ResultScreen.getInstance().getSavedItems().elementAt(0);
		favourite.showMenu(3, false);
		Emulator.command(94);
		Emulator.enterText("Büro");
		assertEquals("Büro", ((MapItem) savedAfterRestart().elementAt(0)).getName());

		// "Löschen" asks first; "Ja" deletes
		favourite.showMenu(3, false);
		Emulator.command(12);
		assertTrue(Emulator.popup() instanceof PopupQuestion);
		Emulator.command(6);
		assertEquals(0, savedAfterRestart().size());
		assertEquals(0, ResultScreen.getInstance().getSavedItems().size());
	}

	@Test
	public void syncedItemStoredAgainstABaseKeepsItsTimestamp() throws IOException {
		MapItem item = new MapItem((byte) 4, "Büro", null, new GeoPoint(4820800, 1637200));
		item.remoteId = 7;
		item.timestamp = 1500000100;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		item.writeTo(new DataOutputStream(bytes), 1500000000, true);

		MapItem read = new MapItem(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())),
				new StreamHelper(), 1500000000, 7);
		assertEquals(1500000100, read.timestamp);
	}
}
