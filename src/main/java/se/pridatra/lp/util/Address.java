package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A postal address, or an address query sent to the server.
 */
public class Address {

	public String countryCode = null;
	public String country = null;
	/** The place as typed (city or "##myCurrentLocation,lat,lon"). */
	public String query = null;
	public String street = null;
	public String number = null;
	public String city = null;
	public String placeName = null;
	public String district = "";
	public String postalCode = "";
	public String municipality = "";
	/** The second line: postal code and city. */
	public String subtitle = "";

	public Address() {
	}

	public Address(DataInputStream in, StreamHelper h) throws IOException {
		countryCode = h.readString(in);
		country = h.readString(in);
		query = h.readString(in);
		street = h.readString(in);
		number = h.readString(in);
		city = h.readString(in);
		placeName = h.readString(in);
		district = in.readUTF();
		postalCode = in.readUTF();
		municipality = in.readUTF();
		subtitle = (postalCode + " " + (city == null ? "" : city)).trim();
	}

	public void writeTo(DataOutputStream out) throws IOException {
		StreamHelper.writeString(out, countryCode);
		StreamHelper.writeString(out, country);
		StreamHelper.writeString(out, query);
		StreamHelper.writeString(out, street);
		StreamHelper.writeString(out, number);
		StreamHelper.writeString(out, city);
		StreamHelper.writeString(out, placeName);
		out.writeUTF(district);
		out.writeUTF(postalCode);
		out.writeUTF(municipality);
	}

	/** Street and number, or "" */
	public String getStreetLine() {
		String s = (street == null) ? "" : street;
		return (number == null) ? s : (s + " " + number).trim();
	}

	/** The first line: street and number, else the place name, else the city. */
	public String getTitle() {
		String s = getStreetLine();
		if (s.length() == 0) {
			s = (placeName != null) ? placeName : (city != null ? city : "");
		}
		return s;
	}

	public String getLabel() {
		return getTitle();
	}

	/**
	 * @param fmt 0 the first line only, else the first and the second line
	 */
	public String format(int fmt) {
		if (fmt == 0 || subtitle.length() == 0) {
			return getTitle();
		}
		String t = getTitle();
		return (t.length() == 0 || t.equals(city)) ? subtitle : t + ", " + subtitle;
	}

	/** A named place to search in is required. */
	public boolean isValid() {
		return query != null && query.trim().length() > 0;
	}

	public boolean equals(Object o) {
		return (o instanceof Address) && format(1).equals(((Address) o).format(1));
	}

	public int hashCode() {
		return format(1).hashCode();
	}
}
