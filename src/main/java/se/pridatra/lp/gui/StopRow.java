package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.Address;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.widget.ListRow;

/** Renderer class for a stop location in the list. */
class StopRow implements ListRow {
    /** The stop to render. */
    private MapItem waypoint = null;
    
    /** Distance to stop. */
    public int distance = -1;

    /** Time to stop. */
    public int time = -1;

    /** If this is a saved waypoint, point to route index. */
    public int routeIndex = -1;
    
    /** If to display as selected. */
    private boolean selected = false;

    /** If distance and time are taken from the calculated route. */
    private boolean routed = true;

    /** If the row is drawn with the enabled icon. */
    private boolean enabled = true;

    /** The owning travel screen. */
    private final TravelPlanScreen owner;

    /**
     * Constructs new row for stop.
     *
     * @param owner  The screen owning this row
     * @param stop   The stop to render
     * @param offset Index of route stop to represent
     */
    public StopRow(TravelPlanScreen owner, MapItem stop, int offset) {
        this.owner = owner;
        this.waypoint = stop;
        // A value of -1 means the row is not tied to a router stop index.
        routeIndex = offset;
    }

    /**
     * Sets the stop's address if none has been set yet.
     *
     * @param address Address of the stop, may be null
     */
    public void setLocation(Address address) {
        // Keeps only the first non-null address. The shared MapItem is changed, so the new place
        // and name are visible wherever that item is used.
        if(waypoint.place == null && address != null) {
            waypoint.place = address;

            // If no custom label is set, replace with place name
            if("Kartenposition".equals(waypoint.getName())) {
                waypoint.setName(address.getLabel());
            }
        }
    }

    /**
     * Provides the stop's text.
     */
    public String toString() {
        return waypoint.toString();
    }

    // -----------------------------------------------------------------------
    // Implementation of ListRow
    // -----------------------------------------------------------------------

    public boolean isReached() {
        return waypoint.isFixed();
    }

    public boolean isSaved() {
        return waypoint.isInactive();
    }

    public short getType() {
        return waypoint.getType();
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public void setRouted(boolean routed) {
        this.routed = routed;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getDistanceText() {
        String distanceText = "Distanz: ";
        // Uses the router's values, made non-negative, while the row maps to a route stop and is
        // still marked routed. Otherwise it uses server values once both distance and time are
        // set, and "..." until then.
        if(routed && routeIndex != -1) {
            distanceText += GraphicsUtil.formatDistance(Math.abs(Lightpilot.navigator.getDistanceToIndex(routeIndex)), false);
        } else if(distance != -1 && time != -1) {
            distanceText += GraphicsUtil.formatDistance(distance, false) + " ";
        } else {
            distanceText += "...";
        }
        return distanceText;
    }

    public String getTimeText() {
        String timeText = "Fahrtzeit: ";
        if(routed && routeIndex != -1) {
            timeText += GraphicsUtil.formatTime(Math.abs(Lightpilot.navigator.getTimeToIndex(routeIndex)),
                                                 false,
                                                 1);
        } else if(distance != -1 && time != -1) {
            timeText += GraphicsUtil.formatTime(time, false, 0);
        } else {
            timeText += "...";
        }
        return timeText;
    }

    // -----------------------------------------------------------------------
    // Rendered controls
    // -----------------------------------------------------------------------

    public void paintIcon(Graphics g, int x, int y, int slotWidth) {
        // Chooses one of four sprite frames by enabled and selected state.
        int index = -1;
        if(!enabled) {
            index = selected ? 16 : 15;
        } else {
            index = selected ? 13 : 14;
        }
        GraphicsUtil.drawIcon(g, "/icons.png", index, 16, 0, x, y, slotWidth);
    }

    /**
     * Stops are drawn on a single line.
     *
     * @return 1
     */
    public int getLineCount() {
        return 1;
    }
}
