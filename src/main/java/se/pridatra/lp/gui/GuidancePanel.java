package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.gps.GpsControl;
import se.pridatra.lp.gui.m3d.MapRenderer;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.route.RouteJunction;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.NavCommandEncoder;
import se.pridatra.lp.util.Rect;
import se.pridatra.lp.util.PoiList;

/**
 * Combined screen that displays both the map view and guidance info.
 */
public class GuidancePanel extends BaseScreen
{
    private RouteNavigator navigation = null;

    /**
     * Instance of the NavCommandEncoder class.
     */
    private NavCommandEncoder voice = null;

    /**
     * Used for drawing turn-by-turn instruction texts.
     */
    private SplitLabel textLayout = new SplitLabel();

    /**
     * View of the map.
     */
    private MapView mapView = null;

    /**
     * true if we are in landscape mode.
     */
    private boolean landscape = false;

    /**
     * true once the early announcement has been given for the next maneuver.
     */
    private boolean warningShown = false;

    /**
     * true once the crossing announcement has been given for the next maneuver.
     */
    private boolean routeAnnounced = false;

    /**
     * true if a corner announcement has been sent for the current point.
     */
    private boolean cornerAnnounced = false;

    /**
     * The maneuver following the current one, if it is close enough to be
     * announced together with it.
     */
    private RouteJunction nextSegment = null;

    /**
     * Used to detect changes in the GPS device state.
     */
    private int lastGpsMode = 2;

    // ------------------------------------------------------------------------------
    // Layout parameters
    // ------------------------------------------------------------------------------

    private String title = null;
    private int topY   = 0; // Top of map area
    private int panelTop = 0; // Top of guidance panel.
    private int panelX  = 0;  // Left edge of guidance panel (landscape).
    private int dividerHeight = 7; // Height of divider.
    private int headerTop = 0; // Top of headers bar.
    private int iconsX = 0; // Left edge of icons panel (landscape).

    /**
     * Bounds of the currently displayed lane info fields.
     */
    private Rect laneBounds = null;

    /**
     * Bounds of the currently displayed street name bubble field.
     */
    private Rect streetBounds = null;

    public GuidancePanel(MainCanvas canvas)
    {
        super(canvas, 3, 4);

        // Set up base screen parameters.
        showLeftMenuButton = false;
        titlePosition = 1;
        zoomLevel       = 0;
        showHeader  = false;

        navigation = Lightpilot.navigator;
        voice      = Lightpilot.commandEncoder;
        mapView = new MapRenderer();

        // No divider between the map and the panel.
        dividerHeight = 0;

        // Add commands to the command bars.
        setSoftKeys("Abbrechen", (short) 32,
                "Optionen", (short) 66);
    }

    /**
     * Determine if widescreen mode should be used.
     *
     * @return true if widescreen mode should be used.
     */
    public static boolean isWideScreen()
    {
        // The screen must be strictly more than twice as wide as it is tall. 400x200 stays
        // portrait; 401x200 is landscape.
        return Lightpilot.currentScreen.width > (Lightpilot.currentScreen.height*2);
    }

    /**
     * Initialises panel and icon positions depending on display size.
     *
     * @return
     *  always true.
     */
    public boolean layout()
    {
        landscape = isWideScreen();

        if (landscape)
        {
            // Set up for landscape mode.
            final Image icons = GraphicsUtil.loadImage(
                    Colors.nightMode ? "/guidanceIcons_n.png" : "/guidanceIcons.png");

            // Calculate sizes and positions.
            panelX    = width - rightMargin -
                (dividerHeight > 0 ? dividerHeight + 2 : 0);
            // The icon column fits the wider of one frame of the four-frame icon strip and the
            // sample time text, plus 18 px of margin.
            iconsX    = panelX -
                (Math.max((icons.getWidth()/4), GraphicsUtil.stringWidth("88:88 am", 1)) + 20 - 2);

            // When the statistics column is shown, the panel edge moves to the icon column and the
            // map narrows.
            if (Settings.panelMode != 0)
            {
                panelX = iconsX;
            }

            // Map view is drawn left of the panel.
            mapView.setBounds(0, topY, panelX, height - bottomBarHeight - topY);

            // In landscape the portrait rows start at the screen bottom, so they take no map
            // space.
            panelTop  = height;
            headerTop = height;
        }
        else
        {
            // Set up for portrait mode.
            final Image headers = GraphicsUtil.loadImage(
                    Colors.nightMode ?
                        "/guidanceHeaders_n.png" : "/guidanceHeaders.png");

            // Calculate positions and sizes.
            panelTop  = height - bottomBarHeight - dividerHeight;
            // The header row holds one line of text, the header image, two 5 px margins and a 1 px
            // outline. With a font height of 14 and an image of 20, it starts 45 px above
            // panelTop.
            headerTop = panelTop - (GraphicsUtil.fontHeight(1)
                    + headers.getHeight() +
                    5 +         // Top margin
                    5 +         // Bottom margin
                    1);         // Outline stroke

            // Only modes 0 and 1 change panelTop. Any other value keeps it just above the bottom
            // bar.
            switch (Settings.panelMode)
            {
                case 0:         // Standard mode
                    if (dividerHeight > 0)
                    {
                        panelTop -= 2;  // Decrease to get extra padding on map
                    }
                    break;
                case 1:         // Headers row visible mode
                    panelTop = headerTop;
                    break;
            }

            // Map view is drawn above the current panel.
            mapView.setBounds(0, topY, contentWidth(), panelTop - topY);

            // Portrait has no icon column, so its edge is the screen width.
            iconsX = width;
        }

        return true;
    }

    private void showMenu()
    {
        Lightpilot.showPopup(new ListMenu(this, "Men\u00fc",
                    Colors.menuIcon, buildMainMenu(), 0, false));
    }

