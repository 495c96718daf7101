package se.pridatra.lp;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * "Über" in the help menu does what its code says: it ends the program.
 */
public class AboutTest {

	@Test
	public void uberEndsTheProgram() {
		Emulator.start();
		Emulator.press(Emulator.STAR);
		Emulator.command(36);
		assertTrue(Emulator.waitUntil(() -> Lightpilot.instance == null, 5000));
	}
}
