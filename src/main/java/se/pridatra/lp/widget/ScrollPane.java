/*
 * Shows a TextBlock inside a fixed-height area and scrolls it by one scrollUnit line height per UP
 * or DOWN key. scrollOffset stays between 0 and contentHeight minus height. A scroll bar is drawn
 * only when the content is taller than the area and the parent is full-screen. The pane takes
 * focus only when the content overflows.
 */
package se.pridatra.lp.widget;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.gui.TitledScreen;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.util.TextBlock;

public class ScrollPane extends Widget {

	private TextBlock content = null;
	public int contentHeight = 0;
	public int scrollOffset = 0;
	private int step = 0;
	
	public ScrollPane(WidgetScreen parent) {
		super(parent);
		
		step = WidgetScreen.scrollUnit.lineHeight;
	}

	public void setContent(TextBlock g, boolean fromTop) {
		content = g;
		// The extra 20 px leaves room for the 10 px inset used when painting.
		contentHeight = g.getHeight() + 20;
		// Keeps the old offset but pulls it into range: with contentHeight 300, height 200 and old
		// offset 150, the result is 100.
		scrollOffset = fromTop ? 0 : Math.max(0, Math.min(scrollOffset, contentHeight - height));
	}
	
	public void paint(Graphics g, int x, int y) {
		if (content == null) {
			return;
		}
		if (contentHeight > height && parent.isFullScreen()) {
			int sth = height - 1;
			// The thumb size and position are proportional to the content: sth 199 and
			// contentHeight 400 give a thumb of 99 px, and an offset of 100 puts it at 49.
			int shh = sth * sth / contentHeight;
			int shy = sth * scrollOffset / contentHeight;
			int sx = x + width - WidgetScreen.scrollBarWidth - 1;
			if (parent instanceof TitledScreen) {
				GraphicsUtil.drawScrollBar(g, y, sth, sx, shy, shh, 17, 18, 19);
			}
			else {
				GraphicsUtil.drawScrollBar(g, y, sth, sx, shy, shh, 73, 74, 75);
			}
		}

		g.setColor(Colors.palette[parent instanceof TitledScreen ? 7 : 3]);
		g.setClip(x, y, width, height);
		content.paint(g, x + 10, y + 10, scrollOffset, height);
		
		Displayable disp = Lightpilot.getCanvas();
		g.setClip(0, 0, disp.getWidth(), disp.getHeight());
	}

	public boolean isFocusable() {
		return active && contentHeight > height;
	}
	
	/**
	 * Implement this method to handle key events before the default handling
	 * occurs.
	 * 
	 * @param keyCode
	 *            The key or game action code.
	 * @param repeat
	 *            True if the key press indicates that the key is held down.
	 * @return True if the widget handled the event.
	 */
	public boolean handleKey(int keyCode, boolean repeat) {
		switch (keyCode) {
		case Canvas.UP:
			if (content != null && contentHeight > height && scrollOffset > 0) {
				scrollOffset = Math.max(0, scrollOffset - step);
				// Less than half a step from the top snaps to 0, so a tiny leftover scroll is
				// never needed.
				if (scrollOffset < step/2) {
					scrollOffset = 0;
				}
				parent.refreshDisplay(parent instanceof TitledScreen);
				return true;
			}
			break;
		case Canvas.DOWN:
			int maxScrollY = contentHeight - height;
			if (content != null && contentHeight > height && scrollOffset < maxScrollY) {
				scrollOffset = Math.min(scrollOffset + step, maxScrollY);
				// Likewise, anything less than half a step from the end snaps to maxScrollY.
				if (maxScrollY - scrollOffset < step/2) {
					scrollOffset = maxScrollY;
				}
				parent.refreshDisplay(parent instanceof TitledScreen);
				return true;
			}
			break;
		}

		return false;
	}

	public void setScrollOffset(int scrollOffset) {
		int max = Math.max(0, contentHeight - height);
		this.scrollOffset = scrollOffset > max ? max : scrollOffset;
	}
	
	public void releaseContent() {
		if (content != null) {
			content.release();
		}
		// With content null, paint returns at once and neither scroll key moves the pane.
		content = null;
	}
}
