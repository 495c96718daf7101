/*
 * Lets the user pick a GPS device found over Bluetooth and connect to it. onShow empties
 * deviceList and opens a question popup that carries command 18, which handleCommand uses to start
 * a search. Results arrive through addDevice, where null marks the end of the list. Commands 1 and
 * 22 connect the selected item and schedule command 30 after five seconds, and command 30 closes
 * any connection popup and then the screen.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.widget.Choice;

/**
 * User interface to select and connect GPS signalling devices.
 */
public class GpsScreen extends BaseScreen {
	/**
	 * Emptied on every onShow and filled only by addDevice; paint draws its heading only once it
	 * holds at least one device.
	 */
	private Choice deviceList = null;

	public GpsScreen(MainCanvas canvas) {
		super(canvas, 2, 16);
		deviceList = new Choice(this, 1);
		addWidget(deviceList);
		setTitle("GPS-Information", "settingsGps");
	}

	public void onShow(){
		boolean hasGps = Lightpilot.gps.getDevice() != null;
		// The title depends on whether the GPS already has a device, and the popup reuses it.
		title = hasGps ? "GPS ändern" : "GPS verbinden";
		// Cleared so that devices from an earlier search do not stay in the list before a new
		// search runs.
		deviceList.removeAll();
		String text = "Schalten Sie Ihr GPS Gerät ein, kontrollieren Sie, ob Bluetooth auf Ihrem Handset aktiviert ist und wählen Sie '%1'.";
		PopupQuestion dialog = new PopupQuestion(title, GraphicsUtil.format(text, "Weiter"),
				"Weiter", "Abbrechen", this, (short) 18, (short) 0, (short) 0, null);
		Lightpilot.showPopup(dialog);
	}

	public boolean layout() {
		// Leaves room above the list for the heading that paint draws at topMargin + 5 and for the
		// separator line drawn two pixels above deviceList.y.
		int top = topMargin + 2 + WidgetScreen.scrollUnit.lineHeight + 5;
		deviceList.setBounds(0, top, contentWidth(), height - top - 1 - bottomBarHeight);
		return true;
	}

	public Vector getMenuItems() {
		Vector cmds = new Vector();
		cmds.addElement(new MenuCommand("Verbinden", (short) 1));
		return cmds;
	}

	public void paint(Graphics g) {
		if(deviceList.size() > 0){
			g.setColor(Colors.palette[3]);
			WidgetScreen.scrollUnit.drawText(g, "GPS wählen:", 5, topMargin + 5);
			g.drawLine(0, deviceList.y - 2, contentWidth(), deviceList.y - 2);
		}
		super.paint(g);
	}

	/**
	 * Add a GPS device to the user interface.
	 * @param data device to add, null means end of list.
	 * @param select if true the device will be selected, otherwise not
	 */
	public void addDevice(Object data, boolean select){
		int index;
		// Only when the platform equals 16 does the end-of-list call show a message or close a
		// popup; on other platforms a null call does nothing.
		boolean force = Lightpilot.getPlatform() == 16;
		if(data != null){
			// Entries whose toString is null are dropped before they reach the list.
			if(data.toString() == null)
				return;
			deviceList.append(data);
			index = deviceList.size() - 1;
			// The first device appended is selected even when select is false.
			if(select || deviceList.size() == 1)
				deviceList.select(index);
			refreshDisplay(false);
		}else if(deviceList.size() == 0){
			if(force){
				String text = "Kein GPS gefunden. Bitte kontrollieren ob Bluetooth angeschlossen ist.";
				Lightpilot.showMessage("Information", text, null);
				Lightpilot.closeScreen();
			}
		}else if(force){
			Lightpilot.closePopup();//remove searching... popup if we have at least one gps
		}
	}

	public void handleCommand(short command){
		switch(command){
		case 0:
			Lightpilot.closeScreen();
			return;
		case 1:
		case 22:
			ConnectionPopup  status = new ConnectionPopup("GPS verbinden", null, false, (short) -1, null);
			Lightpilot.showPopup(status);
			// Command 30 comes back to this screen after 5000 ms, whether or not connect has
			// finished.
			Lightpilot.timer.schedule(5000L, (short) 30, this);
			Object item = deviceList.getSelectedItem();
			Lightpilot.gps.connect(item);
			break;

		case 18:
			// Progress is shown only when startSearch returns true.
			if(Lightpilot.gps.startSearch()){
				Lightpilot.showProgress("Suchen", null);
				Lightpilot.setProgress(0, 1);
				refreshDisplay(false);
			}
			break;

		case 30:
			// connection attempt timed out
			if(Lightpilot.transition != null && Lightpilot.transition instanceof ConnectionPopup)
				Lightpilot.closePopup();
			// The screen closes even when no connection popup is on top.
			Lightpilot.closeScreen();
			break;

		}
	}
	
}
