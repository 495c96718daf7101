package se.pridatra.lp;

import java.io.IOException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

import se.pridatra.lp.gui.MainCanvas;
import se.pridatra.lp.gui.MenuCommand;
import se.pridatra.lp.gui.TextInputScreen;
import se.pridatra.lp.gui.TitledScreen;
import se.pridatra.lp.util.Account;
import stubs.server.NavServer;

/**
 * Test harness: starts the MIDlet headless in MicroEmulator (memory record store, the MIDlet on
 * the system class loader so tests see its statics), presses keys, sends commands and reads the
 * current screen. Each test class runs in its own JVM (surefire reuseForks=false).
 */
public final class Emulator {
	/** Device key codes of the default MicroEmulator device. */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	public static final int STAR = 42, POUND = 35;

	private Emulator() {
	}

	/** The stand-in navigation server the JAD points at, or null when not started. */
	public static NavServer server;
	/** The free port the JAD's GPS-URL names, for a test's NMEA stand-in. */
	public static int gpsPort;

	/** Starts the MIDlet behind the registration (see start(boolean)). */
	public static void start() {
		start(true);
	}

	/** Starts the MIDlet with the stand-in server running (see start(boolean, boolean)). */
	public static void start(boolean registered) {
		start(registered, true);
	}

	/**
	 * Starts the MIDlet once per JVM with the JAD pointing at the stand-in server on free ports
	 * (at closed ports unless serverRunning) and waits until its first screen is shown. When
	 * registered is set, the test first stores what a successful registration stores.
	 */
	public static synchronized void start(boolean registered, boolean serverRunning) {
		if (Lightpilot.instance != null)
			return;
		System.setProperty("java.awt.headless", "true");
		Account.store(registered ? "test-account" : null);
		Headless.main(new String[] { "--usesystemclassloader", "se.pridatra.lp.Lightpilot",
				"--propertiesjad", writeJad(serverRunning) });
		if (!waitUntil(() -> Lightpilot.currentScreen != null && canvas() != null && display() == canvas(), 10000))
			throw new IllegalStateException("the MIDlet did not show its first screen");
		idle();
	}

	/** A copy of Lightpilot.jad whose server properties name the stand-in's ports. */
	private static String writeJad(boolean serverRunning) {
		try {
			int http, socket;
			if (serverRunning) {
				server = new NavServer(0, 0, "stubs/data/navserver.txt");
				server.start();
				http = server.getHttpPort();
				socket = server.getSocketPort();
			} else {
				http = closedPort();
				socket = closedPort();
			}
			List<String> jad = new ArrayList<>();
			for (String line : Files.readAllLines(Paths.get("Lightpilot.jad"), StandardCharsets.UTF_8))
				if (!line.startsWith("LP-Server-") && !line.startsWith("GPS-URL"))
					jad.add(line);
			for (String alt : new String[] { "", "-Alt" }) {
				jad.add("LP-Server-Http" + alt + ": http://127.0.0.1:" + http + "/lp");
				jad.add("LP-Server-Socket" + alt + ": socket://127.0.0.1:" + socket);
			}
			gpsPort = closedPort();
			jad.add("GPS-URL: socket://127.0.0.1:" + gpsPort);
			Path file = Paths.get("target", "test-Lightpilot.jad");
			Files.write(file, jad, StandardCharsets.UTF_8);
			return file.toString();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int closedPort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	public static MainCanvas canvas() {
		return Lightpilot.getCanvas();
	}

	public static Displayable display() {
		Lightpilot midlet = Lightpilot.instance;
		return midlet == null ? null : midlet.display.getCurrent();
	}

	/** The id of the current screen. */
	public static int screenId() {
		return Lightpilot.getCurrentScreenId();
	}

	/** The open popup, or null. */
	public static TitledScreen popup() {
		return Lightpilot.transition;
	}

	/** Goes back out of the open popups, at most four. */
	public static void closePopups() {
		for (int i = 0; i < 4 && popup() != null; i++)
			press(SOFT_RIGHT);
	}

	/** Presses and releases a key on the canvas, the way the phone's keypad does. */
	public static void press(int keyCode) {
		MainCanvas canvas = canvas();
		canvas.keyPressed(keyCode);
		waitUntil(() -> Lightpilot.keyHeldCount > 0 || Lightpilot.pendingKey == -1, 2000);
		canvas.keyReleased(keyCode);
		idle();
	}

	/** Sends a command the way a soft-key command of the canvas does. */
	public static void command(int commandId) {
		canvas().commandAction(new MenuCommand("", (short) commandId), canvas());
		idle();
	}

	/** Types text into the open text prompt and confirms it. */
	public static void enterText(String text) {
		TextInputScreen prompt = (TextInputScreen) display();
		prompt.setString(text);
		prompt.commandAction(new MenuCommand("", (short) 6), prompt);
		idle();
	}

	/** Gives the key, timer and paint threads time to finish their work. */
	public static void idle() {
		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static boolean waitUntil(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return false;
			}
		}
		return true;
	}
}
