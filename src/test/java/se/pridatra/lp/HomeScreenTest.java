package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.gui.InfoPopup;
import se.pridatra.lp.gui.PopupMenu;
import se.pridatra.lp.gui.TextInputScreen;

/**
 * The home screen's menu and the phone call it offers.
 */
public class HomeScreenTest {

	@BeforeClass
	public static void start() {
		Emulator.start();
	}

	@Before
	public void closePopups() {
		Emulator.closePopups();
	}

	@Test
	public void starOpensTheMenuAndBackClosesIt() {
		Emulator.press(Emulator.STAR);
		assertTrue(Emulator.popup() instanceof PopupMenu);

		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.press(Emulator.SOFT_RIGHT);
		assertNull(Emulator.popup());
		assertEquals(0, Emulator.screenId());
	}

	@Test
	public void callAsksForANumberAndRefusesAnEmptyOne() {
		// '*' opens the menu on its Extras entries, the first of which is the call
		Emulator.press(Emulator.STAR);
		Emulator.press(Emulator.FIRE);
		assertTrue(Emulator.display() instanceof TextInputScreen);

		Emulator.enterText("  ");
		assertTrue(Emulator.display() == Emulator.canvas());
		assertTrue(Emulator.popup() instanceof InfoPopup);
	}
}
