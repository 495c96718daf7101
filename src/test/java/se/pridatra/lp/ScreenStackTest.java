package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import se.pridatra.lp.gui.InfoPopup;

/**
 * The screen stack: a screen shown goes on top, also one already in the stack, and back returns
 * through the screens between; showing home begins the stack anew, going back from home stays
 * home, and a screen shown with closePopup closes the open popup.
 */
public class ScreenStackTest {

	@Test
	public void showScreenPutsTheScreenOnTopAndBackEndsAtHome() {
		Emulator.start();
		Lightpilot.showScreen(3, false);
		Lightpilot.showScreen(2, false);
		Lightpilot.showScreen(3, false);
		assertEquals(3, Emulator.screenId());
		Lightpilot.closeScreen();
		assertEquals(2, Emulator.screenId());
		Lightpilot.closeScreen();
		assertEquals(3, Emulator.screenId());
		Lightpilot.showScreen(2, false);
		Lightpilot.showScreen(0, false);
		Lightpilot.closeScreen();
		assertEquals(0, Emulator.screenId());

		InfoPopup message = Lightpilot.showMessage("Titel", "Text", null);
		Lightpilot.showScreen(3, false);
		assertTrue(Emulator.popup() == message);
		Lightpilot.showScreen(0, true);
		assertNull(Emulator.popup());
		assertEquals(0, Emulator.screenId());
	}
}
