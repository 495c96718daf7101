/*
 * Shows a single-soft-key information popup, built either from a ready TextBlock or from message
 * text that layoutControls turns into a text block. actionId holds the command given at
 * construction and decides what side effect dismissal triggers, such as requesting a GPS restart
 * or a reset. Most commands end by showing parentScreen again as the popup, or by closing the
 * popup when there is none; command 22, and command 901 while this popup is not the current
 * transition, return earlier.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.GpsControl;
import se.pridatra.lp.util.TextBlock;

public class InfoPopup extends TitledScreen {
	private String message = null;
	private int actionId = 0;

	public InfoPopup (String title, TextBlock textBlock, TitledScreen parent) {
		super (1, title);
		parentScreen = parent;
		titleIcon = "popupInfo";

		addTextPanel (textBlock, 0);

		visible = false;
		focusFirstSelectable();

		setSoftKeys (null, (short) -1, "Ok", (short) 0);
	}

	public InfoPopup (String title, String message, TitledScreen parent) {
		this (title, message, "Ok", (short) 0, parent);
	}

	/**
	 * The soft key issues the given command, which is also kept as actionId.
	 */
	public InfoPopup (String title, String message, String cmdText ,short command, TitledScreen parent) {
		super (1, title);

		this.message = message;
		parentScreen = parent;
		actionId = command;
		titleIcon = "popupInfo";
		focusFirstSelectable();

		setSoftKeys (null, (short) -1, cmdText, command);

		layoutControls ();
	}

	/**
	 * Adds the message at the current content width and returns true. Returns false for popups
	 * built from a TextBlock, which have no message.
	 */
	public boolean layoutControls () {
		if (message != null) {
			width = TitledScreen.getContentWidth ();
			addTextBlock (message, 0);
			return true;
		}
		else
			return false;
	}

	/**
	 * Each of these four keys dismisses the popup. For a popup with action 47, key 268435205
	 * dismisses without the reset and the other keys confirm it.
	 */
	public boolean handleKey (int key, boolean longPress) {
		switch (key) {
		case 8:
		case 268435203:
		case 268435204:
		case 268435205:
			if (actionId == 47) {
				if (key == 268435205)
					handleCommand((short) 0);
				else
					handleCommand((short) 47);
			}
			else {
				handleCommand ((short) 0);
			}
			return false;
		}

		return super.handleKey (key, longPress);
	}

	public void handleCommand (short command) {
		switch (command) {
		case 0:
			// Dismissing a popup created with action 109 also requests the restart, so both ways
			// out trigger it.
			if (actionId == 109)
				GpsControl.restartRequested = true;
			break;

		case 22:
			dispatchKey (8, false);
			return;

		case 109:
			GpsControl.restartRequested = true;
			break;

		case 47:
			Settings.resetPending = true;
			Lightpilot.saveSettings();
			break;

		case 62:
			Lightpilot.getScreen(0).handleCommand((short) 62);
			break;

		case 901:
			// Only continues while this popup is the current transition.
			if (Lightpilot.transition != this)
				return;
		}

		if (parentScreen != null)
			Lightpilot.showPopup (parentScreen);
		else
			Lightpilot.closePopup ();
		// Runs after the parent screen or closing popup has been shown.
		clearButtons();
	}
}
