/*
 * Shows a scrollable GPS status page: receiver name, centred buttons to toggle the receiver mode
 * and to search for a device, and then position, speed, heading and accuracy, all collected in a
 * TextBlock rebuilt on every paint. The static drawTripReport appends trip statistics taken from
 * Settings and GpsControl to a TextBlock supplied by the caller. The screen also keeps a queue of
 * reported positions that is stored in record 10 and sent through ServerRequest. pendingCount
 * marks the leading entries already submitted; onResult removes them and onEvent only resets the
 * mark, and both run under the repPosList lock that addRepPos also takes. A digit sequence typed
 * on this screen sets Settings.targetDistance.
 */
package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.Colors;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.GpsControl;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.TextButton;

public class GpsInfoScreen extends BaseScreen {

	/**
	 * Shared by all label measurements here and by the static drawTripReport.
	 */
	private static TextRenderer font = WidgetScreen.scrollUnit;
	/**
	 * Set only by the constructor and read by the static drawTripReport, so it stays 0 until a
	 * GpsInfoScreen has been constructed.
	 */
	private static int tripLabelWidth = 0;
	private int labelWidth = 0;
	/**
	 * Accumulates the three digits typed after the 1-3-7-9 prefix.
	 */
	private long typedValue = 0L;
	/**
	 * Position in the digit sequence: 0 to 3 while matching the prefix, 4 to 6 while reading the
	 * value digits, and 7 once the sequence is complete.
	 */
	private int keyIndex = 0;
	private TextButton gpsButton = null;
	private TextButton searchButton = null;
	private int[] digitKeys = { '1', '3', '7', '9' };
	/**
	 * Each entry is an Object[2] holding a GpsPosition and an Integer speed, oldest first.
	 */
	private Vector repPosList = new Vector ();
	/**
	 * Number of entries at the head of repPosList that belong to the request in flight; 0 means
	 * nothing has been submitted.
	 */
	private int pendingCount = 0;
	private Vector buffer = new Vector ();

	public GpsInfoScreen (MainCanvas manager) {
		super (manager,4,5);

		scrollable = true;
		menuItems = new MenuCommand[3];

		// Value column offset for the position details: the widest of the three labels plus a 10
		// px gap.
		labelWidth = Math.max (labelWidth, font.textWidth ("Geschwindigk.:"));
		labelWidth = Math.max (labelWidth, font.textWidth ("Richtung:"));
		labelWidth = Math.max (labelWidth, font.textWidth ("Genauigkeit:"));
		labelWidth += 10;

		tripLabelWidth = font.textWidth ("Geschwindigk.:");
		tripLabelWidth = Math.max (tripLabelWidth,font.textWidth ("Durchschnittsgeschw.:"));
		tripLabelWidth = Math.max (tripLabelWidth,font.textWidth ("Höchstgeschwindigkeit:"));
		tripLabelWidth = Math.max (tripLabelWidth,font.textWidth("Fahrtzeit:"));
		tripLabelWidth = Math.max (tripLabelWidth,font.textWidth("Distanz:"));
		tripLabelWidth = Math.max (tripLabelWidth,font.textWidth ("Kilometerzähler Start:"));
		tripLabelWidth += 10;

		// Starts with an empty label and action -1; onShow sets the real text and command from the
		// GPS state.
		gpsButton = new TextButton (this, "", (short)-1);
		addWidget (gpsButton);
		searchButton = new TextButton (this, "Suchen", (short)18);
		addWidget (searchButton);

		try {
			// Record layout is a short count followed by count pairs of a GpsPosition and an int
			// speed, the same layout saveRepPosData writes. Any read error replaces the list with
			// an empty one, so partly read entries are dropped.
			byte[] data = Lightpilot.loadBytes (10);
			if (data != null) {
				ByteArrayInputStream byteIn = new ByteArrayInputStream(data);
				DataInputStream in = new DataInputStream(byteIn);
				int count = in.readShort ();
				for (int i = 0; i < count; i++) {
					GpsPosition pos = new GpsPosition(in,true);
					int speed = in.readInt();
					Object[] posObj = new Object[2];
					posObj[0] = pos;
					posObj[1] = new Integer(speed);
					repPosList.addElement (posObj);
				}
			}
		}
		catch (Exception ex) {
			repPosList = new Vector ();
			Lightpilot.logError ("readRepPosData",ex);
		}

		setSoftKeys ("Zurück",(short)0,null,(short)-1);
		setTitle ("GPS-Information","settingsGps");
	}

