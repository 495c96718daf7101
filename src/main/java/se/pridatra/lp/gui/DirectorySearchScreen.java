/*
 * Shows a search form for looking up a person or a company in a per-country directory, sends the
 * query to a server and routes the reply to a result screen. setSearchType stores the type (0
 * means person) on the shared instance registered as screen 11 and shows it. When countries are
 * available, onShow fills the country choice and runs command 701, which derives a directory id
 * from the chosen country and relabels, recolours and re-lays out the form. Command 18 checks
 * popups and GPS and then leads to 162, which builds the request; onResult picks the next screen
 * from the result count and message.
 */
package se.pridatra.lp.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.CountryFormat;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.SearchRequest;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.NumericField;
import se.pridatra.lp.widget.ScrollPane;
import se.pridatra.lp.widget.TextButton;

public class DirectorySearchScreen extends BaseScreen implements Runnable
{
	/**
	 * 0 selects a person search; every other value is handled as a company search by the checks in
	 * this class.
	 */
	private int searchType = -1;

	/**
	 * Set by command 701 from the selected country's person or company id, and -1 before that; the
	 * logo, labels, hints, menu and info panel all depend on it.
	 */
	private int directoryId = -1;

	private Image logoImage = null;

	/**
	 * Label origin override taken from the colour table in command 701; -1 keeps the position
	 * passed to paintLabels.
	 */
	private int fixedX = -1;

	private int fixedY = -1;

	/**
	 * -1 means no fill, and command 701 then also sets noBackground.
	 */
	private int backgroundColor = -1;

	private ChoiceField countryField = null;

	private ChoiceField nameField = null;

	private ChoiceField whereField = null;

	private ScrollPane infoText = null;

	private boolean hasResult = false;

	private TextButton findButton;

	/**
	 * The type is written before showScreen so the shown screen reads the new value; countries are
	 * loaded only while CountryFormat has none.
	 */
	public static void setSearchType(int searchType)
	{
		((DirectorySearchScreen) Lightpilot.getScreen(11)).searchType = searchType;
		Lightpilot.showScreen(11, false);
		if (CountryFormat.countries == null)
			ResultScreen.loadCountries();
	}

	public DirectorySearchScreen(MainCanvas canvas)
	{
		super(canvas, 7, 11);
		noBackground = false;

		countryField = new ChoiceField(this, "Land", true);
		// Stays hidden until onShow finds more than one country.
		countryField.visible = false;
		addWidget(countryField);

		nameField = ChoiceField
				.create(this, "Name", true, ChoiceField.STYLE_DEFAULT);

		whereField = ChoiceField
				.create(this, "Name", true, ChoiceField.STYLE_DEFAULT);

		// A numeric variant of the name field is limited to digits.
		if (nameField instanceof NumericField)
			((NumericField) nameField).digitsOnly = true;

		addWidget(nameField);
		addWidget(whereField);

		infoText = new ScrollPane(this);
		infoText.visible = false;
		addWidget(infoText);

		findButton = new TextButton(this, "Finden", (short) 18);
		addWidget(findButton);
	}

