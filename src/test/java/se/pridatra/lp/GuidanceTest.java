package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.j2se.J2SEDisplayGraphics;
import org.microemu.device.j2se.J2SEMutableImage;

import se.pridatra.lp.gui.GuidancePanel;
import se.pridatra.lp.gui.InfoPopup;
import se.pridatra.lp.gui.ItemDetailScreen;
import se.pridatra.lp.gui.ListMenu;
import se.pridatra.lp.gui.MenuItems;
import se.pridatra.lp.gui.NavigationInfo;
import se.pridatra.lp.gui.PopupQuestion;
import se.pridatra.lp.gui.RouteScreen;
import se.pridatra.lp.gui.RouteStartScreen;
import se.pridatra.lp.gui.TravelPlanScreen;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteSegment;
import se.pridatra.lp.util.DefaultNavCommandEncoder;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.RouteMessage;

/**
 * The jobs of the guidance on routes of the stand-in server: announcements, via stops, traffic,
 * speed cameras, the travel plan, the navigation settings and the route messages.
 */
public class GuidanceTest {

	static final GeoPoint STEPHANSPLATZ = new GeoPoint(4820800, 1637200);
	static final GeoPoint OPER = new GeoPoint(4820240, 1637100);
	static final GeoPoint KARLSPLATZ = new GeoPoint(4819980, 1637450);
	static final GeoPoint SCHWARZENBERGPLATZ = new GeoPoint(4820100, 1637900);

	@BeforeClass
	public static void start() {
		Fixes.startBehindRegistration();
	}

	@Before
	public void noPopup() {
		Lightpilot.closePopup();
		Settings.speedAlert = false;
		RouteScreen.trafficEnabled = false;
	}

	static MapItem item(String name, GeoPoint p) {
		return new MapItem((byte) 3, name, null, p);
	}

	/** Drives along the route until the condition holds or the route ends. */
	static boolean driveUntil(Route r, java.util.function.BooleanSupplier done) {
		for (GeoPoint p = Fixes.along(r, 10); p != null && !done.getAsBoolean(); p = Fixes.along(r, Lightpilot.navigator.getDistanceAlongRoute() + 8))
			Fixes.drive(p, r);
		return done.getAsBoolean();
	}

	/** The texts that a paint of the screen draws. */
	static List<String> drawnTexts(WidgetScreen screen) {
		final List<String> texts = new ArrayList<String>();
		J2SEMutableImage image = new J2SEMutableImage(screen.width, screen.height);
		Graphics2D awt = (Graphics2D) image.getImage().getGraphics();
		awt.setClip(0, 0, screen.width, screen.height);
		Graphics g = new J2SEDisplayGraphics(awt, image) {
			public void drawString(String s, int x, int y, int anchor) {
				texts.add(s);
				super.drawString(s, x, y, anchor);
			}
		};
		screen.paint(g);
		return texts;
	}

	@Test
	public void theTurnIsAnnouncedAsItComesNear() {
		Fixes.at(STEPHANSPLATZ, 180);
		Route r = Fixes.routeTo(0, item("Karlsplatz", KARLSPLATZ));
		int k = 1;
		while (!r.getJunction(k).shouldAnnounce())
			k++;
		final int turn = k;
		assertTrue(Emulator.waitUntil(() -> !Lightpilot.commandEncoder.isBusy(), 5000));
		// approaching the first turn, the encoder plays its announcement
		assertTrue(driveUntil(r, () -> Lightpilot.commandEncoder.isBusy()));
		assertEquals(turn, Lightpilot.navigator.getRouteIndex());
		// at the 30 km/h of the fixes within (1000 + 3 * 45) / 10 m, whatever the heading
		assertTrue(Lightpilot.navigator.getRemainingDistance() <= 113);
		// busy only while the clips play
		assertTrue(Emulator.waitUntil(() -> !Lightpilot.commandEncoder.isBusy(), 5000));
	}