	/**
	 * Writes the whole queue back to record 10. onEvent and onResult call it while holding the
	 * repPosList lock.
	 */
	private void saveRepPosData () {
		try {
			ByteArrayOutputStream byteOut = new ByteArrayOutputStream ();
			DataOutputStream out = new DataOutputStream (byteOut);
			int n = repPosList.size();
			out.writeShort(n);
			for (int i = 0; i < n; i++) {
				Object[] posObj = (Object[])repPosList.elementAt(i);
				GpsPosition pos = (GpsPosition)posObj[0];
				int speed = ((Integer)posObj[1]).intValue();
				pos.write (out,true);
				out.writeInt(speed);
			}
			byte[] data = byteOut.toByteArray ();
			Lightpilot.saveBytes (10,data,true);
		}
		catch (Exception ex) {
			Lightpilot.logError ("saveRepPosData",ex);
		}
	}

	public boolean isCloseable () {
		return true;
	}

	/**
	 * Rebuilds menu entries 0 and 1 and the button visibility from the current GPS state, so it
	 * has to run again after any mode change.
	 */
	public void onShow () {
		keyIndex = 0;
		menuItems[0] = null;
		menuItems[1] = null;

		GpsControl gpsControl = Lightpilot.gps;

		if (gpsControl.isEnabled()) {
			String searchLabel;
			if (gpsControl.getDeviceName () != null)
				searchLabel = "GPS ändern";
			else
				searchLabel = "GPS verbinden";

			menuItems[0] = new MenuCommand (searchLabel,(short)18);
			// When the search button exists, it carries the action and menu entry 0 is cleared
			// again to avoid a duplicate.
			if (searchButton != null) {
				searchButton.visible = true;
				searchButton.setText(searchLabel);
				menuItems[0] = null;
			}
		}
		else if (searchButton != null)
			searchButton.visible = false;

		int state = gpsControl.getGpsState();
		String buttonText = null;
		int command = 0;
		// GPS state 2 offers command 97 and state 1 offers command 98; any other state hides the
		// toggle button and leaves menu entry 1 empty.
		if (state == 2) {
			buttonText = "GPS an";
			command = 97;
		}
		else if (state == 1) {
			buttonText = "GPS aus";
			command = 98;
		}

		if (buttonText != null) {
			menuItems[1] = new MenuCommand (buttonText,(short)command);

			gpsButton.visible = true;
			gpsButton.setText(buttonText);
			gpsButton.setAction((short)command);
		}
		else
			gpsButton.visible = false;

		focusFirstSelectable();
	}

