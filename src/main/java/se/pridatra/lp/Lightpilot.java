package se.pridatra.lp;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import se.pridatra.lp.com.CommandHandler;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gps.GpsControl;
import se.pridatra.lp.gui.AddressSearchScreen;
import se.pridatra.lp.gui.BaseScreen;
import se.pridatra.lp.gui.DirectorySearchScreen;
import se.pridatra.lp.gui.DisplaySettingsScreen;
import se.pridatra.lp.gui.GpsInfoScreen;
import se.pridatra.lp.gui.GpsScreen;
import se.pridatra.lp.gui.GpsSettingsScreen;
import se.pridatra.lp.gui.FindMenuScreen;
import se.pridatra.lp.gui.IntersectionSearch;
import se.pridatra.lp.gui.PositionFinder;
import se.pridatra.lp.gui.RouteSearchScreen;
import se.pridatra.lp.gui.SearchResults;
import se.pridatra.lp.gui.ConnectionPopup;
import se.pridatra.lp.gui.InfoPopup;
import se.pridatra.lp.gui.InputScreen;
import se.pridatra.lp.gui.ItemDetailScreen;
import se.pridatra.lp.gui.MainCanvas;
import se.pridatra.lp.gui.MapLayerSettings;
import se.pridatra.lp.gui.MapScreen;
import se.pridatra.lp.gui.ResultScreen;
import se.pridatra.lp.gui.MenuItems;
import se.pridatra.lp.gui.RadarWarningScreen;
import se.pridatra.lp.gui.SettingsMenu;
import se.pridatra.lp.gui.SubscriptionPage;
import se.pridatra.lp.gui.RegistrationScreen;
import se.pridatra.lp.gui.TextInputScreen;
import se.pridatra.lp.gui.TextRenderer;
import se.pridatra.lp.gui.TitledScreen;
import se.pridatra.lp.gui.TripReportScreen;
import se.pridatra.lp.gui.TripSummary;
import se.pridatra.lp.gui.WeatherScreen;
import se.pridatra.lp.gui.WebPortal;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.Account;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.widget.Focusable;
import se.pridatra.lp.gui.GuidancePanel;
import se.pridatra.lp.gui.NavigationInfo;
import se.pridatra.lp.gui.RouteDescription;
import se.pridatra.lp.gui.RouteScreen;
import se.pridatra.lp.gui.TravelPlanScreen;
import se.pridatra.lp.util.NavCommandEncoder;

/**
 * The MIDlet and the hub every screen calls: screen table and stack, popups, messages, text
 * input, the key thread and the command timer.
 */
public class Lightpilot extends MIDlet implements Runnable {

	// ---- MIDlet --------------------------------------------------------------------------------

	public static Lightpilot instance = null;
	public Display display = null;
	/** Device name sent with the help request. */
	public static String deviceModel = null;
	private boolean started = false;

	// ---- Screens -------------------------------------------------------------------------------

	private static MainCanvas canvas = null;
	private static TextInputScreen textInput = null;
	/** Screens by id, created on first use. */
	private static BaseScreen[] screens = new BaseScreen[41];
	/** Ids of the screens below the current one; the home screen 0 is at the bottom. */
	private static Vector screenStack = new Vector();
	public static BaseScreen currentScreen = null;
	/** The outgoing screen, painted while a slide runs. */
	public static BaseScreen overlayScreen = null;
	public static int transitionDirection = -1;
	/** The open popup, or null. */
	public static TitledScreen transition = null;
	/** The map, screen 3. */
	public static MapScreen mapView = null;

	// ---- Keys (written by MainCanvas, read by the key thread) ----------------------------------

	public static int pendingKey = -1;
	public static int lastKey = -1;
	public static int keyHeldCount = 0;
	public static long lastKeyTime = 0;

	// ---- Timer ---------------------------------------------------------------------------------

	public static CommandTimer timer = null;

	// ---- Navigation ----------------------------------------------------------------------------

	/** The one route navigator; every position fix goes to its updatePosition. */
	public static RouteNavigator navigator = new RouteNavigator();
	/** The voice output of the guidance and the warnings. */
	public static NavCommandEncoder commandEncoder = NavCommandEncoder.create();

	/** True while the client may send its background requests: a registration is stored. */
	public static boolean isOnline() {
		return Account.isLoggedIn();
	}

	// ---- GPS -----------------------------------------------------------------------------------

