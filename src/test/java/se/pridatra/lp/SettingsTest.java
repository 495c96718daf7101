package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.app.ui.Message;

import se.pridatra.lp.gui.InfoPopup;
import se.pridatra.lp.gui.PopupQuestion;
import se.pridatra.lp.widget.CheckBox;

/**
 * The settings menu ("Einstellungen") and the display settings ("Allgemein").
 */
public class SettingsTest {

	@BeforeClass
	public static void start() {
		Emulator.start();
	}

	/** Closes the popups and goes back to the home screen. */
	@Before
	public void home() {
		Emulator.closePopups();
		Lightpilot.showScreen(0, true);
		// the settings menu keeps its focus between openings; start each test at its top entry
		Lightpilot.getScreen(29).setFocus(0);
		Emulator.idle();
	}

	/** Opens the menu with '*' and chooses the entry with the given command. */
	static void menu(int command) {
		Emulator.press(Emulator.STAR);
		Emulator.command(command);
	}

	@Test
	public void einstellungenOpensTheMenuWhoseEntriesOpenTheirScreens() {
		menu(31);
		assertEquals(29, Emulator.screenId());
		// Allgemein, Radarwarnung, Navigation, Karte, GPS, from the top
		int[] screens = { 30, 33, 31, 32, 5 };
		for (int i = 0; i < screens.length; i++) {
			Emulator.press(Emulator.FIRE);
			assertEquals("entry " + i, screens[i], Emulator.screenId());
			Emulator.command(0);
			assertEquals(29, Emulator.screenId());
			Emulator.press(Emulator.DOWN);
		}
	}

	@Test
	public void einstellungenOnTheMapOpensTheMenuAtKarte() {
		Emulator.command(3);
		assertEquals(3, Emulator.screenId());
		menu(31);
		assertEquals(29, Emulator.screenId());
		Emulator.press(Emulator.FIRE);
		assertEquals(32, Emulator.screenId());
	}

	@Test
	public void displayChoiceAppliesAtOnceIsSavedAndSurvivesARestart() {
		boolean animation = Settings.animationEnabled;
		menu(31);
		Emulator.press(Emulator.FIRE);
		assertEquals(30, Emulator.screenId());
		CheckBox box = (CheckBox) Lightpilot.currentScreen.focusedWidget();
		assertEquals(animation, box.isChecked());
		// opens at its top: the focus given in the constructor does not scroll it
		assertEquals(0, Lightpilot.currentScreen.scrollOffset);

		Emulator.press(Emulator.FIRE);
		assertEquals(!animation, box.isChecked());
		Emulator.command(0);
		assertEquals(!animation, Settings.animationEnabled);
		assertTrue(Emulator.popup() instanceof InfoPopup);

		// a restart reads the settings from the record store
		Settings.animationEnabled = animation;
		Settings.load();
		assertEquals(!animation, Settings.animationEnabled);
		home();
		menu(31);
		Emulator.press(Emulator.FIRE);
		assertEquals(!animation, ((CheckBox) Lightpilot.currentScreen.focusedWidget()).isChecked());
	}

	@Test
	public void exitKeyClosesAResetMessageWithoutTheReset() {
		Settings.resetPending = false;
		Lightpilot.showPopup(new InfoPopup("Zurücksetzen", "Einstellungen zurücksetzen?", "Ok", (short) 47, null));
		Emulator.press(-11);
		assertNull(Emulator.popup());
		assertFalse(Settings.resetPending);
	}

	@Test
	public void datacomTestOfTheDisplaySettingsReachesTheServer() throws Exception {
		menu(31);
		Emulator.press(Emulator.FIRE);
		assertEquals(30, Emulator.screenId());
		menu(57);
		assertTrue(Emulator.popup() instanceof PopupQuestion);
		Emulator.press(Emulator.FIRE);
		assertTrue(Emulator.waitUntil(() -> Emulator.popup() instanceof InfoPopup, 10000));
		assertEquals("Kommunikation mit Server in Funktion.", ServerPagesTest.field(Emulator.popup(), "message"));
	}

	@Test
	public void onlineHilfeOpensTheHelpAddressOfTheApplicationProperty() {
		Vector<String> requests = new Vector<>();
		Message.addListener((level, title, text, t) -> requests.add(text));
		menu(65);
		assertTrue(Emulator.waitUntil(() -> !requests.isEmpty(), 2000));
		assertTrue(requests.get(0), requests.get(0).endsWith(
				Lightpilot.instance.getAppProperty("Help-URL") + "?lang=de&version=41_" + Lightpilot.deviceModel + "&con=0"));
	}
}
