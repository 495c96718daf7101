/*
 * Shows a form for looking up an address, with a country choice, a city, place or postcode choice,
 * a street field and a find button. onShow fills the country list and then builds the city list
 * from the selected country's places. The find command (18) may first ask through a popup, and
 * then command 162 builds an Address and starts ServerRequest.addressLookup, passing this screen.
 * onResult takes an ItemList from the first array element and opens either the detail screen or
 * the results screen. A country change arrives as command 26 and is written to
 * Settings.countryCode and saved, while fillFromAddress and fillFromResult prefill the text
 * fields.
 */
package se.pridatra.lp.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.Account;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.CountryFormat;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.TextButton;
import se.pridatra.lp.com.ServerRequest;

public class AddressSearchScreen extends BaseScreen implements Runnable {
	
	private ChoiceField countryField;
	private ChoiceField cityField;
	private ChoiceField addressField;
	private boolean pending = false;
	private TextButton findButton;
	private boolean firstLoad = true;
	public void run() {}

	public AddressSearchScreen(MainCanvas parent) {
		super(parent, 7, 1);
		scrollable = true;
		countryField = new ChoiceField(this, "Land", true);
		addWidget(countryField);

		cityField = ChoiceField.create(this, "Stadt, Ort oder PLZ", true, ChoiceField.STYLE_DEFAULT);
		cityField.hint = "z.B. Innsbruck, Innsb, 6010";
		addWidget(cityField);
		
		addressField = ChoiceField.create(this, "Adresse", true, ChoiceField.STYLE_DEFAULT);
		addressField.hint = "z.B. Berggasse 8, Berg 8";
		addWidget(addressField);

		findButton = new TextButton(this, "Finden", (short) 18);
		addWidget(findButton);
		setTitle("Adresse suchen", "findAddress");
		setFocus(0);		
	}
	
	public boolean layout() {
		// Fields are stacked at x 10 with a width of contentWidth minus 20, and pad grows by each
		// field's height plus label and spacing lines.
		int pad = topMargin + WidgetScreen.scrollUnit.lineHeight;
		int w = contentWidth();
		pad += 10;
		int cw = w - 20;
		
		countryField.setBounds(10, pad, cw, WidgetScreen.heightHint);
		pad += WidgetScreen.heightHint + WidgetScreen.scrollUnit.lineHeight + 5 + 3;
		cityField.setBounds(10, pad, cw, WidgetScreen.widthHint);
		pad += WidgetScreen.widthHint + WidgetScreen.scrollUnit.lineHeight + WidgetScreen.fontLarge.lineHeight + 5 + 3;
		addressField.setBounds(10, pad, cw, WidgetScreen.widthHint);
		
		pad += WidgetScreen.widthHint + WidgetScreen.fontLarge.lineHeight + 5;
		
		int bw = findButton.measureWidth(w / 3);
		// The button sits 50 pixels above the point where its bottom would meet the screen edge,
		// or lower if the fields end further down. For example, with height 320 and indexHint 40
		// it goes at 230, but if the fields end at 250 it goes at 250.
		pad = Math.max(height - WidgetScreen.indexHint - 50, pad);
		
		scrollable =  pad + WidgetScreen.indexHint + 5 > height;
		// contentHeight stays -1 unless the button's bottom plus 10 reaches past the bottom bar,
		// in which case it becomes that extent and scrolling is forced on.
		contentHeight = -1; 
		findButton.setBounds((w - bw) / 2, pad, bw, WidgetScreen.indexHint);
		pad = findButton.y + WidgetScreen.indexHint + 10;
		if (pad > height - (bottomBarHeight)) {
			scrollable = true;
			contentHeight = pad;
		}
		
		return true;
	}
	
    public Vector getMenuItems() {
    	Vector v = new Vector();
    	v.addElement(new MenuCommand("Finden", (short) 18));
    	v.addElement(new MenuCommand("Löschen", (short) 19));
    	return v;
    }
    