	/**
	 * Stacks the fields downward from below the title, adding a large-font line under any field
	 * with a hint, then places the button low on the screen unless the fields reach further down.
	 * Example: height 320, indexHint 30, bottomBarHeight 40 gives 200; if the place field ends at
	 * 180 with no hint, the other bound is 190, so findY is 200 and contentHeight is 240.
	 */
	public boolean layout()
	{
		final int w = contentWidth();
		int y = topMargin + 10 + WidgetScreen.scrollUnit.lineHeight;
		if (countryField.visible)
		{
			countryField.setBounds(10, y, w - 20, WidgetScreen.heightHint);
			y += WidgetScreen.heightHint + WidgetScreen.scrollUnit.lineHeight + 2 + 3;
		}

		nameField.setBounds(10, y, w - 20, WidgetScreen.widthHint);
		y += WidgetScreen.widthHint + WidgetScreen.scrollUnit.lineHeight + 2 + 3;
		if (nameField.hint != null)
			y += WidgetScreen.fontLarge.lineHeight;
		whereField.setBounds(10, y, w - 20, WidgetScreen.widthHint);
		y += WidgetScreen.widthHint + 2;
		if (whereField.hint != null)
			y += WidgetScreen.fontLarge.lineHeight;

		final int buttonWidth = findButton.measureWidth(w / 3);
		final int findY = Math.max(height - WidgetScreen.indexHint - 50
				- bottomBarHeight, whereField.y + whereField.height
				+ (whereField.hint == null ? 0 : WidgetScreen.fontLarge.lineHeight) + 10);

		final int contentHeight = findY + WidgetScreen.indexHint + 10;

		findButton.setBounds((w - buttonWidth) / 2, findY, buttonWidth,
				WidgetScreen.indexHint);

		this.contentHeight = contentHeight;
		// Scrolling turns on only when the content is taller than the area above the bottom bar.
		this.scrollable = contentHeight > height - bottomBarHeight;

		// The info panel starts below the image drawn under the country field and fills the space
		// down to 5 pixels above the button.
		if (infoText.visible)
		{
			int infoTop = countryField.y + countryField.height + GraphicsUtil.loadImage(
					"/telegate.png").getHeight() + 10;
			infoText
					.setContent(
							new TextBlock(
									"Appel au 118000 - 0.96 EUR TTC par minute depuis un fixe hors dégroupage total. Plus d'informations sur notre site web www.118000.fr",
									WidgetScreen.scrollUnit, w
											- 5
											- WidgetScreen.scrollBarWidth
											- 2), false);
			infoText.setBounds(0, infoTop, w, findY - infoTop - 5);
		}
		return true;
	}

	/**
	 * Rebuilds places, selects the country whose code matches the saved country code (the first
	 * entry if none matches) and applies it through command 701 before laying out and focusing.
	 */
	public void onShow()
	{
		loadPlaces();

		Vector v = CountryFormat.getCountries(searchType == 0);

		if (v != null)
		{
			int currentIndex = 0;

			for (int i = 0; i < v.size(); i++)
			{
				CountryFormat item = (CountryFormat) v.elementAt(i);
				// If several entries match, the last one is kept.
				if (item.code.equals(Settings.countryCode))
					currentIndex = i;
			}
			countryField.visible = v.size() > 1;
			countryField.setItems(v, currentIndex, (short) 701);
			handleCommand((short) 701);
		}
		layout();
		// When the name field is hidden, which command 701 does for directory 4, focus goes to the
		// country field.
		focusWidget(nameField.visible ? nameField : countryField);
	}

	/**
	 * Rebuilds the place choices for the country shown in the country field: an empty entry, the
	 * current-position entry, then the country's places in order. When no country matches the
	 * text, the old choices stay.
	 */
	private void loadPlaces()
	{
		CountryFormat country = CountryFormat.find(countryField.getText());
		if (country != null)
		{
			Enumeration e = country.places.elements();

			Vector v = new Vector();
			v.addElement("");
			v.addElement("Meine Position");
			while (e.hasMoreElements())
			{
				v.addElement(e.nextElement());
			}
			// No item is selected here; command 701 selects the first entry afterwards.
			whereField.setItems(v, -1, (short) 1);
		}
	}

	public void paintLabels(Graphics g, int x, int y)
	{
		if (fixedX != -1)
			x = fixedX;
		if (fixedY != -1)
			y = fixedY;
		super.paintLabels(g, x, y);
		if (logoImage != null)
		{
			// Directory 5 centres the logo, and every other directory places it at x 10; in both
			// cases its bottom sits 5 pixels above topMargin.
			if (directoryId == 5)
				g.drawImage(logoImage, width / 2, topMargin - 5, Graphics.BOTTOM
						| Graphics.HCENTER);
			else
				g.drawImage(logoImage, 10, topMargin - 5, Graphics.BOTTOM
						| Graphics.LEFT);
		}
	}

