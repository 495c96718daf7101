/*
 * Screen that lists the settings categories as PopupMenuItem widgets, each carrying a command that
 * handleCommand maps to the screen for that category. The list is built once in the constructor,
 * and the general and radar entries are added only when their screens report support.
 * openSettingsItem opens this menu from elsewhere with a chosen entry focused, finding that entry
 * by its command, not by its position.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.widget.PopupMenuItem;

/**
 * Menu for selecting which settings to modify
 */
public class SettingsMenu extends BaseScreen {

	/**
	 * Items are kept in the same order they are passed to addWidget, so index i here is also the
	 * focus index i.
	 */
	private Vector items = new Vector();  // PopupMenuItem

	public static void openSettingsItem(int itemId) {
		SettingsMenu s = (SettingsMenu)Lightpilot.getScreen(29);
		// itemId 3 selects the map entry (128), and 4 or 13 select navigation (126). Any other id
		// leaves -1, which matches no item, so the focus stays where it was.
		int cmd = -1;
		switch (itemId) {
		case 3:
			cmd = 128;
			break;
		case 4:
		case 13:
			cmd = 126;
			break;
		}
		s.focusItemByCommand(cmd);
		Lightpilot.showScreen(29, false);
	}

	private void focusItemByCommand(int cmd) {
		// If no item has the action, the focus is unchanged; if several do, the last one keeps
		// focus.
		for (int i=0; i<items.size(); i++) {
			PopupMenuItem item = (PopupMenuItem)items.elementAt(i);
			if (item.action == cmd) {
				setFocus(i);
			}
		}
	}

	public SettingsMenu(MainCanvas canvas) {
		super(canvas, 10, 29);
		scrollable = true;
		setWrapAround(true);
		// Because the optional entries may be missing, positions shift, which is why
		// focusItemByCommand searches by command.
		if (DisplaySettingsScreen.isSupported()) {
			items.addElement(new PopupMenuItem(this, "settingsGeneral", "Allgemein", null, (short) 125, 1));
		}
		if (RadarWarningScreen.isSupported()) {
			items.addElement(new PopupMenuItem(this, "settingsSpeedAlert", "Radarwarnung", null, (short) 127, 1));
		}
		items.addElement(new PopupMenuItem(this, "settingsNavigation", "Navigation", null, (short) 126, 1));
		items.addElement(new PopupMenuItem(this, "settingsMap", "Karte", null, (short) 128, 1));
		items.addElement(new PopupMenuItem(this, "settingsGps", "GPS", null, (short) 30, 1));
		for (int i = 0; i < items.size(); ++i) {
			addWidget((PopupMenuItem)items.elementAt(i));
		}
		setTitle("Einstellungen", "settings");
	}

	public boolean layout() {
		int y = topMargin;
		int w = contentWidth();

		// Vertical position and height of each item
		w -= WidgetScreen.spacingHint; y += 10;
		int h = PopupMenuItem.getItemHeight();
		int dy = h + 1;

		for (int i = 0; i < items.size(); ++i) {
			PopupMenuItem item = (PopupMenuItem)items.elementAt(i);
			// Items are stacked with a 1 px gap between them.
			item.setBounds(0, y, w + 1, h);
			y += dy;
		}
		// Removes the last gap and adds a 10 px bottom margin; for example, topMargin 20 with
		// three items of h = 30 ends with y = 123 and gives contentHeight 132.
		contentHeight = y-1 + 10;
		return true;
	}

	/**
	 * Handles screen specific commands.
	 */
	public void handleCommand(short cmd) {
		switch (cmd) {
		case 30:
			Lightpilot.showScreen(5, true);
			break;
		case 126:
			Lightpilot.showScreen(31, true);
			break;
		case 127:
			Lightpilot.showScreen(33, true);
			break;
		case 125:
			Lightpilot.showScreen(30, true);
			break;
		case 128:
			Lightpilot.showScreen(32, true);
			break;
		case 0:
			Lightpilot.closeScreen();
			break;
		case 22:
			// Command 22 is passed on as key 8 to the focused item.
			dispatchKey(8, false);
			break;
		default:
			break;
		}
	}

}