    public void handleCommand(short cmd) {
		switch (cmd) {
			case 18 :
				// If a country or city popup is open, the first find press only commits that
				// choice, and a second press starts the search.
				if (countryField.commitIfPopupOpen() || cityField.commitIfPopupOpen()) {
					return;
				}
				
				
				// Searching from "Meine Position" without GPS asks first, and the popup's OK sends
				// 162. Every other case goes straight to 162.
				if (cityField.getText().equals("Meine Position") && !GraphicsUtil.isGpsAvailable()) {
					Lightpilot.showPopup(
							new PopupQuestion("Information",
									"Keine GPS Position verfügbar\n\n" +
									"Suche wird von der letzten Position aus gehend starten.",
									"Ok", "Abbrechen", this, (short) 162,
									(short) 7, (short) 7, null));
				} else {
					handleCommand((short) 162);
				}
				break;
			case 19 :
				cityField.setText("");
				addressField.setText("");
				refreshDisplay(false);
				break;
			case 0 :
				if (popup != null) {
					popup = null;
					refreshDisplay(false);
				} else if (!isModal()) {
					Lightpilot.closeScreen();
				}
				break;
			case 26 :
				// Settings are written, the format switched and the list refilled only when the
				// country really changed. The city list is always rebuilt, and index 0, its empty
				// entry, is selected.
				String cc = ((CountryFormat)countryField.getValue()).code;
				if (!cc.equals(Settings.countryCode)) {
					Settings.countryCode = cc;
					CountryFormat.setCurrent(cc);				
					fillCountryList();
					Lightpilot.saveSettings();
					refreshDisplay(false);
				} 
				refreshCityList();
				cityField.selectItem(0);
				refreshDisplay(false);
				break;
				
			case 134 :
				fillCountryList();
				refreshDisplay(false);
				break;
			case 135 :
				Lightpilot.closeScreen();
				break;
				
			case 162 :
				Address addr = new Address();
				boolean autoLocation = false;
				String city = cityField.getText();
				if (city.equals("Meine Position")) {
					// Search around the current GPS position instead of a named place
					city = "##myCurrentLocation," + Lightpilot.gps.position.latitude() + "," +
							Lightpilot.gps.position.longitude();
					autoLocation = true;
					
				} else {
					// Only named places carry a country code, because a GPS search sends
					// coordinates in the query instead.
					addr.countryCode = Settings.countryCode;
				}
				
				addr.query = city;
				
				addr.street = addressField.getText().trim();
				
				// A GPS search skips the isValid check, and its query is never empty. A named
				// search with empty city and street gives an empty query and falls through to the
				// message below.
				if (autoLocation || addr.isValid()) {
					String query = addr.query + addr.street;
					if (query.length() > 0) {
						Lightpilot.showProgress("Adresse laden", ServerRequest.addressLookup(addr, false, null, this));
						break;
					}
				}
				Lightpilot.showMessage("Information", "Geben Sie bitte eine gültige Adresse ein.", null);
				break;
			
			default :
				super.handleCommand(cmd);
		}
	}
	
    public void onResult(int id, Object data) {
    	boolean showImmediately = false;
    	ItemList items = (ItemList)((Object[])data)[0];
		// The results are passed on in all three cases. When a message was shown they are not
		// displayed immediately, and zero or several items both go to screen 9.
		if (items.status != 0) {
			Lightpilot.showMessage("Information", "Bitte verfeinern Sie die Suche.", null);
		} else if (items.message != null) {
			Lightpilot.showMessage("Information", items.message, null);
		} else {
			showImmediately = true;
		}
		
		if (items.size() == 1) {
			ItemDetailScreen.showItem(items.getItem(0), showImmediately, 0);
		} else {
	    	((SearchResults)Lightpilot.getScreen(9)).setSearchResult(items);
			Lightpilot.showScreen(9, showImmediately);
		}		    	
    }
    
	public void onShow() {
		// The country list is filled only when countries are already loaded or no one is logged
		// in.
		if (CountryFormat.countries != null || !Account.isLoggedIn()) {
			fillCountryList();
		}
		refreshCityList();
		refreshDisplay(false);
	}
	
	private void refreshCityList() {
		CountryFormat fmt = (CountryFormat)countryField.getValue();
		if (fmt != null) {
			Enumeration e = fmt.places.elements();
			Vector v = new Vector();
			// Index 0 is an empty entry and index 1 is "Meine Position", and the country's places
			// follow.
			v.addElement("");
			v.addElement("Meine Position");
			while (e.hasMoreElements()) {
				v.addElement(e.nextElement());
			}
			cityField.setItems(v, -1, (short) 1);
		}
		focusWidget(cityField);
	}
	
	private void fillCountryList() {
		CountryFormat.populateCountries(countryField);
		// Only the first fill also builds the city list. Later callers rebuild it themselves.
		if (firstLoad) {
			refreshCityList();
			firstLoad = false;
		}
	}
	
	public void paint(Graphics g) {
		// The screen's mode follows the focused widget before the base class paints.
		mode = focusedWidget().getMode();
		super.paint(g);
	}

	public void fillFromAddress(Address a) {
		// Without a country code nothing is filled or saved.
		if (a.countryCode == null) {
			return;
		}
		Settings.countryCode = a.countryCode;
		Lightpilot.saveSettings();
		String cityText = a.query;
		// The city name wins only when it is longer than 3 characters, otherwise the query is
		// used, or "" when both fail. For example, "Wien" is used, but for "Ulm" the query is
		// taken.
		if (a.city != null && a.city.length() > 3) {
			cityText = a.city;
		} else if (cityText == null) {
			cityText = "";
		}
		cityField.setText(cityText);
		
		String address = a.street;
		String number = a.number;
		if (address == null) {
			address = "";
		}
		if (number != null) {
			// A null street with number "8" gives " 8".
			address = address + " " + number;
		}
		addressField.setText(address);
	}
	
	public void fillFromResult(MapItem item) {
		Address addr = item.place;
		
		// The city text is the query if present, then placeName, then city, else "". The country
		// field is left unchanged.
		String city = "";
		if (addr.query != null) {
			city = addr.query;
		} else if (addr.placeName != null) {
			city = addr.placeName;
		} else if (addr.city != null) {
			city = addr.city;
		}
		
		cityField.setText(city);
		
		String address = "";
		if (addr.street != null) {
			address = addr.street;
		}
		addressField.setText(address);
	}

	public String getSelectedLocation() {
		Object co = countryField.getValue();
		// Returns null when no country is selected.
		return co == null ? null : ((CountryFormat)co).code; 
	}
}
