package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The program starts on its home screen and "Beenden" ends it.
 */
public class StartTest {

	@Test
	public void startsOnHomeScreenAndBeendenEndsIt() {
		Emulator.start();
		assertEquals(0, Emulator.screenId());
		assertTrue(Emulator.display() == Emulator.canvas());

		Emulator.command(37);
		assertTrue("the MIDlet was not destroyed", Emulator.waitUntil(() -> Lightpilot.instance == null, 5000));
	}
}