	@Test
	public void aTurnSentWhileTheCameraWarningPlaysIsPlayedAfterIt() {
		Fixes.at(STEPHANSPLATZ, 180);
		Route r = Fixes.routeTo(0, item("Karlsplatz", KARLSPLATZ));
		Vector played = new Vector();
		// the clips as the phone plays them, 100 ms each (the build machine has no audio line)
		DefaultNavCommandEncoder encoder = new DefaultNavCommandEncoder() {
			protected void play(String keyword) {
				played.addElement(keyword);
				Emulator.waitUntil(() -> false, 100);
			}
		};
		// the camera warning's clip as RouteNavigator sends it, then the turn 100 m ahead
		encoder.sendCommand((byte) 41, (byte) 0);
		encoder.sendRoute(r.getJunction(1), 100);
		assertTrue(Emulator.waitUntil(() -> !encoder.isBusy(), 5000));
		assertEquals("speedCamera", played.elementAt(0));
		assertEquals("in", played.elementAt(1));
		assertEquals("100", played.elementAt(2));
	}

	@Test
	public void theGuidanceShowsItsInstructionLineAtTheTop() {
		Fixes.at(STEPHANSPLATZ, 180);
		Fixes.routeTo(0, item("Karlsplatz", KARLSPLATZ));
		Lightpilot.showScreen(4, false);
		// no top bar of the canvas over the guidance's own header
		assertTrue(Emulator.waitUntil(() -> Lightpilot.getScreen(4).topMargin == 0, 2000));
	}

	@Test
	public void theDigitKeysOfTheGuidanceReachTheirShortcuts() {
		Fixes.at(STEPHANSPLATZ, 180);
		Fixes.routeTo(0, item("Karlsplatz", KARLSPLATZ));
		Lightpilot.showScreen(4, false);
		// 6: the travel plan
		Emulator.press('6');
		assertTrue(Emulator.waitUntil(() -> Emulator.screenId() == 38, 2000));
	}

	@Test
	public void theRouteStartWaitsForAFix() {
		Fixes.at(STEPHANSPLATZ, 180);
		Route old = Lightpilot.navigator.getRoute();
		// the receiver lost the fix: "Fahre zu" waits on its screen
		Lightpilot.gps.position.mode = 1;
		RouteStartScreen.startRouteTo(item("Karlsplatz", KARLSPLATZ), 0);
		assertTrue(Lightpilot.transition instanceof RouteStartScreen);
		Emulator.idle();
		assertTrue(Lightpilot.navigator.getRoute() == old);
		// the next fix starts the calculation
		Fixes.at(STEPHANSPLATZ, 180);
		assertTrue(Emulator.waitUntil(() -> Lightpilot.navigator.getRoute() != old && Lightpilot.navigator.getState() == 2, 8000));
	}

	@Test
	public void aViaStopIsReported() {
		Fixes.at(STEPHANSPLATZ, 180);
		Vector via = new Vector();
		via.addElement(item("Oper", OPER));
		via.addElement(item("Karlsplatz", KARLSPLATZ));
		Route r = Fixes.routeThrough(0, via);
		assertEquals(2, r.getLegCount());
		assertTrue(driveUntil(r, () -> Lightpilot.transition instanceof PopupQuestion));
		assertEquals("Zwischenstop", Lightpilot.transition.title);
		// "Ok" drops the stop from the route and the plan
		Lightpilot.transition.handleCommand((short) 6);
		assertEquals(1, Lightpilot.navigator.getRoute().getDestinations().size());
	}

	@Test
	public void incidentsOnTheRouteAreOfferedAndListed() {
		RouteScreen.trafficEnabled = true;
		Fixes.at(OPER, 90);
		// along the Kärntner Ring, past the roadworks of the stand-in's data, started from the
		// destination's details: the guidance begins over the home screen
		MapItem destination = item("Schwarzenbergplatz", SCHWARZENBERGPLATZ);
		ItemDetailScreen.showItem(destination, true, 0);
		Route r = Fixes.routeTo(0, destination);
		assertEquals(0, Lightpilot.getPreviousScreenId());
		Fixes.drive(Fixes.along(r, 5), r);
		assertTrue(Emulator.waitUntil(() -> Lightpilot.transition instanceof PopupQuestion && r.traffic != null, 5000));
		assertEquals("TMC-Info", Lightpilot.transition.title);
		assertTrue(r.hasTraffic());
		assertEquals(1, r.traffic.size());
		// "Ja": the one incident opens its details; back returns to the guidance
		Lightpilot.transition.handleCommand((short) 6);
		assertEquals(6, Emulator.screenId());
		Emulator.command(0);
		assertEquals(4, Emulator.screenId());
	}

