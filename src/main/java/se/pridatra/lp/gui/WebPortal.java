package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.TextBlock;

/**
 * Screen for the user's "web portal" page.
 */
public class WebPortal extends BaseScreen {

	private ServerRequest loader = null;

	private String status = null;
	private String subtitle = null;
	private String login = null;
	private String password = null;

	public WebPortal(MainCanvas canvas) {
		super(canvas, 4, 40);
		scrollable = true;
		mode = 0;
		setTitle("Meine Webseite", "webPortal");
	}

	/**
	 * The screen is a shared instance, so the previous fields are cleared first. Otherwise an old
	 * login or password would be painted while the new request loads.
	 */
	public static void open() {
		WebPortal screen = (WebPortal)Lightpilot.getScreen(40);
		screen.subtitle = null;
		screen.login = null;
		screen.password = null;
		screen.status = "Daten laden...";
		screen.loader = ServerRequest.requestWebPortal(screen);
		Lightpilot.showScreen(40, true);
	}

	public boolean layout() {
		return true;
	}

	/**
	 * Overridden from BaseScreen to handle screen specific commands.
	 */
	public void handleCommand(short cmd) {
		switch(cmd) {
		case 0:
			// The loader is non-null only while the request is pending; onResult and
			// onEvent clear it. Cancel it before closing.
			if (loader != null) {
				loader.cancel();
				loader = null;
			}
			Lightpilot.closeScreen();
			break;
		default:
			super.handleCommand(cmd);
			break;
		}
	}

	/**
	 * Paint the content to fill the given graphics.
	 * @param g the graphics object
	 */
	public void paint(Graphics g) {
		TextBlock block = new TextBlock(WidgetScreen.scrollUnit, contentWidth() - 20);

		int x = 10;
		int y = topMargin + 10;

		// add contents to TextBlock
		block.addText(status);
		if (subtitle != null) {
			block.addSpace(10);
			block.addStyledLine(subtitle, WidgetScreen.fontBase, Colors.palette[4], 0);
			block.addSpace(5);
		}

		x += 10;
		// Values start after the widest label present. For example, label widths 40 and 60 give x
		// = 10 + 10 + 60 = 80.
		x += Math.max((login == null ? 0 : WidgetScreen.scrollUnit.textWidth("Login:")),
				(password == null ? 0 : WidgetScreen.scrollUnit.textWidth("Passwort:")));

		if (login != null && login.length() > 0) {
			block.addLine("Login:", WidgetScreen.scrollUnit, 10, false);
			block.addLine(login, WidgetScreen.scrollUnit, x, true);
		}
		if (password != null && password.length() > 0) {
			block.addLine("Passwort:", WidgetScreen.scrollUnit, 10, false);
			block.addLine(password, WidgetScreen.scrollUnit, x, true);
		}

		// draw the TextBlock
		g.setColor(Colors.palette[3]);
		// Height is the top offset, plus the drawn block, plus a 10 px bottom margin.
		contentHeight = y + block.paint(g, 10, y - scrollOffset) + 10;

		super.paint(g);
	}

	public void onEvent(int requestType, int status, Object data) {
		loader = null;
		Lightpilot.closeScreen();
		super.onEvent(requestType, status, data);
	}

	public void onResult(int requestType, Object data) {
		// Response slots 3 to 6 hold the status, subtitle, login and password.
		Object[] arr = (Object[])data;

		status = (String)arr[3];
		subtitle = (String)arr[4];
		login = (String)arr[5];
		password = (String)arr[6];

		loader = null;
		refreshDisplay(false);
	}

}