	/**
	 * The buttons are widgets placed at a tracked y, while the text flows in the TextBlock. Each
	 * addSpace reserves exactly the button height plus the spacing, so later text starts below the
	 * buttons.
	 */
	public void paint (Graphics g) {
		int payloadWidth = contentWidth();
		GpsControl gpsControl = Lightpilot.gps;
		GpsPosition gpsPos = gpsControl.position;
		byte gpsStatus = gpsPos.mode;
		String receiverName = gpsControl.getDeviceName();

		g.setColor(Colors.palette[3]);

		TextBlock textBlock = new TextBlock (WidgetScreen.scrollUnit,(payloadWidth - 5));
		if (receiverName == null)
			receiverName = "-";

		// Display receiver name over two lines if too wide
		int receiverLabelSize = font.textWidth ("GPS Empfänger:") + 5;
		// If label and name do not fit on one line, the name moves to its own line indented 15 px;
		// otherwise it follows the label after a 5 px gap.
		if (receiverLabelSize + WidgetScreen.fontBase.textWidth (receiverName) > textBlock.getWidth ()) {
			textBlock.addLine ("GPS Empfänger: ", font, 0, true);
			textBlock.addLine (receiverName,WidgetScreen.fontBase,15,true);
		}
		else {
			textBlock.addLine ("GPS Empfänger:",font,0,false);
			textBlock.addLine (receiverName,WidgetScreen.fontBase,font.textWidth ("GPS Empfänger:") + 5,true);
		}

		// The following code need to keep track of the verical coordinate for automatic layout
		int buttonSpacing = 5;
		int y = topMargin + buttonSpacing + textBlock.getHeight() + 5;

		if (gpsButton.visible) {
			// Each button is at most half the content width less the spacing and 1 px, and is
			// centred horizontally.
			int buttonWidth = gpsButton.measureWidth(payloadWidth/2 - buttonSpacing - 1);
			gpsButton.setBounds ((payloadWidth - buttonWidth)/2,y,buttonWidth,WidgetScreen.indexHint);
			textBlock.addSpace(buttonSpacing + WidgetScreen.indexHint);
			y += WidgetScreen.indexHint + buttonSpacing;
		}

		if (searchButton != null && searchButton.visible) {
			int buttonWidth = searchButton.measureWidth(payloadWidth/2 - buttonSpacing - 1);
			searchButton.setBounds ((payloadWidth - buttonWidth)/2,y,buttonWidth,WidgetScreen.indexHint);
			textBlock.addSpace(buttonSpacing + WidgetScreen.indexHint);
			y += WidgetScreen.indexHint + buttonSpacing;
		}

		textBlock.addSpace (10);

		// Position details appear for modes 0, 3 and 4; mode 3 also gets the simulation message
		// below.
		if (gpsStatus == 3 || gpsStatus == 0 || gpsStatus == 4) {

			String lat = gpsPos.formatX();
			String lon = gpsPos.formatY();

			// Check if the position can be shown in two lines
			if (WidgetScreen.fontBase.textWidth (lat + ", " + lon) > textBlock.getWidth()) {
				textBlock.addLine (lat,WidgetScreen.fontBase,15,true);
				textBlock.addLine (lon,WidgetScreen.fontBase,15,true);
			}
			else
				textBlock.addLine (lat + ", " + lon,WidgetScreen.fontBase,15,true);

			String speedText = GraphicsUtil.formatSpeed (gpsPos.speed,true,true);
			String headingText;
			if (gpsPos.heading == -1)
				headingText = "?";
			else
				headingText = Integer.toString (gpsPos.heading) + "°";

			int accuracy = gpsPos.accuracy;
			int satellites = gpsPos.satellites;
			StringBuffer accuracyText = new StringBuffer (25);
			// Accuracy 0 with 7 satellites gives "-- (7 sat.)" and accuracy 12 with no satellites
			// gives "12 m". When both are zero the text stays empty and its line is skipped below.
			if (accuracy != 0 || satellites != 0) {
				accuracyText.append ((accuracy == 0) ? "--" : (Integer.toString (accuracy) + " m"));
				if (satellites != 0) {
					accuracyText.append (" (");
					accuracyText.append (satellites);
					accuracyText.append (" sat.)");
				}
			}

			int valueColumnWidth = Math.max (WidgetScreen.scrollUnit.textWidth (speedText),0);
			valueColumnWidth = Math.max (WidgetScreen.scrollUnit.textWidth (headingText),valueColumnWidth);
			valueColumnWidth = Math.max (WidgetScreen.scrollUnit.textWidth (accuracyText.toString()),valueColumnWidth);

			// Two-row layout is used when labels and the widest value cannot share a row. With a
			// width of 200, values 80 px wide and labelWidth 120, 120 > 115 holds, so each value
			// drops to its own row indented 15 px; otherwise it sits on the label's row at
			// labelWidth.
			boolean twoColumns = labelWidth > textBlock.getWidth() - 5 - valueColumnWidth;
			textBlock.addSpace (5);

			if (gpsPos.speed != -1) {
				textBlock.addLine ("Geschwindigk.:",font,0,twoColumns);
				textBlock.addLine (speedText,WidgetScreen.scrollUnit,(twoColumns ? 15 : labelWidth),true);
			}

			if (gpsPos.heading != -1) {
				textBlock.addLine ("Richtung:",font,0,twoColumns);
				textBlock.addLine (headingText,WidgetScreen.scrollUnit,(twoColumns ? 15 : labelWidth),true);
			}

			if (accuracy > 0 || satellites > 0) {
				textBlock.addLine ("Genauigkeit:",font,0,twoColumns);
				textBlock.addLine (accuracyText.toString (),WidgetScreen.scrollUnit,(twoColumns ? 15 : labelWidth),true);
			}
		}

		String gpsMessage = null;
		// In mode 2 the message also depends on getStatus(): status 1 gives the connecting message
		// and any other status the not-connected message.
		if (gpsStatus == 2) {
			if (gpsControl.getStatus() == 1)
				gpsMessage = "GPS-Verbindungsaufbau";
			else
				gpsMessage = "GPS nicht angeschlossen";
		}
		else if (gpsStatus == 1)
			gpsMessage = "Kein GPS-Signal";
		else if (gpsStatus == 3)
			gpsMessage = "Navigationssimulation";

		if (gpsMessage != null) {
			textBlock.addSpace(5);
			textBlock.addStyledText(gpsMessage,WidgetScreen.fontBase);
		}

		// Text is drawn at x 5 to match the width of payloadWidth - 5. Its top plus the returned
		// height and a 10 px margin sets the scroll extent.
		contentHeight = topMargin + 10 + textBlock.paint(g,5,topMargin + 10 - scrollOffset) + 10;

		super.paint (g);
	}


