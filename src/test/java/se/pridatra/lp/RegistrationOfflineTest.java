package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import se.pridatra.lp.gui.RegistrationScreen;
import se.pridatra.lp.util.GraphicsUtil;

/**
 * With the server stopped, the registration tries each protocol and server pair, keeps the saved
 * pair and offers "Neuer Versuch".
 */
public class RegistrationOfflineTest {

	@Test
	public void withoutServerEveryPairIsTriedThenRetryIsOffered() {
		Emulator.start(false, false);
		assertEquals(14, Emulator.screenId());
		RegistrationScreen s = (RegistrationScreen) Lightpilot.getScreen(14);
		String failed = GraphicsUtil.errorText(1001);
		assertTrue(Emulator.waitUntil(() -> failed.equals(s.message), 10000));
		assertEquals(0, Settings.protocol);
		assertFalse(Settings.useAltServer);
		assertEquals(14, Emulator.screenId());
	}
}
