/*
 * Shows the navigation settings, which live in the public statics, and saves them with write and
 * read. onShow copies the statics into the widgets. Command 0 compares the widgets with the
 * statics; only when something differs does it store them, call saveSettings and show a
 * confirmation, and then it closes the screen. ROUTE_TYPES and SEARCH_TYPES turn a widget index
 * into the stored value, so their order must follow the item lists built in the constructor.
 * offerResume asks a question that answers with command 2 or 62 to screen 31. read must take the
 * fields in the same order that write puts them.
 */
package se.pridatra.lp.gui;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;


import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.StreamHelper;
import se.pridatra.lp.widget.CheckBox;
import se.pridatra.lp.widget.ChoiceField;

/**
 * Screen 31, the navigation settings. Its statics are saved with the other settings.
 */
public class RouteScreen extends BaseScreen {

	public static boolean autoRecalculate = true;
	public static boolean trafficEnabled = true;
	/** -1 off, 5100 petrol stations, 5200 snack bars along the route. */
	public static int localSearchType = 5100;
	public static boolean gpsAutoConnect = true;
	public static boolean gpsConnected = false;
	/** The destinations of the unfinished route, or null. */
	public static Vector destinations = null;
	/** Route option 0..5 or 7, as the route menu 610..616 offers them. */
	public static byte routeType = 0;

	/**
	 * Choice index i stores ROUTE_TYPES[i]. Option 6 is skipped, so the seventh item, "Fußgänger",
	 * stores 7.
	 */
	private static final byte[] ROUTE_TYPES = { 0, 1, 2, 3, 4, 5, 7 };
	/**
	 * Search choice index to stored type: 0 "Aus" gives -1, 1 gives 5100, 2 gives 5200.
	 */
	private static final int[] SEARCH_TYPES = { -1, 5100, 5200 };

	private ChoiceField routeTypeField;
	private ChoiceField searchField;
	private CheckBox recalcBox;
	private CheckBox trafficBox;
	private CheckBox gpsBox;

	public RouteScreen(MainCanvas canvas) {
		super(canvas, 5, 31);
		scrollable = true;
		int w = canvas.getWidth() - 10;
		routeTypeField = new ChoiceField(this, "Routentyp", true);
		Vector names = new Vector();
		names.addElement("Schnellste");
		names.addElement("Einfachste");
		names.addElement("K\u00fcrzeste");
		names.addElement("Keine Autobahnen");
		names.addElement("Autobahn bevorzug.");
		names.addElement("Autobahn vermeid.");
		names.addElement("Fu\u00dfg\u00e4nger");
		routeTypeField.setItems(names, 0, (short) -1);
		addWidget(routeTypeField);
		searchField = new ChoiceField(this, "Suche entlang der Route", true);
		names = new Vector();
		names.addElement("Aus");
		names.addElement("Tankstellen");
		names.addElement("Imbiss");
		searchField.setItems(names, 0, (short) -1);
		addWidget(searchField);
		recalcBox = new CheckBox(this, "Route automatisch neu berechnen", true, w);
		addWidget(recalcBox);
		trafficBox = new CheckBox(this, "Verkehrsinformationen (TMC)", true, w);
		addWidget(trafficBox);
		gpsBox = new CheckBox(this, "GPS automatisch verbinden", true, w);
		addWidget(gpsBox);
		setSoftKeys("Zur\u00fcck", (short) 0, null, (short) -1);
		setTitle("Navigation", "settingsNavigation");
	}

	public void onShow() {
		// The stored values are shown again, so an unsaved change from an earlier visit is dropped.
		routeTypeField.selectItem(indexOf(routeType));
		// Any stored type other than 5100 or 5200, including -1, selects index 0, "Aus".
		searchField.selectItem(localSearchType == 5100 ? 1 : localSearchType == 5200 ? 2 : 0);
		recalcBox.setChecked(autoRecalculate);
		trafficBox.setChecked(trafficEnabled);
		gpsBox.setChecked(gpsAutoConnect);
	}

	/**
	 * Reverse lookup of ROUTE_TYPES. A value it does not hold, such as 6 read from the settings
	 * stream, falls back to index 0.
	 */
	private static int indexOf(byte type) {
		for (int i = 0; i < ROUTE_TYPES.length; i++) {
			if (ROUTE_TYPES[i] == type) {
				return i;
			}
		}
		return 0;
	}

