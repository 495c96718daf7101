/*
 * Screen for typing a longitude and a latitude and looking up that position on the server. Command
 * 18, from the Finden button or the menu, sends both trimmed strings through
 * ServerRequest.requestPosition. onResult then wraps the returned GeoPoint in a MapItem and opens
 * it in the item detail screen. Command 19 empties both fields. layout stacks the two fields and
 * pushes the button towards the bottom, turning scrolling on when the content outgrows the screen.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.TextButton;

/**
 * Screen for geographic position entering.
 */
public class PositionFinder extends BaseScreen {

	private ChoiceField longitudeField = null;
	private ChoiceField latitudeField = null;
	private TextButton findButton;

	public PositionFinder(MainCanvas canvas) {
		super(canvas, 7, 34);
		scrollable = true;
		longitudeField = ChoiceField.create(this, "L\u00e4nge", true, ChoiceField.STYLE_COMPACT);
		longitudeField.hint = "z.B. E 11 57.740";
		addWidget(longitudeField);
		latitudeField = ChoiceField.create(this, "Breite", true, ChoiceField.STYLE_COMPACT);
		latitudeField.hint = "z.B. N 57 42.223";
		addWidget(latitudeField);
		findButton = new TextButton(this, "Finden", (short) 18);
		addWidget(findButton);
		setTitle("Position finden", "findPosition");
		// Focus index 0 is the longitude field, because the widgets are indexed in the order
		// addWidget received them.
		setFocus(0);
	}

	/**
	 * Return the menu items for the screen specific commands.
	 */
	public Vector getMenuItems() {
		Vector v = new Vector();
		v.addElement(new MenuCommand("Finden", (short) 18));
		v.addElement(new MenuCommand("L\u00f6schen", (short) 19));
		return v;
	}

	public boolean layout() {
		int w = contentWidth();

		int x = 10, y = topMargin + WidgetScreen.scrollUnit.lineHeight + 10, y2;
		int cw = w - 2*10;
		longitudeField.setBounds(x, y, cw, WidgetScreen.widthHint);
		// The gap between the fields covers the field height, a scroll-unit line and a large-font
		// line plus 8 px, which leaves room for the latitude label.
		y += WidgetScreen.widthHint + WidgetScreen.scrollUnit.lineHeight + (WidgetScreen.fontLarge.lineHeight + 5) + 3;
		latitudeField.setBounds(x, y, cw, WidgetScreen.widthHint);
		y += WidgetScreen.widthHint + (WidgetScreen.fontLarge.lineHeight + 5);

		// button "Finden"
		int bw = findButton.measureWidth(w/3);
		// The button sits at least indexHint + 50 px above the bottom edge, but never above the
		// end of the fields. For example, height 320 with indexHint 30 gives y >= 240.
		y = Math.max(height - WidgetScreen.indexHint - 50, y);
		scrollable = (y + WidgetScreen.indexHint + 5 > height);
		// Setting contentHeight to -1 clears any value from an earlier layout; a value is set
		// again only when the button overflows.
		contentHeight = -1;
		y2 = y;
		findButton.setBounds((w - bw)/2, y2, bw, WidgetScreen.indexHint);
		y2 = findButton.y + findButton.height + 10;
		// If the button's bottom plus a 10 px margin goes below the bottom bar, scrolling is
		// forced and the content height becomes that bottom.
		if (y2 > height - bottomBarHeight) {
			scrollable = true;
			contentHeight = y2;
		}
		return true;
	}

	public void handleCommand(short cmd) {
		switch (cmd) {
		case 0:
			// Back first closes an open popup, then tries isModal. Only if neither applies does
			// the screen close.
			if (popup != null) {
				popup = null;
				refreshDisplay(false);
				break;
			}
			if (!isModal()) {
				Lightpilot.closeScreen();
			}
			break;
		case 18:
			String longitude = longitudeField.getText().trim();
			String latitude = latitudeField.getText().trim();
			// Only empty fields are rejected here; any other text is sent to the server as typed.
			if (longitude.length() == 0 || latitude.length() == 0) {
				Lightpilot.showMessage("Information",
						"Die Position ist nicht in einem bekannten Format angegeben.",
						null);
				break;
			}
			Lightpilot.showProgress("Position wird ermittelt", ServerRequest.requestPosition(longitude, latitude, this));
			break;
		case 19:
			longitudeField.setText("");
			latitudeField.setText("");
			refreshDisplay(false);
			break;
		}
	}

	public void onResult(int requestId, Object data) {
		// The result must be a GeoPoint; it becomes an item of type 3 named "Kartenposition".
		MapItem source = new MapItem((byte) 3, "Kartenposition", null, (GeoPoint)data);
		ItemDetailScreen.showItem(source, true, 0);
	}

	public void paint(Graphics g) {
		// The screen mode follows the focused widget and is read again on each paint.
		mode = focusedWidget().getMode();
		super.paint(g);
	}

	public void onShow() {
		// Each time the screen is shown, focus goes back to the longitude field.
		focusWidget(longitudeField);
	}

}