    /**
     * Handles key presses on the guidance screen.
     */
    public boolean handleKey(int key, boolean repeated)
    {
        // Only Up and Down return true. Every other key returns false, including keys that did
        // act.
        switch (key)
        {
        case 1:     // Up
            // Up only steps from 0 to 1, so keys never push panelMode past 1.
            if (Settings.panelMode == 0)
            {
                Settings.panelMode++;
                layout();
                refreshDisplay(false);
            }
            return true;
        case 2:     // Left
            if ( landscape && Settings.panelMode == 0 )
            {
                Settings.panelMode = 1;
                layout();
                refreshDisplay(false);
            }
            refreshDisplay(false);
            break;
        case 5:     // Right
            // In landscape mode this hides the statistics panel.
            if (landscape && Settings.panelMode != 0)
            {
                Settings.panelMode = 0;
                layout();
                refreshDisplay(false);
            }
            break;
        case 6:     // Down
            // Down steps back toward 0 only in portrait; landscape uses Left and Right instead.
            if (Settings.panelMode > 0 && !landscape)
            {
                Settings.panelMode--;
                layout();
                refreshDisplay(false);
            }
            return true;
        case 8:     // Fire
            showMenu();
            break;
        // Cases 48 to 57 are the character codes of the digit keys 0–9, matching the shortcut
        // labels on the menu entries.
        case 48:    // Key 0
            handleCommand((short) 0);
            return false;
        case 49:    // Key 1
            Lightpilot.showPopup(new ListMenu(this, "Finden",
                    "find", buildFindMenu(), 0, false));
            return false;
        case 50:    // Key 2
            // Show traffic.
            handleCommand((short) 91);
            return false;
        case 51:    // Key 3
            {
                // Show the Route Options submenu.
                final Route route = navigation.getRoute();
                // The menu offers modes 0–5 and 7 in rows 0–6, because command 616 starts mode 7.
                // Modes from 6 up are therefore shifted down one row; mode 7 selects row 6.
                int sel = route == null ? 0 : route.type >= 6 ?
                        route.type - 1 : route.type;

                Lightpilot.showPopup(new ListMenu(this, "Men\u00fc",
                    Colors.menuIcon, buildRouteOptionsMenu(), sel, false));
                return false;
            }
        case 52:    // Key 4
            // Show route overview map.
            handleCommand((short) 603);
            return false;
        case 53:    // Key 5
            // Show text description.
            handleCommand((short) 604);
            return false;
        case 54:    // Key 6
            // Show trip log.
            handleCommand((short) 149);
            return false;
        case 55:    // Key 7
            // Toggle night mode.
            handleCommand((short) 92);
            return false;
        case 56:    // Key 8
            // Toggle zoom.
            mapView.toggleZoom();
            refreshDisplay(false);
            return false;
        case 57:    // Key 9
            Lightpilot.showPopup(
                new ListMenu(
                    this,
                    "Men\u00fc",
                    Colors.routeIcon,
                    buildSettingsMenu(),
                    0,
                    false));
            return false;
        case 268435203:
            buildMenu();
            break;
        case 268435204:
        case 268435205:
            handleCommand((short) 0);
            break;
        default:
            break;
        }
        return false;
    }

    public Vector buildMainMenu()
    {
        final Vector menu = new Vector();

        final Route route = Lightpilot.navigator.getRoute();

        String zoomTitle = mapView.zoomedOut ? "Heranzoomen" : "Herauszoomen";
        final String toggleMode = Colors.nightMode ? "Standard (Tag)" : "Nachtmodus";

        menu.addElement(new MenuCommand("Finden", (short) 18,
                    "find", "1",
                    buildFindMenu(), 0));

        menu.addElement(new MenuCommand("Verkehrsanzeige", (short) 91,
                    "listTraffic", "2",
                    route != null && route.hasTraffic()));

        menu.addElement(new MenuCommand("Route neu berechnen", (short) 600,
                    Colors.routeIcon,
                    "3",
                    buildRouteOptionsMenu(),
                    route == null ? 0 :
                    route.type >= 6 ?
                    (route.type - 1) :
                    route.type));

        menu.addElement(new MenuCommand("Routen\u00fcbersicht", (short) 603,
                    "map", "4"));

        menu.addElement(new MenuCommand("Routenbeschreibung", (short) 604,
                    "textDescription", "5"));

        menu.addElement(new MenuCommand("Reisetagebuch zeigen", (short) 149,
                    Colors.journalIcon,
                    "6"));

        menu.addElement(new MenuCommand(toggleMode, (short) 92,
                    Colors.nightModeIcon,
                    "7"));

        menu.addElement(new MenuCommand(zoomTitle, (short) 67,
                    Colors.menuIcon,
                    "8"));

        menu.addElement(new MenuCommand("Mehr Einstellungen", (short) 13,
                    Colors.menuIcon,
                    "9",
                    buildSettingsMenu(),
                    0));

        return(menu);
    }

    private Vector buildRouteOptionsMenu()
    {
        final Vector menu = new Vector();

        menu.addElement(new MenuCommand("Schnellste", (short) 610,
                Colors.routeIcon, "1"));
        menu.addElement(new MenuCommand("Einfachste", (short) 611,
                Colors.routeIcon, "2"));
        menu.addElement(new MenuCommand("K\u00fcrzeste", (short) 612,
                Colors.routeIcon, "3"));

        menu.addElement(new MenuCommand("Keine Autobahnen", (short) 613,
                    Colors.routeIcon, "4"));
        menu.addElement(new MenuCommand("Autobahn bevorzug.", (short) 614,
                        Colors.routeIcon, "5"));
        menu.addElement(new MenuCommand("Autobahn vermeid.", (short) 615,
                        Colors.routeIcon, "6"));
        menu.addElement(new MenuCommand("Fu\u00dfg\u00e4nger", (short) 616,
                        Colors.routeIcon, "7"));

        return(menu);
    }

    /**
     * Builds the find menu.
     */
    public static Vector buildFindMenu()
    {
        final Vector menu = new Vector();
        final Vector cached = MenuCommand.createFindMenu(4).subCommands;

        // Walking routes get their own two nearby searches under different command ids.
        if (Lightpilot.navigator.isSpecialRoute())
        {
            menu.addElement(new MenuCommand("N\u00e4chster Bankomat",
                    (short) 160,
                    "findNearby", "1"));
            menu.addElement(new MenuCommand("N\u00e4chster Imbiss",
                    (short) 161,
                    "findNearby", "2"));
        }
        else
        {
            menu.addElement(new MenuCommand("N\u00e4chste Tankstelle",
                    (short) 137,
                    "findNearby", "1"));
            menu.addElement(new MenuCommand("N\u00e4chster Imbiss",
                    (short) 138,
                    "findNearby", "2"));
        }

        // This element is a String, not a MenuCommand, so anything reading this Vector must handle
        // both types.
        menu.addElement("sep");

        menu.addElement(new MenuCommand("Entlang der Strecke",
                (short) 136, "findNearby", "3"));
        menu.addElement(new MenuCommand("Beim Ziel",
                (short) 152, "findNearby", "4"));
        menu.addElement(new MenuCommand("In der N\u00e4he",
                    (short) 158,
                    "findNearby", "5"));

        menu.addElement(new MenuCommand("Mehr Einstellungen", (short) 13,
                                Colors.menuIcon, "6", cached, 0));

        return(menu);
    }

    private Vector buildSettingsMenu()
    {
        final Vector menu = new Vector();

        // Pause and resume are disabled while the GPS mode is 3, the mode getStatusMessage reports
        // as Demo.
        final boolean hasStartedRealTime = Lightpilot.gps.position.mode != 3;

        final Route route = navigation.getRoute();
        final boolean hasPOIs = route != null && route.searchResults != null;

        menu.addElement(new MenuCommand("POIs anzeige", (short) 90,
                    Colors.menuIcon, "1", hasPOIs));

        // Only one of resume or pause is listed, depending on whether recalculation is suppressed.
        // Both use shortcut 2.
        if (navigation.recalcSuppressed)
        {
            menu.addElement(new MenuCommand("Navigation fortsetzen", (short) 602,
                        Colors.resumeIcon, "2", hasStartedRealTime));
        }
        else
        {
            menu.addElement(new MenuCommand("Nav. Unterbrechen", (short) 601,
                        Colors.pauseIcon, "2", hasStartedRealTime));
        }

        return(menu);
    }

