package se.pridatra.lp.util;

import java.io.IOException;
import java.util.Calendar;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.gui.WidgetScreen;

/**
 * Drawing, formatting, image loading, keys and platform requests shared by all screens.
 */
public final class GraphicsUtil {
	/** Loaded images by path; a missing image is stored as its path. */
	private static final Hashtable images = new Hashtable();

	//---------------------------------------------------------------- text

	/** Replaces "%1" in the template. */
	public static String format(String tpl, String p1) {
		return replace(tpl, "%1", p1);
	}

	/** Replaces "%1" and "%2" in the template. */
	public static String format(String tpl, String p1, String p2) {
		return replace(format(tpl, p1), "%2", p2);
	}

	/** Replaces every occurrence of find in src. */
	public static String replace(String src, String find, String repl) {
		StringBuffer sb = new StringBuffer();
		int from = 0, at;
		while ((at = src.indexOf(find, from)) != -1) {
			sb.append(src.substring(from, at)).append(repl);
			from = at + find.length();
		}
		return sb.append(src.substring(from)).toString();
	}

	public static String stripSpaces(String s) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			if (s.charAt(i) != ' ') {
				sb.append(s.charAt(i));
			}
		}
		return sb.toString();
	}

	/** Percent-encodes the UTF-8 bytes of s for a URL query. */
	public static String urlEncode(String s) {
		if (s == null) {
			return "";
		}
		StringBuffer sb = new StringBuffer();
		byte[] b;
		try {
			b = s.getBytes("UTF-8");
		}
		catch (IOException e) {
			b = s.getBytes();
		}
		for (int i = 0; i < b.length; i++) {
			int c = b[i] & 0xff;
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_' || c == '.' || c == '~') {
				sb.append((char) c);
			}
			else {
				sb.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
			}
		}
		return sb.toString();
	}

	/** Null-safe equals. */
	public static boolean equal(Object a, Object b) {
		return a == null ? b == null : a.equals(b);
	}

	/** One decimal with a German decimal comma, from tenths. */
	private static String tenths(int v) {
		return (v / 10) + "," + (v % 10);
	}

	/** Metres as "850 m", "1,2 km" or "12 km". */
	public static String formatDistance(int m) {
		return formatDistance(m, false);
	}

	/** Metres, in nautical miles ("sm") when nautical is set. */
	public static String formatDistance(int m, boolean nautical) {
		if (nautical) {
			int t = (m * 10 + 926) / 1852;
			return (t < 100 ? tenths(t) : Integer.toString(t / 10)) + " sm";
		}
		if (m < 1000) {
			return m + " m";
		}
		return (m < 10000 ? tenths((m + 50) / 100) : Integer.toString((m + 500) / 1000)) + " km";
	}

	/** km/h, with the unit when withUnit is set. */
	public static String formatSpeed(int kmh, boolean withUnit) {
		return withUnit ? kmh + " km/h" : Integer.toString(kmh);
	}

	/** km/h; an unknown speed (below 0) shows "-" when dashIfUnknown is set. */
	public static String formatSpeed(int kmh, boolean dashIfUnknown, boolean withUnit) {
		if (dashIfUnknown && kmh < 0) {
			return "-";
		}
		return formatSpeed(kmh, withUnit);
	}

	private static String twoDigits(int v) {
		return v < 10 ? "0" + v : Integer.toString(v);
	}

	/**
	 * Seconds as a duration "1:05" (mode 0), the clock time that many seconds from now "14:35"
	 * (mode 1) or a long duration "1 Std. 5 Min." (mode 2). withUnit adds " h" or " Uhr".
	 */
	public static String formatTime(int seconds, boolean withUnit, int mode) {
		if (mode == 1) {
			Calendar c = Calendar.getInstance();
			c.setTime(new java.util.Date(System.currentTimeMillis() + seconds * 1000L));
			return c.get(Calendar.HOUR_OF_DAY) + ":" + twoDigits(c.get(Calendar.MINUTE)) + (withUnit ? " Uhr" : "");
		}
		int min = (seconds + 30) / 60;
		if (mode == 2) {
			return (min >= 60 ? (min / 60) + " Std. " : "") + (min % 60) + " Min.";
		}
		return (min / 60) + ":" + twoDigits(min % 60) + (withUnit ? " h" : "");
	}

	/** Seconds as "25 min" or "1:05 h". */
	public static String formatDuration(int seconds) {
		int min = (seconds + 30) / 60;
		return min < 60 ? min + " min" : formatTime(seconds, true, 0);
	}

	/** The text shown on arriving: 1 destination on the left, 2 on the right. */
	public static String formatArrivalState(int state) {
		switch (state) {
		case 1:
			return "Ziel links";
		case 2:
			return "Ziel rechts";
		default:
			return "Ziel erreicht";
		}
	}

	/** The text of an error code of a request. */
	public static String errorText(int code) {
		switch (code) {
		case 51:
			return "Diese Funktion ist nicht verfügbar.";
		case 69:
			return "Bitte geben Sie einen Code ein.";
		case 1000:
			return "Keine Verbindung zum Server.";
		case 1001:
			return "Es konnte keine Verbindung hergestellt werden. Bitte prüfen Sie die Verbindungseinstellungen.";
		case 1002:
			return "Die Verbindung wurde unterbrochen.";
		case 1003:
			return "Abgebrochen.";
		case 2000:
			return "Nicht genügend Speicher.";
		default:
			return "Fehler " + code;
		}
	}

	/** The position-reporting state, or null when reporting is off. */
	public static String getPositionReport() {
		if (Settings.positionInterval == Long.MAX_VALUE) {
			return null;
		}
		return "Position alle " + (Settings.positionInterval / 1000) + " s"
				+ (Settings.targetDistance == Long.MAX_VALUE ? "" : ", bis " + formatDistance((int) Settings.targetDistance));
	}

	//---------------------------------------------------------------- math

	/** The angle of (dx, dy) in degrees, clockwise from the y axis, -180..180. */
	public static int atan2(int dx, int dy) {
		if (dx == 0 && dy == 0) {
			return 0;
		}
		double ax = Math.abs((double) dx), ay = Math.abs((double) dy);
		double z = ax < ay ? ax / ay : ay / ax;
		// atan(z) for 0 <= z <= 1, within 0.3 degrees
		double a = Math.toDegrees(z * (Math.PI / 4) + 0.273 * z * (1 - z));
		if (ax > ay) {
			a = 90 - a;
		}
		if (dy < 0) {
			a = 180 - a;
		}
		return (int) (dx < 0 ? -a - 0.5 : a + 0.5);
	}

	//---------------------------------------------------------------- images

	/** Loads an image resource once; null when it is missing. */
	public static Image loadImage(String path) {
		Object img = images.get(path);
		if (img == null) {
			try {
				img = Image.createImage(path);
			}
			catch (IOException e) {
				// Remembered as missing, so it is not looked for on every paint.
				img = path;
			}
			images.put(path, img);
		}
		return img instanceof Image ? (Image) img : null;
	}

	/** Draws frame number frame of an image strip whose frames are frameW wide. */
	public static void drawFrame(Graphics g, Image strip, int frame, int frameW, int srcY, int x, int y, int anchor) {
		g.drawRegion(strip, frame * frameW, srcY, frameW, strip.getHeight() - srcY, Sprite.TRANS_NONE, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int anchor) {
		g.drawRegion(img, sx, sy, w, h, Sprite.TRANS_NONE, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
	}

	/** Draws a frame of the strip at path, centred in a slot of size px when size is above 0. */
	public static void drawIcon(Graphics g, String path, int frame, int frameW, int srcY, int x, int y, int size) {
		Image img = loadImage(path);
		if (img != null) {
			int h = img.getHeight() - srcY;
			drawFrame(g, img, frame, frameW, srcY, x + Math.max(0, (size - frameW) / 2), y + Math.max(0, (size - h) / 2), 0);
		}
	}

	/** Draws the icon "/name.png" (or "/name_selected.png" when focused) centred on cx, cy. */
	public static void drawIcon(Graphics g, int cx, int cy, String name, boolean focused, int size) {
		Image img = loadImage("/" + name + (focused ? "_selected" : "") + ".png");
		if (img == null) {
			img = loadImage("/" + name + ".png");
		}
		if (img != null) {
			g.drawImage(img, cx, cy, Graphics.HCENTER | Graphics.VCENTER);
		}
	}

	//---------------------------------------------------------------- drawing

	private static int mix(int a, int b, int i, int n) {
		if (n <= 1) {
			return a;
		}
		int r = ((a >> 16) & 255) + (((b >> 16) & 255) - ((a >> 16) & 255)) * i / (n - 1);
		int gr = ((a >> 8) & 255) + (((b >> 8) & 255) - ((a >> 8) & 255)) * i / (n - 1);
		int bl = (a & 255) + ((b & 255) - (a & 255)) * i / (n - 1);
		return (r << 16) | (gr << 8) | bl;
	}

	/** Vertical gradient between two palette entries. */
	public static void fillGradient(Graphics g, int x, int y, int w, int h, int idxTop, int idxBottom) {
		int a = Colors.palette[idxTop], b = Colors.palette[idxBottom];
		for (int i = 0; i < h; i++) {
			g.setColor(mix(a, b, i, h));
			g.drawLine(x, y + i, x + w - 1, y + i);
		}
	}

	/** Horizontal gradient between two rgb values. */
	public static void fillHorizontalGradient(Graphics g, int x, int y, int w, int h, int rgbA, int rgbB) {
		for (int i = 0; i < w; i++) {
			g.setColor(mix(rgbA, rgbB, i, w));
			g.drawLine(x + i, y, x + i, y + h - 1);
		}
	}

	/** Vertical gradient from idxA to idxB in the upper half and from idxB to idxC below. */
	public static void fillBandGradient(Graphics g, int x, int y, int w, int h, int idxA, int idxB, int idxC) {
		fillGradient(g, x, y, w, h / 2, idxA, idxB);
		fillGradient(g, x, y + h / 2, w, h - h / 2, idxB, idxC);
	}

	/** Inset of row i of a box h high whose corners have radius r. */
	private static int inset(int i, int h, int r) {
		int d = i < r ? r - i : i >= h - r ? i - (h - r) + 1 : 0;
		if (d <= 0) {
			return 0;
		}
		int k = r - d;
		return r - (int) Math.sqrt(r * r - (r - k) * (r - k));
	}

	/** A box with rounded corners filled with a vertical gradient. */
	public static void drawGradientBox(Graphics g, int x, int y, int w, int h, int radius, int lightIdx, int darkIdx) {
		int a = Colors.palette[lightIdx], b = Colors.palette[darkIdx];
		for (int i = 0; i < h; i++) {
			int in = inset(i, h, radius);
			g.setColor(mix(a, b, i, h));
			g.drawLine(x + in, y + i, x + w - 1 - in, y + i);
		}
	}

	/**
	 * A rounded box filled with a gradient from idxLight to idxDark, outlined stroke px wide in
	 * idxBorder.
	 */
	public static void drawRoundedBox(Graphics g, int x, int y, int w, int h, int radius, int stroke, int idxBorder, int idxLight, int idxDark, String cornerImg) {
		drawGradientBox(g, x, y, w, h, radius, idxLight, idxDark);
		g.setColor(Colors.palette[idxBorder]);
		for (int s = 0; s < stroke; s++) {
			g.drawRoundRect(x + s, y + s, w - 1 - 2 * s, h - 1 - 2 * s, 2 * radius, 2 * radius);
		}
	}

	/** A rounded bubble: fillIdx inside, outlineIdx around; the corner radius is half the corner image. */
	public static void drawFrame(Graphics g, int x, int y, int w, int h, int outlineIdx, int fillIdx, String cornerImg) {
		Image corner = loadImage(cornerImg);
		int r = corner != null ? corner.getHeight() / 2 : h / 3;
		g.setColor(Colors.palette[fillIdx]);
		g.fillRoundRect(x, y, w, h, 2 * r, 2 * r);
		g.setColor(Colors.palette[outlineIdx]);
		g.drawRoundRect(x, y, w - 1, h - 1, 2 * r, 2 * r);
	}

	/** A framed panel; an index of -1 draws nothing for that part. */
	public static void drawPanel(Graphics g, int x, int y, int w, int h, int borderIdx, int fillIdx, int shadowIdx) {
		if (shadowIdx != -1) {
			g.setColor(Colors.palette[shadowIdx]);
			g.fillRect(x + 2, y + 2, w, h);
		}
		if (fillIdx != -1) {
			g.setColor(Colors.palette[fillIdx]);
			g.fillRect(x, y, w, h);
		}
		if (borderIdx != -1) {
			g.setColor(Colors.palette[borderIdx]);
			g.drawRect(x, y, w - 1, h - 1);
		}
	}

	/** The face of a TextButton. */
	public static void drawButton(Graphics g, boolean focused, int x, int y, int w, int h) {
		if (focused) {
			drawRoundedBox(g, x, y, w, h, h / 4, 1, 226, 223, 224, null);
		}
		else {
			drawRoundedBox(g, x, y, w, h, h / 4, 1, 92, 91, 87, null);
		}
	}

	/** A vertical scroll bar WidgetScreen.scrollBarWidth wide: track, thumb and frame colours. */
	public static void drawScrollBar(Graphics g, int y, int h, int x, int thumbY, int thumbH, int trackIdx, int thumbIdx, int frameIdx) {
		int w = WidgetScreen.scrollBarWidth;
		g.setColor(Colors.palette[trackIdx]);
		g.fillRect(x, y, w, h);
		g.setColor(Colors.palette[thumbIdx]);
		g.fillRect(x, y + thumbY, w, Math.max(thumbH, 2));
		g.setColor(Colors.palette[frameIdx]);
		g.drawRect(x, y, w - 1, h - 1);
	}

	/**
	 * A triangle arrow of the given size centred on x, y, pointing at angle (0 up, 90 right); towards
	 * turns it round, filled fills it.
	 */
	public static void drawArrow(Graphics g, int angle, int x, int y, int size, boolean towards, boolean filled) {
		if (towards) {
			angle += 180;
		}
		double a = Math.toRadians(angle);
		double s = Math.sin(a), c = Math.cos(a);
		int x1 = x + (int) (s * size), y1 = y - (int) (c * size);
		int x2 = x + (int) (-s * size * 0.8 + c * size * 0.8), y2 = y - (int) (-c * size * 0.8 - s * size * 0.8);
		int x3 = x + (int) (-s * size * 0.8 - c * size * 0.8), y3 = y - (int) (-c * size * 0.8 + s * size * 0.8);
		if (filled) {
			g.fillTriangle(x1, y1, x2, y2, x3, y3);
		}
		else {
			g.drawLine(x1, y1, x2, y2);
			g.drawLine(x2, y2, x3, y3);
			g.drawLine(x3, y3, x1, y1);
		}
	}

	/** A compass rose of the given radius with the needle at angle (0 up, clockwise). */
	public static void drawCompass(Graphics g, int cx, int cy, int radius, int angle) {
		g.drawArc(cx - radius, cy - radius, 2 * radius, 2 * radius, 0, 360);
		drawArrow(g, angle, cx, cy, radius, false, true);
	}

	//---------------------------------------------------------------- fonts by id (1 = fontBase)

	private static TextRenderer font(int fontId) {
		return fontId == 1 ? WidgetScreen.fontBase : WidgetScreen.scrollUnit;
	}

	public static int fontHeight(int fontId) {
		return font(fontId).lineHeight;
	}

	public static int stringWidth(String s, int fontId) {
		return font(fontId).textWidth(s);
	}

	/** Text centred on x; outlined with palette 146 around 145 when outline is set. */
	public static void drawText(Graphics g, String s, int x, int y, int fontId, boolean outline) {
		if (outline) {
			font(fontId).drawOutlinedText(g, s, true, x, y, 146, 145);
		}
		else {
			font(fontId).drawTextBaseline(g, s, x, y);
		}
	}

	//---------------------------------------------------------------- screen

	/** Called at the start of each painted frame. */
	public static void beginFrame() {
	}

	/** The platform inset at the top of the screen (no status bar in full screen). */
	public static int getTopInset() {
		return 0;
	}

	/** The room kept for the bar logo. */
	public static int logoWidth() {
		Image logo = loadImage("/barLogo.png");
		return logo == null ? 0 : logo.getWidth();
	}

	/** The standard left text margin. */
	public static int leftMargin() {
		return 5;
	}

	/** Repaints d at once. */
	public static void repaintDisplay(Displayable d) {
		if (d instanceof Canvas) {
			((Canvas) d).repaint();
			((Canvas) d).serviceRepaints();
		}
	}

	public static void setViewTitle(Displayable view, String title) {
		view.setTitle(title);
	}

	//---------------------------------------------------------------- keys

	/** Maps the number keys 2, 4, 6, 8 and 5 to up, left, right, down and fire. */
	public static int translateKey(int key) {
		switch (key) {
		case '2':
			return Canvas.UP;
		case '4':
			return Canvas.LEFT;
		case '6':
			return Canvas.RIGHT;
		case '8':
			return Canvas.DOWN;
		case '5':
			return Canvas.FIRE;
		default:
			return key;
		}
	}

	/** The character typed by a key as a String, null for other keys. */
	public static String keyChar(int key) {
		if ((key >= '0' && key <= '9') || key == '*' || key == '#') {
			return String.valueOf((char) key);
		}
		return null;
	}

	/** The character code typed by a key, 0 for other keys. */
	public static int getKeyChar(int key) {
		return keyChar(key) != null ? key : 0;
	}

	//---------------------------------------------------------------- platform

	// True when the GPS has a position fix.
	public static boolean isGpsAvailable() {
		return Lightpilot.gps.hasFix;
	}

	/** Hands a URL to the phone. */
	public static void openUrl(String url) {
		try {
			Lightpilot.instance.platformRequest(url);
		}
		catch (Exception e) {
			Lightpilot.logError("openUrl", e);
		}
	}

	/** Dials a number. */
	public static void call(String number) {
		openUrl("tel:" + number);
	}

	/** Sends text by SMS to the number (to the port when it is not 0); false when it fails. */
	public static boolean sendSms(String number, String text, int port) {
		try {
			Lightpilot.instance.platformRequest((port != 0 ? "sms://" + number + ":" + port : "sms:" + number) + "?body=" + urlEncode(text));
			return true;
		}
		catch (Exception e) {
			Lightpilot.logError("sendSms", e);
			return false;
		}
	}
}
