package se.pridatra.lp.gps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import stubs.gps.NmeaSource;

/**
 * NMEA sentences through GpsControl, and the device search, connection and on/off of the GPS
 * screens against the NMEA stand-in (the JAD's GPS-URL is 127.0.0.1:10110).
 */
public class GpsTest {
	@BeforeClass
	public static void start() throws Exception {
		Emulator.start();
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
}