    /**
     * Handles navigation events.
     *
     * @param event the navigation event.
     */
    public void onEvent(int event)
    {
        switch (event)
        {
            case 4:
                // Driving in the wrong direction.
                if (!navigation.recalcSuppressed)
                {
                    // The prompt can be switched off, but command 39 is still sent either way.
                    if (!Settings.suppressWrongWayPrompt)
                    {
                        Lightpilot.showPopup(new PopupQuestion(
                            "Falsche Richtung",
                            "Sie fahren in die falsche Richtung.\n" +
                            "Strecke neu berechnen?", "Ja", "Nein",
                                this, (short) 600, (short)-1, (short)-1,
                                    null));
                    }

                    voice.sendCommand(
                            (byte) 39,
                            (byte)0);
                }
                return;
            case 5:
                // Destination reached.
                if (!navigation.recalcSuppressed)
                {
                    voice.sendCommand(
                            (byte) 36, (byte)0);
                }
                // The second argument is true only when screen 4 is current.
                TripSummary.endTrip(true,
                        Lightpilot.getCurrentScreenId() == 4);
                return;
            case 3:
                onRouteUpdate(0, 1);
                // Any question popup still open, such as the wrong-direction prompt, is closed
                // after the update.
                if (Lightpilot.transition instanceof PopupQuestion)
                {
                    Lightpilot.closePopup();
                }
                return;
            default:
                return;
        }
    }

    public void refreshMap()
    {
        mapView.refresh();
    }

    /**
    * Gives the announcements and tells the map what to display.
    */
    public void updateState()
    {
        final int navMode;
        final GpsPosition position;

        GpsControl gps;
        gps = Lightpilot.gps;
        position = gps.position;
        navMode = navigation.getState();
        boolean navSuppressed = navigation.recalcSuppressed;

        // Only a change into mode 2 warns, and not when it comes from mode 3. lastGpsMode starts
        // at 2, so no warning is given at startup. The warning is limited to navigation states 2,
        // 3 and 4.
        if (lastGpsMode != position.mode)
        {
            if (position.mode == 2 &&
                    lastGpsMode != 3)
            {
                if (navMode == 4 ||
                        navMode == 2 ||
                        navMode == 3)
                {
                    voice.sendCommand(
                      (byte) 39, (byte)0);

                    Lightpilot.showMessage(
                        "Information", "Achtung: Kein GPS.", null).scheduleUpdate(10000L);
                }
            }
            // This is updated on every change, including changes that did not warn, so each
            // transition is judged only once.
            lastGpsMode = position.mode;
        }

        // Give announcements if we are near a point where instructions
        // should be given.
        switch (navMode)
        {
        default:
            break;
        case 3:
            {
                int distance = navigation.getRemainingDistance();
                final RouteJunction segment = navigation.getCurrentPoint();
                int speed = position.speed;
                // Integer scaling of the speed in km/h, truncated toward zero. For example, 50
                // gives 650/1000 = 0 and 100 gives 1300/1000 = 1, so the factor stays 0 for any
                // value below 77. This result is passed as leadFactor to all three checks.
                int leadFactor = (speed * 13) / 1000;

                // Check if we are right at the maneuver.
                final int cornerDistance = checkCorner(distance, speed,
                        leadFactor, segment);
                // Check if we are approaching a crossing.
                final int crossingDistance = checkCrossing(distance, speed,
                        leadFactor, segment);
                // Check if the early announcement is due.
                final int approachDistance = checkApproach(distance, leadFactor,
                        segment);

                // The checks run nearest-first in an else-if chain, so at most one announcement is
                // sent per update. Each stage also sets the flags of the stages farther out, so
                // once a closer announcement is given, the farther ones cannot fire for this
                // maneuver.
                if (cornerDistance != -1)
                {
                    // Check if we are already reminded of the corner.
                    if (!cornerAnnounced)
                    {
                        // Type 44 segments, and segments whose shouldAnnounce is false, send
                        // nothing. The flags below are still set, so the point is not checked
                        // again on the next update.
                        if (segment != null && segment.getType() != 44
                                && segment.shouldAnnounce() && !navSuppressed)
                        {
                            // If a follow-up maneuver is close, both are sent together. Otherwise
                            // one maneuver is repeated at the corner only if it is major or no
                            // crossing announcement came before it.
                            if (nextSegment != null && nextSegment.getType() != 44)
                            {
                                // Send 2 maneuvers.
                                voice.sendTwo(segment, nextSegment);
                            }
                            else if (segment.isMajor() || !routeAnnounced)
                            {
                                // Send 1 maneuver.
                                voice.sendSingle(segment);
                            }
                        }

                        // Make sure that this is only announced once.
                        warningShown    = true;
                        // cornerAnnounced is cleared only in onRouteUpdate, so the corner stage
                        // stays silent until the current maneuver changes.
                        cornerAnnounced = true;
                        routeAnnounced  = true;
                    }
                }
                else if (crossingDistance != -1 && !routeAnnounced)
                {
                    // This stage sets warningShown as well, so the early announcement is skipped
                    // if it has not been given yet.
                    if (segment.shouldAnnounce() && !navSuppressed)
                    {
                        if (nextSegment != null && nextSegment.getType() != 44)
                        {
                            voice.sendRoutePair(segment,
                                    crossingDistance, nextSegment);
                        }
                        else
                        {
                            voice.sendRoute(segment,
                                    crossingDistance);
                        }
                    }
                    // Make sure that this is only announced once.
                    warningShown   = true;
                    routeAnnounced = true;
                }
                else if (approachDistance != -1 && !warningShown)
                {
                    // warningShown is set before the send check, so a suppressed or unannounced
                    // segment still uses up its early announcement.
                    warningShown = true;
                    if (segment.shouldAnnounce() && !navSuppressed)
                    {
                        voice.sendRoute(segment,
                                approachDistance);
                    }
                }
            }
            break;
        }

        // Decide if the map should be active.
        boolean showMap;
        // The map is shown only while navigation is active and screen 4 is current. Unless the map
        // is forced, mapDisplayMode must also be 0.
        showMap = navigation.isActive() &&
                Lightpilot.getCurrentScreenId() == 4;

        if (!MainCanvas.isMapForced())
        {
            showMap = showMap && (Settings.mapDisplayMode == 0);
        }

        final GpsPosition mPosition;
        // While following a route without suspension, the map takes the navigator's position. In
        // every other case it takes the raw GPS position.
        if (navMode == 3 && !navSuppressed)
        {
            mPosition = navigation.getPosition();
        }
        else
        {
            mPosition = position;
        }
        mapView.update(mPosition, showMap);
    }

