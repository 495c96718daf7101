/*
 * Lets the user choose how often the position is sent and a PIN code, which are kept in
 * Settings.positionInterval and Settings.pinCode. onShow maps the stored interval in milliseconds
 * onto one of five choices and records that index, so that leaving can compare the fields against
 * the stored values. Saving writes and persists both settings. When sending is switched off and
 * the PIN changed, saving also starts a data load, and onResult reloads the application.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.NumericField;
import se.pridatra.lp.widget.TextButton;

public class GpsSettingsScreen extends BaseScreen {
	
	private ChoiceField intervalField;
	private ChoiceField pinField;
	
	private TextBlock textLayout;
	/**
	 * Holds the choice index that matched the stored interval when the screen was shown.
	 */
	private int savedInterval = 0;
	
	public String infoText = null; // Shown above the settings fields
	
	private TextButton saveButton;
	
	
	
	public GpsSettingsScreen(MainCanvas parent) {
		super(parent, 4, 20);
		scrollable = true;

		intervalField = new ChoiceField(this, "Sendeintervall", true);
		addWidget(intervalField);

		pinField = ChoiceField.create(this, "PIN Code", true, ChoiceField.MODE_ONE);
		if (pinField instanceof NumericField) {
			((NumericField)pinField).masked = false;
		}
		addWidget(pinField);

		saveButton = new TextButton(this, "Speichern", (short) 8);
		addWidget(saveButton);
		
		setTitle("Position senden", "settingsGps");
		
		setFocus(0);
		
	}

	public boolean layout() {
		int w = contentWidth();
		int cw = w - 20;

		int pad = topMargin + 10;
		pad += WidgetScreen.scrollUnit.lineHeight;
		
		// Rebuilt on every layout. paint uses it, so layout must run before the first paint,
		// as onShow ensures.
		textLayout = new TextBlock(infoText == null ? "" : infoText, WidgetScreen.scrollUnit, w -10);
		pad += textLayout.getHeight() + 5;
		
		intervalField.setBounds(10, pad, cw, WidgetScreen.widthHint);
		pad += WidgetScreen.widthHint + WidgetScreen.scrollUnit.lineHeight + 5 + 3;
		
		pinField.setBounds(10, pad, cw, WidgetScreen.widthHint);
		pad += WidgetScreen.widthHint + 5;
		
		int bw = saveButton.measureWidth(w / 3);
		// The button sits at least 50 pixels above the bottom, as on the other forms.
		pad = Math.max(height - WidgetScreen.indexHint - 50, pad);
		
		saveButton.setBounds((w - bw) / 2, pad, bw, WidgetScreen.indexHint);
		pad += WidgetScreen.indexHint + 10;
	
		contentHeight = pad;
		
		return true;
	}
	
    public void handleCommand(short cmd) {
		switch (cmd) {
			case 8 :
				// While a popup is open, save only dismisses the popup.
				if (popup != null) {
					popup = null;
					refreshDisplay(false);
				} else {
					saveSettings();
					Lightpilot.closeScreen();
				}
				break;
			// This command is sent by the popup's "Ja" answer and closes the screen without
			// saving.
			case 105 :
				Lightpilot.closeScreen();
				break;
			case 0 :
				if (popup != null) {
					popup = null;
					refreshDisplay(false);
				} else if (!isModal()) {
					if (hasUnsavedChanges()) {
						Lightpilot.showPopup(
							new PopupQuestion("Information",
								"Es gibt\u00a0nicht gespeicherte Änderungen.\n\n" +
								"Sollen diese Änderungen verworfen werden?",
								"Ja", "Nein", this, (short) 105,
								(short) -1, (short) -1, null));
					} else {
						Lightpilot.closeScreen();
					}
				}
				break;
		}
	}

	public void onShow() {
		long iv = Settings.positionInterval;
		Vector v = new Vector();
		v.addElement("Keine Positionsmeldung");
		v.addElement("30 Sek");
		v.addElement("1 min");
		v.addElement("5 min");
		v.addElement("15 min");
		savedInterval = 0;
		
		// Intervals under 45 s select "30 Sek", under 120 s "1 min", under 600 s "5 min" and under
		// 3600 s "15 min". Anything larger, including the Long.MAX_VALUE stored for "none", stays
		// at index 0. For example, 60000 gives index 2.
		if (iv < 45000) savedInterval = 1;
		else if (iv < 120000) savedInterval = 2;
		else if (iv < 600000) savedInterval = 3;
		else if (iv < 3600000) savedInterval = 4;
		
		intervalField.setItems(v, savedInterval, (short) 1);
		
		// A missing PIN is shown as "0000", and the same default is used in every comparison.
		pinField.setText(Settings.pinCode == null ? "0000" : Settings.pinCode);
		
		layout();
	}
	
	private boolean hasUnsavedChanges() {
		return	savedInterval != intervalField.getSelectedIndex() || !pinField.getText().trim().equals(Settings.pinCode == null ? "0000" : Settings.pinCode);
	}
	
	private void saveSettings() {

		boolean requestData = false;
		String pinCode = pinField.getText().trim();
		switch (intervalField.getSelectedIndex()) {
			case 0 :
				// Long.MAX_VALUE maps back to index 0 on the next show. Only this choice triggers
				// a data load on a changed PIN.
				Settings.positionInterval = Long.MAX_VALUE;
				if (!pinCode.equals(Settings.pinCode == null ? "0000" : Settings.pinCode)) {
					requestData = true;
				}
				break;
			case 1 :
				Settings.positionInterval = 30000;
				break;
			case 2 :
				Settings.positionInterval = 60000;
				break;
			case 3 :
				Settings.positionInterval = 300000;
				break;
			case 4 :
				Settings.positionInterval = 900000;
				break;  
		}
		
		// The trimmed PIN is stored whatever interval is chosen.
		Settings.pinCode = pinCode;
		Lightpilot.saveSettings();
		
		if (requestData) {
			Lightpilot.showProgress("Daten laden", ServerRequest.loadData(null, this));
		}
	}
	
	
    public void paint(Graphics g) {
		g.setColor(Colors.palette[3]);
		// The info text scrolls with the content, drawn 5 pixels below the top margin.
		textLayout.paint(g, 5, topMargin + 5 - scrollOffset);
		super.paint(g);
	}	

    public void onResult(int id, Object data) {
		Lightpilot.reload();
	}
}
