/*
 * Builds a form for searching a road intersection: the user picks a country, a city (or "Meine
 * Position"), a street and a crossing street, and the values are sent as one server request. The
 * constructor adds the widgets, layout stacks them vertically, and handleCommand routes ids from
 * the button, the menu and popups. Id 18 settles any open popup and checks GPS before running id
 * 162, which builds the request. onResult takes the returned ItemList and either opens its single
 * item or hands the whole list to screen 9. Country changes (id 26) update Settings.countryCode
 * and refill the city choices through fillCityList.
 */
package se.pridatra.lp.gui;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.Account;
import se.pridatra.lp.util.CountryFormat;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.TextButton;

public class IntersectionSearch extends BaseScreen {

    private ChoiceField landField;
    private TextButton findButton;
    private ChoiceField cityField;
    private ChoiceField streetField;
    private ChoiceField crossingField;

    public IntersectionSearch(MainCanvas mainCanvas) {
        super(mainCanvas, 7, 36);
        scrollable = true;
        landField = new ChoiceField(this, "Land", true);
        addWidget(landField);
        cityField = ChoiceField.create(this, "Stadt, Ort oder PLZ", true, ChoiceField.STYLE_DEFAULT);
        cityField.hint = "z.B. Innsbruck, Innsb, 6010";
        addWidget(cityField);
        streetField = ChoiceField.create(this, "Strassenname", true, ChoiceField.STYLE_DEFAULT);
        streetField.hint = "E.g. Burggasse";
        addWidget(streetField);
        crossingField = ChoiceField.create(this, "Kreuzung", true, ChoiceField.STYLE_DEFAULT);
        crossingField.hint = "E.g. Museumstrasse";
        addWidget(crossingField);

        // The button is created with id 18, the same id the "Finden" menu command uses, so both
        // start the same search path in handleCommand.
        findButton = new TextButton(this, "Finden", (short) 18);
        addWidget(findButton);

        setTitle("Kreuzung finden", "findIntersection");
        setFocus(0);
    }

    /**
     * Places the widgets top to bottom with a 10-pixel margin on each side, advancing y by each
     * field's height plus its label and spacing lines. contentHeight is reset to -1 on every
     * layout and set only when the button's bottom plus 10 would reach into the bottom bar.
     */
    public boolean layout() {
        int width = contentWidth();
        int rightWidth = width - 20;
        int y = topMargin + scrollUnit.lineHeight + 10;

        landField.setBounds(10, y, rightWidth, WidgetScreen.heightHint);
        y += WidgetScreen.heightHint + scrollUnit.lineHeight + 5 + 3;
        cityField.setBounds(10, y, rightWidth, WidgetScreen.widthHint);
        y += WidgetScreen.widthHint + scrollUnit.lineHeight + WidgetScreen.fontLarge.lineHeight + 5 + 3;
        streetField.setBounds(10, y, rightWidth, WidgetScreen.widthHint);
        y += WidgetScreen.widthHint + scrollUnit.lineHeight + WidgetScreen.fontLarge.lineHeight + 5 + 3;
        crossingField.setBounds(10, y, rightWidth, WidgetScreen.widthHint);
        y += WidgetScreen.widthHint + WidgetScreen.fontLarge.lineHeight + 5;
        final int buttonWidth = findButton.measureWidth(width / 3);
        // The button is pushed down to at least height - indexHint - 50 but never above the end of
        // the fields: with height 320 and indexHint 30 the floor is 240, so fields ending at 200
        // put the button at 240, and fields ending at 260 leave it at 260.
        y = Math.max(height - WidgetScreen.indexHint - 50, y);
        scrollable = y + WidgetScreen.indexHint + 5 > height;
        contentHeight = -1;

        findButton.setBounds((width - buttonWidth) / 2, y, buttonWidth, WidgetScreen.indexHint);

        if(findButton.y + WidgetScreen.indexHint + 10 > height - bottomBarHeight) {
            scrollable = true;
            contentHeight = findButton.y + WidgetScreen.indexHint + 10;
        }
        return true;
    }

    public Vector getMenuItems() {
        Vector commands = new Vector();
        commands.addElement(new MenuCommand("Finden", (short) 18));
        commands.addElement(new MenuCommand("Löschen", (short) 19));
        return commands;
    }