    /**
     * Draws a text bar at the top of the map.
     *
     * @return position below the text bar.
     */
    private int drawHeaderBar(Graphics g,
            String text,
            int left)
    {
        // Room for the logo is reserved on the right only when there is no side bar.
        final int width = mapView.width;
        // Set aside room for the logo.
        final int rx = width - ((rightMargin == 0 ?
                        GraphicsUtil.logoWidth() : 0));
        // A left value of 0 means a full-width bar, so the text starts at the standard margin.
        final int lx = left == 0 ?
                GraphicsUtil.leftMargin() : left;

        // Set up the y extent of the rectangles.
        final int y = WidgetScreen.fontBase.lineHeight+5 - 1;
        // 10 px of padding is taken out of the text span; longer text is ellipsized to fit.
        final int maxWidth = rx - lx - 10;
        final String t = WidgetScreen.fontBase.ellipsize(text, maxWidth);

        // Draw a background.
        g.setColor(Colors.palette[189]);
        g.fillRect(left, 0, width - left, y);

        // Draw a bottom outline.
        g.setColor(Colors.palette[187]);
        g.drawLine(left, y, width, y);

        // Draw the text.
        g.setColor(Colors.palette[188]);
        // The text is centred between its own edges rather than the bar's, so the logo gap shifts
        // it left.
        WidgetScreen.fontBase.drawTextBaseline(g, t, (rx + lx) / 2, 4);

        // The return value is one past the outline. A lineHeight of 16 gives a bar 20 tall, an
        // outline at 20, and a return value of 21.
        return y+1;
    }

    /**
     * Draws guidance text and the maneuver sign.
     *
     * @param g graphics object to use to draw on the screen.
     * @return position below the drawn content.
     */
    private int drawInstruction(Graphics g, String detailedInstruction,
        String[] warningTexts, int bearing,
        final RouteJunction segment, String dstText, RouteJunction altSign)
    {
        // Get the maximum width of the sign graphics.
        final int maxWidth  = mapView.width - 2*5;

        final int signWidth = RouteJunction.signWidth(dstText);
        final int txtMaxWidth = maxWidth - signWidth;

        int y = topY;

        int extraHeight = GraphicsUtil.getTopInset();

        if (warningTexts != null)
        {
            // Screens 180 px tall or less get only one line of instruction text.
            final int TEXT_LINES = Lightpilot.currentScreen.height <= 180 ? 1 : 2;

            // Write the detailed instructions in the right part of the
            // available text area.
            textLayout.layout(warningTexts, txtMaxWidth, TEXT_LINES);

            // Draw the instruction text.
            textLayout.paint(g,
                    signWidth + 5 + (txtMaxWidth / 2), y);
        }
        else if (detailedInstruction != null && detailedInstruction.length()
                 > 0)
        {
            // The text goes beside the sign only when it fits, a sign exists and there is no
            // status-bar inset. In that case y is not advanced, so the sign still starts at topY.
            if (WidgetScreen.fontBase.paddedTextWidth(detailedInstruction)
                    <= txtMaxWidth && signWidth != 0
                        && extraHeight <= 0)
            {
                // Display the text beside the sign.
                drawHeaderBar(g, detailedInstruction, signWidth);
            }
            else
            {
                y += drawHeaderBar(g, detailedInstruction, 0);
            }
        }

        // The inset is only needed at the very top.
        if (y != 0)
        {
            // Once a header bar has pushed the content down, the status-bar inset no longer
            // applies to the sign.
            extraHeight = 0;
        }

        // Without a segment, an arrow pointing toward the destination is drawn from the bearing.
        if (segment == null)
        {
            // Draw arrow towards the target.
            RouteJunction.drawArrow(g,
                0, y, extraHeight, bearing, dstText);
        }
        else
        {
            // Draw the icon belonging to the sign.
            int arrowHeight[] = segment.draw(
                    g, 0, y, extraHeight,
                    false, dstText);
            y += arrowHeight[1];

            if (altSign != null)
            {
                // Draw an additional sign below the
                // initial sign.
                y -= 2;
                // The second sign is drawn 2 px higher so it overlaps the first, and it gets no
                // inset.
                arrowHeight = altSign.draw(
                        g, 0, y, 0,
                        true, null);
                y += arrowHeight[1];
            }
        }

        return y;
    }

    /**
     * Draws the corner box with the speed icon and value.
     *
     * @param g graphics object.
     * @param speed value to display.
     * @param bottom bottom edge of the box.
     */
    private void drawTrafficCorner(Graphics g,
            int speed,
            int bottom)
    {
        final String msg = GraphicsUtil.formatSpeed(speed, false, false);
        final int outline = 1;
        final int textHeight = GraphicsUtil.fontHeight(1);
        int x = 0, y = 0, w = 0, h = 0;

        // Get the size of the icon used.
        final Image icons = GraphicsUtil.loadImage(
                Colors.nightMode ? "/guidanceIcons_n.png" : "/guidanceIcons.png");
        final int iconHeight = icons.getHeight();

        // Set up the layout depending on the size of the image.
        final int iconAreaHeight = Math.max(iconHeight, 16);
        final int textWidth = GraphicsUtil.stringWidth(msg, 1);
        final int iconWidth  = icons.getWidth()/4;
        final int padding = 5;

        // The width counts one outline because the right edge sits on the map edge; the height
        // counts two. With text 30 wide, an icon frame 24 wide, an icon 20 tall and text 14 tall:
        // w = 1+10+30 = 41 and h = 2+15+20+14 = 51.
        w = outline + (2*padding) + Math.max(textWidth, iconWidth);
        h = (2*outline) + (3*padding) + iconAreaHeight + textHeight;

        // Align to bottom right.
        x = mapView.width - w;
        y = bottom - h;

        final int cCenter = x + ((w + outline) / 2);
        final int cTop = y + outline;

        // Draw background.
        final Image rounded = GraphicsUtil.loadImage(
                Colors.nightMode ?
                "/trafficCorner_n.png" : "/trafficCorner.png");
        // The corner image stacks the top and bottom corners, so each corner is half the image
        // height.
        final int rrWidth = rounded.getHeight() / 2;
        GraphicsUtil.drawRegion(
                g, rounded, 0, 0, rrWidth, rrWidth, x, y,
                0);
        GraphicsUtil.drawRegion(
                g, rounded, 0, rrWidth, rrWidth, rrWidth, x,
                y + h - rrWidth,
                0);

        g.setColor(Colors.palette[129]);
        g.fillRect(x + outline, y + rrWidth, rrWidth, h - (2 * rrWidth));
        g.fillRect(x + rrWidth, y + outline, w - rrWidth, h - (2 * outline));
        g.setColor(Colors.palette[127]);

        // The outline is drawn on the top, bottom and left only; the right side lies against the
        // map edge.
        for (int o=0;o < outline;o++)
        {
            g.drawLine(x + rrWidth, y + o, x + w, y + o);
            g.drawLine(x + rrWidth, y + h - 1 - o, x + w, y + h - 1 - o);
            g.drawLine(x + o, y + rrWidth, x + o, y + h - rrWidth);
        }

        // Frame 2 of the icon strip is centred vertically in an area at least 16 px tall.
        GraphicsUtil.drawFrame(g, icons, 2, iconWidth,
                0, cCenter - iconWidth / 2,
                cTop + padding + (iconAreaHeight - iconHeight) / 2, 0);

        GraphicsUtil.drawText(g, msg, cCenter,
                y + h - outline - textHeight - padding, 1, true);
    }

