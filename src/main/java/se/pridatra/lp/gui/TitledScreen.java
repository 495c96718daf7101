/*
 * Abstract base for framed popup screens with an optional title bar. The constructor sizes the
 * screen from the content width, computed from Lightpilot.currentScreen, and from the static
 * titleHeight. Subclasses then grow the height as they add rows or text. addTextBlock and
 * addTextPanel place text in one lazily created ScrollPane below the title and re-anchor the
 * buttons to the new bottom edge. paint draws the background, gradient title, border, icon,
 * subclass extras and widgets, then restores a full-canvas clip. positionWithAnimation slides the
 * screen in from the bottom in portrait or from the right in landscape.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ScrollPane;
import se.pridatra.lp.widget.TextButton;

/**
 * An abstract base class for all GUI stuff that should be using standard
 * (somewhat nicer) title decorations around the panels.
 */
public abstract class TitledScreen extends WidgetScreen
{

   /**
    * Stays 0 until resetTitleHeight sets 30; the constructor and layout read it, so screens built
    * earlier get no title offset.
    */
   protected static int titleHeight = 0;
   private TextButton leftButton = null;
   private TextButton rightButton = null;
   private TextButton extraButton = null;
   private int bottomInset = 0;
   private int pad = 0;
   protected ScrollPane contentPanel = null;

   /**
    * When false, paint skips the background fill.
    */
   protected boolean drawBackground = true;
   /** Cleared by the popups that show a status rather than a dialog (ConnectionPopup). */
   protected boolean framed = true;
   /**
    * Background fill color; ListMenu replaces it with its own palette entry.
    */
   protected int backgroundColor = Colors.palette[6];


   /**
    * Screen to return to; ListMenu reopens it on command 0.
    */
   public TitledScreen parentScreen = null;

   public static void resetTitleHeight()
   {
      titleHeight = 30;
   }


   public static int getContentWidth()
   {
      // Example: a content width of 240 gives 230 in portrait (landscapeMode 0) and 235 in
      // landscape.
      int x = Lightpilot.currentScreen.contentWidth() - 5;
      if (Lightpilot.currentScreen.landscapeMode == 0)
         x -= 5;
      return x;
   }

   public static int getContentHeight()
   {
      int h = Lightpilot.getCanvas().getHeight();

      // Subtracts 4 px, the larger of the device top inset and the top margin (capped at
      // BAR_HEIGHT), and the bottom bar height; landscape loses 4 px more.
      h -= 4 + Math.max(GraphicsUtil.getTopInset(), Math.min(Lightpilot.currentScreen.topMargin, BaseScreen.BAR_HEIGHT)) + Lightpilot.currentScreen.bottomBarHeight;
      if (Lightpilot.currentScreen.landscapeMode > 0)
         h -= 4;
      return h;
   }


   /**
    * Compared by reference with Colors.emptyText, so only that exact object means "no icon".
    */
   public String titleIcon = Colors.emptyText;
   public boolean highlighted = false;


   public TitledScreen(int screenControl_p, String title)
   {
      // One widget slot more than the caller asks for.
      super(screenControl_p + 1);

      this.title = title;

      setWrapAround(true);

      width = getContentWidth();

      // An untitled screen starts 3 px tall; a titled one starts at titleHeight + 10, with
      // topMargin keeping content below the bar.
      if (title == null)
         height = 3;
      else {
         height = titleHeight + 10;
         topMargin = titleHeight;
      }
   }

   public void scheduleUpdate(long when_p)
   {
      // Cancelling first keeps at most one pending 901 timer for this screen, so a repeated call
      // moves it rather than adding another.
      Lightpilot.timer.cancel(this, (short)901);
      Lightpilot.timer.schedule(when_p, (short)901, this);
   }


   public void setPosition(int x_p, int y_p)
   {
      originX = x_p;
      originY = y_p;
   }

   /**
    * Height only grows; subclasses use the current height as the y of the next row.
    */
   public void growHeight(int extra_p)
   {
      height += extra_p;
   }