    public void handleCommand(short commandId) {
        switch (commandId) {
            case 18:
                // When commitIfPopupOpen returns true, the press is used up committing the open
                // popup and no search starts.
                if (landField.commitIfPopupOpen())
                    return;
                if (cityField.commitIfPopupOpen())
                    return;

                // "Meine Position" without GPS first shows a question popup created with id 162
                // and this screen; in every other case id 162 runs at once through a recursive
                // call.
                if (cityField.getText().equals("Meine Position") && !GraphicsUtil.isGpsAvailable()) {
                    PopupQuestion p = new PopupQuestion("Information", "Keine GPS Position verfügbar\n\nSuche wird von der letzten Position aus gehend starten.",
                            "Ok", "Abbrechen", this, (short) 162, (short) 7, (short) 7, null);
                    Lightpilot.showPopup(p);
                } else {
                    handleCommand((short) 162);
                }

                break;
            case 19:
                // Only the three text fields are cleared; the country choice is kept.
                cityField.setText("");
                streetField.setText("");
                crossingField.setText("");
                refreshDisplay(false);
                break;
            case 0:
                // Back closes an open popup first; only with no popup does it close the screen,
                // and not when the screen is modal.
                if (popup != null) {
                    popup = null;
                    refreshDisplay(false);
                } else {
                    if (!isModal())
                        Lightpilot.closeScreen();
                }
                break;
            case 162:
                // The country comes from Settings, which id 26 keeps in step with landField.
                String land = Settings.countryCode;
                String city = cityField.getText().trim();
                String street = streetField.getText().trim();
                String crossing = crossingField.getText().trim();

                // search around the current map position instead of a named city
                if(city.equals("Meine Position")) {
                    // The map position replaces the city name and the country is dropped, e.g.
                    // latitude 47.26 and longitude 11.39 give "##myCurrentLocation,47.26,11.39"
                    // with land null.
                    city = "##myCurrentLocation," + Lightpilot.mapView.position.latitude() + "," + Lightpilot.mapView.position.longitude();
                    land = null;
                }

                // Only the street is required; an empty city or crossing is still passed to
                // findIntersection.
                if (street.length() > 0)
                    Lightpilot.showProgress("Suche nach Kreuzung", ServerRequest.findIntersection(land, city, street, crossing, this));
                else
                    Lightpilot.showMessage("Information", "Geben Sie bitte eine gültige Adresse ein.", null);
                break;
            case 134:
                fillCountryList();
                refreshDisplay(false);
                break;
            case 135:
                Lightpilot.closeScreen();
                break;
            case 26:
                String newLand = ((CountryFormat)landField.getValue()).code;
                // The country is saved and its list rebuilt only when the code really changed,
                // while the city list is refilled in either case.
                if (!newLand.equals(Settings.countryCode)) {
                    Settings.countryCode = newLand;
                    CountryFormat.setCurrent(newLand);
                    fillCountryList();
                    Lightpilot.saveSettings();
                    refreshDisplay(false);
                }
                fillCityList();
                break;
            default:
                super.handleCommand(commandId);
        }
    }

    /**
     * A nonzero status shows a refine hint, and status 0 with a message shows that message; only
     * status 0 without a message sets direct, which is passed on. In every case the items are then
     * shown: exactly one item opens ItemDetailScreen, and any other count, zero included, goes to
     * screen 9.
     */
    public void onResult(int requestId, Object result) {
        boolean direct = false;
        ItemList items = (ItemList) result;

        if (items.status != 0) {
            Lightpilot.showMessage("Information", "Bitte verfeinern Sie die Suche.", null);
        } else {
            if (items.message != null)
                Lightpilot.showMessage("Information", items.message, null);
            else
                direct = true;
        }

        if (items.size() == 1) {
            // open the single result directly
            ItemDetailScreen.showItem(items.getItem(0), direct, 0);
        }
        else {
            SearchResults searchResults = (SearchResults) Lightpilot.getScreen(9);
            searchResults.setSearchResult(items);
            Lightpilot.showScreen(9, direct);
        }
    }

    /**
     * Countries are loaded only when the country list exists or no account is logged in.
     */
    public void onShow() {
        if (CountryFormat.countries != null || !Account.isLoggedIn())
            fillCountryList();
        // The city list is refilled on every show from the country landField holds at that moment.
        fillCityList();
    }

    /**
     * This ensures the city list is filled once, on the first fillCountryList.
     */
    private boolean landNotLoaded = true;

    /**
     * populateCountries refills landField each time; the first call also fills the city list, so
     * the first onShow can fill it twice.
     */
    private void fillCountryList() {
        CountryFormat.populateCountries(landField);

        if (landNotLoaded) {
            fillCityList();
            landNotLoaded = false;
        }
    }

    /**
     * The choices are an empty entry, then "Meine Position", then the selected country's places in
     * stored order, so the second entry leads to the GPS path in handleCommand. With no country
     * selected the list is left unchanged, but focus still moves to the city field.
     */
    private void fillCityList() {
        CountryFormat land = (CountryFormat) landField.getValue();

        if (land != null) {
            Enumeration enumeration = land.places.elements();

            Vector citiesVector = new Vector();
            citiesVector.addElement("");
            citiesVector.addElement("Meine Position");

            while (enumeration.hasMoreElements())
                citiesVector.addElement(enumeration.nextElement());

            cityField.setItems(citiesVector, -1, (short) 1);
        }

        focusWidget(cityField);
    }

    public void paint(Graphics g) {
        // mode is taken from the focused widget before painting, because MainCanvas.paintSoftKeys
        // reads a screen's mode to pick the centre soft-key icon.
        mode = focusedWidget().getMode();
        super.paint(g);
    }

    /**
     * Casts the country field's value to CountryFormat and reads its code; a field with no value
     * would throw here.
     */
    public String getSelectedLand() {
        return ((CountryFormat) landField.getValue()).code;
    }

}