    private String getStatusMessage()
    {
        GpsControl gps =
            Lightpilot.gps;
        if (navigation.recalcSuppressed)
        {
            return "Navigation unterbrochen";
        }
        if (gps.hasNoFix())
        {
            return "Kein GPS-Signal";
        }
        if (gps.position.mode == 4)
        {
            return "Simulierte GPS-Position";
        }
        if (gps.position.mode == 3)
        {
            return "Demo";
        }
        return null;
    }

    /**
     * Paints the map and the guidance panel.
     *
     * @param g graphics context.
     */
    public void paint(Graphics g)
    {
        final int panelWidth = contentWidth();

        // Reset the interaction state.
        laneBounds = null;
        // Hit areas are cleared on every paint, so only what this frame draws can be hit.
        streetBounds = null;

        if (landscape)
        {
            paintLandscape(g);
            return;
        }

        g.setColor(Colors.palette[122]);
        g.fillRect(0, panelTop, panelWidth, height - panelTop + 1);

        if (dividerHeight > 0)
        {
            final int halfHeight = dividerHeight / 2;

            // Draw panel dividers.
            GraphicsUtil.fillGradient(g, 0, panelTop, panelWidth,
                    halfHeight, 124, 123);
            GraphicsUtil.fillGradient(g, 0,
                    panelTop + halfHeight, panelWidth,
                    dividerHeight - halfHeight, 123, 124);

            // Draw a chevron on top of the panel divider.
            g.setColor(Colors.palette[125]);
            drawChevronDown(g, panelWidth / 2, panelTop + dividerHeight / 2);
        }

        final Route route = navigation.getRoute();
        // Without a route, the map area is blanked and nothing else is drawn.
        if (route == null)
        {
            g.setColor(Colors.palette[2]);
            g.fillRect(0, topY, panelWidth, panelTop - topY);
            return;
        }

        final int navMode;
        final int remainingDistance;
        remainingDistance = navigation.getRemainingDistance();
        navMode = navigation.getState();
        final RouteJunction segment = navigation.getCurrentPoint();

        GpsPosition mainPosition = null;
        final GpsControl gps = Lightpilot.gps;

        final int statusY = height - bottomBarHeight;
        final String remainingText;
        remainingText = GraphicsUtil.formatDistance(remainingDistance);

        // Update the map canvas if map is visible.
        if (Settings.mapDisplayMode == 0)
        {
            mapView.paint(g, mainPosition);

            if (Settings.panelMode == 1 && dividerHeight == 0)
            {
                // Draw divider.
                g.setColor(Colors.palette[127]);
                g.drawLine(0, panelTop - 1, panelWidth, panelTop - 1);
            }

            final int LINE_HEIGHT = WidgetScreen.scrollUnit.lineHeight + 1;
            final int laneY = panelTop - LINE_HEIGHT - 4;

            if (navMode == 3 &&
                    Settings.showStreetNames && navigation.getCurrentRoadName() != null)
            {
                // Draw street name bubble.
                streetBounds = WidgetScreen.scrollUnit.drawBubble(g,
                        navigation.getCurrentRoadName(), panelWidth / 2, panelTop - 1,
                        true, panelWidth - 20);
            }

            // If there is a lane selector graphic, display it.
            Place laneData = route.getLaneInfo();
            if (laneData != null)
            {
                laneBounds = laneData.paint(g, 0, laneY - 5 - 1);
            }

            // Draw traffic corner box.
            if (Settings.showTrafficCorner)
            {
                drawTrafficCorner(g, gps.position.speed, laneY - 5 - 1);
            }
        }

        // Update the text display area.
        switch (navMode)
        {
            case 0:
            case 1:
            {
                g.setColor(Colors.palette[2]);
                g.fillRect(0, topY, panelWidth, panelTop - topY);
                return;
            }
            case 2:
            case 4:
            {
                // Within 10 of the destination, the arrival state replaces the direction arrow.
                if (remainingDistance < 10)
                {
                    String s = GraphicsUtil.formatArrivalState(navigation.getArrivalState());
                    final String roadName = navigation.getCurrentRoadName();
                    if (roadName != null)
                    {
                        s = s + ": " + roadName;
                    }
                    drawHeaderBar(g, s, 0);
                    break;
                }
                drawInstruction(g, "Folgen Sie dem Richtungspfeil.",
                        null,
                        navigation.getTurnAngle(),
                        null,
                        remainingText,
                        null);
                break;
            }
            case 3:
            {
                RouteJunction thenSegment = null;
                if (nextSegment != null && routeAnnounced)
                {
                    thenSegment = nextSegment;
                }

                drawInstruction(g, segment.text,
                        navigation.getWarningTexts(),
                        0,
                        segment,
                        remainingText,
                        thenSegment);

                if (navigation.recalcSuppressed)
                {
                    mainPosition = gps.position;
                }
                else
                {
                    mainPosition = navigation.getPosition();
                }
                break;
            }
            default:
                break;
        } // switch

        // Paint the three statistics fields.
        if (Settings.panelMode != 0)
        {
            final Image headers = GraphicsUtil.loadImage(
                    Colors.nightMode ?
                    "/guidanceHeaders_n.png" :
                    "/guidanceHeaders.png");
            final int iconHeight = headers.getHeight();
            final int iconWidth = headers.getWidth() / 4;
            // The three columns sit at 1/6, 1/2 and 5/6 of the width; 240 px gives 40, 120 and
            // 200.
            final int cLeft = panelWidth / 6;
            final int cCenter = panelWidth / 2;
            final int cRight = 5 * panelWidth / 6;
            final int rowY = statusY - GraphicsUtil.fontHeight(1);
            final int iconY = rowY - iconHeight - 5 - 1;

            GraphicsUtil.drawFrame(g, headers, 3, iconWidth, 0, cLeft - iconWidth / 2, iconY, 0);
            GraphicsUtil.drawFrame(g, headers, 0, iconWidth, 0, cCenter - iconWidth / 2, iconY, 0);
            GraphicsUtil.drawFrame(g, headers, 1, iconWidth, 0, cRight - iconWidth / 2, iconY, 0);

            final int drivingTime = navigation.getEstimatedRemainingTime();
            final String distanceText = GraphicsUtil.formatDistance(navigation.getRemainingTotal());
            final String destDuration = GraphicsUtil.formatDuration(drivingTime);
            final String arrivalTime = GraphicsUtil.formatTime(drivingTime, true, 1);

            GraphicsUtil.drawText(g, distanceText, cLeft, rowY, 1, true);
            GraphicsUtil.drawText(g, arrivalTime, cCenter, rowY, 1, true);
            GraphicsUtil.drawText(g, destDuration, cRight, rowY, 1, true);
        }

        String status = getStatusMessage();
        if (status != null)
        {
            // The status text is centred vertically in the map area above the panel.
            WidgetScreen.scrollUnit.drawOutlinedText(g,
                    status, true, panelWidth / 2,
                        (panelTop - WidgetScreen.scrollUnit.lineHeight) / 2,
                        146,
                        145);
        }
    }