	@Test
	public void severalIncidentsAreListed() {
		RouteScreen.trafficEnabled = true;
		// Schwedenplatz over the Praterstraße and the A23 to Erdberg: the accident and the jam
		Fixes.at(new GeoPoint(4821150, 1637700), 45);
		Route r = Fixes.routeTo(0, item("Erdberg", new GeoPoint(4819500, 1640500)));
		Fixes.drive(Fixes.along(r, 5), r);
		assertTrue(Emulator.waitUntil(() -> Lightpilot.transition instanceof PopupQuestion && r.traffic != null, 5000));
		assertEquals(2, r.traffic.size());
		Lightpilot.transition.handleCommand((short) 6);
		assertEquals(18, Emulator.screenId());
	}

	@Test
	public void theWarningOfTheRoadAheadIsShownWithItsRoad() {
		// Schwedenplatz over the Praterstraße: within 500 m of the A23 its jam is shown
		Fixes.at(new GeoPoint(4821150, 1637700), 45);
		Route r = Fixes.routeTo(0, item("Erdberg", new GeoPoint(4819500, 1640500)));
		assertTrue(driveUntil(r, () -> Lightpilot.navigator.getWarningTexts() != null && Lightpilot.navigator.getState() == 3));
		assertTrue(drawnTexts(Lightpilot.getScreen(4)).contains("A23"));
	}

	@Test
	public void theNearestPetrolStationAlongTheRoute() {
		RouteScreen.localSearchType = 5100;
		Fixes.at(KARLSPLATZ, 180);
		// down the Wiedner Hauptstraße, past the Aral station
		Route r = Fixes.routeTo(0, item("Hauptbahnhof", new GeoPoint(4818500, 1637600)));
		Fixes.drive(Fixes.along(r, 5), r);
		assertTrue(Emulator.waitUntil(() -> r.searchResults != null, 5000));
		Lightpilot.getScreen(4).handleCommand((short) 137);
		assertEquals(9, Emulator.screenId());
		assertEquals("Aral Wiedner Hauptstra\u00dfe", r.searchResults.getItem(0).getName());
	}

	@Test
	public void aSpeedCameraAheadIsWarnedOf() {
		Settings.speedAlert = true;
		// the camera at 48.20500, 16.37000, approached from the north
		GeoPoint camera = new GeoPoint(4820500, 1637000);
		// the cameras around are asked for once no other search along the route is under way
		for (int i = 0; i < 10 && RouteNavigator.cameraData == null; i++) {
			Fixes.at(new GeoPoint(4820800, 1637000), 180);
			Emulator.waitUntil(() -> RouteNavigator.cameraData != null, 500);
		}
		Fixes.at(new GeoPoint(4820640, 1637000), 180);
		assertTrue(Lightpilot.transition instanceof InfoPopup);
		assertEquals("Information", Lightpilot.transition.title);
		assertTrue(camera.distanceTo(Lightpilot.gps.position) < 200);
	}

	@Test
	public void theTravelPlanAddsAStopAndRoutesThroughIt() {
		Fixes.at(STEPHANSPLATZ, 180);
		Route r = Fixes.routeTo(0, item("Karlsplatz", KARLSPLATZ));
		TravelPlanScreen.addStop(true, item("Oper", OPER));
		assertTrue(Lightpilot.transition instanceof PopupQuestion);
		Lightpilot.transition.handleCommand((short) 6);
		assertTrue(Emulator.waitUntil(() -> Lightpilot.navigator.getRoute() != r && Lightpilot.navigator.getState() == 2, 8000));
		Vector stops = Lightpilot.navigator.getRoute().getDestinations();
		assertEquals(2, stops.size());
		assertEquals("Oper", ((MapItem) stops.elementAt(0)).getName());
		assertEquals("Karlsplatz", ((MapItem) stops.elementAt(1)).getName());
	}

