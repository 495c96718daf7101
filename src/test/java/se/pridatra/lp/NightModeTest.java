/*
 * Toggles day and night with the canvas command, checks that palette entry 3 changes with it, and
 * shows that saving then loading restores both the mode and the country code; a second toggle
 * restores the palette for later tests.
 */
package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The day/night switch of the canvas menu, and settings kept in the record store.
 */
public class NightModeTest {

	@BeforeClass
	public static void start() {
		Emulator.start();
	}

	@Test
	public void dayNightCommandSwitchesThePaletteAndIsKept() {
		boolean night = Colors.nightMode;
		int text = Colors.palette[3];

		Emulator.canvas().commandAction(new Command("Display Tag/Nacht", Command.SCREEN, 1), Emulator.canvas());
		Emulator.idle();
		assertEquals(!night, Colors.nightMode);
		assertNotEquals(text, Colors.palette[3]);

		Settings.countryCode = "AT";
		Lightpilot.saveSettings();
		// Both values are undone in memory first, so the asserts after load can pass only on what
		// was stored.
		Colors.setNightMode(night);
		Settings.countryCode = "DE";
		Settings.load();
		assertEquals(!night, Colors.nightMode);
		assertEquals("AT", Settings.countryCode);

		Emulator.canvas().commandAction(new Command("Display Tag/Nacht", Command.SCREEN, 1), Emulator.canvas());
		Emulator.idle();
		assertEquals(night, Colors.nightMode);
		assertEquals(text, Colors.palette[3]);
	}
}