    private void paintLandscape(Graphics g)
    {
        final Route route = navigation.getRoute();

        final GpsControl gps =
            Lightpilot.gps;

        if (route == null)
        {
            return;
        }

        final int remainingDistance;
        final int navMode;
        final RouteJunction segment;

        remainingDistance = navigation.getRemainingDistance();
        navMode = navigation.getState();
        segment = navigation.getCurrentPoint();
        GpsPosition mainPosition = null;

        final String remainingText;
        remainingText = GraphicsUtil.formatDistance(remainingDistance);

        // Update the map canvas.
        if (Settings.mapDisplayMode == 0)
        {
            mapView.paint(g, mainPosition);

            int laneY = height - bottomBarHeight;

            if (navMode == 3 &&
                    Settings.showStreetNames)
            {
                // Draw street name bubble.
                final String roadName = navigation.getCurrentRoadName();
                if (roadName != null && roadName.length() > 0)
                {
                    Rect bubble = WidgetScreen.scrollUnit.drawBubble(
                        g, roadName,
                        panelX / 2, laneY,
                        true, panelX - 10);
                    // A null bubble leaves laneY unchanged; a drawn bubble moves the lane row up
                    // by its height.
                    laneY -= bubble != null ? bubble.height : 0;
                }
            }

            // If there is a lane selector graphic, display it.
            Place laneData = route.getLaneInfo();
            if (laneData != null)
            {
                laneBounds = laneData.paint(g, 0, laneY - 5 - 1);
            }
        }

        // Update the text display area.
        switch (navMode)
        {
            case 0:
            case 1:
                return;
            case 2:
            case 4:
            {
                if (remainingDistance < 10)
                {
                    String s = GraphicsUtil.formatArrivalState(navigation.getArrivalState());
                    final String roadName = navigation.getCurrentRoadName();
                    if (roadName != null)
                    {
                        s = s + ": " + roadName;
                    }
                    drawHeaderBar(g, s, 0);
                    break;
                }
                drawInstruction(g, "Folgen Sie dem Richtungspfeil.",
                        null,
                        navigation.getTurnAngle(),
                        null,
                        remainingText,
                        null);
                break;
            }
            case 3:
            {
                RouteJunction thenSegment2 = null;
                if (nextSegment != null && routeAnnounced)
                {
                    thenSegment2 = nextSegment;
                }

                drawInstruction(g, segment.text,
                        navigation.getWarningTexts(),
                        0,
                        segment,
                        remainingText,
                        thenSegment2);

                if (navigation.recalcSuppressed)
                {
                    mainPosition = gps.position;
                }
                else
                {
                    mainPosition = navigation.getPosition();
                }
                break;
            }
            default:
                break;
        } // switch

        // Draw the navigation status.
        String status = getStatusMessage();
        if (status != null)
        {
            WidgetScreen.scrollUnit.drawOutlinedText(g,
                status, true, panelX / 2,
                    (height - WidgetScreen.scrollUnit.lineHeight) / 2,
                    146,
                    145);
        }

        // Draw divider.
        if (dividerHeight > 0)
        {
            GraphicsUtil.fillHorizontalGradient(
                    g, panelX, 0, dividerHeight, height,
                    Colors.palette[124], Colors.palette[123]);

            // Draw divider decoration.
            g.setColor(Colors.palette[125]);
            drawChevronUp(g, panelX + dividerHeight / 2, height / 2);
        }

        // Draw background for icon panels.
        final int panelWidth = width - panelX - rightMargin -
                dividerHeight;
        // Icons panel center.
        final int cP = panelX + dividerHeight + panelWidth / 2;

        g.setColor(Colors.palette[122]);
        g.fillRect(panelX + dividerHeight, 0, panelWidth, height);

        // Paint the four statistics fields.
        if (Settings.panelMode != 0)
        {
            final Image icons = GraphicsUtil.loadImage(
                    Colors.nightMode ? "/guidanceIcons_n.png" :
                                "/guidanceIcons.png");
            final int iconHeight = icons.getHeight();
            final int iconWidth = icons.getWidth() / 4; // 4 = number of
                                                        // icon images
            final int FONT_BASE_HEIGHT = GraphicsUtil.fontHeight(1);
            // The fields stack upward from the bottom bar: speed, then distance, then duration,
            // with arrival time on top.
            int rowY = height - bottomBarHeight;
            final int cLeft = cP - iconWidth / 2;

            // Draw current speed.
            final String speedText = GraphicsUtil.formatSpeed(
                navigation.getPosition().speed, false, false);

            rowY -= FONT_BASE_HEIGHT + 5;
            GraphicsUtil.drawText(g, speedText, cP, rowY, 1,
                    true);

            rowY -= iconHeight + 5;
            GraphicsUtil.drawFrame(g, icons, 2, iconWidth, 0, cLeft, rowY, 0);

            // Draw total remaining distance.
            String distanceText = GraphicsUtil.formatDistance(navigation.getRemainingTotal());
            // Cut away the unit from the string.
            int tmp = distanceText.indexOf(' ');
            // The unit is cut off at the first space, so "12 km" becomes "12". Text with no space
            // is kept whole.
            if (tmp != -1)
            {
                distanceText = distanceText.substring(0, tmp);
            }

            rowY -= FONT_BASE_HEIGHT + 10;
            GraphicsUtil.drawText(g, distanceText, cP, rowY, 1, true);

            rowY -= iconHeight + 5;
            GraphicsUtil.drawFrame(g, icons, 3, iconWidth, 0, cLeft, rowY, 0);

            // Draw total remaining duration.
            final int drivingTime = navigation.getEstimatedRemainingTime();

            String destDuration = GraphicsUtil.formatDuration(drivingTime);

            rowY -= FONT_BASE_HEIGHT + 10;
            GraphicsUtil.drawText(g, destDuration, cP, rowY, 1, true);

            rowY -= iconHeight + 5;
            GraphicsUtil.drawFrame(g, icons, 1, iconWidth, 0, cLeft, rowY, 0);

            // Draw arrival time.
            destDuration = GraphicsUtil.formatTime(
                    drivingTime,
                    true,
                    1);

            rowY -= FONT_BASE_HEIGHT + 10;
            GraphicsUtil.drawText(g, destDuration, cP, rowY, 1, true);

            GraphicsUtil.drawFrame(g, icons, 0, iconWidth, 0, cLeft, rowY - (iconHeight + 5), 0);
        }
    }

