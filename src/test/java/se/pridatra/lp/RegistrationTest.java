package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

import se.pridatra.lp.gui.InfoPopup;
import se.pridatra.lp.gui.RegistrationScreen;
import se.pridatra.lp.util.Account;

/**
 * A new user (no stored account) starts on the registration: the connection test finds the
 * stand-in server, which refuses the trial, and code entry accepts no code.
 */
public class RegistrationTest {

	static String popupText() throws Exception {
		Field f = InfoPopup.class.getDeclaredField("message");
		f.setAccessible(true);
		return (String) f.get(Emulator.popup());
	}

	@Test
	public void startLeadsThroughRegistrationWhichRefusesTrialAndCodes() throws Exception {
		Emulator.start(false, true);
		assertEquals(14, Emulator.screenId());

		// the middle key during the check, whose handler throws, waits for its repeat as any key
		Emulator.canvas().keyPressed(Emulator.FIRE);
		assertTrue(Emulator.waitUntil(() -> Lightpilot.keyHeldCount > 0, 2000));
		assertFalse(Emulator.waitUntil(() -> Lightpilot.keyHeldCount > 1, 300));
		Emulator.canvas().keyReleased(Emulator.FIRE);

		// connection test (after 1.5 s), then the trial, refused with the server's message
		assertTrue(Emulator.waitUntil(() -> Emulator.popup() instanceof InfoPopup, 10000));
		assertEquals("Es kann zur Zeit keine Testversion vergeben werden.", popupText());
		RegistrationScreen s = (RegistrationScreen) Lightpilot.getScreen(14);
		assertEquals("Geben Sie bitte den Registrierungscode ein", s.message);
		assertEquals(0, Settings.protocol);
		Emulator.press(Emulator.SOFT_RIGHT);

		// "Code eingeben" with a short code
		Emulator.command(61);
		Emulator.enterText("ABC12");
		assertTrue(popupText().startsWith("Geben Sie bitte einen gültigen Registrierungscode ein."));
		Emulator.press(Emulator.SOFT_RIGHT);

		// a 20-character code goes to the server, which refuses it
		Emulator.command(61);
		Emulator.enterText("ABCDE 12345 FGHIJ 67890");
		assertTrue(Emulator.waitUntil(() -> Emulator.popup() instanceof InfoPopup, 5000));
		assertEquals("Der Registrierungscode ist ungültig.", popupText());
		assertFalse(Account.isLoggedIn());
		assertEquals(14, Emulator.screenId());
	}
}