	/**
	 * Static, so it can fill any TextBlock. Label offsets come from tripLabelWidth, and the result
	 * of getScreen(5) is not used.
	 */
	public static void drawTripReport (TextBlock textBlock) {
		Lightpilot.getScreen(5);

		int maxSpeed = Settings.topSpeed;
		int distance = GpsControl.getTripDistance();
		int tripTime = GpsControl.getTripTime();
		String timeText = GraphicsUtil.formatTime (tripTime,true,0);
		String timeLabel = "Fahrtzeit:";
		String title = "Aktueller Fahrtbericht";
		// Zero trip time yields 0 instead of dividing by zero. For example, distance 1000 and time
		// 100 give 36.
		int avgSpeed = (tripTime == 0 ? 0 : (distance * 36) / (tripTime * 10));
		// The title depends on whether a trip is active and whether it is paused.
		if (!Settings.tripActive)
			title = "Fahrtbericht";
		else if (Settings.tripPaused)
			title = "Angehaltene Fahrt";
		
		String distLabel = "Distanz:";
		String distText = GraphicsUtil.formatDistance (distance,false);
		String odoLabel = "Kilometerzähler Start:";
		String odoText = Integer.toString (Settings.startOdometer);
		String avgLabel =  "Durchschnittsgeschw.:";
		String avgSpeedText = GraphicsUtil.formatSpeed (avgSpeed,true,true);
		String maxLabel = "Höchstgeschwindigkeit:";
		String topSpeedText = GraphicsUtil.formatSpeed (maxSpeed,true,true);
		String weakLabel = "GPS schwach \u00a0\u00a0:";
		String weakText = GraphicsUtil.formatTime (Settings.lowSignalA + Settings.lowSignalB,true,0);
		
		// Each width check mirrors a condition under which the value is shown below, so the
		// two-column decision only counts visible values; change both together.
		int maxWidth = 0;
		maxWidth = Math.max (WidgetScreen.scrollUnit.textWidth(distText),maxWidth);
		maxWidth = Math.max (WidgetScreen.scrollUnit.textWidth(timeText),maxWidth);
		if (Settings.startOdometer != -1)
			maxWidth = Math.max (WidgetScreen.scrollUnit.textWidth (odoText),maxWidth);
		if (avgSpeed != -1)
			maxWidth = Math.max (WidgetScreen.scrollUnit.textWidth (avgSpeedText),maxWidth);
		maxWidth = Math.max (WidgetScreen.scrollUnit.textWidth(topSpeedText),maxWidth);
		if (Settings.lowSignalA + Settings.lowSignalB > 0)
			maxWidth = Math.max (WidgetScreen.scrollUnit.textWidth(weakText),maxWidth);
		
		// Same two-row rule as in paint, with labels indented 5 px under the bold title line.
		boolean twoColumns = tripLabelWidth > textBlock.getWidth() - 5 - maxWidth;
		textBlock.addSpace (5);
		textBlock.addLine (title + ':',WidgetScreen.fontBase,0,true);
		textBlock.addLine (distLabel,font,5,twoColumns);
		textBlock.addLine (distText,WidgetScreen.scrollUnit,(twoColumns ? 15 : tripLabelWidth),true);
		textBlock.addLine (timeLabel,font,5,twoColumns);
		textBlock.addLine (timeText,WidgetScreen.scrollUnit,(twoColumns ? 15 : tripLabelWidth),true);

		if (Settings.startOdometer != -1) {
			textBlock.addLine (odoLabel,font,5,twoColumns);
			textBlock.addLine (odoText,WidgetScreen.scrollUnit,(twoColumns ? 15 : tripLabelWidth),true);
		}

		textBlock.addSpace (5);
		if (avgSpeed != -1) {
			textBlock.addLine (avgLabel,font,5,twoColumns);
			textBlock.addLine (avgSpeedText,WidgetScreen.scrollUnit,(twoColumns ? 15 : tripLabelWidth),true);
		}

		textBlock.addLine (maxLabel,font,5,twoColumns);
		textBlock.addLine (topSpeedText,WidgetScreen.scrollUnit,(twoColumns ? 15 : tripLabelWidth),true);

		if (Settings.lowSignalA + Settings.lowSignalB > 0) {
			textBlock.addSpace(5);
			textBlock.addLine(weakLabel,font,5,twoColumns);
			textBlock.addLine (weakText,WidgetScreen.scrollUnit,(twoColumns ? 15 : tripLabelWidth),true);
		}
	}

