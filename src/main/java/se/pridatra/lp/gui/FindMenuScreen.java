/*
 * Lists the search kinds as menu items, rebuilt on each onShow, and each item carries the command
 * number it sends. openFindMenu stores the calling screen's id in callerId and shows this screen
 * as screen 35. Back closes this screen, and every command this screen does not handle is
 * forwarded to the screen with id callerId.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.widget.PopupMenuItem;
import se.pridatra.lp.widget.MenuEntry;

public class FindMenuScreen extends BaseScreen {

	private Vector findOptions = null;
	private int callerId = 0;
	
	public FindMenuScreen(MainCanvas parent) {
		super(parent, 10, 35);
		scrollable = true;
		setWrapAround(true);
		setTitle("Finden", "find");
	}
	
	public static void openFindMenu(int callerId) {
		FindMenuScreen c = (FindMenuScreen)Lightpilot.getScreen(35);
		c.callerId = callerId;
		Lightpilot.showScreen(35, true);
	}
	
	public void onShow() {
		// The focused item's action is saved before the list is rebuilt so that focus can return
		// to the same option. It is -1 when nothing is focused.
		MenuEntry item = (PopupMenuItem)focusedWidget();
		short currentFocus = item == null ? -1 : item.action;
		clearWidgets();
		findOptions = new Vector();
		findOptions.addElement(new PopupMenuItem(this, "findNearby", "In der Nähe", null, (short) 158, 1));
		findOptions.addElement(new PopupMenuItem(this, "findPerson", "Personen", null, (short) 51, 1));
		findOptions.addElement(new PopupMenuItem(this, "findCompany", "Firmen", null, (short) 52, 1));
		findOptions.addElement(new PopupMenuItem(this, "findAddress", "Adresse", null, (short) 49, 1));
		findOptions.addElement(new PopupMenuItem(this, "findIntersection", "Kreuzung", null, (short) 139, 1));
		findOptions.addElement(new PopupMenuItem(this, "findPosition", "Position", null, (short) 48, 1));
		// Favourites are listed only for a non-zero callerId.
		if (callerId != 0) {
			findOptions.addElement(new PopupMenuItem(this, "favourite", "Favoriten", null, (short) 50, 1));
		}

		// layout runs before the items are added, so each item already has its bounds when it
		// becomes a widget.
		layout();
		MenuEntry option;
		for (int i = 0; i < findOptions.size(); i++) {
			option = (PopupMenuItem)findOptions.elementAt(i);
			addWidget(option);
			if (option.action == currentFocus) {
				setFocus(i);
			}
		}
	}

	public boolean layout() {
		int y = topMargin + 10;
		
		int vw = contentWidth() - WidgetScreen.spacingHint;
		vw++;
		int item_height = PopupMenuItem.getItemHeight();
		// Items are stacked with a one-pixel gap, so an item height of 30 puts them at y, y+31 and
		// so on. The content height ends 9 pixels after the last slot.
		int slot_height = item_height + 1;
		int x = 0;
		
		if (findOptions != null) {
			for (int i = 0; i < findOptions.size(); i++) {
				((PopupMenuItem)findOptions.elementAt(i)).setBounds(x, y, vw, item_height);
				y += slot_height;
			}
		}
		y += 9;

		contentHeight = y;
		return true;
	}	
	
    public void handleCommand(short cmd) {
		switch (cmd) {
			case 0 :
				Lightpilot.closeScreen();
				break;
			case 22 :
				// Command 22 is handled as a press of key code 8.
				dispatchKey(8, false);
				break;
			default :
				// Unhandled commands go to the screen whose id equals callerId.
				Lightpilot.getScreen(callerId).handleCommand(cmd);
				break;
		}
	}
	
	
}
