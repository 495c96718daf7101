package se.pridatra.lp.gui;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.widget.MenuEntry;

/**
 * The searches, as a user reaches them from the home screen's "Finden".
 */
public class SearchTest {

	@BeforeClass
	public static void start() {
		Emulator.start();
	}

	@Test
	public void homeFindOpensTheFindMenuWithoutFavourites() {
		Emulator.press(Emulator.FIRE);
		assertEquals(35, Emulator.screenId());
		BaseScreen menu = Lightpilot.currentScreen;
		assertEquals(6, menu.widgetCount());
		for (int i = 0; i < menu.widgetCount(); i++)
			assertEquals(false, ((MenuEntry) menu.widgetAt(i)).action == 50);

		Emulator.press(Emulator.SOFT_RIGHT);
		assertEquals(0, Emulator.screenId());
	}
}
