/*
 * Shows the summary after a trip ends. The static endTrip copies route and GPS figures into static
 * fields, may stop GPS recording, and chooses the next screen. paint rebuilds a TextBlock of label
 * and value lines from those statics every time and hands it to the scroll panel. onShow calls
 * paint(null) so the content is ready before the first real draw. Leaving, by key 8 or 48 or by
 * most commands, either goes to the map screen or closes one or two screens.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.GpsControl;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ScrollPane;
import se.pridatra.lp.widget.TextButton;

/**
 * Screen shown after a trip ends. Its figures are held in static fields that endTrip fills, so
 * they must be set before the screen is painted.
 */
public class TripSummary extends BaseScreen
{
   /**
    * When set, leaving jumps to screen 0 instead of closing back through the screen stack.
    */
   private static boolean returnToMap = false;
   private static boolean reachedDestination = false;
   private static MapItem destination = null;
   private static String routeSettings = null;
   private static int distance = 0;
   private static int travelTime = 0;
   private static int maxSpeed = 0;
   private static int avgSpeed = 0;

   private ScrollPane textPanel = null;
   /**
    * The constructor sets this false (the literal comparison is always true), so the speed labels
    * and lines are skipped.
    */
   private boolean showSpeeds = true;
   private TextRenderer font = WidgetScreen.scrollUnit;
   private TextButton optionsButton = null;


   public static void endTrip(boolean reachedDestination_p, boolean returnToMap_p)
   {
      reachedDestination = reachedDestination_p;
      returnToMap = returnToMap_p;
      Route r = Lightpilot.navigator.getRoute();
      destination = Lightpilot.navigator.getRoute().getDestination();
      avgSpeed = GpsControl.getAverageSpeed();
      maxSpeed = GpsControl.maxSpeed;
      routeSettings = Route.describeSettings(r.type);
      travelTime = GpsControl.getTravelTime();
      // Distance is the full route length on arrival; otherwise the distance covered, e.g. 12000
      // route minus 4500 remaining gives 7500.
      distance = r.length;
      if (!reachedDestination_p)
         distance -= Lightpilot.navigator.getRemainingDistance();

      // Captured before any stopRecording call, so the branch below uses the value at trip end.
      boolean record = Settings.tripActive;

      // Recording stops here only on arrival, and only when the setting asks for it.
      if (Settings.tripActive && Settings.stopRecordingOnArrival && reachedDestination_p)
         GpsControl.stopRecording();

      // With a trip report active, screen 21 gets the destination name as default notes and the
      // trip state is updated; otherwise arrival shows screen 17 and cancellation shows screen 0.
      if (record) {
         ((TripReportScreen)Lightpilot.getScreen(21)).fillNotesIfEmpty(destination.getName());
         TripReportScreen.setTripState(true, false);
      }
      else if (reachedDestination_p)
         Lightpilot.showScreen(17, false);
      else
         Lightpilot.showScreen(0, false);
   }


   public TripSummary(MainCanvas canvas)
   {
      super(canvas, 2, 17);

      // Hidden until a screen switch shows it.
      visible = false;

      textPanel = new ScrollPane(this);
      addWidget(textPanel);

      showSpeeds = !"de".equals("de");

      // The empty title is replaced in onShow once reachedDestination is known.
      setTitle("", "destinationReached");

      // Command 0 goes to the default branch of handleCommand and leaves the screen like key 8.
      setSoftKeys("Ok", (short)0, "Optionen", (short)66);
   }

   public boolean layout()
   {
      // Layout works upward from the bottom bar: an options button, if present, is centered
      // indexHint + 10 above it with a 5-px gap, and the text panel fills from topMargin to what
      // remains.
      int y = height - bottomBarHeight;

      if (optionsButton != null) {
         int w = optionsButton.measureWidth(width / 3);
         y -= (indexHint + 10);
         optionsButton.setBounds((width - w)/2, y, w, indexHint);
         y -= 5;
      }

      textPanel.setBounds(0, topMargin, width, y - topMargin);

      return true;
   }


   public void onShow()
   {
      title = reachedDestination ? "Ziel erreicht" : "Navigation abbrechen";
      // A null Graphics only rebuilds the panel content, without drawing.
      paint(null);
      focusFirstSelectable();
   }


   public Vector getMenuItems()
   {
      Vector items = new Vector();
      // An active report offers command 87, otherwise 88 is offered only if points were recorded;
      // the vector may be empty.
      if (Settings.tripActive) {
         items.addElement(new MenuCommand("Fahrtbericht beenden", (short)87));
      } else {
         boolean hasData = GpsControl.getRecordedPointCount() > 0;
         if (hasData)
            items.addElement(new MenuCommand("Fahrtbericht speichern", (short)88));
      }
      return items;
   }


