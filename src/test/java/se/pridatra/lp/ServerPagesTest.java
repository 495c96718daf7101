package se.pridatra.lp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.gui.GpsInfoScreen;
import se.pridatra.lp.gui.InfoPopup;
import se.pridatra.lp.gui.ItemDetailScreen;
import se.pridatra.lp.gui.PopupQuestion;
import se.pridatra.lp.gui.SubscriptionPage;
import se.pridatra.lp.gui.WebPortal;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.PopupMenuItem;
import stubs.gps.NmeaSource;

/**
 * The pages filled from or sent to the stand-in server: web portal, subscription, trip report,
 * weather.
 */
public class ServerPagesTest {

	@BeforeClass
	public static void start() {
		Emulator.start();
	}

	@Before
	public void home() {
		new SettingsTest().home();
	}

	static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for a message popup and returns its text. */
	static String message() {
		assertTrue(Emulator.waitUntil(() -> Emulator.popup() instanceof InfoPopup, 5000));
		return (String) field(Emulator.popup(), "message");
	}

	@Test
	public void meineWebseiteShowsThePageOfTheAccount() {
		Emulator.press(Emulator.STAR);
		Emulator.command(154);
		assertEquals(40, Emulator.screenId());
		WebPortal page = (WebPortal) Lightpilot.currentScreen;
		assertTrue(Emulator.waitUntil(() -> field(page, "login") != null, 5000));
		assertEquals("Ihr Webportal ist eingerichtet.", field(page, "status"));
		assertEquals("test-account", field(page, "login"));
	}

