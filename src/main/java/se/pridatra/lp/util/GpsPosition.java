package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * A position from the GPS, a simulation or a map match, with speed, heading and fix state.
 */
public class GpsPosition extends GeoPoint {

	/** 0 fix, 1 no signal, 2 no GPS (not connected), 3 demo, 4 simulated. */
	public byte mode = 2;
	/** km/h, -1 unknown */
	public int speed = -1;
	/** tenths of a knot */
	public int speedKnots = 0;
	/** degrees, -1 unknown */
	public int heading = -1;
	/** ms of the fix; changes on every fix */
	public long time = 0;
	/** metres, 0 unknown */
	public int accuracy = 0;
	public int satellites = 0;
	private boolean located = false;

	public GpsPosition() {
	}

	public GpsPosition(int x, int y, int mode) {
		super(x, y);
		this.mode = (byte) mode;
		located = true;
	}

	public GpsPosition(DataInputStream in, boolean compact) throws IOException {
		super(in.readInt(), in.readInt());
		time = in.readLong();
		heading = in.readShort();
		mode = in.readByte();
		if (!compact) {
			speed = in.readShort();
			accuracy = in.readShort();
			satellites = in.readByte();
		}
		located = true;
	}

	public void write(DataOutputStream out, boolean compact) throws IOException {
		out.writeInt(x);
		out.writeInt(y);
		out.writeLong(time);
		out.writeShort(heading);
		out.writeByte(mode);
		if (!compact) {
			out.writeShort(speed);
			out.writeShort(accuracy);
			out.writeByte(satellites);
		}
	}

	public boolean hasLocation() {
		return located;
	}

	/** A located fix from the GPS, the demo or the simulation. */
	public boolean isValid() {
		return located && (mode == 0 || mode == 3 || mode == 4);
	}

	public boolean isStationary() {
		return speed >= 0 && speed < 3;
	}

	public boolean isSearching() {
		return mode == 1;
	}

	public void setLocation(GeoPoint p) {
		x = p.x;
		y = p.y;
	}

	/** Marks the position as located after its fields were set. */
	public void update() {
		located = true;
	}

	/**
	 * @return the unsigned difference between the heading and a bearing, 0..180; 0 when the
	 *         heading is unknown
	 */
	public int headingDifference(int bearing) {
		if (heading < 0) {
			return 0;
		}
		int d = Math.abs(heading - bearing) % 360;
		return d > 180 ? 360 - d : d;
	}

	/**
	 * @return the bearing relative to the heading, 0..359 clockwise (0 straight ahead)
	 */
	public int relativeAngle(int bearing) {
		return ((bearing - Math.max(heading, 0)) % 360 + 360) % 360;
	}

	/**
	 * The point of the segment a-b nearest to this position.
	 */
	public GeoPoint projectOnto(GeoPoint a, GeoPoint b) {
		double scale = Math.cos(Math.toRadians(x / 100000.0));
		double bx = b.x - a.x;
		double by = (b.y - a.y) * scale;
		double px = x - a.x;
		double py = (y - a.y) * scale;
		double len = bx * bx + by * by;
		double t = (len == 0) ? 0 : (px * bx + py * by) / len;
		if (t <= 0) {
			return a;
		}
		if (t >= 1) {
			return b;
		}
		return new GeoPoint(a.x + (int) (bx * t + 0.5), a.y + (int) ((b.y - a.y) * t + 0.5));
	}

	/**
	 * Draws the GPS state marker at the top right: a dot, green with a fix, red without.
	 */
	public void drawMarker(Graphics g, boolean compact, int width, int y, int w, int h, boolean reporting, boolean shown) {
		if (!shown) {
			return;
		}
		int d = compact ? 6 : 8;
		g.setColor(isValid() ? 0x00a000 : 0xc00000);
		g.fillArc(width - d - 2, y + 2, d, d, 0, 360);
		if (reporting) {
			g.setColor(0xffffff);
			g.fillArc(width - d / 2 - 4, y + d / 2, 3, 3, 0, 360);
		}
	}
}