   public void paint(Graphics g_p)
   {
      int labelWidth = 0;
      int valueWidth = 0;
      boolean singleLineSettings = false;

      // Settings share a line with their label only if both fit within width - 10; only then does
      // "Einstellung" count toward the label column width.
      if (font.textWidth("Einstellung:") + WidgetScreen.scrollUnit.textWidth(routeSettings) < width - 10) {
         singleLineSettings = true;
         labelWidth = Math.max(font.textWidth("Einstellung"), labelWidth);
      }

      labelWidth = Math.max(font.textWidth("Fahrtzeit"), labelWidth);
      labelWidth = Math.max(font.textWidth("Distanz"), labelWidth);
      labelWidth = Math.max(font.textWidth("Ziel"), labelWidth);

      if (showSpeeds) {
         labelWidth = Math.max(font.textWidth("Durchschnitt"), labelWidth);
         labelWidth = Math.max(font.textWidth("Höchste"), labelWidth);
      }

      // Values start 20 px right of the widest label; valueWidth is what remains of the line.
      labelWidth += 20;

      TextBlock tb = new TextBlock(WidgetScreen.scrollUnit, width - 20);

      valueWidth = width - labelWidth - 5 - 1;

      if (reachedDestination) {
         tb.addStyledLine("Sie haben Ihr Ziel erreicht.", WidgetScreen.fontBase, Colors.palette[4], 0);
         tb.addSpace(5);
      }

      if (destination != null) {
         String s = destination.getName();
         // A name that fits starts at the label column on the label's line; otherwise the label's
         // flag breaks the line and the name goes below, indented 20.
         boolean singleLine = WidgetScreen.scrollUnit.textWidth(s) < valueWidth;
         tb.addLine("Ziel:", font, 10, ! singleLine);
         tb.addLine(s, WidgetScreen.scrollUnit, singleLine ? labelWidth : 20, true);
      }

      tb.addLine("Einstellung:", font, 10, ! singleLineSettings);
      tb.addLine(routeSettings, WidgetScreen.scrollUnit, singleLineSettings ? labelWidth : 15, true);

      tb.addLine("Fahrtzeit:", font,10, false);
      String s = GraphicsUtil.formatTime(travelTime, false, 2);
      tb.addLine(s, WidgetScreen.scrollUnit, labelWidth, true);

      tb.addLine("Distanz:", font,10, false);
      s = GraphicsUtil.formatDistance(distance, false);
      tb.addLine(s, WidgetScreen.scrollUnit, labelWidth, true);

      if (showSpeeds) {
         // The speed heading is added once, before whichever speed line comes first; an average of
         // -1 and a maximum of 0 are skipped.
         boolean first = true;
         if (avgSpeed > -1) {
            if (first) {
               first = false;
               tb.addSpace(5);
               tb.addStyledLine("Geschwindigk.:", WidgetScreen.fontBase, Colors.palette[4], 0);
            }
            tb.addLine("Durchschnitt:", font,10, false);
            s = GraphicsUtil.formatSpeed(avgSpeed, true, true);
            tb.addLine(s, WidgetScreen.scrollUnit, labelWidth, true);
         }
         if (maxSpeed > 0) {
            if (first) {
               first = false;
               tb.addSpace(5);
               tb.addStyledLine("Geschwindigk.:", WidgetScreen.fontBase, Colors.palette[4], 0);
            }
            tb.addLine("Höchste:", font,10, false);
            s = GraphicsUtil.formatSpeed(maxSpeed, true, true);
            tb.addLine(s, WidgetScreen.scrollUnit, labelWidth, true);
         }
      }

      // Trip report lines are appended while a trip is active or once a start time is recorded.
      if (Settings.tripActive || Settings.tripStartTime != 0L) {
         GpsInfoScreen.drawTripReport(tb);
      }

      textPanel.setContent(tb, false);

      if (g_p != null)
         super.paint(g_p);
   }



   public void handleCommand(short action_p)
   {
      switch (action_p) {
         // Command 7 is ignored; 87 stops recording and ends the report, while 88 ends it without
         // stopping recording; any other command leaves the screen.
         case 7:
            return;

         case 87:
            GpsControl.stopRecording();
            TripReportScreen.setTripState(false, true);
            return;

         case 88:
            TripReportScreen.setTripState(false, true);
            return;

         default:
            handleKey(8, false);
            return;
      }
   }

   public boolean handleKey(int key_p, boolean repeated_p)
   {
      // Without returnToMap, this screen closes, and if screen 5 is then current, that one closes
      // too.
      if (key_p == 8 || key_p == 48) {
         if (returnToMap) {
            Lightpilot.showScreen(0, false);
         } else {
            Lightpilot.closeScreen();
            if (Lightpilot.getCurrentScreenId() == 5)
               Lightpilot.closeScreen();
         }
         return false;
      }
      return super.handleKey(key_p, repeated_p);
   }

}
