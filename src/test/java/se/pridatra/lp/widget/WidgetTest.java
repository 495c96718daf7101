/*
 * Drives a list field and a scroll pane with key events and checks how they react, on a Screen
 * subclass that records the last command it receives. The emulator is started once for the class.
 * Each test then builds its own screen, gives the widget its items or text and its bounds, and
 * sends key codes through the screen or straight to the widget. It checks the screen's popup and
 * focus, the recorded command, or the pane's scroll offset.
 */
package se.pridatra.lp.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import se.pridatra.lp.Emulator;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.TextBlock;

/**
 * Picking a value from a list field and scrolling a long text, on a screen of their own in the
 * running MIDlet.
 */
public class WidgetTest {
	/**
	 * Key codes for up, down and fire, passed both to the screen's dispatchKey and straight to a
	 * widget's handleKey.
	 */
	static final int UP = 1, DOWN = 6, FIRE = 8;

	/** A screen that records the last command its widgets send. */
	static class Screen extends WidgetScreen {
		/**
		 * -1 means no command has arrived yet; the one-item test relies on it staying -1.
		 */
		short last = -1;

		Screen() {
			super(2);
			width = 240;
			height = 320;
		}

		/**
		 * Stores the command instead of acting on it, so a test can read which command a widget
		 * sent.
		 */
		public void handleCommand(short s) {
			last = s;
		}

		void add(Widget w) {
			addWidget(w);
		}
	}

	@BeforeClass
	public static void start() {
		Emulator.start();
	}

	/**
	 * Builds n entries, "Eintrag 0" to "Eintrag n-1"; with n = 3, one down key moves the choice
	 * from index 0 to "Eintrag 1".
	 */
	private static Vector items(int n) {
		Vector v = new Vector();
		for (int i = 0; i < n; i++)
			v.addElement("Eintrag " + i);
		return v;
	}

	@Test
	public void listFieldOpensItsListAndTakesTheChosenValue() {
		Screen s = new Screen();
		ChoiceField field = new ChoiceField(s, "Land", true);
		// Sets the items, the selected index 0 and command 5; the test expects command 5 in
		// Screen.last once a value is taken.
		field.setItems(items(3), 0, (short) 5);
		field.setBounds(10, 40, 200, 24);
		s.add(field);

		s.dispatchKey(FIRE, false);
		assertSame(field.list, s.popup);

		// Down moves the open list from index 0 to 1; fire then takes "Eintrag 1", closes the
		// popup and sends command 5.
		s.dispatchKey(DOWN, false);
		s.dispatchKey(FIRE, false);
		assertEquals("Eintrag 1", field.getValue());
		assertNull(s.popup);
		assertEquals(5, s.last);
	}

	@Test
	public void listFieldWithOneItemNeitherTakesFocusNorOpens() {
		Screen s = new Screen();
		ChoiceField field = new ChoiceField(s, "Land", true);
		field.setItems(items(1), 0, (short) 5);
		s.add(field);

		// With a single item there is nothing to choose, so the field must not be focusable, fire
		// must open no popup and no command may arrive.
		assertFalse(field.isFocusable());
		s.dispatchKey(FIRE, false);
		assertNull(s.popup);
		assertEquals(-1, s.last);
	}

	@Test
	public void upWithoutFocusOnAFixedScreenKeepsNoFocus() {
		Screen s = new Screen();
		ChoiceField field = new ChoiceField(s, "Land", true);
		field.setItems(items(3), 0, (short) 5);
		s.add(field);
		// Clears the focus first, so the up key below starts with no widget focused.
		s.setFocus(-1);

		s.dispatchKey(UP, false);
		assertNull(s.focusedWidget());
	}

	@Test
	public void longTextScrollsToItsEndAndBack() {
		Screen s = new Screen();
		ScrollPane pane = new ScrollPane(s);
		pane.setBounds(0, 0, 120, 60);
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < 40; i++)
			text.append("Wort ").append(i).append(' ');
		// Forty words are expected to need more height than the 60-high pane, which is what makes
		// the pane focusable.
		pane.setContent(new TextBlock(text.toString(), WidgetScreen.scrollUnit, 100), true);
		s.add(pane);
		assertTrue(pane.isFocusable());

		// The largest scroll offset: content height minus visible height.
		int end = pane.contentHeight - pane.height;
		// Sends down through the screen at most 100 times, stopping at the end or when the key is
		// no longer handled, so a pane that never reaches the end cannot loop forever.
		for (int i = 0; i < 100 && s.dispatchKey(DOWN, false); i++) {
			if (pane.scrollOffset == end)
				break;
		}
		assertEquals(end, pane.scrollOffset);
		assertFalse(pane.handleKey(DOWN, false));

		// Up goes straight to the pane until it no longer handles the key, which should leave it
		// at offset 0.
		while (pane.handleKey(UP, false)) {
		}
		assertEquals(0, pane.scrollOffset);
	}

	@Test
	public void shortTextDoesNotScroll() {
		Screen s = new Screen();
		ScrollPane pane = new ScrollPane(s);
		pane.setBounds(0, 0, 120, 200);
		// One word fits into a 200-high pane, so nothing scrolls: the pane is not focusable and
		// down leaves the offset at 0.
		pane.setContent(new TextBlock("Kurz", WidgetScreen.scrollUnit, 100), true);

		assertFalse(pane.isFocusable());
		assertFalse(pane.handleKey(DOWN, false));
		assertEquals(0, pane.scrollOffset);
	}
}
