/*
 * Builds a scrollable display-settings screen with a transition-animation checkbox and a two-entry
 * lighting choice. onShow copies the values from Settings into the widgets. The back commands 0
 * and 8 first check for differences, then write the widget values back into Settings. Only when
 * something changed are Lightpilot.applySettings and a confirmation message triggered, and the
 * screen closes in either case. paint places the widgets top to bottom while adding up a y
 * coordinate, and the total becomes contentHeight, which bounds scrolling.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Colors;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.ChoiceWidget;

public class DisplaySettingsScreen extends BaseScreen {
	private CheckBox firstOption;
	private CheckBox secondOption;
	private CheckBox animationOption;
	private ChoiceWidget brightnessSlider;
	private ChoiceField lightingChoice;
	private TextBlock longHint, shortHint;

	/**
	 * Unconditionally true, so the screen is offered in every case.
	 */
	public static boolean isSupported () {
		return true;
	}

	public DisplaySettingsScreen (MainCanvas manager) {
		super (manager,11,30);
		scrollable = true;

		int lcdSize = manager.getWidth();

		animationOption = new CheckBox (this,"Animation der Übergänge",true,(lcdSize - 10));
		addWidget(animationOption);

		lightingChoice = new ChoiceField (this,"Beleuchtung",true);
		Vector lightChoices = new Vector ();
		lightChoices.addElement("Immer an");
		lightChoices.addElement ("Automatisch");

		// Item index 0 stands for Settings.lightingAlwaysOn being true and index 1 for false;
		// onShow, hasChanges and handleCommand all rely on this order.
		lightingChoice.setItems (lightChoices,0,(short)1);
		addWidget(lightingChoice);

		// Both hints are built again in paint with the large font and the real widget width, so
		// these first versions only last until the first paint.
		longHint = new TextBlock ("Hintergrundbeleuchtung an wenn GPS angeschlossen und im Navigations- oder Kartenmodus.",WidgetScreen.scrollUnit,lcdSize - 20);
		shortHint = new TextBlock ("Hintergrundbeleuchtung ein bei der nächsten Anzeige.",WidgetScreen.scrollUnit,(lcdSize - 20));

		setSoftKeys ("Zurück",(short)0,null,(short)-1);
		setTitle ("Allgemein","settingsGeneral");
		// The datacom test (57) is reached from the screen menu.
		menuItems = new MenuCommand[] { new MenuCommand ("Test Datacom.", (short)57) };
	}

	/**
	 * Pulls the current Settings into each widget that exists, so reopening the screen discards
	 * edits that were never saved.
	 */
	public void onShow () {

		if (firstOption != null) {
			firstOption.setChecked (Settings.firstSetting);
			secondOption.setChecked (Settings.secondSetting);
		}

		if (animationOption != null)
			animationOption.setChecked (Settings.animationEnabled);

		if (brightnessSlider != null)
			brightnessSlider.select(Settings.brightness / 10);

		if (lightingChoice != null) {
			lightingChoice.selectItem((Settings.lightingAlwaysOn ? 0 : 1));
			handleCommand ((short) 1);
		}
	}

	public boolean layout () {
		return true;
	}

	/**
	 * Key 268435203 takes the same save-and-close path as the back soft key; every other key goes
	 * to the base handler.
	 */
	public boolean handleKey (int key, boolean longPress) {
		switch (key) {
		case 268435203:
			handleCommand((short)8);
			return false;
		}
		return super.handleKey (key,longPress);
	}

	/**
	 * Compares each existing widget with its Settings field using a non-short-circuit OR, so every
	 * field is evaluated. When all widgets are null the result is false.
	 */
	private boolean hasChanges () {
		boolean changed = false;

		// Check for changes in fields
		if (firstOption != null)
			changed |= (Settings.firstSetting != firstOption.isChecked()) |
			(Settings.secondSetting != secondOption.isChecked());

		if (brightnessSlider != null) {
			// The byte cast stays exact only for indexes up to 12, because 12 * 10 = 120 still
			// fits in a byte.
			byte level = (byte) (brightnessSlider.getSelectedIndex() * 10);
			changed = changed | (Settings.brightness != level);
		}

		if (lightingChoice != null)
			changed |= (Settings.lightingAlwaysOn != (lightingChoice.getSelectedIndex() == 0));

		if (animationOption != null)
			changed |= (Settings.animationEnabled != animationOption.isChecked());

		return changed;
	}

	public void handleCommand (short command) {
		switch (command) {
		case 0:
		case 8:
			// While a popup is open, back only dismisses the popup and leaves Settings untouched.
			if (popup != null) {
				popup = null;
				refreshDisplay (false);
				return;
			}

			// Check for changes in fields
			boolean changed = hasChanges();

			if (firstOption != null) {
				Settings.firstSetting = firstOption.isChecked();
				Settings.secondSetting = secondOption.isChecked();
			}

			if (brightnessSlider != null)
				Settings.brightness = (byte) (brightnessSlider.getSelectedIndex() * 10);

			if (lightingChoice != null)
				Settings.lightingAlwaysOn = (lightingChoice.getSelectedIndex() == 0);

			if (animationOption != null)
				Settings.animationEnabled = animationOption.isChecked();

			// Settings are applied and confirmed only on a real change; the screen closes either
			// way.
			if (changed) {
				Lightpilot.applySettings();
				Lightpilot.showMessage("Information", "Die Änderungen wurden gespeichert", null);
			}

			Lightpilot.closeScreen ();

			return;

		case 1:
			return;

		case 57:
			// Answering yes issues command 83, which in this class starts the datacom test; the
			// other choices issue command 7.
			PopupQuestion popup = new PopupQuestion ("Test Datacom.",
			"Möchten Sie die Datenkommunikation testen?\n\nDies kann einige Minuten dauern.","Ja","Nein",this, (short)83,(short)7,(short)7,null);
			Lightpilot.showPopup (popup);
			return;

		case 83:
			RegistrationScreen.startDatacomTest();
			return;

		case 22:
			dispatchKey (8,false);
			return;
		}

		super.handleCommand (command);
	}

	/**
	 * Widgets sit 10 px from the left with 5 px gaps. Before the slider and before the choice
	 * field, one line height of scrollUnit plus 5 px is left free above the widget.
	 */
	public void paint (Graphics g) {
		g.setColor(Colors.palette[3]);
		int available = contentWidth();

		int y = topMargin + 10;
		int widgetWidth = available - 20;
		if (secondOption != null) {
			secondOption.setBounds(10,y,widgetWidth,secondOption.height);
			y += secondOption.height + 5;
			firstOption.setBounds(10,y,widgetWidth,firstOption.height);
			y += firstOption.height + 5;
		}

		if (animationOption != null) {
			animationOption.setBounds(10,y,widgetWidth,animationOption.height);
			y += animationOption.height + 5;
		}

		if (brightnessSlider != null) {
			y += 5 + WidgetScreen.scrollUnit.lineHeight;
			brightnessSlider.setBounds (10,y,widgetWidth,WidgetScreen.heightHint);
			y += WidgetScreen.heightHint + 5;
		}

		if (lightingChoice != null) {
			y += 5 + WidgetScreen.scrollUnit.lineHeight;

			lightingChoice.setBounds(10,y,widgetWidth,WidgetScreen.heightHint);
			y += WidgetScreen.heightHint + 10;

			// Hints uses large font
			longHint = new TextBlock ("Hintergrundbeleuchtung an wenn GPS angeschlossen und im Navigations- oder Kartenmodus.",WidgetScreen.fontLarge,widgetWidth);
			shortHint = new TextBlock ("Hintergrundbeleuchtung ein bei der nächsten Anzeige.",WidgetScreen.fontLarge,widgetWidth);
			// The hint follows the displayed choice text: "Immer an" shows the short hint,
			// anything else the long one. The space reserved is the taller of the two, so the
			// layout stays the same height when the selection changes.
			TextBlock activeHint = (lightingChoice.getText().equals("Immer an") ? shortHint : longHint);
			activeHint.paint (g,lightingChoice.x,y - scrollOffset);
			y += Math.max (longHint.getHeight(),shortHint.getHeight()) + 5;
		}

		// Compute preferred height
		contentHeight = y + 10 - 5;
		super.paint (g);
	}
}
