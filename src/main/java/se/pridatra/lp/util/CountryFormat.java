package se.pridatra.lp.util;

import java.util.Vector;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Settings;
import se.pridatra.lp.widget.ChoiceField;

/**
 * A country of the searches: its code, name, main places, phone directories and how its
 * addresses are written.
 */
public class CountryFormat {

	/** The known countries. */
	public static Vector countries = null;

	static {
		loadCountries();
	}

	/** Fills the list of known countries, once. */
	public static void loadCountries() {
		if (countries != null) {
			return;
		}
		countries = new Vector();
		add("AT", "\u00d6sterreich", 1, 2, false, false, new String[] { "Wien", "Graz", "Linz", "Salzburg", "Innsbruck" });
		add("DE", "Deutschland", 3, 4, false, false, new String[] { "Berlin", "Hamburg", "M\u00fcnchen", "K\u00f6ln" });
		add("CH", "Schweiz", 5, 6, false, true, new String[] { "Z\u00fcrich", "Bern", "Genf" });
		add("SE", "Schweden", 7, 8, false, false, new String[] { "Stockholm", "G\u00f6teborg", "Malm\u00f6" });
	}

	public String code;
	public String countryName;
	/** the main places, offered in the place fields */
	public Vector places = new Vector();
	/** the phone directories of persons and companies, 0 none */
	public int personId;
	public int companyId;
	/** the city is written before the postal code */
	public boolean cityFirst;
	public boolean hideMunicipality;

	private CountryFormat(String code, String name) {
		this.code = code;
		this.countryName = name;
	}

	private static void add(String code, String name, int person, int company, boolean cityFirst, boolean hideMunicipality,
			String[] places) {
		CountryFormat c = new CountryFormat(code, name);
		c.personId = person;
		c.companyId = company;
		c.cityFirst = cityFirst;
		c.hideMunicipality = hideMunicipality;
		for (int i = 0; i < places.length; i++) {
			c.places.addElement(places[i]);
		}
		countries.addElement(c);
	}

	/** @return the country of a code, or null */
	public static CountryFormat forCountry(String code) {
		for (int i = 0; i < countries.size(); i++) {
			CountryFormat c = (CountryFormat) countries.elementAt(i);
			if (c.code.equals(code)) {
				return c;
			}
		}
		return null;
	}

	/** @return the country of a name as the lists show it, or null */
	public static CountryFormat find(String name) {
		for (int i = 0; i < countries.size(); i++) {
			CountryFormat c = (CountryFormat) countries.elementAt(i);
			if (c.countryName.equals(name)) {
				return c;
			}
		}
		return null;
	}

	/** Makes a country the one the searches use. */
	public static void setCurrent(String code) {
		Settings.countryCode = code;
	}

	/** Makes the country of an address current, adding it when it is not known yet. */
	public static void select(String name, String code) {
		if (forCountry(code) == null) {
			countries.addElement(new CountryFormat(code, name == null ? code : name));
		}
		setCurrent(code);
	}

	/** Offers the countries in a field, the current one selected; choosing one sends 26. */
	public static void populateCountries(ChoiceField field) {
		field.setItems(countries, countries.indexOf(forCountry(Settings.countryCode)), (short) 26);
	}

	/** @return the countries with a phone directory of persons, or of companies */
	public static Vector getCountries(boolean person) {
		Vector v = new Vector();
		for (int i = 0; i < countries.size(); i++) {
			CountryFormat c = (CountryFormat) countries.elementAt(i);
			if ((person ? c.personId : c.companyId) != 0) {
				v.addElement(c);
			}
		}
		return v;
	}

	/**
	 * The colours of a directory's search page: background, label, hint, and the title band's
	 * background and text; all directories here use the plain page: the screens' background, and
	 * -1 (the default) for the others.
	 */
	public static int[] getColors(int directoryId, int searchType) {
		return new int[] { Colors.palette[2], -1, -1, -1, -1 };
	}

	public String toString() {
		return countryName;
	}
}
