/*
 * Works the search screens through key presses and menu commands as a user would, starting each
 * test from the home screen, and checks the screens, result rows and popups that the server's data
 * produces. The helpers are used in a fixed sequence. find opens a search from the find menu and
 * clears it, type fills one field and moves down, and search sends Finden and waits for the reply.
 * The result helpers read the private result list of the SearchResults screen by reflection.
 */
package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.widget.Choice;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.MenuEntry;

/**
 * The searches, as a user reaches them from the home screen's "Finden", against the stand-in
 * server's data.
 */
public class SearchTest {

	/** Commands of the find menu's entries. */
	private static final int NEARBY = 158, PERSONS = 51, COMPANIES = 52, ADDRESS = 49, CROSSING = 139, POSITION = 48;

	@BeforeClass
	public static void start() {
		Emulator.start();
	}

	@Before
	public void home() {
		// Closing popups first means a test that ended on a message or a question still leaves the
		// next one at the home screen (0); idle lets the screen change settle before any key is
		// pressed.
		Emulator.closePopups();
		Lightpilot.showScreen(0, true);
		Emulator.idle();
	}

	/** Home, "Finden", then the entry of the find menu that sends the command. */
	private static void find(int command) {
		// FIRE on the home screen opens the find menu (35).
		Emulator.press(Emulator.FIRE);
		assertEquals(35, Emulator.screenId());
		// Moves down at most 12 times until the focused entry sends the wanted command; if none
		// matches, the loop still ends and FIRE opens whatever entry has the focus.
		for (int i = 0; i < 12 && ((MenuEntry) Lightpilot.currentScreen.focusedWidget()).action != command; i++)
			Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		// "Löschen": the search screens keep what was typed the last time
		Emulator.command(19);
	}

	/** Types into the focused field, then moves to the next one. */
	private static void type(String text) {
		// FIRE opens the focused field for input and DOWN then moves the focus on, so consecutive
		// calls fill the fields in screen order.
		Emulator.press(Emulator.FIRE);
		Emulator.enterText(text);
		Emulator.press(Emulator.DOWN);
	}

	/** "Finden" from the screen's menu, then waits for the reply. */
	private static void search() {
		Emulator.command(18);
		// The reply is awaited by watching the connection popup close, for up to five seconds. The
		// result of waitUntil is not checked, so a slow reply shows up as a failing assertion
		// afterwards.
		Emulator.waitUntil(() -> !(Emulator.popup() instanceof ConnectionPopup), 5000);
		Emulator.idle();
	}

	private static String message() throws Exception {
		// The message is a private field read by reflection; the assertion first makes sure the
		// popup on top is an InfoPopup.
		assertTrue(Emulator.popup() instanceof InfoPopup);
		Field f = InfoPopup.class.getDeclaredField("message");
		f.setAccessible(true);
		return (String) f.get(Emulator.popup());
	}

	private static SearchResults results() {
		return (SearchResults) Lightpilot.currentScreen;
	}

	private static Choice list() throws Exception {
		// The current screen must be a SearchResults screen, since results() casts it.
		Field f = SearchResults.class.getDeclaredField("resultList");
		f.setAccessible(true);
		return (Choice) f.get(results());
	}

	private static int rows() throws Exception {
		return list().size();
	}

	private static String firstRow() throws Exception {
		return ((MapItem) list().getItem(0)).getName();
	}

	/** On a result list: picks the focused row, then "Details" in its menu. */
	private static void openDetails() {
		// FIRE on a row opens its ListMenu, UP moves the focus to Details, and FIRE then opens the
		// detail screen (6).
		Emulator.press(Emulator.FIRE);
		assertTrue(Emulator.popup() instanceof ListMenu);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		assertEquals(6, Emulator.screenId());
	}

	@Test
	public void homeFindOpensTheFindMenuWithoutFavourites() {
		Emulator.press(Emulator.FIRE);
		assertEquals(35, Emulator.screenId());
		BaseScreen menu = Lightpilot.currentScreen;
		// Six entries and none with action 50: the menu reached from home has no favourites entry.
		assertEquals(6, menu.widgetCount());
		for (int i = 0; i < menu.widgetCount(); i++)
			assertFalse(((MenuEntry) menu.widgetAt(i)).action == 50);

		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(0, Emulator.screenId());
	}
	@Test
	public void addressSearchWarnsOnEmptyFieldsListsStreetsAndOpensOne() throws Exception {
		find(ADDRESS);
		assertEquals(1, Emulator.screenId());
		// Searching straight after find sends empty fields, which brings the address warning;
		// SOFT_RIGHT closes it.
		search();
		assertEquals("Geben Sie bitte eine g\u00fcltige Adresse ein.", message());
		Emulator.press(Emulator.SOFT_RIGHT);

		type("Wien");
		type("K\u00e4rntner");
		search();
		assertEquals(9, Emulator.screenId());
		assertEquals(2, rows());
		openDetails();
	}

