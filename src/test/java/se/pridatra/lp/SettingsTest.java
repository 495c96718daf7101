package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import org.microemu.app.ui.Message;

import se.pridatra.lp.gui.BaseScreen;
import se.pridatra.lp.gui.InfoPopup;
import se.pridatra.lp.gui.PopupQuestion;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.ChoiceField;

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
	public void lightingHintDescribesTheChosenMode() {
		menu(31);
		Emulator.press(Emulator.FIRE);
		assertEquals(30, Emulator.screenId());
		// down to "Beleuchtung", then scrolled to the bottom so the whole hint shows
		for (int i = 0; i < 4; i++)
			Emulator.press(Emulator.DOWN);
		ChoiceField lighting = (ChoiceField) ServerPagesTest.field(Lightpilot.currentScreen, "lightingChoice");
		try {
			// "Immer an" shows the short notice, "Automatisch" the longer text on GPS and map mode
			lighting.selectItem(0);
			assertFalse(hintReachesPastShortNotice(lighting));
			lighting.selectItem(1);
			assertTrue(hintReachesPastShortNotice(lighting));
		} finally {
			// left unchanged, at its top, as the other tests open it
			lighting.selectItem(Settings.lightingAlwaysOn ? 0 : 1);
			Lightpilot.currentScreen.setFocus(0);
			Lightpilot.currentScreen.scrollOffset = 0;
			Emulator.command(0);
		}
	}

	/** Paints the display settings; true when the hint has ink below the short notice's height. */
	private static boolean hintReachesPastShortNotice(ChoiceField lighting) {
		BaseScreen s = Lightpilot.currentScreen;
		Image image = Image.createImage(s.width, s.height);
		s.paint(image.getGraphics());
		int top = lighting.y + WidgetScreen.heightHint + 10 - s.scrollOffset;
		int from = top + ((TextBlock) ServerPagesTest.field(s, "shortHint")).getHeight();
		int to = top + ((TextBlock) ServerPagesTest.field(s, "longHint")).getHeight();
		assertTrue(from < to && to <= s.height - s.bottomBarHeight);
		int[] row = new int[s.width];
		for (int y = from; y < to; y++) {
			image.getRGB(row, 0, s.width, 0, y, s.width, 1);
			for (int x = lighting.x; x < lighting.x + lighting.width; x++)
				if (row[x] != row[1])
					return true;
		}
		return false;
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
