/*
 * Starts the app with no server running and waits for the registration screen to show the
 * connection error, with the saved protocol and server choice left at their defaults. It then
 * starts a stub server on the ports named in the test descriptor and presses fire to retry,
 * expecting the prompt for the code.
 */
package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import se.pridatra.lp.gui.RegistrationScreen;
import se.pridatra.lp.util.GraphicsUtil;
import stubs.server.NavServer;

/**
 * With the server stopped, the registration tries each protocol and server pair, keeps the saved
 * pair and offers "Neuer Versuch", which finds the server once it runs.
 */
public class RegistrationOfflineTest {

	/**
	 * Returns the digits after the last colon that digits follow on the first line starting with
	 * the property and a colon, so "P: host:8080/x" gives 8080; a missing property throws.
	 */
	static int port(String property) throws Exception {
		for (String line : Files.readAllLines(Paths.get("target", "test-Lightpilot.jad")))
			if (line.startsWith(property + ":"))
				return Integer.parseInt(line.replaceAll(".*:(\\d+).*", "$1"));
		throw new IllegalStateException(property);
	}

	@Test
	public void withoutServerEveryPairIsTriedThenRetryFindsIt() throws Exception {
		Emulator.start(false, false);
		assertEquals(14, Emulator.screenId());
		RegistrationScreen s = (RegistrationScreen) Lightpilot.getScreen(14);
		String failed = GraphicsUtil.errorText(1001);
		assertTrue(Emulator.waitUntil(() -> failed.equals(s.message), 10000));
		assertEquals(0, Settings.protocol);
		assertFalse(Settings.useAltServer);

		NavServer server = new NavServer(port("LP-Server-Http"), port("LP-Server-Socket"), "stubs/data/navserver.txt");
		server.start();
		try {
			Emulator.press(Emulator.FIRE);
			assertTrue(Emulator.waitUntil(() -> "Geben Sie bitte den Registrierungscode ein".equals(s.message), 10000));
		} finally {
			// Stopping in finally stops the server even when the wait above fails.
			server.stop();
		}
	}
}