	/**
	 * Commands 97 and 98 switch the receiver mode, then rebuild the buttons and repaint. Commands
	 * not listed are ignored and are not passed to the base class.
	 */
	public void handleCommand (short action) {
		switch (action) {
		case 18:
			Lightpilot.showScreen (16,false);
			break;

		case 97:
			Lightpilot.gps.receiver.setMode (1);
			onShow ();
			refreshDisplay (false);
			break;

		case 98:
			Lightpilot.gps.receiver.setMode (2);
			onShow ();
			refreshDisplay (false);
			break;

		case 0:
			Lightpilot.closeScreen ();
			break;

		case 22:
			dispatchKey (8,false);
			break;
		}
	}

	/**
	 * Key 268435203 is consumed here without reaching the base handler.
	 */
	public boolean handleKey (int key,boolean repeat) {
		if (key == 268435203)
			return true;

		// Key 8 skips sequence tracking while menu entry 0 exists. A non-digit, or any digit after
		// a finished sequence, resets the sequence, and that digit does not start a new one.
		if (key != 8 || menuItems == null || menuItems[0] == null) {
			if (key < '0' || key > '9' || keyIndex > 6)
				keyIndex = 0;
			else {
				// Secret key sequence
				if (keyIndex <= 3) {
					// The first four digits must be 1, 3, 7, 9 in order; a wrong digit restarts
					// matching from the first digit.
					if (digitKeys [keyIndex] == key)
						keyIndex++;
					else
						keyIndex = 0;
				}
				else {
					// Key sequence starting after first four digits
					int significance = 0;
					// The value digits are weighted 100000, 10000 and 1000: typing 1, 3, 7, 9, 2,
					// 5, 0 gives 250000. A value of 0 becomes Long.MAX_VALUE.
					if (keyIndex == 4) {
						typedValue = 0;
						significance = 100000;
					}
					else if (keyIndex == 5)
						significance = 10000;
					else if (keyIndex == 6)
						significance = 1000;
					typedValue += (key - '0') * significance;
					if (keyIndex == 6) {
						// All seven keys of the sequence have been entered
						Settings.targetDistance = (typedValue == 0 ? Long.MAX_VALUE : typedValue);
						String text = GraphicsUtil.getPositionReport();
						if (text == null)
							text = "No position reporting";
						Lightpilot.showMessage ("Information",text,null);
					}
					keyIndex++;
				}
			}
		}

		// Every key, including the sequence digits, still reaches the base handler afterwards.
		return super.handleKey (key,repeat);
	}

	/**
	 * Appends under the list lock and caps the queue at 26 entries. With 26 entries of which 10
	 * are pending, the oldest is dropped, pending falls to 9 and the new entry makes 26 again.
	 */
	public void addRepPos (GpsPosition pos,int speed) {
		synchronized (repPosList) {
			Object[] posObj = new Object[2];
			posObj[0] = pos;
			posObj[1] = new Integer(speed);

			// Dropping the oldest entry before appending keeps at most 26 entries; a pending
			// submission then holds one entry fewer of the list.
			if (repPosList.size() > 25) {
				repPosList.removeElementAt (0);
				if (pendingCount > 0)
					pendingCount--;
			}
			repPosList.addElement (posObj);
			if (pendingCount == 0) {
				// No transmission pending, send the position list
				ServerRequest.submit (repPosList,this);
				// Only entries present at submission count as pending; later additions wait for
				// the next submission.
				pendingCount = repPosList.size();
			}
		}
	}


	/**
	 * Clears the pending mark without removing entries, so they are submitted again on the next
	 * addRepPos, and saves the queue.
	 */
	public void onEvent (int requestType,int responseCode,Object object) {
		synchronized (repPosList) {
			pendingCount = 0;
			saveRepPosData ();
		}
	}

	/**
	 * Removes exactly the submitted head entries, minus any the cap already dropped, keeps later
	 * additions and saves the rest.
	 */
	public void onResult (int requestType,Object object) {
		synchronized (repPosList) {
			// Clear the position list from correctly transmitted positions
			for (int i = 0; i < pendingCount; i++)
				repPosList.removeElementAt (0);
			pendingCount = 0;
			saveRepPosData ();
		}
	}

	/**
	 * Rebuilds and repaints only while this screen is the current one.
	 */
	public void refreshIfActive(){
		if (Lightpilot.currentScreen == this) {
			onShow ();
			refreshDisplay (false);
		}
	}
}
