package se.pridatra.lp.gps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.GpsInfoScreen;
import se.pridatra.lp.gui.GpsScreen;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsPosition;

/**
 * The GPS receiver: reads NMEA sentences (RMC, GGA, GSV) from the device, a socket whose address
 * the application property "GPS-URL" gives, or simulates a drive along the current route. Each
 * fix goes to the navigator, the map and the GPS information screen.
 */
public class GpsControl implements Runnable {

	/** Set to have the receiver connect anew. */
	public static boolean restartRequested = false;
	private static boolean enabled = false;

	public GpsPosition position = new GpsPosition();
	public boolean hasFix = false;
	/** The receiver is the control itself; setMode switches it on (1) and off (2). */
	public GpsControl receiver = this;

	private String device = null;
	private int status = 0;
	private Thread thread = null;
	private boolean simulating = false;
	private boolean searching = false;
	private long lastReport = 0;

	/** Route recording (from start to stopRecording) and the trip report, advanced by each fix. */
	public static int maxSpeed = 0;
	private static boolean recording = false;
	private static int travelTime = 0;
	private static int travelDistance = 0;
	private static int pointCount = 0;
	private static int tripTime = 0;
	private static int tripDistance = 0;
	private static GeoPoint lastFix = null;
	private static long lastFixTime = 0;

	public static void setEnabled(boolean on) {
		enabled = on;
	}

	/** Starts recording the route and the receiver when it is enabled and a device is chosen. */
	public static void start() {
		recording = true;
		maxSpeed = travelTime = travelDistance = pointCount = 0;
		Lightpilot.gps.resume();
	}

	private synchronized void resume() {
		if (enabled && device != null && (thread == null || simulating))
			startThread(false);
	}

	public boolean isEnabled() {
		return enabled;
	}

	/** A GPS can be used: the application properties name a device. */
	public boolean isAvailable() {
		return Lightpilot.instance.getAppProperty("GPS-URL") != null;
	}

	public boolean isSimulating() {
		return simulating;
	}

	public boolean hasNoFix() {
		return !hasFix;
	}

	/** 1 while on (offers "GPS aus"), 2 while off (offers "GPS an"). */
	public int getGpsState() {
		return enabled ? 1 : 2;
	}

	/** 1 while connecting. */
	public int getStatus() {
		return status;
	}

	public Object getDevice() {
		return device;
	}

	public String getDeviceName() {
		return device;
	}

	public void setMode(int mode) {
		setEnabled(mode == 1);
		if (enabled)
			resume();
		else
			stopThread();
		notifyChanged();
	}

	/** Looks for the NMEA source of the application properties and reports it to GpsScreen. */
	public boolean startSearch() {
		if (searching)
			return false;
		searching = true;
		new Thread() {
			public void run() {
				String url = Lightpilot.instance.getAppProperty("GPS-URL");
				GpsScreen screen = (GpsScreen) Lightpilot.getScreen(16);
				if (url != null && url.equals(device) && thread != null && !simulating) {
					screen.addDevice(url, true);
				} else if (url != null) {
					try {
						StreamConnection con = (StreamConnection) Connector.open(url);
						InputStream in = con.openInputStream();
						boolean found = in.read() == '$';
						in.close();
						con.close();
						if (found)
							screen.addDevice(url, url.equals(device));
					} catch (Exception e) {
						// nothing answers there
					}
				}
				searching = false;
				screen.addDevice(null, false);
			}
		}.start();
		return true;
	}

	public void connect(Object item) {
		if (item == null)
			return;
		device = item.toString();
		setEnabled(true);
		startThread(false);
	}

	/** "Start von hier": moves the current position to the given point. */
	public void setPosition(GpsPosition p) {
		position.setLocation(p);
		position.mode = p.mode;
		position.update();
		notifyChanged();
	}

	/** "Simulieren": drives the current route. */
	public void startSimulation() {
		startThread(true);
	}

	/** Tells the screens that the GPS state changed. */
	public void notifyChanged() {
		((GpsInfoScreen) Lightpilot.getScreen(5)).refreshIfActive();
		Lightpilot.mapView.repaint();
	}

	private synchronized void startThread(boolean simulate) {
		simulating = simulate;
		thread = new Thread(this);
		thread.start();
	}

	private synchronized void stopThread() {
		thread = null;
		simulating = false;
		status = 0;
		hasFix = false;
		position.mode = 2;
	}

	public void run() {
		Thread me = Thread.currentThread();
		if (simulating)
			simulate(me);
		else
			receive(me);
	}