	@Test
	public void addressResultsShowOnTheMapWithTheStreetsOfTheirArea() throws Exception {
		find(ADDRESS);
		type("Wien");
		type("S");
		search();
		assertEquals(2, rows());
		MapItem first = (MapItem) list().getItem(0);
		MapScreen map = Lightpilot.mapView;
		// Clearing messageList first means the wait below succeeds only on a reply that arrives
		// after Karte zeigen.
		map.messageList = null;

		// "Karte zeigen": the entries inside the map, and the tiles of that area loaded (their
		// reply carries the messages too); the server refuses an area wider than 64 tiles
		Emulator.command(3);
		assertEquals(3, Emulator.screenId());
		// The first result's horizontal offset from the map centre, divided by the map's scale, is
		// under half the map height.
		assertTrue(Math.abs(first.coord.x - map.center.x) / map.scale < map.height / 2);
		assertTrue(Emulator.waitUntil(() -> map.messageList != null, 5000));
		Emulator.press(Emulator.SOFT_RIGHT);
	}

	@Test
	public void aRowConfirmedOnScreen10FillsTheSearchItWasOpenedFrom() throws Exception {
		find(ADDRESS);
		// A row without coordinates whose address names only the city. Calling find(ADDRESS) first
		// puts the address search beneath screen 10.
		MapItem pick = new MapItem((byte) 4, "Graz", new Address(), null);
		pick.place.city = "Graz";
		ItemList picks = new ItemList();
		picks.addItem(pick);
		((SearchResults) Lightpilot.getScreen(10)).setSearchResult(picks);
		Lightpilot.showScreen(10, false);
		Emulator.idle();

		// FIRE confirms the only row, which returns to the address search (1) and copies the city
		// into its city field.
		Emulator.press(Emulator.FIRE);
		assertEquals(1, Emulator.screenId());
		Field f = AddressSearchScreen.class.getDeclaredField("cityField");
		f.setAccessible(true);
		assertEquals("Graz", ((ChoiceField) f.get(Lightpilot.currentScreen)).getText());
	}

	@Test
	public void crossingSearchNeedsAStreetAndListsItsCrossings() throws Exception {
		find(CROSSING);
		assertEquals(36, Emulator.screenId());
		type("Wien");
		search();
		// A city alone is not enough for a crossing search and brings the same warning as an empty
		// address search.
		assertEquals("Geben Sie bitte eine g\u00fcltige Adresse ein.", message());
		Emulator.press(Emulator.SOFT_RIGHT);

		type("Xyz");
		search();
		assertEquals("Keine Kreuzung gefunden.", message());
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.press(Emulator.SOFT_RIGHT);

		Emulator.press(Emulator.DOWN);
		type("K\u00e4rntner Stra\u00dfe");
		search();
		assertEquals(9, Emulator.screenId());
		assertTrue(rows() >= 2);
		openDetails();
	}

	@Test
	public void personSearchPagesForwardAndOpensAnEntry() throws Exception {
		find(PERSONS);
		assertEquals(11, Emulator.screenId());
		search();
		assertEquals("Bitte g\u00fcltige Eingabe machen", message());
		Emulator.press(Emulator.SOFT_RIGHT);

		type("Maier");
		type("Wien");
		search();
		assertEquals(9, Emulator.screenId());
		assertEquals(5, rows());
		// Key 3 requests the next page: the first page showed five rows, and the second holds the
		// one that remains.
		Emulator.press('3');
		Emulator.waitUntil(() -> !(Emulator.popup() instanceof ConnectionPopup), 5000);
		assertEquals(1, rows());
		openDetails();
	}

