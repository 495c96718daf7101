/*
 * A popup menu built from MenuCommand entries and "sep" markers, sized from its entries and kept
 * within the current screen. The constructor stacks entries and records separator positions ended
 * by -1. paint works out the origin from the anchors on every repaint and draws any open submenu
 * on top. Keys go to the submenu first while one is open. Chosen commands close the popup, except
 * 124, and are handled here or passed to the supplied handler.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.CommandHandler;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.MenuEntry;

public class PopupMenu extends TitledScreen
{
	private CommandHandler handler = null;

	/**
	 * Separator y positions ended by -1; with three slots, two separators plus the terminator fit.
	 */
	private int[] separatorRows = new int[3];

	/**
	 * -1 places the menu just above the bottom bar; otherwise it is centred on this y within fixed
	 * limits.
	 */
	private int anchorY = -1;

	/**
	 * -1 puts the menu at the left edge; otherwise this is its left edge, kept inside the content
	 * width.
	 */
	private int anchorX = -1;

	/**
	 * While set, the submenu is drawn over this menu and receives keys first.
	 */
	private PopupMenu subMenu = null;

	public PopupMenu(CommandHandler ch, Vector items, int anchorX,
			int anchorY, boolean infoMode)
	{
		super(items.size(), null);
		if (anchorX == -1)
			this.parentScreen = Lightpilot.transition;
		this.handler = ch;
		this.anchorX = anchorX;
		this.anchorY = anchorY;
		mode = 2;
		backgroundColor = Colors.palette[221];
		drawBackground = false;

		WidgetScreen screen = Lightpilot.currentScreen;

		// Width starts at the smaller of half the free height and a third of the content width,
		// grows to the widest command, then adds the longest text plus 2. Example: 240 free height
		// and content width 240 give 80; a widest command of 100 gives 100; text 60 gives 162.
		width = Math.min((screen.height - BaseScreen.BAR_HEIGHT - screen.bottomBarHeight)
				/ 2, screen.contentWidth() / 3);

		int maxTextW = 0;
		for (int i = 0; i < items.size(); i++)
		{
			Object o = items.elementAt(i);
			if (o instanceof MenuCommand)
			{
				MenuCommand cmd = (MenuCommand) o;
				width = Math.max(width, MenuEntry.measureCommandWidth(cmd));
				maxTextW = Math.max(maxTextW, MenuEntry.measureCommandText(cmd));
			}
		}
		width += maxTextW + 2;

		int sepIdx = 0;
		for (int i = 0; i < items.size(); i++)
		{
			Object o = items.elementAt(i);
			if (o instanceof MenuCommand)
			{
				MenuCommand cmd = (MenuCommand) o;
				addItem(cmd);
			} else if (o.equals("sep"))
			{
				// A separator line sits 2 pixels below the current bottom, and the height grows by
				// 5.
				int top = height;
				int hgt = 1;
				top += 1;
				separatorRows[sepIdx++] = top + hgt;
				growHeight(hgt * 2 + 3);
			}
		}
		separatorRows[sepIdx] = -1;
		growHeight(2);

		// scroll when the menu is taller than the screen
		int maxH = Lightpilot.getCanvas().getHeight()
				- 2 - BaseScreen.BAR_HEIGHT - screen.bottomBarHeight;
		if (height > maxH)
		{
			// The full height is kept as contentHeight so the entries scroll, and the width makes
			// room for the scroll bar.
			contentHeight = height;
			height = maxH;
			scrollable = true;
			width += WidgetScreen.scrollBarWidth + 1;
		}
		// A menu wider than the content shifts its entries left by the excess and is clamped to
		// the content width.
		int d = width - screen.contentWidth();
		if (d > 0)
		{
			for (int i = 0; i < widgetCount(); i++)
			{
				((MenuEntry) widgetAt(i)).x -= d;
			}
			width = screen.contentWidth();
		}
		// On screens with a right margin the top-level menu is aligned to the right.
		if (anchorX == -1 && screen.rightMargin > 0)
			this.anchorX = screen.contentWidth() - width - 1;
		setSoftKeys("Schliessen", (short) 0, "Wählen", (short) 124);
	}

	private void addItem(MenuCommand cmd)
	{
		final int x = 0;
		// Width minus 2 leaves room for the border, and each entry starts at the current bottom so
		// the next one follows.
		final int w = width - 2 - x;
		final int hgt = MenuEntry.getItemHeight();

		MenuEntry entry = new MenuEntry(this, cmd.action, cmd.getLabel(),
				cmd.menuLabel, cmd.commandId, cmd.enabled,
				cmd.subCommands, cmd.depth, Colors.emptyText);
		entry.setBounds(x, height, w, hgt);
		addWidget(entry);
		growHeight(hgt);
	}

	public void paint(Graphics g)
	{	
		WidgetScreen screen = Lightpilot.currentScreen;
		// Example: anchorY 100 and height 80 give originY 60, which is then held between 31 and
		// the bottom limit.
		originX = anchorX == -1 ? 0 : Math.min(anchorX, screen
				.contentWidth()
				- width - 1);
		originY = screen.height - height - screen.bottomBarHeight;

		if (anchorY != -1)
		{
			int maxY = screen.height - screen.bottomBarHeight - height - 5;
			int minY = 25 + 6;
			originY = anchorY - height / 2;
			if (originY > maxY)
				originY = maxY;
			else if (originY < minY)
				originY = minY;
		}

		// background and border
		g.setColor(Colors.palette[221]);
		g.fillRect(originX, originY, width, height);

		g.setColor(Colors.palette[227]);
		// Anchored menus get a full box; the bottom-aligned menu only gets top and right edges.
		if (anchorX != -1)
		{
			g.drawRect(originX - 1, originY, width + 1, (height));
		} else
		{
			int right = originX + width;
			g.drawLine(originX, originY, right, originY);
			g.drawLine(right, originY, right, originY + height - 1);
		}

		super.paint(g);

		if (subMenu != null)
		{
			subMenu.originX = originX + 10;
			subMenu.paint(g);
		}
	}

	public void paintExtras(Graphics g)
	{
		// Relies on the -1 terminator; lines below the visible bottom are skipped, and lines are
		// shortened while a scroll bar shows.
		for (int i = 0; separatorRows[i] != -1; i++)
		{
			int y = separatorRows[i] + originY - scrollOffset;
			if (y < originY + height)
			{
				g.setColor(Colors.palette[228]);
				g
						.drawLine(originX + 6, y,
								originX + width - 6
										- (scrollable ? 2 + WidgetScreen.scrollBarWidth : 0),
								y);
			}
		}
	}

	public void openSubMenu(Vector v, String title, MenuEntry parent)
	{
		// The submenu's left edge is 10 pixels inside this menu's right edge, centred on the
		// parent entry's middle after scrolling.
		subMenu = new PopupMenu(handler, v, originX + width - 10, originY
				+ (parent.y - scrollOffset + parent.height / 2), false);

		refreshDisplay(true);
	}

	public boolean dispatchKey(int key, boolean longPress)
	{
		// With no submenu, key 2 closes the whole popup.
		if (subMenu == null && key == 2)
		{
			Lightpilot.closePopup();
			return true;
		}
		else if (subMenu != null)
		{
			switch (key)
			{
			// These keys close the submenu on a short press and are reported as not consumed.
			case 2:
			case 268435204:
			case 268435205:
				if (!longPress)
				{
					subMenu = null;
					refreshDisplay(false);
				}
				return false;
			case 8:
			case 268435203:
				// Select keys run the submenu's focused action through this menu's command
				// handling.
				handleCommand(((MenuEntry) subMenu.focusedWidget()).action);
				return false;
			default:
				return subMenu.dispatchKey(key, longPress);
			}
		}
		// Key 5 opens a submenu by sending select, but only when the focused entry has sub-items.
		if (key == 5)
		{
			if (((MenuEntry) focusedWidget()).subItems != null)
				return super.dispatchKey(8, longPress);
			return false;
		} else if (key == 2)
			return false;
		return super.dispatchKey(key, longPress);
	}

	public boolean handleKey(int key, boolean longPress)
	{
		if (key == 268435203 && !longPress)
		{
			dispatchKey(8, false);
			return false;
		}
		// A key whose character matches an entry's right text focuses and activates that entry,
		// acting as a shortcut.
		char c = (char) GraphicsUtil.getKeyChar(key);
		String val = "" + c;
		for (int i = 0; i < widgetCount(); i++)
		{
			MenuEntry item = (MenuEntry) widgetAt(i);
			if (val.equals(item.rightText))
			{
				focusWidget(item);
				item.handleKey(8, false);
			}
		}
		return super.handleKey(key, longPress);
	}

	public boolean isFullScreen()
	{
		return subMenu == null;
	}

	public void openExtrasMenu()
	{
		// Activates the entry with action 147 and, if that opens a submenu, focuses its entry
		// whose right text is "0".
		for (int i = 0; i < widgetCount(); i++)
		{
			MenuEntry item = (MenuEntry) widgetAt(i);
			if (item.action == 147)
			{
				focusWidget(item);
				item.handleKey(8, false);
				if (subMenu != null)
				{
					for (int j = 0; j < subMenu.widgetCount(); j++)
					{
						if ("0"
								.equals(((MenuEntry) subMenu.widgetAt(j)).rightText))
						{
							subMenu.setFocus(j);
							return;
						}
					}
				}
				break;
			}
		}
		return;
	}

	public void handleCommand(short action)
	{
		if (action == 69)
		{
			refreshDisplay(true);
			return;
		}
		// Every action except 69 and 124 first closes this menu, returning to the parent screen
		// when one is set.
		if (action != 124)
		{
			if (this.parentScreen != null)
				Lightpilot.showPopup(this.parentScreen, false);
			else
				Lightpilot.closePopup();
		}

		// Actions 200 to 229 all go to screen 19.
		if (action >= 200 && action < 230)
		{
			Lightpilot.getScreen(19).handleCommand(action);

			return;
		}
		switch (action)
		{
		case 124:
			// 124 activates the focused entry the same way as the select key.
			dispatchKey(8, false);
			break;
		case 0:
			break;
		case 37:
			Lightpilot.getScreen(0)
					.handleCommand((short) 37);
			break;
		case 30:
			Lightpilot.showScreen(5, false);
			break;
		case 93:
			Lightpilot.showTextInput((InputScreen) Lightpilot.getScreen(0),
					(short) 24, "Telefonnr. Eingeben", ChoiceField.MODE_MANY,
					20, "Anrufen", null, "");
			break;
		case 108:
			WebPortal.open();
			break;
		case 106:
			Lightpilot.showMessage("Fahrtbericht unterbrechen", "Der Fahrtbericht wurde angehalten", null);
			se.pridatra.lp.gps.GpsControl.pauseTrip();
			break;
		case 107:
			Lightpilot.showMessage("Fahrtbericht fortsetzen", "Der Fahrtbericht wird wieder aufgenommen.", null);
			se.pridatra.lp.gps.GpsControl.resumeTrip();
			break;
		case 153:
			TripReportScreen.setTripState(false, true);
			break;
		case 86:
			Lightpilot.showMessage("Fahrtbericht starten", "Neuer Fahrtbericht gestarted.", null);
			se.pridatra.lp.gps.GpsControl.startTrip(false);
			break;
		case 97:
			Lightpilot.gps.receiver.setMode(1);
			break;
		case 98:
			Lightpilot.gps.receiver.setMode(2);
			break;
		case 87:
			TripReportScreen.setTripState(false, true);
			Lightpilot.getScreen(21).handleCommand(
					(short) 87);
			break;
		case 31:
			SettingsMenu.openSettingsItem(Lightpilot.getCurrentScreenId());
			break;
		case 36:
			Lightpilot.exit();
			break;
		case 65:
		{
			// The help address is built from the app property, a language, a version number and
			// the encoded device model, plus the context id when known.
			StringBuffer buf = new StringBuffer();
			int pos = BaseScreen.getContextId(Lightpilot.getCurrentScreenId());
			buf.append(Lightpilot.instance.getAppProperty("Help-URL"));
			buf.append("?lang=");
			buf.append("de");
			buf.append("&version=");
			buf.append(41);
			buf.append("_");
			buf.append(GraphicsUtil.urlEncode(Lightpilot.deviceModel));
			if (pos != -1)
				buf.append("&con=" + pos);
			GraphicsUtil.openUrl(buf.toString());
			break;
		}
		case 125:
			Lightpilot.showScreen(30, true);
			break;
		case 126:
			Lightpilot.showScreen(31, true);
			break;
		case 128:
			Lightpilot.showScreen(32, true);
			break;
		case 154:
			WebPortal.open();
			break;
			
		default:
			// Any action not handled here goes to the handler given at construction.
			handler.handleCommand(action);
		}
	}

}