	public boolean layout() {
		int x = 10;
		int y = topMargin + 10;
		int w = contentWidth() - 2 * x;
		// The first field starts one large-font line below the top. The gap before the search
		// field adds another such line plus 10 pixels.
		y += WidgetScreen.fontLarge.lineHeight;
		routeTypeField.setBounds(x, y, w, WidgetScreen.widthHint);
		y += WidgetScreen.widthHint + WidgetScreen.fontLarge.lineHeight + 10;
		searchField.setBounds(x, y, w, WidgetScreen.widthHint);
		y += WidgetScreen.widthHint + 10;
		recalcBox.setBounds(x, y, w, WidgetScreen.rowHeight);
		y += recalcBox.height + 5;
		trafficBox.setBounds(x, y, w, WidgetScreen.rowHeight);
		y += trafficBox.height + 5;
		gpsBox.setBounds(x, y, w, WidgetScreen.rowHeight);
		y += gpsBox.height + 5;
		// The total height includes the trailing 5-pixel gap and is what the scrolling range is
		// based on.
		contentHeight = y;
		return true;
	}

	public void handleCommand(short command) {
		switch (command) {
		case 0:
			// With a popup open, the back key only closes the popup; the screen stays open and
			// nothing is saved.
			if (popup != null) {
				popup = null;
				refreshDisplay(false);
				return;
			}
			byte type = ROUTE_TYPES[routeTypeField.getSelectedIndex()];
			int search = SEARCH_TYPES[searchField.getSelectedIndex()];
			// Leaving without a change closes the screen without writing the settings or showing
			// the message.
			if (type != routeType || search != localSearchType || recalcBox.isChecked() != autoRecalculate
					|| trafficBox.isChecked() != trafficEnabled || gpsBox.isChecked() != gpsAutoConnect) {
				routeType = type;
				localSearchType = search;
				autoRecalculate = recalcBox.isChecked();
				trafficEnabled = trafficBox.isChecked();
				gpsAutoConnect = gpsBox.isChecked();
				Lightpilot.saveSettings();
				Lightpilot.showMessage("Information", "Die \u00c4nderungen wurden gespeichert", null);
			}
			Lightpilot.closeScreen();
			break;
		case 2:
			// Resumes the unfinished route with the stored route type, not with an unsaved choice
			// in the widget.
			RouteStartScreen.startRoute(destinations, routeType);
			break;
		case 62:
			// The destinations are cleared and saved at once, so offerResume does not ask again
			// after the next start.
			destinations = null;
			Lightpilot.saveSettings();
			break;
		}
	}

	/**
	 * The order here is the stream format read expects: four settings, the route type, then a
	 * count and each destination.
	 */
	public static void write(DataOutputStream out) throws IOException {
		out.writeBoolean(autoRecalculate);
		out.writeBoolean(trafficEnabled);
		out.writeInt(localSearchType);
		out.writeBoolean(gpsAutoConnect);
		out.writeBoolean(gpsConnected);
		out.writeByte(routeType);
		// A null list and an empty list both write a count of 0.
		int n = destinations == null ? 0 : destinations.size();
		out.writeInt(n);
		for (int i = 0; i < n; i++) {
			((MapItem) destinations.elementAt(i)).writeTo(out, 0, true);
		}
	}

	public static void read(DataInputStream in) throws IOException {
		autoRecalculate = in.readBoolean();
		trafficEnabled = in.readBoolean();
		localSearchType = in.readInt();
		gpsAutoConnect = in.readBoolean();
		gpsConnected = in.readBoolean();
		routeType = in.readByte();
		int n = in.readInt();
		// A count of 0 leaves destinations null, so an empty list written earlier comes back as
		// null.
		destinations = null;
		if (n > 0) {
			destinations = new Vector();
			StreamHelper h = new StreamHelper();
			for (int i = 0; i < n; i++) {
				destinations.addElement(new MapItem(in, h, 0, 7));
			}
		}
	}

	/**
	 * After a restart, asks whether to continue to the destinations of the unfinished route.
	 */
	public static void offerResume() {
		// Asks only when at least one destination was saved.
		if (destinations != null && destinations.size() > 0) {
			Lightpilot.showPopup(new PopupQuestion("Navigation",
					"Die letzte Route wurde nicht beendet.\n\nRoute fortsetzen?", "Ja", "Nein",
					Lightpilot.getScreen(31), (short) 2, (short) 62, (short) 62, null));
		}
	}
}