    /**
     * Paints a menu chevron next to the menu softkey.
     *
     * @param g target graphics context.
     */
    public void paintOverlay(Graphics g)
    {
        g.setColor(Colors.palette[220]);

        int cX;
        int cY;
        if (bottomBarHeight > 0)
        {
            final int w;
            w = GraphicsUtil.loadImage(
                                    "/menuIcon_menu.png").getWidth();
            // The chevron sits 10 px left of where the menu icon is centred in the bottom bar.
            cX = (width - w)/2 - 10;
            cY = height - bottomBarHeight / 2;
        }
        else
        {
            // With neither a bottom bar nor a side bar, nothing is painted.
            if (rightMargin <= 0)
            {
                return;
            }
            final int h;
            h = GraphicsUtil.loadImage(
                    "/menuIcon_menu.png").getHeight();

            cX = width - rightMargin / 2;
            cY = (height + h) / 2 + 10;
        }

        if (landscape)
        {
            drawChevronUp(g, cX, cY);
        }
        else
        {
            drawChevronDown(g, cX, cY);
        }
    }

    private void drawChevronUp(Graphics g, int cX, int baseY)
    {
        // In mode 0 the 1 px tip is at cX-1 and the 5 px base at cX+1; other modes mirror this.
        if (Settings.panelMode == 0)
        {
            g.drawLine(cX - 1, baseY + 0, cX - 1, baseY + 0);
            g.drawLine(cX + 0, baseY - 1, cX + 0, baseY + 1);
            g.drawLine(cX + 1, baseY - 2, cX + 1, baseY + 2);
        }
        else
        {
            g.drawLine(cX - 1, baseY - 2, cX - 1, baseY + 2);
            g.drawLine(cX + 0, baseY - 1, cX + 0, baseY + 1);
            g.drawLine(cX + 1, baseY + 0, cX + 1, baseY + 0);
        }
    }

    private void drawChevronDown(Graphics g, int cX, int baseY)
    {
        // In mode 0 the tip is on top at baseY-1 and the 5 px base is below; other modes flip
        // this.
        if (Settings.panelMode == 0)
        {
            g.drawLine(cX + 0, baseY - 1, cX + 0, baseY - 1);
            g.drawLine(cX - 1, baseY - 0, cX + 1, baseY - 0);
            g.drawLine(cX - 2, baseY + 1, cX + 2, baseY + 1);
        }
        else
        {
            g.drawLine(cX - 2, baseY - 1, cX + 2, baseY - 1);
            g.drawLine(cX - 1, baseY - 0, cX + 1, baseY - 0);
            g.drawLine(cX + 0, baseY + 1, cX + 0, baseY + 1);
        }
    }

    /**
     * Resets the announcement state when the current maneuver changes.
     *
     * @param oldIndex previous index.
     * @param newIndex new index.
     */
    public void onRouteUpdate(int oldIndex, int newIndex)
    {
        // Moving back to an earlier index treats the crossing announcement as given. The corner is
        // marked as announced only if the position is already inside its window, so going back
        // does not replay the earlier stages.
        if (oldIndex > newIndex)
        {
            final int distance = navigation.getRemainingDistance();
            final int speed = Lightpilot.gps.position.speed;
            routeAnnounced = true;
            cornerAnnounced = checkCorner(distance, speed,
                    (speed * 13) / 1000,
                    navigation.getCurrentPoint())
                    != -1;
        }
        else
        {
            // Moving forward clears both flags for the new maneuver. onEvent passes (0, 1) to take
            // this path after a route update.
            routeAnnounced = false;
            cornerAnnounced = false;

            // Check if the previous segment is too short for an early
            // announcement.
            final int routeIndex = navigation.getRouteIndex();
            final Route route = navigation.getRoute();
            final RouteJunction lastWaypoint =
                    route.getJunction(routeIndex - 1);
            // A preceding segment shorter than 71 leaves no room for the early announcement, so it
            // is marked as already given. Length 70 skips it; length 71 allows it.
            warningShown = lastWaypoint.length < 71;
        }
        // nextSegment is recomputed on every change, so a follow-up from the previous maneuver is
        // never paired with the new one.
        nextSegment = null;

        // Also set up the following maneuver.
        final RouteJunction waypoint = navigation.getNextPoint();

        if (waypoint != null)
        {
            if (isWithinRange(waypoint, navigation.getNextPointDistance()))
            {
                nextSegment = waypoint;
            }
        }
    }

    /**
     * Returns true if the waypoint is close enough to be announced together
     * with the current maneuver.
     *
     * @param waypoint
     *            to check the distance against.
     * @param distance
     *            to the waypoint.
     */
    private boolean isWithinRange(RouteJunction waypoint, int distance)
    {
        // The pairing radius depends on the next maneuver: 200 for direction signs, 150 for type
        // 32, and 80 for everything else, including a null waypoint. The comparisons are strict,
        // so exactly 200 is out of range.
        if (waypoint != null)
        {
            if (waypoint.isDirectionSign())
            {
                return distance < 200;
            }
            else
            {
                if (waypoint.getType() == 32)
                {
                    return distance < 150;
                }
            }
        }
        return distance < 80;
    }

    /**
     * Returns the distance to the maneuver if the early announcement should
     * be given. Otherwise the method returns -1.
     *
     * @param distance
     *            remaining distance to the maneuver.
     * @param waypoint
     *            next maneuver to visit.
     */
    private int checkApproach(int distance, int leadFactor, RouteJunction waypoint)
    {
        // The lead distance is sizeOf times leadFactor, subtracted from the remaining distance. With
        // leadFactor 0 the raw distance is compared.
        final int directionDistance = distance -
                voice.sizeOf(waypoint, true,
                        false) * leadFactor;

        // The distance is converted from metres to yards with 1094/1000, truncated. The window of
        // 1760 to 1859 yards covers 1609 to 1700 m: 1609 m gives 1760 yards, and 1701 m gives
        // 1860, which is out.
        if (Settings.imperialUnits)
        {
            // Compare in yards.
            int yards = (directionDistance * 1094) / 1000;
            if (yards >= 1760 && yards < 1860)
            {
                return directionDistance;
            }
            return -1;
        }

        // There are two windows, each 100 wide. updateState sets warningShown on the first hit, so
        // the 1000–1099 window only fires if the 1500–1599 window was never hit for this maneuver.
        if ((directionDistance >= 1500 && directionDistance < 1600) ||
            (directionDistance >= 1000 && directionDistance < 1100))
        {
            return directionDistance;
        }
        return -1;
    }

