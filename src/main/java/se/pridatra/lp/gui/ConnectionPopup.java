/*
 * Shows a popup with a message and a progress bar for a running server request, and lets the user
 * cancel it. updateLayout sizes the popup and fixes the bar position. setProgress records progress
 * and repaints at most every 200 ms, and paintExtras draws either the bar or a waiting text. Keys
 * and the cancel soft key go through handleKey and handleCommand, which cancel the request or pass
 * the owner's command back to it. Command 114 reschedules itself every second to advance the
 * progress while this popup is the current transition.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.TextBlock;

/**
 * Popup that displays current status of a remote connection.<br>
 * Handles busy state.
 */
public class ConnectionPopup extends TitledScreen
{

	// State
	private String  message     = null;
	private TextBlock messageView = null;
	/**
	 * Progress -1 means no progress is known, so paintExtras shows waitText instead of the bar.
	 * progressMax is a divisor in paintExtras and must not be zero while progress is 0 or more.
	 */
	private int     progress    = -1, progressMax = 1;
	private long    lastUpdateTime    = 0;

	// Options
	private ServerRequest connection = null;
	private boolean cancellable = false;
	private short  commandId  = -1;
	private WidgetScreen owner = null;
	private boolean extraHeight = false;

	// Cache
	private int barHeight = 0;
	private int barTop    = 0;

	/** Text shown instead of the progress bar while no progress is known */
	private static String waitText = "Verbinden...";


	public ConnectionPopup(String message, ServerRequest conn, boolean cancel, short ownerCommandId, WidgetScreen owner)
	{
		super(1, "");
		this.message     = message;
		this.connection  = conn;
		this.cancellable = cancel;
		this.commandId   = ownerCommandId;
		this.owner       = owner;
		titleIcon        = "popupInfo";
		framed = false;
		// Command 7 is the cancel command handled in handleCommand; without cancel, both soft keys
		// stay empty.
		if (cancel) setSoftKeys("Abbrechen", (short) 7, null, (short) -1);
		else setSoftKeys(null, (short) -1, null, (short) -1);
		updateLayout();
	}


	public boolean updateLayout()
	{
		width = TitledScreen.getContentWidth();
		barHeight = WidgetScreen.scrollUnit.lineHeight;
		messageView = new TextBlock(message + "...", WidgetScreen.scrollUnit, width - 20);
		height = titleHeight + 10 + messageView.getHeight() + 10 + barHeight + 10;
		// barTop is taken before the extra height is added, so the bar keeps its place and the
		// extra space goes below it. Example: titleHeight 20, message 30, bar 12 gives height 92
		// and barTop 70.
		barTop = height - barHeight - 10;
		if (extraHeight) height += WidgetScreen.indexHint + 5;
		layoutButtons();
		return true;
	}


	public boolean setProgress(int p, int maxp)
	{
		progress = p;
		progressMax = maxp;
		
		long now = System.currentTimeMillis();
		int interval = 200;
		
		// The connection is notified on every call, even when the repaint below is skipped.
		if (connection != null) connection.notifyProgress();
		
		// The return value tells the caller whether a repaint happened. Calls within 200 ms of the
		// last repaint only store the values.
		if (now - lastUpdateTime > interval)
		{
			refreshDisplay(true);
			lastUpdateTime = now;
			return true;
		}
		return false;
	}

	public void paintExtras(Graphics graphics)
	{
		graphics.setColor(Colors.palette[7]);
		messageView.centered = true;
		messageView.paint(graphics, originX + 5, originY + titleHeight + 10);
		if (progress >= 0)
		{
			// Draw bar
			int y1 = originY + barTop, y2 = y1 + barHeight;
			int x1 = originX + 10, x2 = x1 + width - 20;
			// Fill width scales the inner width (bar width minus 2) by progress/progressMax.
			// Example: a 100 px bar at 50 of 100 gives 98 * 50 / 100 = 49 px.
			int progPx = (x2 - x1 - 2) * progress / progressMax;
			
			graphics.setColor(Colors.palette[195]);
			graphics.drawLine(x1, y1, x2, y1);
			graphics.drawLine(x1, y1, x1, y2);

			graphics.setColor(Colors.palette[196]);
			graphics.drawLine(x2, y1 + 1, x2, y2);
			graphics.drawLine(x1 + 1, y2, x2, y2);

			graphics.setColor(Colors.palette[197]);
			graphics.fillRect(x1 + 1, y1 + 1, x2 - x1 - 1, y2 - y1 - 1);

			if (progPx > 0)
			{
				x2 = x1 + progPx;
				graphics.setColor(Colors.palette[196]);
				graphics.drawLine(x1 + 1, y2 - 1, x1 + 1, y1 + 1);
				graphics.drawLine(x1 + 1, y1 + 1, x2 + 1, y1 + 1);
				graphics.setColor(Colors.palette[195]);
				graphics.drawLine(x2 + 1, y1 + 1, x2 + 1, y2 - 1);
				graphics.drawLine(x2, y2 - 1, x1 + 2, y2 - 1);
				graphics.setColor(Colors.palette[198]);
				graphics.fillRect(x1 + 2, y1 + 2, progPx - 1, y2 - y1 - 3);
			}
		}
		else
		{
			WidgetScreen.scrollUnit.drawTextBaseline(graphics, waitText, originX + width / 2, originY + barTop + 1);
		}
	}


	public boolean handleKey(int keyCode, boolean repeat)
	{
		// Both digit-key branches act only while the connection's state is 7. The second one also
		// sends command 601 to the guidance screen after cancelling.
		if (keyCode == 48 && connection != null && connection.state == 7) connection.cancel();
		else if (keyCode == 53 && connection != null && connection.state == 7)
		{
			connection.cancel();
			((GuidancePanel) Lightpilot.getScreen(4)).handleCommand((short) 601);
		}
		else if ((keyCode == 268435204 || keyCode == 268435205) && connection != null && cancellable) handleCommand((short) 7);
		else return super.handleKey(keyCode, repeat); // default behaviour
		// False is returned only when this popup handled the key itself.
		return false;
	}

	public void handleCommand(short command)
	{
		switch (command)
		{
			case 7:
				// Without a connection, cancelling forwards the command id given by the owner back
				// to the owner.
				if (connection != null) connection.cancel();
				else if (owner != null) owner.handleCommand(commandId);
				break;

			case 114:
				if (Lightpilot.transition == this)
				{
					Lightpilot.timer.schedule(1000L, (short) 114, this);
					// Progress goes up by 10, stops at 100, and after 100 wraps to 10. Examples:
					// 95 gives 100, 100 gives 10, -1 gives 9.
					this.setProgress(progress < 100 ? Math.min(progress + 10, 100) : 10, 100);
				}
				break;
		}
	}


}