	/** The pixels the canvas shows. */
	static int[] shown() {
		try {
			Field f = GameCanvas.class.getDeclaredField("offscreenBuffer");
			f.setAccessible(true);
			Image buffer = (Image) f.get(Emulator.canvas());
			int[] rgb = new int[buffer.getWidth() * buffer.getHeight()];
			buffer.getRGB(rgb, 0, buffer.getWidth(), 0, 0, buffer.getWidth(), buffer.getHeight());
			return rgb;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void subscriptionShowsNotPaidAndRefusesAVoucher() {
		// without the slide the page is painted loading before the reply comes
		Settings.animationEnabled = false;
		Emulator.command(15); // home entry "Mein Abo"
		Settings.animationEnabled = true;
		assertEquals(15, Emulator.screenId());
		SubscriptionPage page = (SubscriptionPage) Lightpilot.currentScreen;
		assertTrue(Emulator.waitUntil(() -> field(page, "bodyText") != null, 5000));
		assertTrue((String) field(page, "bodyText"), ((String) field(page, "bodyText")).contains("nicht bezahlt"));
		assertEquals("Code eingeben", ((PopupMenuItem) page.focusedWidget()).label);
		// the reply is shown without a key: a repaint changes nothing
		Emulator.idle();
		int[] reply = shown();
		Emulator.canvas().requestRepaint(false, true);
		assertArrayEquals(reply, shown());

		Emulator.press(Emulator.FIRE);
		Emulator.enterText("ABCD-1234");
		assertEquals("Der Code ist ung\u00fcltig. Ihre Subskription ist nicht bezahlt.", message());

		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.press(Emulator.FIRE);
		Emulator.enterText("");
		assertEquals("Bitte geben Sie einen Code ein.", message());
		assertEquals(15, Emulator.screenId());
	}

	/** Opens the menu with '*' and chooses the entry with the given command; closes its message. */
	static void menu(int command) {
		SettingsTest.menu(command);
		if (Emulator.popup() instanceof InfoPopup)
			Emulator.press(Emulator.SOFT_RIGHT);
	}

	/** A GPS fix at 48.2 N, minutes east of 16 E, at 12:minutes, as the receiver sends it. */
	static void fix(int minutes) {
		String lon = "016" + minutes + ".0000,E";
		Lightpilot.gps.parse(NmeaSource.sentence("GPGGA,12" + minutes + "00.00,4812.0000,N," + lon + ",1,07,1.2,180.0,M,45.0,M,,"));
		Lightpilot.gps.parse(NmeaSource.sentence("GPRMC,12" + minutes + "00.00,A,4812.0000,N," + lon + ",27.0,90.0,171226,,"));
	}

	/** The text of the trip report as the screens draw it. */
	static String tripReportText() {
		TextBlock block = new TextBlock(WidgetScreen.scrollUnit, 400);
		GpsInfoScreen.drawTripReport(block);
		StringBuilder text = new StringBuilder();
		for (Object part : (Vector<?>) field(block, "parts"))
			if (field(part, "text") != null)
				text.append(field(part, "text")).append(' ');
		return text.toString();
	}

	@Test
	public void tripReportStartedPausedResumedAndEndedShowsItsSummaryAndIsUploaded() {
		menu(86); // Fahrtbericht starten
		assertTrue(Settings.tripActive);
		fix(20);
		fix(21);
		menu(106); // unterbrechen
		int count = Settings.tripPositionCount;
		fix(22);
		assertEquals(count, Settings.tripPositionCount);
		menu(107); // fortsetzen
		fix(23);
		assertEquals(count + 1, Settings.tripPositionCount);
		// 2 x 1235 m (one minute of longitude) in 2 x 60 s, without the paused minute
		assertTrue(tripReportText(), tripReportText().contains("Durchschnittsgeschw.: 74 km/h"));

		menu(153); // ansehen: notes are edited on the report
		assertEquals(21, Emulator.screenId());
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.UP);
		Emulator.press(Emulator.FIRE);
		Emulator.enterText("Testfahrt");

		menu(87); // beenden: the summary and the question to save it
		assertEquals(21, Emulator.screenId());
		assertTrue(!Settings.tripActive && Settings.tripStartTime != 0 && se.pridatra.lp.gps.GpsControl.getTripDistance() > 0);
		assertTrue(Emulator.popup() instanceof PopupQuestion);
		Emulator.press(Emulator.FIRE);
		assertTrue(message().startsWith("Die Fahrt wurde in Ihrem Webportal gespeichert."));
		// the recorded fixes go along, the paused one left out
		assertEquals("3 Positionen 3705 m|Testfahrt|-1|0", Emulator.server.tripReports.get(0));
	}

	/** Moves down the weather screen's town list by steps and asks for that town's forecast. */
	static Image weather(int steps, GeoPoint expected) {
		Lightpilot.showScreen(22, false);
		Emulator.press(Emulator.FIRE);
		for (int i = 0; i < steps; i++)
			Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		assertEquals(6, Emulator.screenId());
		ItemDetailScreen details = (ItemDetailScreen) Lightpilot.currentScreen;
		assertTrue(Emulator.waitUntil(() -> expected.equals(field(details, "lastLocation")) && field(details, "image") != null, 5000));
		return (Image) field(details, "image");
	}

	@Test
	public void weatherOfTwoTownsDiffersAsTheServersData() {
		Emulator.command(110); // home entry "Wetterbericht"
		assertEquals(22, Emulator.screenId());
		Emulator.command(0);
		// Graz (third in the list) and Linz (three below), as the stand-in's data places them
		Image graz = weather(2, new GeoPoint(4706700, 1545000));
		Image linz = weather(3, new GeoPoint(4830600, 1428600));
		int w = graz.getWidth(), h = Math.min(graz.getHeight(), linz.getHeight());
		int[] a = new int[w * h], b = new int[w * h];
		graz.getRGB(a, 0, w, 0, 0, w, h);
		linz.getRGB(b, 0, w, 0, 0, w, h);
		assertTrue(!java.util.Arrays.equals(a, b));
		// the day lines (day, town, temperatures) stand out from the screen's background
		assertTrue(java.util.Arrays.stream(a, 0, w * h / 4).anyMatch(p -> (p & 0xffffff) != Colors.palette[2]));
		// Wels has no forecast of its own: Linz's, 24 km away, shows for Wels
		weather(3, new GeoPoint(4816700, 1403300));

		// "Wetterbericht" in an item's menu asks for the forecast at the item
		GeoPoint salzburg = new GeoPoint(4780000, 1303300);
		home();
		new MapItem((byte) 3, "Mozartplatz", null, salzburg).handleCommand((short) 110);
		assertEquals(6, Emulator.screenId());
		assertTrue(Emulator.waitUntil(() -> salzburg.equals(field(Lightpilot.currentScreen, "lastLocation")), 5000));
	}

	@Test
	public void weatherOfDornbirnIsAskedAtDornbirn() {
		Lightpilot.showScreen(22, false);
		ChoiceField towns = (ChoiceField) field(Lightpilot.currentScreen, "cityList");
		towns.selectItem(1);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		// the town list starts at its top again, as weather(...) expects
		towns.selectItem(0);
		// the item of screen 6 holds the point asked for
		MapItem town = (MapItem) ((Vector) field(Lightpilot.getScreen(6), "items")).elementAt(0);
		assertEquals("Dornbirn", town.getName());
		assertEquals(new GeoPoint(4741300, 974400), town.coord);
	}
}
