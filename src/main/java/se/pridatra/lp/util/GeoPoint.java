package se.pridatra.lp.util;

/**
 * A point on the earth. x is the latitude and y the longitude, both in 1e-5 degrees
 * (Wien is 4820800, 1637200).
 */
public class GeoPoint {

	/** Metres per 1e-5 degree of latitude. */
	private static final double METRES = 1.1119508;

	public int x;
	public int y;

	public GeoPoint() {
	}

	public GeoPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** Metres east per 1e-5 degree of longitude at this latitude. */
	private double lonScale() {
		return METRES * Math.cos(Math.toRadians(x / 100000.0));
	}

	/**
	 * @return the distance in metres (flat earth, good for the few kilometres between fixes)
	 */
	public int distanceTo(GeoPoint p) {
		double dn = (p.x - x) * METRES;
		double de = (p.y - y) * lonScale();
		return (int) (Math.sqrt(dn * dn + de * de) + 0.5);
	}

	/**
	 * @return the compass bearing from this point to p in degrees, 0 north, 90 east (0..359)
	 */
	public int bearingTo(GeoPoint p) {
		return angle((p.y - y) * lonScale(), (p.x - x) * METRES);
	}

	/** Compass angle 0..359 of the vector (east, north). */
	static int angle(double east, double north) {
		double ae = Math.abs(east);
		double an = Math.abs(north);
		if (ae == 0 && an == 0) {
			return 0;
		}
		// a is the angle between the vector and the north-south axis, 0..90
		double a = (ae <= an) ? atan(ae / an) : 90 - atan(an / ae);
		if (north < 0) {
			a = 180 - a;
		}
		if (east < 0) {
			a = 360 - a;
		}
		return ((int) (a + 0.5)) % 360;
	}

	/** atan in degrees for 0 <= t <= 1 (CLDC has no Math.atan); off by under 0.1 degree. */
	private static double atan(double t) {
		return Math.toDegrees(Math.PI / 4 * t - t * (t - 1) * (0.2447 + 0.0663 * t));
	}

	public String formatX() {
		return format(x, 'N', 'S');
	}

	public String formatY() {
		return format(y, 'E', 'W');
	}

	/** e.g. 4820800 gives "N 48 12.480" */
	static String format(int v, char pos, char neg) {
		int a = Math.abs(v);
		int minutes = (a % 100000) * 60; // in 1e-5 minutes
		int frac = (minutes % 100000) / 100;
		String f = Integer.toString(1000 + frac).substring(1);
		return (v < 0 ? neg : pos) + " " + (a / 100000) + " " + (minutes / 100000) + "." + f;
	}

	/** The position as text, e.g. "N 48 12.480 E 16 22.428". */
	public String getDescription() {
		return formatX() + " " + formatY();
	}

	/** The latitude in degrees, e.g. "47.26". */
	public String latitude() {
		return degrees(x);
	}

	/** The longitude in degrees, e.g. "11.39". */
	public String longitude() {
		return degrees(y);
	}

	static String degrees(int v) {
		String s = Integer.toString(100000 + Math.abs(v) % 100000).substring(1);
		while (s.length() > 1 && s.endsWith("0")) {
			s = s.substring(0, s.length() - 1);
		}
		return (v < 0 ? "-" : "") + (Math.abs(v) / 100000) + "." + s;
	}

	public boolean isGpsPosition() {
		return this instanceof GpsPosition;
	}

	public boolean equals(Object o) {
		return (o instanceof GeoPoint) && ((GeoPoint) o).x == x && ((GeoPoint) o).y == y;
	}

	public int hashCode() {
		return x * 31 + y;
	}
}