	@Test
	public void theTravelPlanShowsTheDistanceAndTimeOfItsStops() {
		Fixes.at(STEPHANSPLATZ, 180);
		Fixes.routeTo(0, item("Karlsplatz", KARLSPLATZ));
		Lightpilot.getScreen(4).handleCommand((short) 149);
		assertEquals(38, Emulator.screenId());
		List<String> texts = drawnTexts(Lightpilot.getScreen(38));
		assertTrue(texts.stream().anyMatch(t -> t.startsWith("Distanz: ")));
		assertTrue(texts.stream().anyMatch(t -> t.startsWith("Fahrtzeit: ")));
	}

	@Test
	public void settingsAndAnUnfinishedRouteSurviveARestart() {
		Fixes.at(STEPHANSPLATZ, 180);
		Fixes.routeTo(0, item("Karlsplatz", KARLSPLATZ));
		RouteScreen.localSearchType = 5200;
		RouteScreen.routeType = 2;
		Lightpilot.saveSettings();
		RouteScreen.destinations = null;
		RouteScreen.localSearchType = -1;
		RouteScreen.routeType = 0;
		Settings.load();
		assertEquals(5200, RouteScreen.localSearchType);
		assertEquals(2, RouteScreen.routeType);
		assertEquals("Karlsplatz", ((MapItem) RouteScreen.destinations.elementAt(0)).getName());
		// the start offers to go on
		RouteScreen.offerResume();
		assertTrue(Lightpilot.transition instanceof PopupQuestion);
		Lightpilot.transition.handleCommand((short) 7);
		assertNull(RouteScreen.destinations);
	}

	@Test
	public void theRouteMessageIsListedAndShown() {
		Fixes.at(STEPHANSPLATZ, 180);
		Fixes.routeTo(0, item("Karlsplatz", KARLSPLATZ));
		RouteMessage m = (RouteMessage) MenuItems.routeMessages.elementAt(0);
		assertEquals("Routeninfo", m.title);
		// '*' lists it under Extras; choosing it (200) shows it on screen 19
		Emulator.press(Emulator.STAR);
		Emulator.command(200);
		assertEquals(19, Emulator.screenId());
		assertEquals("Routeninfo", Lightpilot.currentScreen.title);
		Emulator.command(0);
		assertFalse(Emulator.screenId() == 19);
	}

	@Test
	public void navigationInfoFramesPositionAndDestination() {
		Fixes.at(STEPHANSPLATZ, 180);
		Fixes.routeTo(0, item("Karlsplatz", KARLSPLATZ));
		Lightpilot.showScreen(0, true);
		Emulator.command(13);
		assertEquals(13, Emulator.screenId());
		// "Routenübersicht": the map between the position and the destination
		Emulator.command(603);
		assertEquals(3, Emulator.screenId());
		GeoPoint c = Lightpilot.mapView.center;
		assertEquals((STEPHANSPLATZ.x + KARLSPLATZ.x) / 2, c.x);
		assertEquals((STEPHANSPLATZ.y + KARLSPLATZ.y) / 2, c.y);
	}

	@Test
	public void navigationInfoShowsTheCompassBearingOfTheDestination() {
		Fixes.at(STEPHANSPLATZ, 180);
		Fixes.routeTo(0, item("Karlsplatz", KARLSPLATZ));
		// due north of the destination
		Fixes.at(new GeoPoint(4820800, KARLSPLATZ.y), 45);
		Lightpilot.showScreen(0, true);
		Emulator.command(13);
		assertEquals(13, Emulator.screenId());
		assertTrue(drawnTexts(Lightpilot.getScreen(13)).contains("180\u00b0"));
	}