	/** The GPS receiver and the current position. */
	public static GpsControl gps = null;

	//---------------------------------------------------------------------------------------------

	public Lightpilot() {
		instance = this;
	}

	protected void startApp() {
		if (started)
			return;
		started = true;
		display = Display.getDisplay(this);
		deviceModel = System.getProperty("microedition.platform");

		Settings.load();
		Colors.setNightMode(Colors.nightMode);
		initFonts();
		TitledScreen.resetTitleHeight();

		timer = new CommandTimer();
		canvas = new MainCanvas(true);
		textInput = new TextInputScreen();
		gps = new GpsControl();

		Thread keys = new Thread(this);
		keys.start();

		mapView = (MapScreen) getScreen(3);
		showScreen(0, false);
		display.setCurrent(canvas);

		// Without a stored account the start leads through the registration.
		presetCode = getAppProperty("Registration-Code");
		if (!Account.isLoggedIn())
			RegistrationScreen.openRegistration(false, true);
		else
			RouteScreen.offerResume();
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		saveSettings();
		if (timer != null)
			timer.stop();
		instance = null;
	}

	/** The phone platform, from the application property "Platform" (0 when unset). */
	public static int getPlatform() {
		String p = instance.getAppProperty("Platform");
		return p == null ? 0 : Integer.parseInt(p.trim());
	}

	/** Ends the program. */
	public static void exit() {
		Lightpilot midlet = instance;
		if (midlet != null) {
			midlet.destroyApp(true);
			midlet.notifyDestroyed();
		}
	}

	private static void initFonts() {
		WidgetScreen.fontTiny = new TextRenderer(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL, 0, 0);
		WidgetScreen.fontSmall = new TextRenderer(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL, 2, 0);
		WidgetScreen.fontBase = new TextRenderer(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 2, 0);
		WidgetScreen.scrollUnit = new TextRenderer(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM, 2, 0);
		WidgetScreen.fontBold = new TextRenderer(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM, 2, 0);
		WidgetScreen.fontLarge = new TextRenderer(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE, 2, 0);
		int line = WidgetScreen.fontBase.lineHeight;
		WidgetScreen.rowHeight = line + 6;
		WidgetScreen.indexHint = line + 8;
		WidgetScreen.heightHint = line + 8;
		WidgetScreen.widthHint = 16;
		WidgetScreen.lengthHint = 24;
		WidgetScreen.scrollBarWidth = 5;
		WidgetScreen.spacingHint = 4;
	}

	// ---- Screen table and stack ----------------------------------------------------------------

	/** The screen with the given id, created on first use; null for an id not in the build. */
	public static BaseScreen getScreen(int id) {
		if (screens[id] == null) {
			switch (id) {
			case 0:
				screens[id] = new InputScreen(canvas);
				break;
			case 1:
				screens[id] = new AddressSearchScreen(canvas);
				break;
			case 2:
				screens[id] = new ResultScreen(canvas);
				break;
			case 3:
				screens[id] = new MapScreen(canvas);
				break;
			case 4:
				screens[id] = new GuidancePanel(canvas);
				break;
			case 5:
				screens[id] = new GpsInfoScreen(canvas);
				break;
			case 6:
				screens[id] = new ItemDetailScreen(canvas);
				break;
			case 8:
				screens[id] = new RouteSearchScreen(canvas);
				break;
			case 9:
			case 10:
			case 12:
			case 18:
			case 26:
			case 27:
				screens[id] = new SearchResults(canvas, id);
				break;
			case 11:
				screens[id] = new DirectorySearchScreen(canvas);
				break;
			case 13:
				screens[id] = new NavigationInfo(canvas);
				break;
			case 14:
				screens[id] = new RegistrationScreen(canvas);
				break;
			case 15:
				screens[id] = new SubscriptionPage(canvas);
				break;
			case 16:
				screens[id] = new GpsScreen(canvas);
				break;
			case 17:
				screens[id] = new TripSummary(canvas);
				break;
			case 19:
				screens[id] = new MenuItems(canvas);
				break;
			case 20:
				screens[id] = new GpsSettingsScreen(canvas);
				break;
			case 21:
				screens[id] = new TripReportScreen(canvas);
				break;
			case 22:
				screens[id] = new WeatherScreen(canvas);
				break;
			case 29:
				screens[id] = new SettingsMenu(canvas);
				break;
			case 30:
				screens[id] = new DisplaySettingsScreen(canvas);
				break;
			case 31:
				screens[id] = new RouteScreen(canvas);
				break;
			case 32:
				screens[id] = new MapLayerSettings(canvas);
				break;
			case 33:
				screens[id] = new RadarWarningScreen(canvas);
				break;
			case 34:
				screens[id] = new PositionFinder(canvas);
				break;
			case 35:
				screens[id] = new FindMenuScreen(canvas);
				break;
			case 36:
				screens[id] = new IntersectionSearch(canvas);
				break;
			case 37:
				screens[id] = new RouteDescription(canvas);
				break;
			case 38:
				screens[id] = new TravelPlanScreen(canvas);
				break;
			case 40:
				screens[id] = new WebPortal(canvas);
				break;
			}
			// A screen has its size from the start, so what is built into it before its first
			// showing is laid out at its real size.
			if (screens[id] != null)
				screens[id].setSize(canvas.getWidth(), canvas.getHeight() - canvas.menuBarHeight);
		}
		return screens[id];
	}

