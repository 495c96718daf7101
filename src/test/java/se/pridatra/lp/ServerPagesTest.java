package se.pridatra.lp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.gui.InfoPopup;
import se.pridatra.lp.gui.SubscriptionPage;
import se.pridatra.lp.gui.WebPortal;
import se.pridatra.lp.widget.PopupMenuItem;

/**
 * The pages filled from the stand-in server: web portal, subscription.
 */
public class ServerPagesTest {

	@BeforeClass
	public static void start() {
		Emulator.start();
	}

	@Before
	public void home() {
		for (int i = 0; i < 4 && Emulator.popup() != null; i++)
			Emulator.press(Emulator.SOFT_RIGHT);
		Lightpilot.showScreen(0, true);
		Emulator.idle();
	}

	static Object field(Object o, String name) {
		try {
			Field f = o.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(o);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Waits for a message popup and returns its text. */
	static String message() {
		assertTrue(Emulator.waitUntil(() -> Emulator.popup() instanceof InfoPopup, 5000));
		return (String) field(Emulator.popup(), "message");
	}

	@Test
	public void meineWebseiteShowsThePageOfTheAccount() {
		Emulator.press(Emulator.STAR);
		Emulator.command(154);
		assertEquals(40, Emulator.screenId());
		WebPortal page = (WebPortal) Lightpilot.currentScreen;
		assertTrue(Emulator.waitUntil(() -> field(page, "login") != null, 5000));
		assertEquals("Ihr Webportal ist eingerichtet.", field(page, "status"));
		assertEquals("test-account", field(page, "login"));
	}

	@Test
	public void subscriptionShowsNotPaidAndRefusesAVoucher() {
		Emulator.command(15); // home entry "Mein Abo"
		assertEquals(15, Emulator.screenId());
		SubscriptionPage page = (SubscriptionPage) Lightpilot.currentScreen;
		assertTrue(Emulator.waitUntil(() -> field(page, "bodyText") != null, 5000));
		assertTrue((String) field(page, "bodyText"), ((String) field(page, "bodyText")).contains("nicht bezahlt"));
		assertEquals("Code eingeben", ((PopupMenuItem) page.focusedWidget()).label);

		Emulator.press(Emulator.FIRE);
		Emulator.enterText("ABCD-1234");
		assertEquals("Der Code ist ung\u00fcltig. Ihre Subskription ist nicht bezahlt.", message());

		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.press(Emulator.FIRE);
		Emulator.enterText("");
		assertEquals("Bitte geben Sie einen Code ein.", message());
		assertEquals(15, Emulator.screenId());
	}
}