	@Test
	public void personSearchWithoutPlaceOffersTheTownsAndNoMatchSaysSo() throws Exception {
		find(PERSONS);
		type("Huber");
		search();
		// Without a place, the reply offers two towns on screen 12 before any person is listed.
		assertEquals(12, Emulator.screenId());
		assertEquals(2, rows());
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.press(Emulator.FIRE);
		Emulator.waitUntil(() -> Emulator.screenId() == 9, 5000);
		assertEquals(2, rows());

		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(11, Emulator.screenId());
		type("Xyz");
		search();
		assertEquals("Person nicht gefunden.", message());
	}

	@Test
	public void personSearchPaintsItsBackgroundOverWhatWasDrawnBefore() {
		find(PERSONS);
		BaseScreen screen = Lightpilot.currentScreen;
		// The image is filled red first, so the pixel near the bottom-left corner shows palette
		// colour 2 only if the screen painted over it; the mask drops the alpha byte that getRGB
		// returns.
		Image image = Image.createImage(screen.width, screen.height);
		Graphics g = image.getGraphics();
		g.setColor(0xff0000);
		g.fillRect(0, 0, screen.width, screen.height);
		screen.paintBackground(g);
		screen.paint(g);
		int[] corner = new int[1];
		image.getRGB(corner, 0, 1, 1, screen.height - 2, 1, 1);
		assertEquals(Colors.palette[2], corner[0] & 0xffffff);
	}

	@Test
	public void companySearchListsTheMatchesAndOpensOne() throws Exception {
		find(COMPANIES);
		assertEquals(11, Emulator.screenId());
		type("er");
		type("Wien");
		search();
		assertEquals(9, Emulator.screenId());
		assertEquals(2, rows());
		openDetails();
	}

	@Test
	public void positionSearchWarnsOnEmptyFieldsAndOpensThePosition() throws Exception {
		find(POSITION);
		assertEquals(34, Emulator.screenId());
		search();
		assertEquals("Die Position ist nicht in einem bekannten Format angegeben.", message());
		Emulator.press(Emulator.SOFT_RIGHT);

		type("E 16 22.320");
		type("N 48 12.480");
		search();
		assertEquals(6, Emulator.screenId());
	}
	@Test
	public void nearbySearchAsksWithoutFixSaysWhenNothingIsNearListsSortsAndMapsThePetrolStations() throws Exception {
		// A mode 2 position makes the search ask before it uses that position; around this point
		// nothing is found.
		Lightpilot.gps.setPosition(new GpsPosition(4706700, 1545000, 2));
		find(NEARBY);
		assertEquals(8, Emulator.screenId());
		search();
		assertTrue(Emulator.popup() instanceof PopupQuestion);
		// "Ok": search from the last known position
		Emulator.command(6);
		Emulator.waitUntil(() -> !(Emulator.popup() instanceof ConnectionPopup), 5000);
		assertEquals("Keine Treffer in der N\u00e4he von hier.", message());
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(8, Emulator.screenId());

		// Near the Stephansplatz four stations are found, and the first row is the Shell on the
		// Praterstraße.
		Lightpilot.gps.setPosition(new GpsPosition(4820800, 1637380, 2));
		search();
		Emulator.command(6);
		Emulator.waitUntil(() -> Emulator.screenId() == 9, 5000);
		assertEquals(4, rows());
		assertEquals("Shell Praterstra\u00dfe", firstRow());

		// sorted by name, then by distance again; the order is kept in the settings
		Emulator.command(35);
		// After command 35 the first row is the one first by name; command 34 restores the
		// distance order and stores 1 in Settings.resultSortOrder.
		assertEquals("Aral Wiedner Hauptstra\u00dfe", firstRow());
		Emulator.command(34);
		assertEquals(1, Settings.resultSortOrder);
		assertEquals("Shell Praterstra\u00dfe", firstRow());

		// "Karte zeigen" shows them on the map
		Emulator.command(3);
		assertEquals(3, Emulator.screenId());
		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(9, Emulator.screenId());
		openDetails();
	}
	@Test
	public void theMapsFindMenuOpensTheSearches() {
		// Commands 20 and 139 of the map screen's menu open the nearby search (8) and the crossing
		// search (36); the map is shown again before the second command so that it receives it.
		Lightpilot.showScreen(3, true);
		// "Finden" > "In der Nähe" in the map's menu
		Emulator.command(20);
		assertEquals(8, Emulator.screenId());
		Lightpilot.showScreen(3, true);
		Emulator.command(139);
		assertEquals(36, Emulator.screenId());
	}
}