	public static MainCanvas getCanvas() {
		return canvas;
	}

	public static int getCurrentScreenId() {
		return currentScreen == null ? -1 : currentScreen.screenId;
	}

	/** Starts over on the home screen after the user data was loaded anew. */
	public static void reload() {
		showScreen(0, true);
	}

	/** The id of the screen below the current one, or -1. */
	public static int getPreviousScreenId() {
		return screenStack.isEmpty() ? -1 : ((Integer) screenStack.lastElement()).intValue();
	}

	/**
	 * Shows the screen with the given id on top of the current one. The home screen 0 is only
	 * ever at the bottom: showing it goes back to it and begins the stack anew. With closePopup
	 * the open popup is closed too.
	 */
	public static void showScreen(int id, boolean closePopup) {
		BaseScreen screen = getScreen(id);
		if (screen == null)
			return;
		if (closePopup)
			transition = null;
		if (screen == currentScreen) {
			canvas.requestRepaint(false, false);
			return;
		}
		if (id == 0) {
			screenStack.removeAllElements();
			transitionDirection = 3;
		} else {
			if (currentScreen != null)
				screenStack.addElement(new Integer(currentScreen.screenId));
			transitionDirection = 1;
		}
		setCurrentScreen(screen);
	}

	/** Begins the stack anew with the screen over the home screen (a route's guidance). */
	public static void resetScreen(int id, boolean closePopup) {
		showScreen(id, closePopup);
		screenStack.removeAllElements();
		screenStack.addElement(new Integer(0));
	}

	/** True while the screen is shown or in the stack below the current one. */
	public static boolean isScreenOpen(int id) {
		return getCurrentScreenId() == id || screenStack.contains(new Integer(id));
	}

	/** Goes back to the screen below the current one. */
	public static void closeScreen() {
		if (screenStack.isEmpty())
			return;
		int id = ((Integer) screenStack.lastElement()).intValue();
		screenStack.removeElementAt(screenStack.size() - 1);
		transitionDirection = 3;
		setCurrentScreen(getScreen(id));
	}

	private static void setCurrentScreen(BaseScreen screen) {
		overlayScreen = currentScreen;
		currentScreen = screen;
		screen.setSize(canvas.getWidth(), canvas.getHeight() - canvas.menuBarHeight);
		screen.onShow();
		canvas.requestRepaint(false, false, true);
	}

	// ---- Popups --------------------------------------------------------------------------------

	public static void showPopup(TitledScreen popup) {
		showPopup(popup, true);
	}

	/** Opens the popup over the current screen, sliding in when animate is set. */
	public static void showPopup(TitledScreen popup, boolean animate) {
		transition = popup;
		popup.positionAtTop();
		canvas.requestRepaint(false, false, animate);
	}

	public static void closePopup() {
		transition = null;
		canvas.requestRepaint(false, false);
	}

	/** Opens the progress popup of a request; cancelling it cancels the request. */
	public static void showProgress(String title, ServerRequest request) {
		showPopup(new ConnectionPopup(title, request, true, (short) -1, null));
		if (request != null)
			request.notifyProgress();
	}

	/** Sets the progress the open progress popup shows. */
	public static void setProgress(int p, int max) {
		if (transition instanceof ConnectionPopup)
			((ConnectionPopup) transition).setProgress(p, max);
	}

	// ---- Messages and text input ---------------------------------------------------------------