	public void paint(Graphics g)
	{
		final int W = contentWidth();

		// The fill covers only the area below topMargin, across the content width.
		if (backgroundColor != -1)
		{
			g.setColor(backgroundColor);
			g.fillRect(0, topMargin, W, height - topMargin);
		} 
		// With the place field hidden an image is drawn under the country field and moved with the
		// scroll offset, matching where layout puts the info panel.
		if (!whereField.visible)
		{
			int imgY = countryField.y + countryField.height + 5 - scrollOffset;
			g.drawImage(GraphicsUtil.loadImage("/telegate.png"), W / 2, imgY,
					Graphics.TOP | Graphics.HCENTER);
		}

		// The mode is taken from the focused widget before the base class paints.
		this.mode = focusedWidget().getMode();
		super.paint(g);
	}

	/**
	 * Null counts as having no wildcards; any '*' or '?' makes the place unusable for a direct
	 * search.
	 */
	private boolean hasNoWildcards(String place)
	{
		if (place != null)
			return place.indexOf("*") == -1 && place.indexOf("?") == -1;
		return true;
	}

	public void handleCommand(short action)
	{
		switch (action)
		{
		case 0:
			// Back first closes an open popup; only when there is none does it close the screen,
			// and only if the screen is not modal.
			if (popup != null)
			{
				popup = null;
				refreshDisplay(false);
				break;
			}
			if (!isModal())
				Lightpilot.closeScreen();
			break;
		case 135:
			Lightpilot.closeScreen();
			break;
		case 19:
			nameField.setText("");
			whereField.setText("");
			refreshDisplay(false);
			break;
		case 134:
			onShow();
			refreshDisplay(false);
			break;
		case 43:
			Lightpilot.showTextInput(nameField, (short) 43, "Telefonnr. Eingeben",
					ChoiceField.MODE_MANY, 20, "Ok", null, "");
			break;
		case 24:

			try
			{
				Lightpilot.instance.platformRequest("tel:118000");
			} catch (Exception e)
			{
				Lightpilot.logError("call", e);
			}
			break;
		case 18:

				// If a choice popup is open, this press only commits it and the search waits for
				// the next press.
				if (countryField.commitIfPopupOpen()
						|| whereField.commitIfPopupOpen())
							return;
				// Without GPS the user is asked first; the question's accept command is 162, so
				// the search can still run from the last position.
				if (whereField.getText().equals("Meine Position") && !GraphicsUtil.isGpsAvailable())
				{
					Lightpilot
							.showPopup(
									new PopupQuestion(
											"Information",
											"Keine GPS Position verfügbar\n\nSuche wird von der letzten Position aus gehend starten.",
											"Ok", "Abbrechen", this,
											(short) 162,
											(short) 7,
											(short) 7, null));
				} else
					handleCommand((short) 162);

			break;

		case 701:
		case 75:
			// Applies the selected country: stores its code in settings when it changed, picks the
			// person or company directory, and sets labels, hints, colours, logo, button and info
			// panel for that directory.
			boolean findPerson = searchType == 0;
			CountryFormat country = (CountryFormat) countryField.getValue();

			if (country == null)
				return;

			directoryId = country == null ? 1
					: findPerson ? country.personId
							: country.companyId;

			if (!Settings.countryCode.equals(country.code))
			{
				Settings.countryCode = country.code;
				Lightpilot.saveSettings();
			}
			String labelName = findPerson ? "Wer" : "Was";
			String labelPlace = findPerson ? "Wo" : "Wo";
			nameField.hint = findPerson ? "x" : "x";
			nameField.hint = nameField.hint.length() > 1 ? nameField.hint
					: null;
			whereField.hint = findPerson ? "x" : "x";
			whereField.hint = whereField.hint.length() > 1 ? whereField.hint
					: null;
			nameField.visible = true;
			whereField.visible = true;
			// Index 0 is the background, 1 the label colour, 2 the hint colour, and 3 and 4 the
			// label x and y.
			int[] colors = CountryFormat.getColors(directoryId, searchType);

			loadPlaces();

			// After reloading, the place choice is reset to its empty first entry.
			whereField.selectItem(0);
			backgroundColor = colors[0];
			fixedX = colors[3];
			fixedY = colors[4];

			noBackground = backgroundColor == -1;

			String logoPath = null;

			switch (directoryId)
			{
			case 1:
				logoPath = findPerson ? "/eniroPerson.png" : "/eniroCompany.png";
				break;
			case 7:
				labelName = "Wer, Was";
				nameField.hint = findPerson ? "z.B. Müller Max oder 012345678"
						: "z.B. HEROLD oder Tischlerei";
				whereField.hint = "z.B. Graz, Tirol oder 1230";
				logoPath = "/herold.png";
				break;
			case 5:
				logoPath = findPerson ? "/telgids_wp.png" : "/telgids_yp.png";
				break;

			case 2:
				logoPath = "/thomson.png";
				break;

			case 9:
				logoPath = findPerson ? "/telefonABC.png" : "/firmenABC.png";
				labelName = "Wer, Was";
				nameField.hint = findPerson ? "z.B. Müller Max oder 012345678"
						: "z.B. Firmen ABC oder Tischlerei";
				whereField.hint = "z.B. Graz, Tirol oder 1230";
				break;

			case 3:
				logoPath = "/fonecta.png";
				break;

			case 8:
				logoPath = "/pages-jaunes.png";
				labelPlace = "Où";
				labelName = findPerson ? "Nom" : "Quoi, Qui";
				nameField.hint = findPerson ? "Jean Dupont, Dupont"
						: "ex: Resto, hôtel 3 étoiles";
				whereField.hint = "ex: Ville, CP, adresse";
				break;

			case 6:
				logoPath = null;
				nameField.visible = true;
				whereField.visible = true;
				break;
			case 4:
				logoPath = null;
				nameField.visible = false;
				whereField.visible = false;
				break;
			case 11:
				logoPath = null;
				nameField.visible = true;
				whereField.visible = true;
				break;
			default:
				break;
			}

			logoImage = logoPath != null ? GraphicsUtil.loadImage(logoPath) : null;

			if (findPerson) setTitle("Person suchen", "findPersonTitle");
			else setTitle("Firma suchen", "findCompanyTitle");
			// The logo height plus 5 is added to the current topMargin so the fields start below
			// the logo.
			if (logoImage != null)
				topMargin += logoImage.getHeight() + 5;

			// Directory 4 hides both fields, so the button switches to calling and the info text
			// is shown instead.
			if (nameField.visible)
			{
				findButton.setText("Finden");
				findButton.setAction((short) 18);
			} else
			{
				findButton.setText("Anrufen");
				findButton.setAction((short) 24);
			}

			if (nameField.visible)
				infoText.visible = false;
			else
				infoText.visible = true;
			layout();
			countryField.labelColor = colors[1];
			countryField.hintColor = colors[2];
			nameField.label = labelName;
			nameField.labelColor = colors[1];
			nameField.hintColor = colors[2];
			whereField.label = labelPlace;
			whereField.labelColor = colors[1];
			whereField.hintColor = colors[2];
			break;
		case 162:
			// Example of the prefix rule below: "+43123" becomes "0123", because the first three
			// characters are replaced by "0".
			String selCountryCode = ((CountryFormat) countryField.getValue()).code;
			String name = nameField.getText().trim();
			String place = whereField.getText().trim();
			boolean directSearch = hasNoWildcards(place);

			// The current-position entry becomes a marker with the GPS coordinates and skips the
			// wildcard check.
			if (whereField.getText().equals("Meine Position"))
			{
				place = "##myCurrentLocation," + Lightpilot.gps.position.x + ","
						+ Lightpilot.gps.position.y;
				directSearch = true;
			} 
			// a two-digit international prefix becomes a leading 0
			if (name.startsWith("+4") && name.length() >= 3)
				name = "0" + name.substring(3);

			if (name.length() == 0)
			{
				Lightpilot
						.showMessage("Information", "Bitte gültige Eingabe machen", null);
				return;
			}

			if (!directSearch)
			{
				Lightpilot.showMessage("Information",
						"Geben Sie bitte einen gültigen Stadtnamen ein.", null);
				return;
			}

			// Asks for result page 0 with this screen as the callback, and the progress view
			// tracks the request.
			ServerRequest req = ServerRequest
					.requestSearchPage(new SearchRequest(selCountryCode, name, place,
							searchType, directoryId), 0, this);

			Lightpilot.showProgress(searchType == 0 ? "Suche nach Person"
					: "Suche nach Firma", req);
			break;

		default:
			super.handleCommand(action);
		}
	}

