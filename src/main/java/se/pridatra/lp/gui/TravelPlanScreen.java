/*
 * Manages the screen with id 38, where the stops of the current route are listed, reordered, added
 * and deleted before the route is recalculated. The static entry points fetch the single screen
 * instance through Lightpilot.getScreen(38) and work on its stops vector, which is loaded lazily
 * from the navigator's route and set back to null by close. Each edit changes stops, clears
 * cachedState and calls rebuildRows, which recomputes stopsHash and makes one StopRow per stop.
 * The next paint then sends a travel-plan request with that hash, and onResult copies its
 * distances, times and addresses into the rows only if the returned hash still matches.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.widget.Choice;
import se.pridatra.lp.widget.TextButton;

public class TravelPlanScreen extends BaseScreen {
    /** List of stops in current route. */
    private Vector stops = null;

    /** List of formatted stops for display. */
    private Choice stopList = null;

    /** Hash of the stops list, matched against server results. */
    private int stopsHash = 0;

    /** Recalculate button. */
    private TextButton recalcButton = null;

    /** The current route's id. */
    private int routeId = 0;

    /** Last picked stop. */
    private MapItem pendingStop = null;

    /** The current route distance and time calculation request. */
    private ServerRequest request = null;

    /** The last distance and time result for the stops. */
    private Object[] cachedState = null;

    //-------------------------------------------------------------------------
    // Stops list overview
    //-------------------------------------------------------------------------
    /**
     * Shows the stops list overview.
     *
     * @param contentChanged Tell view to reset its scrolling and animation
     */
    public static void show(boolean contentChanged) {
        // The screen is a shared instance, so earlier edits stay in stops until close clears them;
        // loadStops only reads the route when stops is null.
        TravelPlanScreen planner = (TravelPlanScreen)Lightpilot.getScreen(38);
        planner.loadStops();
        planner.rebuildRows();
        planner.focusWidget(planner.stopList);
        // Selection is set after rebuildRows because setItems replaces the rows the index refers
        // to.
        planner.stopList.select(0);
        Lightpilot.showScreen(38, contentChanged);
    }


    /**
     * Add to the list of stops.
     *
     * @param refreshContent Tell view to reset its scrolling and animation
     * @param item           Selected item.
     */
    public static void addStop(boolean refreshContent, MapItem item) {
        // A stop closer than 30 distanceTo units to the current GPS position is refused, and the
        // same limit is applied against every existing stop below.
        if(item.coord.distanceTo(Lightpilot.gps.position) < 30) {
            Lightpilot.showMessage("Information", "Sie sind bereits am Ziel angekommen.", null);
            return;
        }

        TravelPlanScreen planner = (TravelPlanScreen)Lightpilot.getScreen(38);
        planner.loadStops();
        Vector stops = planner.stops;
        for(int i = stops.size(); --i >= 0; ) {
            MapItem stop = (MapItem)stops.elementAt(i);
            int distance = item.coord.distanceTo(stop.coord);
            if(distance < 30) {
                Lightpilot.showMessage("Information", "Der gewählte Ort ist zu Nahe an einer bereits vorhandenen Adresse und kann nicht gespeichert werden.", null);
                return;
            }
        }

        // insertStop selects the new index and records pendingStop, so a later command 7 can take
        // this stop out again.
        planner.insertStop(item);
        planner.rebuildRows();

        // When the planner is already open, focus moves to the recalculate button. Otherwise the
        // popup asks for confirmation and is given command ids 2 and 7, both handled in
        // handleCommand: 2 recalculates the route and 7 removes the pending stop.
        if(Lightpilot.isScreenOpen(38)) {
            planner.focusWidget(planner.recalcButton);
            Lightpilot.showScreen(38, refreshContent);

        } else {
            planner.focusWidget(planner.stopList);
            planner.stopList.select(0);
            String title = (Lightpilot.navigator.isSpecialRoute() ? "Gehe zuerst .." : "Fahre über..");
            String text = GraphicsUtil.format("Soll %1 zum Reisetagebuch als Zwischenstopp hinzugefügt werden ?", item.getName());
            Lightpilot.showPopup(new PopupQuestion(
                            title,
                            text,
                            "Ok",
                            "Abbrechen",
                            planner,
                            (short) 2,
                            (short) 7,
                            (short) 7,
                           null));
        }
    }


    /**
     * Closes and discards the current contents of the screen.
     */
    public static void close() {
        TravelPlanScreen planner = (TravelPlanScreen)Lightpilot.getScreen(38);
        // The screen is closed only when it is the one on top, but its data is discarded in either
        // case.
        if(Lightpilot.getCurrentScreenId() == 38) {
            Lightpilot.closeScreen();
        }
        // Setting stops to null makes the next show or addStop reload the stops from the
        // navigator's current route.
        planner.stops = null;
        planner.cachedState = null;
    }

    /**
     * Removes the passed map item from the plan's list of stops.
     *
     * @param stop Map item to remove.
     */
    public static void removeFromPlan(MapItem stop) {
        ((TravelPlanScreen)Lightpilot.getScreen(38)).removeStop(stop);
    }

    private void removeStop(MapItem stop) {
        if(stops != null) {
            // The search goes through Vector.indexOf, which matches with equals, so only the first
            // matching stop is removed.
            int index = stops.indexOf(stop);
            if(index != -1) {
                stops.removeElementAt(index);
                cachedState = null;
                rebuildRows();
            }
        }
    }

    /**
     * Load the list of stops from the current route, if not loaded yet.
     */
    private void loadStops() {
        if(stops == null) {
            stops = new Vector();
            MapItem item;
            Route route = Lightpilot.navigator.getRoute();
            if(route != null) {
                // routeId is stored so the travel-plan request in paint can send it along with the
                // stops.
                routeId = route.routeId;
                for(int stopIdx = 0, stopCount = route.getStopCount(); stopIdx < stopCount; ++stopIdx) {
                    item = route.getStop(stopIdx);
                    stops.addElement(item);
                }
            }
        }
    }

    /**
     * Insert a stop into the list at nearest distance of current travel route.
     *
     * @param newStop Stop to insert (name and location).
     */
    private void insertStop(MapItem newStop) {
        // The index comes from the detour comparison in nearestInsertIndex and counts positions in
        // stops before the new item is added.
        int index = nearestInsertIndex(Lightpilot.gps.position, stops, newStop);
        stops.insertElementAt(newStop, index);
        stopList.select(index);
        pendingStop = newStop;
        cachedState = null;
    }

    /**
     * Instance property to check if travel plan content has changed.
     *
     * @return True if the stops are the same as those of the current route.
     */
    private boolean isUnchanged() {
        boolean unchanged = false;
        // Stops are compared by object identity, so a reordered list or a new MapItem at an equal
        // coordinate counts as changed.
        Vector routeStops = Lightpilot.navigator.getRoute().getDestinations();
        int count = routeStops.size();

        if(count == stops.size()) {
            unchanged = true;
            for(int i = 0; i < count; ++i) {
                // Each pair is checked; one differing element makes the result false. Lists of
                // different size are never unchanged.
                unchanged = unchanged && (routeStops.elementAt(i) == stops.elementAt(i));
            }
        }
        return unchanged;
    }


    /**
     * Removes the last inserted stop.
     */
    private void removePending() {
        if(pendingStop != null) {
            // pendingStop stays set after removal, so a second command 7 only repeats a removal
            // that finds nothing.
            stops.removeElement(pendingStop);
            rebuildRows();
        }
    }

    //-------------------------------------------------------------------------
    // Instance members
    //-------------------------------------------------------------------------
    public TravelPlanScreen(MainCanvas canvas) {
        // The arguments include this screen's id 38, the same id used by the static helpers to
        // look the instance up.
        super(canvas, 3, 38);
        setTitle("Reisetagebuch", "travelPlan");

        stopList = new Choice(this, 3);
        addWidget(stopList);

        // The button is created with command id 2, the recalculate case in handleCommand.
        recalcButton = new TextButton(this, "Route neu berechnen", (short) 2);
        addWidget(recalcButton);
    }

    /**
     * The hash depends on order: for coordinate hashes 3 and 5 it becomes (0+3)*2 = 6, then
     * (6+5)*2 = 22, while the reverse order gives (0+5)*2 = 10, then (10+3)*2 = 26.
     */
    private int hashStops(Vector stops) {
        int hash = 0;
        for(int i = 0; i < stops.size(); ++i) {
            hash = (hash + ((MapItem)stops.elementAt(i)).coord.hashCode()) * 2;
        }
        return hash;
    }

    public void rebuildRows() {
        // The hash has to be updated before paint sends a new request, since onResult drops any
        // answer whose hash differs.
        stopsHash = hashStops(stops);

        int count = stops.size();
        Vector rows = new Vector();
        // If the list differs from the route, rows get routeIndex -1 and show server distances; if
        // not, they get their own index and read distance and time from the navigator.
        boolean changed = !isUnchanged();
        Route calculatedRoute = Lightpilot.navigator.getRoute();
        for(int i = 0; i < count; ++i) {
            MapItem stop = (MapItem)stops.elementAt(i);
            StopRow row = new StopRow(this, stop, changed ? -1 : i);
            row.setLocation(calculatedRoute.getAddressFor(stop));
            rows.addElement(row);
        }
        ((StopRow)rows.elementAt(count - 1)).setSelected(true);
        stopList.setItems(rows);
    }

    public void handleCommand(short commandId) {
        int selectedIndex = stopList.getSelectedIndex();

        switch(commandId) {
            case 0:
                // Command 0 closes at once when nothing changed; otherwise it asks, and Ok sends
                // command 62, which throws the edits away.
                if(isUnchanged()) {
                    Lightpilot.closeScreen();
                } else {
                    Lightpilot.showPopup(new PopupQuestion(
                                        "Abbrechen",
                                        "Änderungen im Reisetagebuch abgebrochen",
                                        "Ok",
                                        "Abbrechen",
                                        this,
                                        (short) 62,
                                        (short) -1,
                                        (short) -1,
                                       null));
                }
                break;

            case 7:
                removePending();
                break;

            case 18:
                Lightpilot.showPopup(new ListMenu(this,
                                            "Finden",
                                            "find",
                                            GuidancePanel.buildFindMenu(),
                                            0,
                                            false));
                break;

            case 147: {
                // Moving up swaps the stop with its predecessor; the options menu offers this only
                // when selectedIndex is not 0.
                Object stop = stops.elementAt(selectedIndex);
                stops.removeElementAt(selectedIndex);
                stops.insertElementAt(stop, selectedIndex - 1);
                cachedState = null;
                rebuildRows();
                stopList.select(selectedIndex - 1);
                refreshDisplay(false);
            } break;

            case 148: {
                // Moving down is offered only when the selection is not the last row, so
                // selectedIndex + 1 stays inside the vector.
                Object stop = stops.elementAt(selectedIndex);
                stops.removeElementAt(selectedIndex);
                stops.insertElementAt(stop, selectedIndex + 1);
                cachedState = null;
                rebuildRows();
                stopList.select(selectedIndex + 1);
                refreshDisplay(false);
            } break;

            case 1: {
                Vector menuItems = new Vector();
                // With a single stop no menu is shown, and details open directly because moving or
                // deleting does not apply.
                if(stops.size() == 1) {
                    handleCommand((short) 13);
                } else {
                    menuItems.addElement(new MenuCommand("Details", (short) 13));

                    if(selectedIndex != 0) {
                        menuItems.addElement(new MenuCommand("Hinauf", (short) 147));
                    }

                    if(selectedIndex != stopList.size() - 1) {
                        menuItems.addElement(new MenuCommand("Hinunter", (short) 148));
                    }
                    // Deleting is offered only with more than one stop, so the plan always keeps
                    // at least one stop.
                    if(stops.size() > 1) {
                        menuItems.addElement(new MenuCommand("Löschen", (short) 12));
                    }

                    if(menuItems.size() > 0) {
                        Lightpilot.showPopup(new ListMenu(this, "Menü", Colors.menuIcon, menuItems, 0, false));
                    }
                }
            } break;

            case 13: {
                // The last argument tells the detail screen whether the chosen stop is the final
                // destination.
                ItemDetailScreen.showItemAndRefresh((MapItem)stops.elementAt(selectedIndex),
                                                     true,
                                                     2,
                                                     selectedIndex == stops.size() - 1);
            } break;

            case 12: {
                MapItem item = (MapItem)stops.elementAt(selectedIndex);
                // Ok on this popup sends command 38, which performs the deletion below.
                Lightpilot.showPopup(new PopupQuestion(
                                    "Löschen",
                                    GraphicsUtil.format("Soll %1 aus dem Reisetagebuch entfernt werden ?", item.getName()),
                                    "Ja",
                                    "Nein",
                                    this,
                                    (short) 38,
                                    (short) -1,
                                    (short) -1,
                                    null));
            } break;

            // Confirmed selected action
            case 38: {
                stops.removeElementAt(selectedIndex);
                cachedState = null;
                rebuildRows();
                // The selection is clamped so that deleting the last row selects the new last row:
                // with 3 rows and index 2, the result is min(2, 1) = 1.
                stopList.select(Math.min(selectedIndex, stopList.size() - 1));
                refreshDisplay(false);
            } break;

            case 149:
                Lightpilot.showScreen(38, true);
                break;

            // Recalculate the route with the edited stops
            case 2:
                if(!isUnchanged()) {
                    // The edited stops are passed to a new route calculation with the current
                    // route's type.
                    RouteStartScreen.startRoute(stops, Lightpilot.navigator.getRoute().type);
                } else {
                    // Nothing has changed
                    Lightpilot.showScreen(4, false);
                }
                break;

            // Cancel changes
            case 62:
                Lightpilot.showScreen(4, false);
                // close sets stops and cachedState to null, so reopening the plan starts again
                // from the route.
                close();
                break;

            default:
                super.handleCommand(commandId);
                break;
        }
    }

    public boolean handleKey(int keyCode, boolean repeated) {
        // Like the menu, the delete key leaves the last stop in place.
        if(keyCode == 268435206 && !repeated && stops.size() > 1) {
            // Returning false after asking for confirmation keeps the key from being passed to the
            // base screen.
            handleCommand((short) 12);
            return false;
        }
        return super.handleKey(keyCode, repeated);
    }


    public void paint(Graphics g) {
        // Sends at most one request at a time, and only while no result is cached. onResult and
        // onEvent clear request.
        if(cachedState == null && request == null) {
            // cachedState is null after each edit and after close, so every change leads to one
            // new request at the next repaint.
            request = ServerRequest.requestTravelPlan(Lightpilot.gps.position, stops, routeId, stopsHash, this);
        }

        // Mode 1 is chosen only while the list has focus and holds more than one stop.
        mode = focusedWidget() == stopList && stopList.size() > 1 ? 1 : 2;

        boolean show = !isUnchanged();
        // The layout is redone only when visibility flips, because the button takes space away
        // from the list.
        if(recalcButton.visible != show) {
            recalcButton.visible = show;
            layout();
        }

        if(show) {
            setSoftKeys("Abbrechen", (short) 0, "Optionen", (short) 66);
        } else {
            setSoftKeys("Zurück", (short) 0, "Optionen", (short) 66);
        }

        super.paint(g);
    }

    public void onResult(int cookie, Object returnValue) {
        request = null;
        // cachedState[0] holds the hash sent with the request, and entry i + 1 holds {distance,
        // time, address} for row i.
        cachedState = (Object[])returnValue;

        int responseHash = ((Integer)cachedState[0]).intValue();
        // A hash that does not match means the stops changed while the request was running;
        // clearing cachedState makes paint send a fresh request.
        if(responseHash != stopsHash) {
            cachedState = null;

        } else {
            for(int i = 0, count = stopList.size(); i < count; ++i) {
                StopRow row = (StopRow)stopList.getItem(i);
                Object[] data = (Object[])cachedState[i + 1];
                row.distance = ((Integer)data[0]).intValue();
                row.time = ((Integer)data[1]).intValue();
                row.setLocation((Address)data[2]);
                // setRouted(false) makes the row show these server values instead of the
                // navigator's figures.
                row.setRouted(false);
            }
        }
        refreshDisplay(false);
    }

    public void onEvent(int id, int error, Object data) {
        // On a failed request a non-null placeholder is stored so paint does not send again until
        // an edit clears cachedState; the rows keep their "..." text.
        cachedState = new Object[] { "" };
        request = null;
        refreshDisplay(false);
    }

    public Vector getMenuItems() {
        Vector menu = new Vector();
        menu.addElement(MenuCommand.createFindMenu(screenId));
        return menu;
    }


    public boolean layout() {
        int x = 0;
        int y = topMargin + 1;
        int contentW = contentWidth();
        int contentH = height - bottomBarHeight - y;

        if(recalcButton.visible) {
            int pad = 5;
            // The button sits just above the bottom bar with a height of WidgetScreen.indexHint
            // and a 5 pixel gap.
            int btnY = height - bottomBarHeight - (WidgetScreen.indexHint + pad);
            // Its width is measured against a third of the content width and the button is centred
            // horizontally.
            int btnContentW = contentW / 3;
            int btnW = recalcButton.measureWidth(btnContentW);
            // The list ends 1 + pad pixels above the button; without the button it reaches down to
            // the bottom bar.
            contentH = btnY - y - 1 - pad;
            recalcButton.setBounds((contentW - btnW) / 2, btnY, btnW, WidgetScreen.indexHint);
            stopList.reserveBottom = true;
        } else {
            stopList.reserveBottom = false;
        }

        stopList.setBounds(x, y, contentW, contentH);
        return false;
    }

    /**
     * Finds the nearest distance optimal route insert position for a new item
     * given current's position, stops and new stop
     *
     * @param cpos     Current location
     * @param stops    List of current stops
     * @param newStop  New stop
     *
     * @return Index in current stops list to insert new item at
     */
    private int nearestInsertIndex(GeoPoint cpos, Vector stops, MapItem newStop) {
        int shortest = Integer.MAX_VALUE;
        int shortestIdx = -1;
        GeoPoint newPos = newStop.coord;

        for(int i = 0, count = stops.size(); i < count; ++i) {
            MapItem prev = i == 0 ? null : (MapItem)stops.elementAt(i - 1);
            // For i = 0 the leg starts at the current GPS position, so the new stop can be placed
            // before the first stop.
            GeoPoint pos = (prev == null ? cpos : prev.coord);
            GeoPoint nextPos = ((MapItem)stops.elementAt(i)).coord;
            // This is the extra distance from placing the new stop between pos and nextPos. For
            // example, with pos to new 4, new to next 6 and pos to next 8, the detour is 4 + 6 - 8
            // = 2.
            int distance =
                pos.distanceTo(newPos) +
                newPos.distanceTo(nextPos) -
                pos.distanceTo(nextPos);

            // The strict comparison keeps the earliest index when two detours are equal.
            if(distance < shortest) {
                shortest = distance;
                shortestIdx = i;
            }
        }
        return shortestIdx;
    }
}
