// Stand-in for the GPS receiver: a small NMEA 0183 source (RMC, GGA, GSV) on a local socket.
// It drives along the track it is given (a file of "lat,lon" lines in degrees, or points on the
// command line) at a steady speed and sends one set of sentences per second to every client.
package stubs.gps;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

public class NmeaSource {
	private final double[][] track; // {lat, lon} in degrees
	private final double speedKmh;
	private final ServerSocket server;
	private final List<Socket> clients = new CopyOnWriteArrayList<>();
	private volatile boolean running = true;
	private double travelled; // metres along the track

	public NmeaSource(int port, double[][] track, double speedKmh) throws IOException {
		this.track = track;
		this.speedKmh = speedKmh;
		server = new ServerSocket(port, 5, InetAddress.getLoopbackAddress());
	}

	public int getPort() {
		return server.getLocalPort();
	}

	public void start() {
		Thread accept = new Thread(() -> {
			while (running) {
				try {
					clients.add(server.accept());
				} catch (IOException e) {
					return;
				}
			}
		}, "nmea-accept");
		accept.setDaemon(true);
		accept.start();
		Thread send = new Thread(() -> {
			while (running) {
				byte[] data = nextSentences().getBytes(StandardCharsets.US_ASCII);
				for (Socket s : clients) {
					try {
						OutputStream out = s.getOutputStream();
						out.write(data);
						out.flush();
					} catch (IOException e) {
						clients.remove(s);
					}
				}
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e) {
					return;
				}
			}
		}, "nmea-send");
		send.setDaemon(true);
		send.start();
	}

	public void stop() throws IOException {
		running = false;
		server.close();
		for (Socket s : clients)
			s.close();
	}

	/** The sentences of the next second: position on the track, then advance. */
	synchronized String nextSentences() {
		double total = 0;
		double lat = track[0][0], lon = track[0][1], course = 0;
		for (int i = 1; i < track.length; i++) {
			double d = distance(track[i - 1], track[i]);
			course = bearing(track[i - 1], track[i]);
			if (total + d >= travelled) {
				double f = d == 0 ? 0 : (travelled - total) / d;
				lat = track[i - 1][0] + f * (track[i][0] - track[i - 1][0]);
				lon = track[i - 1][1] + f * (track[i][1] - track[i - 1][1]);
				break;
			}
			total += d;
			lat = track[i][0];
			lon = track[i][1];
		}
		travelled += speedKmh / 3.6;
		if (travelled > length())
			travelled = 0; // start the track again
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		String time = String.format(Locale.ROOT, "%02d%02d%02d.00", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND));
		String date = String.format(Locale.ROOT, "%02d%02d%02d", c.get(Calendar.DAY_OF_MONTH), c.get(Calendar.MONTH) + 1, c.get(Calendar.YEAR) % 100);
		String la = coord(lat, 2) + (lat < 0 ? ",S" : ",N");
		String lo = coord(lon, 3) + (lon < 0 ? ",W" : ",E");
		StringBuilder sb = new StringBuilder();
		sb.append(sentence(String.format(Locale.ROOT, "GPRMC,%s,A,%s,%s,%.1f,%.1f,%s,,", time, la, lo, speedKmh / 1.852, course, date)));
		// The GGA fix quality, satellite count, HDOP, altitude and geoid separation, and both GSV
		// sentences, are constants here, so only time, position, course and speed change from
		// second to second, whereas a receiver fills these fields from what it currently tracks.
		sb.append(sentence(String.format(Locale.ROOT, "GPGGA,%s,%s,%s,1,07,1.2,180.0,M,45.0,M,,", time, la, lo)));
		sb.append(sentence("GPGSV,2,1,07,03,45,120,40,06,30,200,38,11,60,310,42,14,20,050,35"));
		sb.append(sentence("GPGSV,2,2,07,19,15,090,30,22,70,180,44,24,35,270,39"));
		return sb.toString();
	}

	private double length() {
		double total = 0;
		for (int i = 1; i < track.length; i++)
			total += distance(track[i - 1], track[i]);
		return total;
	}

	public static String sentence(String body) {
		int sum = 0;
		for (int i = 0; i < body.length(); i++)
			sum ^= body.charAt(i);
		return String.format(Locale.ROOT, "$%s*%02X\r\n", body, sum);
	}

	private static String coord(double deg, int degDigits) {
		deg = Math.abs(deg);
		int d = (int) deg;
		double min = (deg - d) * 60;
		return String.format(Locale.ROOT, "%0" + degDigits + "d%07.4f", d, min);
	}

	static double distance(double[] a, double[] b) {
		double dy = (b[0] - a[0]) * 111195;
		double dx = (b[1] - a[1]) * 111195 * Math.cos(Math.toRadians((a[0] + b[0]) / 2));
		return Math.sqrt(dx * dx + dy * dy);
	}

	private static double bearing(double[] a, double[] b) {
		double dy = b[0] - a[0];
		double dx = (b[1] - a[1]) * Math.cos(Math.toRadians((a[0] + b[0]) / 2));
		double deg = Math.toDegrees(Math.atan2(dx, dy));
		return deg < 0 ? deg + 360 : deg;
	}

	/** Points as "lat,lon" separated by ';' or line breaks; '#' starts a comment line. */
	public static double[][] parseTrack(String text) {
		List<double[]> points = new ArrayList<>();
		for (String p : text.split("[;\\n]")) {
			p = p.trim();
			if (p.isEmpty() || p.startsWith("#"))
				continue;
			String[] ll = p.split(",");
			points.add(new double[] { Double.parseDouble(ll[0].trim()), Double.parseDouble(ll[1].trim()) });
		}
		return points.toArray(new double[0][]);
	}

	/** Arguments: port, track (a file or "lat,lon;lat,lon..."), speed in km/h (default 50). */
	public static void main(String[] args) throws Exception {
		String spec = args[1];
		String text = Files.exists(Paths.get(spec)) ? new String(Files.readAllBytes(Paths.get(spec)), StandardCharsets.UTF_8) : spec;
		NmeaSource source = new NmeaSource(Integer.parseInt(args[0]), parseTrack(text), args.length > 2 ? Double.parseDouble(args[2]) : 50);
		source.start();
		System.out.println("NMEA source on 127.0.0.1:" + source.getPort());
		Thread.sleep(Long.MAX_VALUE);
	}
}