	private void receive(Thread me) {
		while (thread == me) {
			StreamConnection con = null;
			InputStream in = null;
			status = 1;
			try {
				con = (StreamConnection) Connector.open(device);
				in = con.openInputStream();
				status = 2;
				position.mode = 1;
				StringBuffer line = new StringBuffer(100);
				int c;
				while (thread == me && !restartRequested && (c = in.read()) != -1) {
					if (c == '\n') {
						synchronized (this) {
							if (thread == me)
								parse(line.toString().trim());
						}
						line.setLength(0);
					} else if (line.length() < 100)
						line.append((char) c);
				}
			} catch (Exception e) {
				// the device is gone; connect again below
			}
			restartRequested = false;
			try {
				if (in != null)
					in.close();
				if (con != null)
					con.close();
			} catch (Exception e) {
			}
			if (thread == me) {
				// a failed reconnect leaves the shown state as it is
				boolean changed = position.mode != 2;
				status = 0;
				hasFix = false;
				position.mode = 2;
				if (changed)
					notifyChanged();
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	/**
	 * Drives the current route from its geometry at 50 km/h, one fix a second, in fixes of type 3
	 * (the navigation simulation).
	 */
	private void simulate(Thread me) {
		Route route = Lightpilot.navigator.getRoute();
		int count = route == null ? 0 : route.getVertexCount();
		int speed = 50;
		for (int i = 0; i < count && thread == me; i++) {
			GeoPoint a = route.getVertex(i);
			GeoPoint b = route.getVertex(Math.min(i + 1, count - 1));
			int length = Math.max(a.distanceTo(b), 1);
			position.heading = a == b ? position.heading : a.bearingTo(b);
			for (int d = 0; d < length && thread == me; d += speed * 10 / 36) {
				position.x = a.x + (int) ((long) (b.x - a.x) * d / length);
				position.y = a.y + (int) ((long) (b.y - a.y) * d / length);
				position.speed = speed;
				position.speedKnots = speed * 10000 / 1852;
				position.mode = 3;
				position.time = System.currentTimeMillis();
				handleFix();
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
		synchronized (this) {
			if (thread == me) {
				simulating = false;
				thread = null;
				resume();
			}
		}
	}

	/** Reads one NMEA sentence into the position; a complete fix (RMC) is handed on. */
	public void parse(String sentence) {
		int star = sentence.indexOf('*');
		if (!sentence.startsWith("$") || star < 0 || star + 3 > sentence.length())
			return;
		int sum = 0;
		for (int i = 1; i < star; i++)
			sum ^= sentence.charAt(i);
		try {
			if (Integer.parseInt(sentence.substring(star + 1, star + 3), 16) != sum)
				return;
		} catch (NumberFormatException e) {
			return;
		}
		String[] f = fields(sentence.substring(1, star));
		String type = f[0].length() > 2 ? f[0].substring(2) : f[0];
		if (type.equals("RMC") && f.length > 9) {
			if (!f[2].equals("A")) {
				boolean changed = hasFix || position.mode != 1;
				hasFix = false;
				position.mode = 1;
				if (changed)
					notifyChanged();
				return;
			}
			position.x = coordinate(f[3], f[4]);
			position.y = coordinate(f[5], f[6]);
			double knots = f[7].length() > 0 ? Double.parseDouble(f[7]) : 0;
			position.speedKnots = (int) (knots * 10);
			position.speed = (int) (knots * 1.852 + 0.5);
			position.heading = f[8].length() > 0 ? (int) Double.parseDouble(f[8]) : -1;
			position.time = time(f[1], f[9]);
			position.mode = 0;
			handleFix();
		} else if (type.equals("GGA") && f.length > 8) {
			if (f[6].equals("0") || f[6].length() == 0)
				return;
			position.satellites = Integer.parseInt(f[7]);
			if (f[8].length() > 0)
				position.accuracy = (int) (Double.parseDouble(f[8]) * 5);
		} else if (type.equals("GSV") && f.length > 3 && !hasFix) {
			position.satellites = Integer.parseInt(f[3]);
		}
	}

	/** Hands the fix on to the navigator, the map and the GPS screen. */
	private void handleFix() {
		boolean changed = !hasFix;
		hasFix = true;
		position.update();
		record(position);
		if (Settings.positionInterval != Long.MAX_VALUE && position.time - lastReport >= Settings.positionInterval) {
			lastReport = position.time;
			((GpsInfoScreen) Lightpilot.getScreen(5)).addRepPos(copy(position), position.speed);
		}
		Lightpilot.navigator.updatePosition(position);
		if (changed)
			notifyChanged();
		else
			Lightpilot.getCanvas().requestRepaint(false, false);
	}

	private static GpsPosition copy(GpsPosition p) {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			p.write(new DataOutputStream(bytes), true);
			return new GpsPosition(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), true);
		} catch (Exception e) {
			return p;
		}
	}

	private static void record(GpsPosition p) {
		int d = lastFix == null ? 0 : lastFix.distanceTo(p);
		int t = lastFix == null ? 0 : (int) ((p.time - lastFixTime) / 1000);
		lastFix = new GeoPoint(p.x, p.y);
		lastFixTime = p.time;
		if (recording) {
			travelTime += t;
			travelDistance += d;
			pointCount++;
			maxSpeed = Math.max(maxSpeed, p.speed);
		}
		if (Settings.tripActive && !Settings.tripPaused) {
			tripTime += t;
			tripDistance += d;
			Settings.tripPositionCount++;
			Settings.tripReport.addElement(copy(p));
			Settings.topSpeed = Math.max(Settings.topSpeed, p.speed);
		}
	}

	public static void stopRecording() {
		recording = false;
	}

	public static int getRecordedPointCount() {
		return pointCount;
	}

	/** Seconds driven while recording. */
	public static int getTravelTime() {
		return travelTime;
	}

	/** km/h over the recorded route. */
	public static int getAverageSpeed() {
		return travelTime == 0 ? 0 : travelDistance * 36 / (travelTime * 10);
	}

	/** Switches the receiver off when leaving navigation. */
	public static void release() {
		Lightpilot.gps.setMode(2);
	}

	public static void startTrip(boolean resume) {
		if (!resume) {
			tripTime = tripDistance = Settings.tripPositionCount = Settings.topSpeed = 0;
			Settings.tripReport = new java.util.Vector();
			Settings.tripStartTime = System.currentTimeMillis();
		}
		Settings.tripActive = true;
		Settings.tripPaused = false;
	}

	public static void pauseTrip() {
		Settings.tripPaused = true;
	}

	public static void resumeTrip() {
		Settings.tripPaused = false;
	}

	public static void stopTrip() {
		Settings.tripActive = false;
	}

	public static void resetTrip() {
		startTrip(false);
		Settings.tripActive = false;
		Settings.tripStartTime = 0;
	}

	/** Metres driven in the trip report. */
	public static int getTripDistance() {
		return tripDistance;
	}

	/** Seconds driven in the trip report. */
	public static int getTripTime() {
		return tripTime;
	}

	/** "4807.038", "N" to 1e-5 degrees. */
	private static int coordinate(String value, String hemisphere) {
		int dot = value.indexOf('.');
		int degrees = Integer.parseInt(value.substring(0, dot - 2));
		double minutes = Double.parseDouble(value.substring(dot - 2));
		int result = degrees * 100000 + (int) (minutes * 100000 / 60 + 0.5);
		return hemisphere.equals("S") || hemisphere.equals("W") ? -result : result;
	}

	/** "hhmmss.ss" and "ddmmyy" to ms since the epoch (UTC). */
	private static long time(String hms, String dmy) {
		if (hms.length() < 6 || dmy.length() < 6)
			return System.currentTimeMillis();
		java.util.Calendar c = java.util.Calendar.getInstance(java.util.TimeZone.getTimeZone("GMT"));
		c.set(java.util.Calendar.YEAR, 2000 + Integer.parseInt(dmy.substring(4, 6)));
		c.set(java.util.Calendar.MONTH, Integer.parseInt(dmy.substring(2, 4)) - 1);
		c.set(java.util.Calendar.DAY_OF_MONTH, Integer.parseInt(dmy.substring(0, 2)));
		c.set(java.util.Calendar.HOUR_OF_DAY, Integer.parseInt(hms.substring(0, 2)));
		c.set(java.util.Calendar.MINUTE, Integer.parseInt(hms.substring(2, 4)));
		c.set(java.util.Calendar.SECOND, Integer.parseInt(hms.substring(4, 6)));
		c.set(java.util.Calendar.MILLISECOND, 0);
		return c.getTime().getTime();
	}

	private static String[] fields(String s) {
		int n = 1;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) == ',')
				n++;
		String[] f = new String[n];
		int start = 0;
		for (int i = 0; i < n; i++) {
			int end = s.indexOf(',', start);
			if (end < 0)
				end = s.length();
			f[i] = s.substring(start, end);
			start = end + 1;
		}
		return f;
	}
}