	/**
	 * Mirrors the button: search, clear and, except for directory 5, phone entry while the fields
	 * are shown; otherwise only a call item.
	 */
	public Vector getMenuItems()
	{
		Vector v = new Vector();
		if (nameField.visible)
		{
			v.addElement(new MenuCommand("Finden", (short) 18));
			v.addElement(new MenuCommand("Löschen", (short) 19));
			if (directoryId != 5)
				v.addElement(new MenuCommand("Telefonnr. Eingeben",
						(short) 43));
		} else
		{
			v.addElement(new MenuCommand("Anrufen", (short) 24));
		}
		return v;
	}

	public void run()
	{

	}

	/**
	 * The finished request comes back as the result with its items filled. When the first item's
	 * kind differs, the request adopts it so the not-found text and screens match. Route replies
	 * go to screen 12. Otherwise 0 items shows a message, 1 item opens its detail, and more go to
	 * list screen 9, which is shown with false as its second argument whenever a message is also
	 * displayed.
	 */
	public void onResult(int requestId, Object result)
	{
		SearchRequest sreq = (SearchRequest) result;

		int size = sreq.size();
		if (size > 0 && sreq.getItem(0).kind != sreq.kind)
			sreq.kind = sreq.getItem(0).kind;

		if (sreq.route != null)
		{
			((SearchResults) Lightpilot.getScreen(12))
					.setRouteResult(sreq);
			if (sreq.message != null)
			{
				Lightpilot.showMessage("Information", sreq.message, null);
				Lightpilot.showScreen(12, false);
			} else
				Lightpilot.showScreen(12, true);
		} else
		{
			if (size == 0)
			{
				Lightpilot
						.showMessage("Information",
								sreq.kind == 0 ? "Person nicht gefunden."
										: "Firma nicht gefunden.", null);
			} else
			{
				((SearchResults) Lightpilot.getScreen(9))
						.setSearchResult(sreq);
				if (size == 1)
				{
					ItemDetailScreen.showItem(sreq.getItem(0), true, 0);
					if (sreq.message != null)
						Lightpilot.showMessage("Information", sreq.message, null);
				} else if (sreq.message != null)
				{
					Lightpilot.showMessage("Information", sreq.message, null);
					Lightpilot
							.showScreen(9, false);
				} else
					Lightpilot
							.showScreen(9, true);
			}
		}
	}

	public void setContact(MapItem item)
	{
		// The phone number goes into the name field, which the search treats as the query text.
		nameField.setText(item.phone);
	}

	public String getSelectedKey()
	{
		final Object value = countryField.getValue();
		// Null when no country is selected.
		return value == null ? null : ((CountryFormat) value).code;
	}
}
