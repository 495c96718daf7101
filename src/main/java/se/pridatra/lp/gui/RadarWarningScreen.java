/*
 * Settings screen with one checkbox bound to Settings.speedAlert. onShow copies the stored value
 * into the checkbox. Back, command 0 or command 8 first dismisses any open popup. Otherwise it
 * saves and confirms only when the checkbox differs from the setting, then closes. paint positions
 * the checkbox and description itself and records contentHeight for scrolling.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.CheckBox;

public class RadarWarningScreen extends BaseScreen {
	private CheckBox alertToggle;
	
	public static boolean isSupported(){
		return true;
	}
	
	public RadarWarningScreen(MainCanvas canvas) {
		super(canvas, 11, 33);
		int width = canvas.getWidth() - 10;
		scrollable = true;
		// The initial true is replaced by the stored setting in onShow.
		alertToggle = new CheckBox(this , "Geschwindigkeitskam.-warnung", true, width);
		addWidget(alertToggle);
		setSoftKeys("Zurück", (short) 0, null, (short) -1);
		setTitle("Radar Warnungen", "settingsSpeedAlert");
	}
	
	public void onShow(){
		if(alertToggle != null)
			alertToggle.setChecked(Settings.speedAlert);
	}

	public boolean layout(){
		return true;
	}

	public boolean handleKey(int keyCode, boolean repeated){
		switch(keyCode){
		// This key runs command 8, the same path as back, and returns false instead of reaching
		// the superclass handler.
		case 268435203:
			handleCommand((short) 8);
			return false;
		default:
			return super.handleKey(keyCode, repeated);
		}
	}
	
	private boolean isChanged(){
		boolean changed = false;
		if(alertToggle != null)
			changed |= Settings.speedAlert != alertToggle.isChecked();
		return changed;
	}
	
	public void handleCommand(short command){
		switch(command){
		case 0:
		case 8:
			// A press with a popup open only closes the popup, so a second press is needed to save
			// and leave.
			if(popup != null){
				popup = null;
				refreshDisplay(false);
				return;
			}
			if(isChanged()){
				if(alertToggle != null){
					Settings.speedAlert = alertToggle.isChecked();
				}
				Lightpilot.saveSettings();
				Lightpilot.showMessage("Information", "Die Änderungen wurden gespeichert", null);
			}
			Lightpilot.closeScreen();
			break;
		case 22:
			// Command 22 goes through key handling as key 8.
			dispatchKey(8, false);
			break;
		}
	}

	public void paint(Graphics g){
		int y;
		g.setColor(Colors.palette[3]);
		int width = contentWidth();
		y = topMargin + 10;
		if(alertToggle != null){
			// Bounds are set here on each paint because layout positions nothing.
			alertToggle.setBounds(10, y, width - 20, alertToggle.height);
			y += alertToggle.height + 10;
			String desc = "Mit der Radarwarnfunktion eingeschaltet, werden Sie bei überhöhter Geschwindigkeit " +
					"in der Nähe von Radarboxen gewarnt.\n\n" +
					"Dies ist aktiv in unterstützten Ländern, " +
					"wenn Navigator von Beispielnetz eingeschalten ist und GPS Empfang vorhanden ist.";
			// The description is drawn at y - scrollOffset, and the height that TextBlock.paint
			// returns advances y.
			y += new TextBlock(desc, WidgetScreen.fontLarge, width - 20).paint(g, 10, y - scrollOffset) + 5;
		}
		// The final y becomes the scrollable height.
		contentHeight = y;
		super.paint(g);
	}
}