	@Test
	public void withoutARouteTheGuidanceOpensItsMenuAndGoesBack() {
		Lightpilot.navigator.reset(false);
		Lightpilot.showScreen(4, false);
		// fire opens the main menu, back asks before leaving
		Emulator.press(Emulator.FIRE);
		assertTrue(Lightpilot.transition instanceof ListMenu);
		Lightpilot.closePopup();
		Emulator.command(0);
		assertTrue(Lightpilot.transition instanceof PopupQuestion);
		assertEquals("Navigation abbrechen", Lightpilot.transition.title);
	}

	@Test
	public void aRoadWithoutANameIsPaintedWithoutItsBubble() {
		Fixes.at(STEPHANSPLATZ, 180);
		Route r = Fixes.routeTo(0, item("Karlsplatz", KARLSPLATZ));
		assertTrue(driveUntil(r, () -> Lightpilot.navigator.getState() == 3));
		for (int i = 0; i < r.getVertexCount(); i++)
			if (r.getVertex(i) instanceof RouteSegment)
				((RouteSegment) r.getVertex(i)).roadName = null;
		Lightpilot.showScreen(4, false);
		GuidancePanel guidance = (GuidancePanel) Lightpilot.getScreen(4);
		// portrait, then landscape (more than twice as wide as high): the frame is drawn up to
		// the distance of the turn
		assertTrue(drawnTexts(guidance).stream().anyMatch(t -> t.endsWith(" m")));
		guidance.setSize(400, 150);
		guidance.layout();
		assertTrue(drawnTexts(guidance).stream().anyMatch(t -> t.endsWith(" m")));
		Lightpilot.showScreen(0, true);
	}

	@Test
	public void navigationInfoWithoutATargetShowsThePositionOnTheMap() {
		Fixes.at(STEPHANSPLATZ, 180);
		NavigationInfo.setTarget(null);
		assertEquals(13, Emulator.screenId());
		// 8: "Routenübersicht"
		Emulator.press('8');
		assertEquals(3, Emulator.screenId());
		assertEquals(STEPHANSPLATZ.x, Lightpilot.mapView.center.x);
	}

	@Test
	public void theDeleteKeyKeepsTheLastStopOfTheTravelPlan() {
		Fixes.at(STEPHANSPLATZ, 180);
		Fixes.routeTo(0, item("Karlsplatz", KARLSPLATZ));
		Lightpilot.getScreen(4).handleCommand((short) 149);
		assertEquals(38, Emulator.screenId());
		Emulator.press(-8);
		if (Lightpilot.transition instanceof PopupQuestion)
			Lightpilot.transition.handleCommand((short) 6);
		assertEquals(1, ((Vector) ServerPagesTest.field(Lightpilot.getScreen(38), "stops")).size());
	}

	@Test
	public void aStopRemovedFromTheEditedTravelPlanGetsNewDistances() {
		Fixes.at(STEPHANSPLATZ, 180);
		Vector via = new Vector();
		via.addElement(item("Oper", OPER));
		via.addElement(item("Karlsplatz", KARLSPLATZ));
		Route r = Fixes.routeThrough(0, via);
		Lightpilot.getScreen(4).handleCommand((short) 149);
		TravelPlanScreen plan = (TravelPlanScreen) Lightpilot.getScreen(38);
		BooleanSupplier distancesShown = () -> drawnTexts(plan).stream().anyMatch(t -> t.startsWith("Distanz: ") && !t.endsWith("..."));
		// Oper moved down: the stand-in's distances are shown
		plan.handleCommand((short) 148);
		assertTrue(Emulator.waitUntil(distancesShown, 5000));
		// Karlsplatz leaves the plan from outside: the rows get their distances again
		TravelPlanScreen.removeFromPlan((MapItem) r.getDestinations().elementAt(1));
		assertTrue(Emulator.waitUntil(distancesShown, 5000));
	}

	@Test
	public void rerouteErrorsPostponeOrStopTheRecalculation() {
		RouteNavigator nav = Lightpilot.navigator;
		nav.onEvent(7, 1000, null);
		assertTrue(nav.autoRecalc);
		nav.onEvent(7, 70, "Keine Route");
		assertFalse(nav.autoRecalc);
	}
}