	/** The picture name a message passes for an error (no popup to return to). */
	public static final String errorIcon = "error";

	/** Repaints the status after a subscription action that left the program (browser, SMS). */
	public static void refreshStatus() {
		canvas.requestRepaint(false, false);
	}

	/** Shows a message popup; parent is the popup to return to, or null. */
	public static InfoPopup showMessage(String title, String text, Object parent) {
		InfoPopup popup = new InfoPopup(title, text, parent instanceof TitledScreen ? (TitledScreen) parent : null);
		showPopup(popup);
		return popup;
	}

	/** Shows the message for a failed request or an error code. */
	public static void showError(int code, Object param) {
		String text;
		switch (code) {
		case 1003:
			// a cancelled request closes its progress silently
			closePopup();
			return;
		default:
			text = param instanceof String ? (String) param : GraphicsUtil.errorText(code);
		}
		showMessage("Fehler", text, null);
	}

	/** Asks for a text; the answer goes to listener.onTextEntered(id, text). */
	public static void showTextInput(Focusable listener, short id, String title, int inputMode, int maxSize,
			String okLabel, String emptyMessage, String value) {
		// The key that opened the prompt is released on the prompt, so its repeat stops here.
		resetInput();
		textInput.showPrompt(listener, id, title, inputMode, maxSize, okLabel, emptyMessage, value);
	}

	// ---- Settings and errors -------------------------------------------------------------------

	public static void saveSettings() {
		Settings.save();
	}

	/** Saves the settings and applies the display ones at once (palette, backlight, repaint). */
	public static void applySettings() {
		saveSettings();
		Colors.setNightMode(Colors.nightMode);
		instance.display.flashBacklight(Settings.lightingAlwaysOn ? Integer.MAX_VALUE : 0);
		canvas.requestRepaint(false, false);
	}

	/** The data kept under the record id, or null. */
	public static byte[] loadBytes(int id) {
		try {
			RecordStore rs = RecordStore.openRecordStore("data" + id, false);
			byte[] data = rs.getNumRecords() > 0 ? rs.getRecord(1) : null;
			rs.closeRecordStore();
			return data;
		} catch (Exception e) {
			return null;
		}
	}

	/** Keeps the data under the record id in place of what was there (replace, the only use). */
	public static void saveBytes(int id, byte[] data, boolean replace) {
		try {
			RecordStore rs = RecordStore.openRecordStore("data" + id, true);
			if (rs.getNumRecords() > 0)
				rs.setRecord(1, data, 0, data.length);
			else
				rs.addRecord(data, 0, data.length);
			rs.closeRecordStore();
		} catch (Exception e) {
			logError("saveBytes", e);
		}
	}

	public static void logError(String where, Throwable t) {
		System.err.println("Fehler in " + where + ": " + t);
	}

	public static void log(String message) {
		System.out.println(message);
	}

	// ---- Registration --------------------------------------------------------------------------

	/** A registration code the JAD presets for the code entry, or null. */
	public static String presetCode = null;

	/** Leaves the registration for the home screen. */
	public static void finish() {
		showScreen(0, true);
	}

	// ---- Key thread ----------------------------------------------------------------------------

	/** Stops the repeat of a held key. */
	public static void resetInput() {
		pendingKey = -1;
	}

	/**
	 * Hands each key that MainCanvas.keyPressed leaves in pendingKey to the open popup or the
	 * current screen, and repeats it while it is held. A key released before this thread took it
	 * is still handed on once.
	 */
	public void run() {
		while (instance == this) {
			try {
				int key;
				boolean repeat;
				synchronized (this) {
					// A press sets keyHeldCount to 0; when its release came first, it is in lastKey.
					while (pendingKey == -1 && (keyHeldCount > 0 || lastKey == -1))
						wait();
					key = pendingKey != -1 ? pendingKey : lastKey;
					repeat = keyHeldCount > 0;
					keyHeldCount++;
				}
				WidgetScreen target = transition != null ? (WidgetScreen) transition : currentScreen;
				try {
					if (target != null)
						target.dispatchKey(key, repeat);
				} catch (Throwable t) {
					// A key whose handler throws waits for its repeat as any other key.
					logError("keys", t);
				}
				synchronized (this) {
					if (pendingKey == key && keyHeldCount > 0)
						wait(repeat ? 150 : 600);
				}
			} catch (Throwable t) {
				logError("keys", t);
			}
		}
	}
}