    /**
     * Returns the distance to a crossing if an announcement should be sent.
     * Otherwise the method returns -1.
     *
     * @param distance
     *            remaining distance to the maneuver.
     * @param waypoint
     *            next maneuver to visit.
     */
    private int checkCrossing(int distance, int speedKmh, int leadFactor,
            RouteJunction waypoint)
    {
        int size = voice.sizeOf(waypoint,
              true,
              false);

        // When a follow-up maneuver is paired, its size replaces the current one's in the lead
        // distance.
        if (nextSegment != null)
        {
            size = voice.sizeOf(nextSegment, false, true);
        }

        final int originalDistance = distance - size * leadFactor;
        // The margin grows by 1 for every 10 of speedKmh. The rule is distance ≤ (1000 +
        // 45·margin)/10: speed 0 gives ≤ 100, 50 gives ≤ 122, and 100 gives ≤ 145. The < 700 bound
        // only binds once margin exceeds 133. Negative distances pass both tests.
        final int margin = speedKmh / 10;
        if (originalDistance < 700)
        {
            if (originalDistance * 10 <= (1000 + margin * 45))
            {
                return originalDistance;
            }
        }
        return -1;
    }

    /**
     * Returns the distance to the maneuver if the final announcement should
     * be sent. Otherwise the method returns -1.
     *
     * @param distance
     *            remaining distance to the maneuver.
     * @param waypoint
     *            next maneuver to visit.
     */
    private int checkCorner(int distance, int speedKmh, int leadFactor,
            RouteJunction waypoint)
    {
        int size;

        // This uses sizeOf(waypoint, false, false), where the crossing check passes true as the
        // second argument.
        size = voice.sizeOf(waypoint,
                    false, false);

        if (nextSegment != null)
        {
            size = voice.sizeOf(nextSegment, false, true);
        }

        final int originalDistance = distance - size * leadFactor;
        // The rule is distance ≤ (100 + 4·margin)/10: speed 50 gives ≤ 12, and 100 gives ≤ 14. The
        // < 100 bound only binds once margin exceeds 224. Negative distances also match.
        final int margin = speedKmh / 10;
        if (originalDistance < 100)
        {
            if (originalDistance * 10 <= (100 +
                    margin * 4))
            {
                return originalDistance;
            }
        }

        return -1;
    }

    public void handleCommand(short command)
    {
        final Route route = navigation.getRoute();
        final Vector points = route != null ? route.getDestinations() : null;

        // Commands 600 to 616 act on the route, so they do nothing without one.
        if (route == null && command >= 600 && command <= 616)
        {
            return;
        }

        switch (command)
        {
        case 0:
            // In state 5, back leaves straight to screen 0. Otherwise it asks for confirmation
            // through command 32.
            if (navigation.getState() == 5)
            {
                Lightpilot.showScreen(0, false);
                break;
            }
            handleCommand((short) 32);
            break;
        case 13:
            if (route != null)
            {
                ItemDetailScreen.showItem(route.getDestination(), true, 2);
            }
            break;
        case 16:
            Lightpilot.gps.startSimulation();
            break;
        case 32:
            Lightpilot.showPopup(new PopupQuestion("Navigation abbrechen",
                    "Wollen Sie die laufende Navigation beenden?", "Ja", "Nein",
                    this, (short) 113, (short) -1, (short) -1, null));
            break;
        case 67:
            // Toggle zoom.
            mapView.toggleZoom();
            refreshDisplay(false);
            break;
        case 90:
        {
            final SearchResults sr;
            sr = (SearchResults)Lightpilot.getScreen(9);

            if (route != null)
            {
                final ItemList pr = route.searchResults;
                if (pr != null && pr.size() > 0)
                {
                    pr.sort(1);

                    sr.setSearchResult(pr);
                    Lightpilot.showScreen(9,
                            true);
                    break;
                }
                Lightpilot.showMessage(
                        "POIs anzeige",
                        "POI nicht gefunden", null);
            }
            break;
        }
        case 91:
            if (route != null)
            {
                PoiList tl;
                tl = route.traffic;
                if (tl != null && tl.size() > 0)
                {
                    // A single incident opens its details directly rather than a list.
                    if (tl.size() == 1)
                    {
                        ItemDetailScreen.showPlace(tl.getItem(0), true);
                        break;
                    }
                    ((SearchResults)Lightpilot.getScreen(18)).setTrafficResult(tl);
                    Lightpilot.showScreen(18, true);
                }
            }
            break;
        case 92:
            // Toggle night mode.
            Settings.toggleNightMode();
            refreshDisplay(false);

            Lightpilot.gps.notifyChanged();
            break;
        case 113:
            // With a route and recorded tracks, the trip summary is shown. Otherwise the GPS may
            // be released and the app returns to screen 0. Navigation is deactivated in both
            // cases.
            if (route != null && GpsControl.getRecordedPointCount() > 0)
            {
                TripSummary.endTrip(false, true);
                Lightpilot.closePopup();
            }
            else
            {
                if (Settings.internalGps && Settings.releaseGpsOnExit)
                {
                    GpsControl.release();
                }
                Lightpilot.showScreen(0, false);
                Lightpilot.closePopup();
            }
            navigation.setActive(false);
            break;
        case 137:
        case 138:
        case 160:
        case 161:
        {
            // The nearest petrol stations (cash machines when walking) or snack bars along the
            // route come from the navigator's local search of that type.
            final int type = (command == 137 || command == 160) ? 5100 : 5200;
            if (route != null && route.searchResults != null
                    && RouteScreen.localSearchType == type)
            {
                ((SearchResults)Lightpilot.getScreen(9)).setSearchResult(route.searchResults);
                Lightpilot.showScreen(9, true);
                break;
            }
            RouteScreen.localSearchType = type;
            Lightpilot.saveSettings();
            if (route != null)
            {
                route.searchResults = null;
                navigation.requestLocalSearch();
            }
            Lightpilot.showMessage("Information",
                    "Die Suche entlang der Route l\u00e4uft.", null);
            break;
        }
        case 149:
            TravelPlanScreen.show(true);
            break;
        case 158:
            RouteSearchScreen.openSearch(0, null, null,
                        "In der N\u00e4he finden");
            break;
        case 600:
            // The route is recalculated with its current option, unlike commands 610–616, which
            // set a new one.
            navigation.startRoute(points, route.type, true);
            break;
        case 601:
            // Stops route recalculations.
            navigation.recalcSuppressed = true;
            refreshDisplay(false);
            break;
        case 602:
            navigation.recalcSuppressed = false;
            refreshDisplay(false);
            break;
        case 603:
            // Show a scrollable map of the route.
            ((MapScreen)Lightpilot.getScreen(3)).showRoute(route);
            break;
        case 604:
            // Show a textual description of the route.
            Lightpilot.showScreen(37, true);
            break;
        case 610:
            navigation.startRoute(points, 0, true);
            break;
        case 611:
            navigation.startRoute(points, 1, true);
            break;
        case 612:
            navigation.startRoute(points, 2, true);
            break;
        case 613:
            navigation.startRoute(points, 3, true);
            break;
        case 614:
            navigation.startRoute(points, 4, true);
            break;
        case 615:
            navigation.startRoute(points, 5, true);
            break;
        case 616:
            // Mode 6 is not offered. The row shift in handleKey and buildMainMenu depends on this
            // mapping.
            navigation.startRoute(points, 7, true);
            break;
        case 900:
            Lightpilot.showScreen(0, false);
            break;
        default:
            super.handleCommand(command);
            break;
        }
    }
}
