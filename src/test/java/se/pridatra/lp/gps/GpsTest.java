package se.pridatra.lp.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.GpsInfoScreen;
import se.pridatra.lp.gui.GpsScreen;
import se.pridatra.lp.gui.PopupQuestion;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.widget.Choice;
import se.pridatra.lp.widget.TextButton;
import stubs.gps.NmeaSource;

/**
 * NMEA sentences through GpsControl, and the device search, connection and on/off of the GPS
 * screens against the NMEA stand-in on the port the test JAD's GPS-URL names.
 */
public class GpsTest {
	private static NmeaSource source;

	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
	}

	@AfterClass
	public static void stop() throws Exception {
		if (source != null)
			source.stop();
	}

	@Test
	public void fixSentencesGivePosition() {
		GpsControl gps = new GpsControl();
		gps.parse(NmeaSource.sentence("GPGSV,2,1,08,03,45,120,40,06,30,200,38,11,60,310,42,14,20,050,35"));
		gps.parse(NmeaSource.sentence("GPGGA,123519.00,4812.4800,N,01622.3200,E,1,07,1.2,180.0,M,45.0,M,,"));
		gps.parse(NmeaSource.sentence("GPRMC,123519.00,A,4812.4800,N,01622.3200,E,27.0,222.8,171226,,"));
		assertTrue(gps.hasFix);
		assertEquals(0, gps.position.mode);
		assertTrue(gps.position.isValid());
		assertEquals(4820800, gps.position.x);
		assertEquals(1637200, gps.position.y);
		assertEquals(50, gps.position.speed);
		assertEquals(270, gps.position.speedKnots);
		assertEquals(222, gps.position.heading);
		assertEquals(7, gps.position.satellites);
		assertEquals(6, gps.position.accuracy);
		// 17.12.2026 12:35:19 UTC
		assertEquals(1797510919000L, gps.position.time);

		gps.parse(NmeaSource.sentence("GPRMC,123520.00,A,3345.0000,S,07030.0000,W,0.0,,171226,,"));
		assertEquals(-3375000, gps.position.x);
		assertEquals(-7050000, gps.position.y);
		assertEquals(-1, gps.position.heading);
		assertEquals(0, gps.position.speed);
	}

	@Test
	public void sentencesWithoutFixOrWithBadChecksumGiveNoPosition() {
		GpsControl gps = new GpsControl();
		gps.parse(NmeaSource.sentence("GPRMC,123519.00,V,,,,,,,171226,,"));
		gps.parse(NmeaSource.sentence("GPGGA,123519.00,,,,,0,00,,,M,,M,,"));
		gps.parse(NmeaSource.sentence("GPGSV,1,1,03,03,45,120,,06,30,200,,11,60,310,"));
		assertFalse(gps.hasFix);
		assertEquals(1, gps.position.mode);
		assertFalse(gps.position.isValid());
		assertEquals(3, gps.position.satellites);

		String rmc = NmeaSource.sentence("GPRMC,123519.00,A,4812.4800,N,01622.3200,E,27.0,222.8,171226,,");
		gps.parse(rmc.replace("4812.48", "4813.48"));
		gps.parse("GPRMC,123519.00,A,4812.4800,N,01622.3200,E,27.0,222.8,171226,,");
		assertFalse(gps.hasFix);
		assertEquals(0, gps.position.x);
	}

	@Test
	public void searchConnectAndSwitchOffAndOn() throws Exception {
		source = new NmeaSource(Emulator.gpsPort, NmeaSource.parseTrack("48.2080,16.3720;48.2080,16.3900"), 72);
		source.start();
		GpsControl gps = Lightpilot.gps;

		// GPS information, "GPS an", then "GPS verbinden" and the search
		Lightpilot.showScreen(5, true);
		Emulator.command(97);
		assertEquals(1, gps.getGpsState());
		Emulator.command(18);
		assertEquals(16, Emulator.screenId());
		Emulator.command(6); // "Weiter"
		Field list = GpsScreen.class.getDeclaredField("deviceList");
		list.setAccessible(true);
		Choice devices = (Choice) list.get(Lightpilot.getScreen(16));
		assertTrue("the stand-in was not found", Emulator.waitUntil(() -> devices.size() == 1 && Emulator.popup() == null, 5000));
		assertEquals("socket://127.0.0.1:" + Emulator.gpsPort, devices.getSelectedItem());

		Emulator.command(1);
		assertTrue("no fix from the stand-in", Emulator.waitUntil(() -> gps.hasFix && gps.position.speed == 72, 5000));
		assertEquals(4820800, gps.position.x, 5);
		int y = gps.position.y;
		assertTrue("the position does not follow the track", Emulator.waitUntil(() -> gps.position.y > y + 50, 5000));

		// after the connection the screen returns to the GPS information; "GPS aus" stops the
		// fixes, "GPS an" resumes them
		assertTrue(Emulator.waitUntil(() -> Emulator.screenId() == 5, 7000));
		Emulator.command(98);
		assertFalse(gps.hasFix);
		assertEquals(2, gps.position.mode);
		long time = gps.position.time;
		Thread.sleep(2000);
		assertEquals(time, gps.position.time);
		Emulator.command(97);
		assertTrue("no fix after GPS an", Emulator.waitUntil(() -> gps.hasFix && gps.position.time > time, 5000));
	}

	@Test
	public void gpsInformationScrollsToTheFixAndKeepsTheFocusWhileTheSourceIsGone() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		NmeaSource own = new NmeaSource(port, NmeaSource.parseTrack("48.2100,16.3720;48.2100,16.3900"), 50);
		own.start();
		GpsControl gps = Lightpilot.gps;
		gps.connect("socket://127.0.0.1:" + port);
		// the second fix of this source: the first one's notice is through
		assertTrue("no fix from the stand-in", Emulator.waitUntil(() -> gps.hasFix && gps.position.x == 4821000, 5000));
		long first = gps.position.time;
		assertTrue(Emulator.waitUntil(() -> gps.position.time > first, 5000));
		Lightpilot.showScreen(5, true);
		GpsInfoScreen screen = (GpsInfoScreen) Lightpilot.currentScreen;

		// down past "GPS ändern" scrolls to the heading and the accuracy below the buttons
		Emulator.press(Emulator.DOWN);
		TextButton change = (TextButton) screen.focusedWidget();
		assertEquals("GPS ändern", change.text);
		Emulator.press(Emulator.DOWN);
		assertTrue("no scrolling", Emulator.waitUntil(() -> screen.scrollOffset > 0, 2000));

		// the source ends: the lost fix shows (with the focus on "GPS aus"); the reconnects that
		// fail after it change nothing shown and leave the focus on "GPS ändern"
		own.stop();
		assertTrue(Emulator.waitUntil(() -> gps.position.mode == 2 && screen.focusedWidget() != change, 5000));
		Emulator.press(Emulator.DOWN);
		assertEquals(change, screen.focusedWidget());
		assertFalse("the focus jumped", Emulator.waitUntil(() -> screen.focusedWidget() != change, 5000));
		Emulator.command(98); // "GPS aus"
	}

	@Test
	public void reportingIntervalSendsPositionsAndChangedPinAsksBeforeDropping() throws Exception {
		Lightpilot.showScreen(0, true);
		Emulator.command(20); // "Position senden"
		assertEquals(20, Emulator.screenId());
		// interval "30 Sek", saved
		Emulator.press(Emulator.FIRE);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.command(8);
		assertEquals(30000, Settings.positionInterval);
		assertEquals(0, Emulator.screenId());

		// of three fixes, the two 40 s apart are reported to the stand-in server
		GpsControl gps = Lightpilot.gps;
		gps.receiver.setMode(2);
		int reported = Emulator.server.positionsReported();
		gps.parse(NmeaSource.sentence("GPRMC,100000.00,A,4812.4800,N,01622.3200,E,27.0,90.0,311299,,"));
		assertTrue("no report", Emulator.waitUntil(() -> Emulator.server.positionsReported() == reported + 1, 5000));
		// the reply is handled (the sent positions leave the queue) before the next is sent
		Field queue = GpsInfoScreen.class.getDeclaredField("repPosList");
		queue.setAccessible(true);
		Vector queued = (Vector) queue.get(Lightpilot.getScreen(5));
		assertTrue(Emulator.waitUntil(() -> queued.isEmpty(), 5000));
		gps.parse(NmeaSource.sentence("GPRMC,100010.00,A,4812.4800,N,01622.4200,E,27.0,90.0,311299,,"));
		gps.parse(NmeaSource.sentence("GPRMC,100040.00,A,4812.4800,N,01622.5200,E,27.0,90.0,311299,,"));
		assertTrue("no second report", Emulator.waitUntil(() -> Emulator.server.positionsReported() == reported + 2, 5000));

		// a changed PIN is not dropped without asking
		Emulator.command(20);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.FIRE);
		Emulator.enterText("4321");
		Emulator.command(0);
		assertTrue(Emulator.popup() instanceof PopupQuestion);
		assertEquals(20, Emulator.screenId());
		Emulator.command(6); // "Ja"
		assertEquals(0, Emulator.screenId());
		assertFalse("4321".equals(Settings.pinCode));
	}

	@Test
	public void aPositionAddedToAFullListWhileSendingIsKeptByTheReply() throws Exception {
		GpsInfoScreen screen = (GpsInfoScreen) Lightpilot.getScreen(5);
		Field queue = GpsInfoScreen.class.getDeclaredField("repPosList");
		queue.setAccessible(true);
		Vector queued = (Vector) queue.get(screen);
		Field pending = GpsInfoScreen.class.getDeclaredField("pendingCount");
		pending.setAccessible(true);
		// 26 positions, all being sent
		synchronized (queued) {
			queued.removeAllElements();
			for (int i = 0; i < 26; i++)
				queued.addElement(new Object[] { new GpsPosition(4820000 + i, 1637000, 0), Integer.valueOf(50) });
			pending.setInt(screen, 26);
		}
		// one more drops the oldest; the reply removes the 25 sent ones left
		GpsPosition added = new GpsPosition(4821000, 1637000, 0);
		screen.addRepPos(added, 50);
		screen.onResult(0, null);
		assertEquals(1, queued.size());
		assertSame(added, ((Object[]) queued.elementAt(0))[0]);
		queued.removeAllElements();
	}
}