   /**
    * Buttons are anchored to the current height, so this must run after the height is final;
    * addTextPanel calls it last.
    */
   protected void layoutButtons()
   {
      if (leftButton != null) {
         if (rightButton != null) {
            if (extraButton != null) {
               int w = width - 10;
               // The extra button sits one button row plus margin above the bottom pair: y =
               // height - 2 * (5 + indexHint).
               extraButton.setBounds(5, height - 2 * (5 + indexHint), w, indexHint);
            }

            // Three 5-px margins are removed, and the rest is split between the two buttons, with
            // an odd pixel going right: width 230 gives w1 107 and w2 108.
            int w1 = (width - 15)/2;
            int w2 = width - w1 - 15;
            leftButton.setBounds(5, height - indexHint - 5, w1, indexHint);
            rightButton.setBounds(width - 5 - w2, height - indexHint - 5, w2, indexHint);
            // Lets left and right keys move focus between the pair.
            leftButton.rightKeyEnabled = true;
            rightButton.leftKeyEnabled = true;
         } else {
            // Single button
            if (extraButton != null)
               extraButton.setBounds(5, height - 2 * (5 + indexHint), width - 10, indexHint);

            leftButton.setBounds(5, height - indexHint - 5, width - 10, indexHint);
         }
      } else {
         if (extraButton != null)
            leftButton.setBounds(5, height - indexHint - 5, width - 10, indexHint);
      }
   }

   public final int getTextWidth()
   {
      return width - 20;
   }

   public void addTextBlock(String text_p, int bottomPad_p)
   {
      while (true) {
         // Replaces each two-character backslash-n sequence with a real newline, repeating until
         // none remains.
         int ix = text_p.indexOf("\\n");
         if (ix == -1)
            break;
         text_p = text_p.substring(0, ix) + '\n' + text_p.substring(ix + 2);
      }

      TextBlock tb = new TextBlock(text_p, WidgetScreen.scrollUnit, getTextWidth());
      addTextPanel(tb, bottomPad_p);
   }


   public void addTextPanel(TextBlock tb_p, int bottomPad_p)
   {
      // Only one panel exists; later calls replace its content instead of adding a panel.
      if (contentPanel == null) {
         contentPanel = new ScrollPane(this);
         addWidget(contentPanel);
      }

      contentPanel.width = width;
      contentPanel.y = 2 + titleHeight;
      // Space left below the title after the caller's padding, bottomInset and a 5-px margin.
      int availableHeight = getContentHeight() - titleHeight - bottomPad_p - bottomInset - 5;
      int minHeight = 3 * WidgetScreen.scrollUnit.lineHeight;

      contentPanel.setContent(tb_p, false);

      // A panel with more text than the available height is clamped and scrolls.
      contentPanel.height = Math.min(availableHeight, contentPanel.contentHeight);

      // Example: minHeight 45 and panel 30 give delta 15; the bottom padding grows by 15 and the
      // panel moves down 7, centering short text in a three-line area.
      if (contentPanel.height < minHeight) {
         int delta = minHeight - contentPanel.height;
         bottomPad_p += delta;
         contentPanel.y += delta / 2;
      }

      // The screen never shrinks here, even if the new text is shorter.
      height = Math.max(contentPanel.height + bottomPad_p + titleHeight + 5 + bottomInset, height);
      layoutButtons();
   }


