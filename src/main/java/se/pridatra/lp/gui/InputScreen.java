/*
 * Home screen that lists its entries as PopupMenuItem widgets and acts on their commands. The
 * constructor fills the entries vector through addEntry and then adds each entry as a widget.
 * layout stacks the entries below the title band, and handleCommand opens the matching screen,
 * passing unknown commands to BaseScreen. onTextEntered dials a phone number entered under id 24.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.widget.Focusable;
import se.pridatra.lp.widget.PopupMenuItem;

/**
 * The home screen (0), where the program starts. Its entries open the parts of the program that
 * nothing else opens; it ends the program (37), returns home (62) and dials the number asked by
 * "Einen Anruf machen" (24).
 */
public class InputScreen extends BaseScreen implements Focusable {

	private Vector entries = new Vector();

	public InputScreen(MainCanvas parent) {
		super(parent, 10, 0);
		scrollable = true;
		setWrapAround(true);
		setTitle("Wegfinder", "find");
		// One line per entry: picture, label, command (handled below).
		addEntry("find", "Finden", (short) 18);
		addEntry("map", "Karte", (short) 3);
		addEntry("favourite", "Favoriten", (short) 50);
		addEntry("weather", "Wetterbericht", (short) 110);
		addEntry("mySubscription", "Mein Abo", (short) 15);
		// Command 20 is handled here by opening screen 20, so BaseScreen's nearby search is not
		// reached from this entry.
		addEntry("settingsGps", "Position senden", (short) 20);
		addEntry("navigation", "Navigationsinfo", (short) 13);
		for (int i = 0; i < entries.size(); i++)
			addWidget((PopupMenuItem) entries.elementAt(i));
	}

	private void addEntry(String picture, String label, short command) {
		entries.addElement(new PopupMenuItem(this, picture, label, null, command, 0));
	}

	public boolean layout() {
		// Rows are h+1 apart. With topMargin 50 and h 20, the seven rows start at y 60, 81 and so
		// on up to 186, which gives contentHeight 207+9=216.
		int y = topMargin + 10;
		int h = PopupMenuItem.getItemHeight();
		for (int i = 0; i < entries.size(); i++) {
			((PopupMenuItem) entries.elementAt(i)).setBounds(0, y, contentWidth() - spacingHint + 1, h);
			y += h + 1;
		}
		contentHeight = y + 9;
		return true;
	}

	public void handleCommand(short command) {
		switch (command) {
		case 22:
			// The command acts like a press of key 8 on this screen.
			dispatchKey(8, false);
			break;
		case 37:
			Lightpilot.exit();
			break;
		case 62:
			Lightpilot.showScreen(0, true);
			break;
		case 3:
			Lightpilot.showScreen(3, false);
			break;
		case 50:
			Lightpilot.showScreen(2, false);
			break;
		case 15:
			SubscriptionPage.open(null);
			break;
		case 110:
			Lightpilot.showScreen(22, false);
			break;
		case 20:
			Lightpilot.showScreen(20, false);
			break;
		case 13:
			NavigationInfo.setTarget(Lightpilot.navigator.hasRoute() ? Lightpilot.navigator.getRoute().getDestination() : null);
			break;
		default:
			// The Finden entry's command 18 arrives here, and BaseScreen opens the find menu for
			// screen 0.
			super.handleCommand(command);
		}
	}

	public void onTextEntered(short id, String text) {
		if (id == 24) {
			// Input that is only blanks shows a message instead of dialling.
			if (text.trim().length() == 0)
				Lightpilot.showMessage("Einen Anruf machen", "Bitte geben Sie eine Telefonnummer ein.", null);
			else
				GraphicsUtil.call(text.trim());
		}
	}
}
