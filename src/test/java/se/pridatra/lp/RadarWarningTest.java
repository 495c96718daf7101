/*
 * Switches the warning on screen 33 and leaves with command 0, which flips the setting and shows a
 * confirmation; load then proves the change was stored.
 */
package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.gui.InfoPopup;

/**
 * The speed camera warning setting (screen 33): switched and saved as the user leaves.
 */
public class RadarWarningTest {

	@BeforeClass
	public static void start() {
		Emulator.start();
	}

	@Test
	public void theWarningIsSwitchedAndSaved() {
		boolean before = Settings.speedAlert;
		Lightpilot.showScreen(33, true);
		assertEquals(33, Emulator.screenId());
		Emulator.press(Emulator.FIRE);
		Emulator.command(0);
		assertEquals(!before, Settings.speedAlert);
		assertTrue(Emulator.popup() instanceof InfoPopup);
		// Only the in-memory value is reset, so load must bring back the stored one.
		Settings.speedAlert = before;
		Settings.load();
		assertEquals(!before, Settings.speedAlert);
	}
}
