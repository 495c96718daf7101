package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;

/**
 * A full-screen page of the program, kept in Lightpilot's screen table under its id. Below the
 * 26 px top bar it shows its title band, then its widgets; the soft keys sit in the bottom bar, or
 * on the right edge when the display is wider than high.
 */
public abstract class BaseScreen extends WidgetScreen {

	/** Height of the top bar that MainCanvas paints. */
	public static final int BAR_HEIGHT = 26;

	public int screenId;
	/** Second header line, or null. */
	public String subtitle = null;
	/** Help and picture id given with the title. */
	public String helpId = null;
	/** When set, paintBackground leaves the background alone. */
	public boolean noBackground = false;
	/** Layout flags the guidance screen sets. */
	public boolean showLeftMenuButton = true, showHeader = true;
	public int titlePosition = 0, zoomLevel = 0;

	protected BaseScreen(MainCanvas canvas, int widgetCapacity, int screenId) {
		super(widgetCapacity);
		this.screenId = screenId;
		topMargin = BAR_HEIGHT;
		mode = 1;
	}

	/** Lays out the widgets for the current size. */
	public boolean layout() {
		return true;
	}

	/** Called each time the screen is shown. */
	public void onShow() {
	}

	/** The screen's own menu entries, added before the common ones. */
	public Vector getMenuItems() {
		return null;
	}

	Vector collectMenuItems() {
		Vector items = super.collectMenuItems();
		Vector own = getMenuItems();
		if (own != null) {
			for (int i = 0; i < own.size(); i++)
				items.addElement(own.elementAt(i));
		}
		return items;
	}

	public void handleCommand(short command) {
		switch (command) {
		case 0:
			if (!isModal())
				Lightpilot.closeScreen();
			break;
		// The find menu (MenuCommand.createFindMenu, FindMenuScreen) sends these to the screen
		// that offers it.
		case 18:
			FindMenuScreen.openFindMenu(screenId);
			break;
		case 20:
		case 158:
			RouteSearchScreen.openSearch(0, null, null, "In der N\u00e4he finden");
			break;
		case 136:
			RouteSearchScreen.openSearch(1, null, null, "Entlang der Strecke");
			break;
		case 152:
			RouteSearchScreen.openSearch(0, Lightpilot.navigator.getRoute().getDestination(), null, "Beim Ziel");
			break;
		case 51:
		case 52:
			DirectorySearchScreen.setSearchType(command - 51);
			break;
		case 49:
			Lightpilot.showScreen(1, true);
			break;
		case 139:
			Lightpilot.showScreen(36, true);
			break;
		case 48:
			Lightpilot.showScreen(34, true);
			break;
		case 50:
			Lightpilot.showScreen(2, true);
			break;
		}
	}

	/** Sets the size; the soft keys go to the right edge when wider than high. */
	public void setSize(int w, int h) {
		if (w == width && h == height)
			return;
		// A scroll made while the screen had no size yet (focus given in its constructor) is void.
		if (height == 0)
			scrollOffset = 0;
		width = w;
		height = h;
		// Without the header the top bar is left out and the screen starts at the top.
		if (!showHeader)
			topMargin = 0;
		int bar = fontTiny.lineHeight + 10;
		landscapeMode = w > h ? 1 : 0;
		bottomBarHeight = landscapeMode > 0 ? 0 : bar;
		rightMargin = landscapeMode > 0 ? bar : 0;
		layout();
	}

	public void setTitle(String title, String helpId) {
		setTitle(title, null, helpId);
	}

	public void setTitle(String title, String subtitle, String helpId) {
		this.title = title;
		this.subtitle = subtitle;
		this.helpId = helpId;
		topMargin = BAR_HEIGHT + (title == null ? 0 : fontBold.lineHeight + 4)
				+ (subtitle == null ? 0 : fontSmall.lineHeight);
	}

	public void paintBackground(Graphics g) {
		if (!noBackground) {
			g.setColor(Colors.palette[2]);
			g.fillRect(0, 0, width, height);
		}
	}

	/** Paints the title and subtitle in the band between the top bar and topMargin. */
	public void paintLabels(Graphics g, int background, int foreground) {
		g.setColor(background);
		g.fillRect(0, BAR_HEIGHT, contentWidth(), topMargin - BAR_HEIGHT);
		g.setColor(foreground);
		int y = BAR_HEIGHT + 2;
		if (title != null) {
			fontBold.drawText(g, title, 5, y);
			y += fontBold.lineHeight;
		}
		if (subtitle != null)
			fontSmall.drawText(g, subtitle, 5, y);
	}

	/** Scrolls only when the content is taller than the room above the bottom bar. */
	public void updateScrollbar() {
		scrollable = contentHeight > height - bottomBarHeight;
	}

	/** Focuses the first focusable widget after a relayout and repaints the screen. */
	public void updateFocus(boolean keepFocus) {
		if (!keepFocus || focusedWidget() == null)
			focusFirstSelectable();
		refreshDisplay(false);
	}

	/** The help context of a screen, or -1 when it has none. */
	public static int getContextId(int screenId) {
		BaseScreen screen = screenId < 0 ? null : Lightpilot.getScreen(screenId);
		return screen != null && screen.helpId != null ? screenId : -1;
	}
}