   public void paint(Graphics g_p)
   {
      // The fill starts below the title, because the gradient covers the title area.
      if (drawBackground) {
         int top = (title == null) ? 0 : titleHeight;
         g_p.setColor(backgroundColor);
         g_p.fillRect(originX + 1, originY + top, width - 1, height - top);
      }

      if (title != null) {
         // Palette indices for the title bar; ListMenu swaps in its own set below.
         int backgroundStart = 12;
         int backgroundEnd = 13;
         int textColor = 15;
         int underline = 14;
         int border = 16;


         if (this instanceof ListMenu) {
            backgroundStart = 46;
            backgroundEnd = 47;
            textColor = 49;
            underline = 48;
            border = 50;
         }

         // With an icon, 53 px are kept free on the right for it instead of 20.
         int actualWidth = width - ((titleIcon != Colors.emptyText) ? 53 : 20);

         // The two branches differ only in the frame: landscape draws a bottom edge, while
         // portrait draws a right edge instead.
         if (Lightpilot.currentScreen.landscapeMode > 0) {
            GraphicsUtil.fillGradient(g_p, originX + 1, originY + 1, width - 2, titleHeight - 1,
                              backgroundStart, backgroundEnd);

            g_p.setColor(Colors.palette[textColor]);

            String normalTitle = fontBase.ellipsize(title, actualWidth);
            // The title is ellipsized to leave room for the icon and is centered vertically in the
            // bar, 2 px down.
            fontBase.drawText(g_p, normalTitle,
                              originX + 10,
                              originY + 2 + ((titleHeight - fontBase.lineHeight) / 2));

            g_p.setColor(Colors.palette[border]);
            g_p.drawLine(originX + 2, originY, originX + width - 1, originY);
            // Single pixels round the top-left corner.
            g_p.drawLine(originX + 1, originY + 1, originX + 1, originY + 1);

            g_p.drawLine(originX, originY + 2, originX, originY + height - 2);

            g_p.drawLine(originX + 2, originY + height, originX + width - 1, originY + height);
            g_p.drawLine(originX + 1, originY + height - 1, originX + 1, originY + height - 1);
         } else {

            GraphicsUtil.fillGradient(g_p, originX + 1, originY + 1, width - 2, titleHeight - 1,
                              backgroundStart, backgroundEnd);

            g_p.setColor(Colors.palette[textColor]);
            String normalTitle = fontBase.ellipsize(title, actualWidth);

            fontBase.drawText(g_p, normalTitle, originX + 10,
                              originY + 2 + ((titleHeight - fontBase.lineHeight) / 2));

            g_p.setColor(Colors.palette[border]);
            g_p.drawLine(originX + 2, originY, originX + width - 2, originY);
            g_p.drawLine(originX + 1, originY + 1, originX + 1, originY + 1);

            g_p.drawLine(originX, originY + 2, originX, originY + height - 1);
            g_p.drawLine(originX + width, originY + 2, originX + width, originY + height - 1);
            g_p.drawLine(originX + width - 1, originY + 1, originX + width - 1, originY + 1);
         }

         g_p.setColor(Colors.palette[underline]);
         g_p.drawLine(originX + 1, originY + titleHeight, originX + width - 1, originY + titleHeight);

         // Icons are checked by reference against Colors.emptyText and drawn 24 px in from the
         // right, centered on the bar.
         if (titleIcon != Colors.emptyText)
            GraphicsUtil.drawIcon(g_p, originX + width - 10 - 14, originY + titleHeight / 2, titleIcon, false, 3);
      }

      // Extras are painted before the widgets, so the widgets cover them; scrollable screens are
      // clipped so scrolled widgets stay inside the frame below the title.
      paintExtras(g_p);
      if (scrollable) {
         clipToDisplay(g_p);
         super.paint(g_p);
      } else
         super.paint(g_p);

      Displayable d = Lightpilot.getCanvas();
      // Resets the clip so later painting on the canvas is not limited to this screen.
      g_p.setClip(0, 0, d.getWidth(), d.getHeight());
   }

   public void clipToDisplay(Graphics g_p)
   {
      if (title != null) {
         int top = (title == null) ? 0 : titleHeight;
         // The clip excludes the title bar and the border pixel under it.
         g_p.setClip(originX, originY + top + 1, width, height - top - 1);
      } else
         g_p.setClip(originX, originY + 1, width, height - 1);
   }

   public void paintExtras(Graphics g)
   {
   }


   /**
    * Drops the left and right buttons and releases the panel content, so the next addTextPanel
    * builds a fresh panel.
    */
   public void clearButtons()
   {
      leftButton = null;
      rightButton = null;
      if (contentPanel != null)
         contentPanel.releaseContent();
      contentPanel = null;
   }

   public void positionAtTop()
   {
      positionWithAnimation(-1);
   }


   /**
    * An alpha of -1 places the screen with no slide offset; below 1 it is pushed out by the
    * fraction (1 - alpha). Example: portrait, height 100, bottom bar 20, alpha 0.5 puts it 60 px
    * below its resting y.
    */
   public void positionWithAnimation(float alpha_p)
   {
      // No top padding applies when the current screen id is 4.
      final int PAD = ( Lightpilot.getCurrentScreenId() == 4 ? 0 : BaseScreen.BAR_HEIGHT);

      int x = 0;
      int y = 0;

      WidgetScreen sc = Lightpilot.currentScreen;
      int w = sc.contentWidth();
      int h = sc.height - sc.bottomBarHeight;

      if (sc.landscapeMode > 0) {
         if (alpha_p != -1)
            x = (int)((1-alpha_p) * w);
         // Landscape: right-aligned and centered vertically in the area above the bottom bar,
         // counting PAD.
         setPosition(w - width + x, ((h - height + PAD) / 2));
      } else {
         if (alpha_p != -1)
            y = (int)((1-alpha_p) * (height + sc.bottomBarHeight));
         // Portrait: centered horizontally and resting on the bottom bar.
         setPosition((w - width) / 2, h - height + y);
      }
   }

   public boolean isPersistent()
   {
      return false;
   }

}
