/*
 * Holds one saved or found location: it loads and saves itself as a binary record, draws its icon,
 * sorts by folder-and-name or by distance, and supplies the secondary text for list rows. It also
 * builds the context menu for the item and handles the commands chosen from it, handing off to
 * route, map, edit, search and detail screens. The menu contents and several commands depend on
 * shared state in Lightpilot: the GPS position and fix, the navigator's route, the current screen
 * and the popup in transition. Server results come back through onResult, which either fills in a
 * reverse-geocoded address and retitles the open menu, or reports a published position and sends
 * its SMS.
 */
package se.pridatra.lp.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.gui.ItemEditScreen;
import se.pridatra.lp.gui.ListMenu;
import se.pridatra.lp.gui.MapScreen;
import se.pridatra.lp.gui.MenuCommand;
import se.pridatra.lp.gui.PopupQuestion;
import se.pridatra.lp.gui.ResultScreen;
import se.pridatra.lp.gui.RouteSearchScreen;
import se.pridatra.lp.gui.RouteScreen;
import se.pridatra.lp.gui.RouteStartScreen;
import se.pridatra.lp.gui.TravelPlanScreen;
import se.pridatra.lp.gui.WidgetScreen;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.widget.ChoiceField;

/**
 * A named location with an optional address and coordinate, shown in lists, menus and on the map.
 */
public class MapItem implements MapElement, se.pridatra.lp.widget.ListRow, se.pridatra.lp.com.CommandHandler, se.pridatra.lp.widget.Focusable
{
    /**
     * Non-zero marks the item as synced (isSynced) and decides whether the timestamp, shown,
     * locked and active fields are present in the stored record.
     */
    public int remoteId = 0;
    /**
     * Picks the icon tile in drawIcon and which menu and delete rules apply: kinds 4, 5 and 6 can
     * be deleted, kind 5 is removed from the saved list, and kind 6 is never added to the results
     * screen.
     */
    public byte kind = 4;
    public int timestamp = 0; // seconds
    public boolean shown = false;
    /**
     * A locked item is not editable (isEditable).
     */
    public boolean locked = false;
    public boolean active = true;
    public String title = null;
    public byte style = 1;
    protected String name = null;
    /**
     * Kept only so it can be stored and reloaded with the item; nothing here reads its bits.
     */
    private byte flags = 0;
    /** Phone numbers separated by ';'. */
    public String phone = null;
    public String url = null;
    public String folder = null;
    public String note = null;
    public Address place = null;
    public GeoPoint coord = null;
    public boolean modified = false;
    public int rank = 0;
    public Image icon = null;
    public int iconIndex = 0;
    public String tag = null;
    public String extra = null;
    /** Text shown instead of the address or coordinate, if set. */
    public String customLabel = null;

    /**
     * Zero-based position used for the number beside the icon; -1 means no number is drawn.
     */
    public int index = -1;

    /* Filled by the item details request */
    /** Subtitle of a kind 4 item. */
    public String routeName = null;
    public Image image = null;
    /** Seconds since the epoch; 0 or less never expires. */
    public int imageExpiry = 0;
    /** Non-zero when the server has an image for the item. */
    public int imageType = 0;
    public int fuelType = 0;
    public String moreInfo = null;
    /** Who sent a received destination, and the text sent with it; shown once. */
    public String senderName = null;
    public String infoText = null;

    public MapItem()
    {
    }

    /**
     * Copies the item's data under a new type. The sync state is not copied.
     */
    public MapItem(MapItem original, byte type)
    {
        // Place, coordinate and icon are assigned by reference, so the new item shares those
        // objects with the original.
        kind = type;
        name = original.getName();
        phone = original.phone;
        url = original.url;
        folder = original.folder;
        note = original.note;
        place = original.place;
        coord = original.coord;
        rank = original.rank;
        icon = original.icon;
        iconIndex = original.iconIndex;
    }

    /**
     * Loads a map item from local storage.
     *
     * @param s  The input stream to read from.
     * @param h  Helper used to read the strings.
     * @param ts Base added to the stored timestamp.
     * @param v  Version of the stored data.
     */
    public MapItem(DataInputStream s, StreamHelper h, int ts, int v) throws IOException
    {
        // Byte count added to the storage size when the helper counts bytes.
        int sz = 8 + 4 + 1;
        // The record starts with remoteId, and only a non-zero id is followed by the sync block,
        // matching writeTo.
        remoteId = s.readInt();
        if (remoteId != 0)
        {
            // The stored timestamp is relative to the base ts, for example base 1000 and stored 50
            // give 1050, undoing the subtraction in writeTo.
            timestamp = ts + s.readInt();
            shown = s.readBoolean();
            locked = s.readBoolean();
            active = s.readBoolean();
            // Seven more bytes: the timestamp int and the three booleans.
            sz += 7;
        }
        name = h.readString(s);
        flags = s.readByte();
        phone = h.readString(s);
        url = h.readString(s);
        // Rank is present only from data version 6 and folder only from version 7, so older
        // records keep the defaults 0 and null.
        if (v >= 6)
        {
            rank = s.readInt();
            sz += 4;
        }
        if (v >= 7)
        {
            folder = h.readString(s);
        }
        note = h.readText(s);
        if (s.readBoolean()) // hasPlace
        {
            place = new Address(s, h);
        }
        // The coordinate is always present in the record, so a GeoPoint is always built here.
        int x = s.readInt();
        int y = s.readInt();
        coord = new GeoPoint(x, y);

        // The initial 13 bytes count the two coordinate ints, remoteId and flags; string lengths
        // are not added here.
        if (h.countBytes) ServerRequest.storageSize += sz;
    }

    public MapItem(byte type, String name, Address place, GeoPoint coord)
    {
        this.kind = type;
        this.name = name;
        this.place = place;
        this.coord = coord;
    }

    /**
     * Saves the item to persistent storage.
     *
     * @param ts The base to subtract from the item`s timestamp, or 0 to store it as is.
     */
    public void writeTo(DataOutputStream s, int ts, boolean isSaving) throws IOException
    {
        s.writeInt(remoteId);
        if (remoteId != 0)
        {
            // With ts 0 the absolute seconds are stored; otherwise the difference from ts, which
            // the loading constructor adds back.
            s.writeInt(ts == 0 ? timestamp : timestamp - ts);
            s.writeBoolean(shown);
            s.writeBoolean(locked);
            // The active flag is written only when isSaving is true.
            if (isSaving) s.writeBoolean(active);
        }
        StreamHelper.writeString(s, getName());
        s.writeByte(flags);
        StreamHelper.writeString(s, phone);
        StreamHelper.writeString(s, url);
        // Rank and folder are always written, which makes the record readable by the version 7
        // branch of the loading constructor.
        s.writeInt(rank);
        StreamHelper.writeString(s, folder);
        StreamHelper.writeText(s, note);
        s.writeBoolean(place != null);
        if (place != null)
            place.writeTo(s);
        // A missing coordinate is written as 0, 0.
        s.writeInt(coord == null ? 0 : coord.x);
        s.writeInt(coord == null ? 0 : coord.y);
    }

    /* Misc methods */

    /**
     * @return the name of the item
     */
    public String getName()
    {
        return name;
    }

    public void setName(String s)
    {
        name = s;
    }

    public void touch()
    {
        // Seconds since the epoch, narrowed to int.
        timestamp = (int) (System.currentTimeMillis() / 1000);
    }

    public boolean isSynced()
    {
        return remoteId != 0;
    }

    public void drawIcon(Graphics g, int x, int y, int iconSize)
    {
        int n;
        // Each kind maps to a tile number in /icons.png; kind 8 draws the named weather icon and
        // returns early, and any other kind uses tile 1.
        switch (kind)
        {
            case 4:
                n = 5;
                break;
            case 5:
                n = 2;
                break;
            case 6:
                n = 3;
                break;
            case 8:
            {
                GraphicsUtil.drawIcon(g, x, y, "weather", false, iconSize);
                return;
            }
            default:
                n = 1;
        }
        GraphicsUtil.drawIcon(g, "/icons.png", n, 16, 0, x, y, iconSize);
    }

    public void drawIconSelected(Graphics g, int x, int y, int iconSize, boolean active)
    {
        // The tile depends only on the active flag (13 when active, 14 otherwise), not on the
        // item's kind.
        GraphicsUtil.drawIcon(g, "/icons.png", active ? 13 : 14, 16, 0, x, y, iconSize);
    }

    /**
     * Draws the icon with the item's number (index + 1) beside it.
     */
    public void paintNumberedIcon(Graphics g, int x, int y, int iconSize, boolean showNumber)
    {
        drawIcon(g, x, y, iconSize);
        // The number is right-aligned iconSize pixels to the left of x, so index 2 is drawn as
        // "3".
        if (showNumber && index >= 0)
            g.drawString(Integer.toString(index + 1), x - iconSize, y, Graphics.RIGHT | Graphics.BASELINE);
    }

    /**
     * @return true when the extra information is shown before the position, as for items
     *         without an address, whose extra information is their main text
     */
    public boolean isMoreInfoFirst()
    {
        return place == null && moreInfo != null;
    }

    public boolean isEditable()
    {
        return !locked;
    }

    public boolean isFixed()
    {
        return false;
    }

    public int compareBy(Object other, int what)
    {
        MapItem oi = (MapItem) other;
        // Criterion 0 sorts by the lowercased folder and name key; any other value sorts by
        // distance difference, where items without a coordinate get 100000000 and so come last.
        if (what == 0)
        {
            return sortKey().compareTo(oi.sortKey());
        }
        else
        {
            return getDistance() - oi.getDistance();
        }
    }

    /**
     * Key for sorting points by name
     */
    private String sortKey()
    {
        // Items without a folder get the key "/name", and '/' sorts before digits and letters, so
        // unfiled items come before folders whose names start with a letter or digit.
        return (folder != null ? folder + '/' + getName() : "/" + getName()).toLowerCase();
    }

    public GeoPoint getReferenceCoord()
    {
        return null;
    }

    /**
     * The distance to the reference coordinate, or to the current position if there is none.
     *
     * @return distance, or a big number if this item has no coordinate
     */
    public final int getDistance()
    {
        // getReferenceCoord returns null here, so the distance is always measured from the current
        // GPS position unless a subclass overrides it.
        GeoPoint ref = getReferenceCoord();
        if (ref == null)
            ref = Lightpilot.gps.position;
        if (coord != null)
            return ref.distanceTo(coord);
        else
            return 100000000;
    }

    public boolean equals(Object obj)
    {
        if (obj instanceof MapItem)
        {
            MapItem info = (MapItem) obj;
            // Equality compares only name, address and coordinate; ids, kind and sync state are
            // ignored.
            return GraphicsUtil.equal(info.getName(), getName()) && GraphicsUtil.equal(info.place, place)
                    && GraphicsUtil.equal(info.coord, coord);
        }
        else return false;
    }

    /**
     * Secondary text: the custom label, the address or the coordinate.
     */
    public String getDisplayText()
    {
        String label;
        if (customLabel != null)
        {
            label = customLabel;
        }
        else if (place != null)
        {
            String name = getName();
            // When the name already equals the address title, the subtitle is shown instead so the
            // row does not repeat the same text.
            if (name != null && name.equals(place.getTitle()))
            {
                label = place.subtitle;
            }
            else
            {
                label = place.getTitle();
            }
        }
        else if (coord != null)
        {
            // Without an address the raw coordinate is shown as "x, y" using GeoPoint's
            // formatting.
            StringBuffer sb = new StringBuffer();
            sb.append(coord.formatX());
            sb.append(", ");
            sb.append(coord.formatY());
            label = sb.toString();
        }
        else label = null;
        return label;
    }

    /**
     * @return distance text, or null if there is no coordinate or no known position
     */
    public String getDistanceText()
    {
        // Without a fix the GPS position is not meaningful, so no distance text is given.
        if (coord == null || !Lightpilot.gps.hasFix)
        {
            return null;
        }
        return GraphicsUtil.formatDistance(getDistance(), false);
    }

    /**
     * @return null: an item knows no travel time (only a travel plan's stop does)
     */
    public String getTimeText()
    {
        return null;
    }

    public boolean isInactive()
    {
        return !active;
    }

    public String toString()
    {
        return getName();
    }

    public short getType()
    {
        return 13;
    }

    public boolean hasNote()
    {
        // Only a short single-line note (under 40 characters, no newline) counts, so multi-line or
        // longer notes are not shown inline.
        return note != null && note.length() < 40 && note.indexOf('\n') == -1;
    }

    /* Menu methods */

    public Vector buildMenu(int menuType)
    {
        Vector cmds = new Vector();
        // Menu type 6 leaves out the Details entry. In that case Lightpilot.currentScreen is cast to
        // ItemDetailScreen further down, so it must be one.
        boolean navi = menuType == 6;
        boolean hasCoord = coord != null;
        Route route = Lightpilot.navigator.getRoute();
        // An item already on the active route gets neither the add-to-route entries nor the Delete
        // entry.
        boolean onRoute = route != null && route.contains(this);
        if (!navi) cmds.addElement(new MenuCommand("Details", (short) 13, se.pridatra.lp.Colors.ICON_DETAILS));
        if (hasCoord)
        {
            if (!onRoute)
            {
                // With a route active the item can only be added as a stop (command 150), worded
                // for walking when the route type is 7; otherwise driving (2) and walking (140)
                // routes are offered.
                if (Lightpilot.navigator.hasRoute())
                {
                    if (Lightpilot.navigator.getRoute().type == 7)
                        cmds.addElement(new MenuCommand("Gehe zuerst ..", (short) 150, se.pridatra.lp.Colors.ICON_WALK));
                    else
                        cmds.addElement(new MenuCommand("Fahre über..", (short) 150, se.pridatra.lp.Colors.ICON_DRIVE));
                }
                else
                {
                    cmds.addElement(new MenuCommand("Fahre zu", (short) 2, se.pridatra.lp.Colors.ICON_DRIVE));
                    cmds.addElement(new MenuCommand("Gehe zu", (short) 140, se.pridatra.lp.Colors.ICON_WALK));
                }
            }
            // The map entry is left out for menu type 3, and in menu type 6 when the previous
            // screen is the map screen (id 3).
            if (menuType != 3 && (!navi || Lightpilot.getPreviousScreenId() != 3))
                cmds.addElement(new MenuCommand("Karte zeigen", (short) 3, "map"));
            cmds.addElement(new MenuCommand("In der Nähe...", (short) 20, "findNearby"));
            // In menu type 6 the weather entry is dropped when the detail screen already shows an
            // image.
            if (!navi || !((se.pridatra.lp.gui.ItemDetailScreen) Lightpilot.currentScreen).hasImage())
                cmds.addElement(new MenuCommand("Wetterbericht", (short) 110, "weather"));
            if (canStartHere())
                cmds.addElement(new MenuCommand("Start von hier", (short) 23, se.pridatra.lp.Colors.ICON_START));
        }
        if (phone != null)
        {
            // One call entry for each of the first five numbers.
            Tokenizer tt = new Tokenizer(phone, ';');
            // The command numbers 142 to 146 match the call cases in handleCommand, which uses cmd
            // - 142 as the position of the number in the list.
            for (int ti = 0; tt.hasMoreTokens() && ti < 5; ti++)
            {
                String p = tt.nextToken();
                cmds.addElement(new MenuCommand(GraphicsUtil.format("%1 anrufen", p), (short) (142 + ti), se.pridatra.lp.Colors.ICON_CALL));
            }
        }
        if (hasCoord)
        {
            // Unsynced items offer Save (8); synced items offer Edit (94) instead.
            if (!isSynced())
                cmds.addElement(new MenuCommand("Speichern", (short) 8, "save"));
            if (isSynced())
                cmds.addElement(new MenuCommand("Bearbeiten", (short) 94, "editInfo"));
            // Delete only opens a confirmation popup (command 12); the removal itself happens on
            // command 38.
            if (kind == 4 || kind == 5 || kind == 6)
                if (!onRoute)
                    cmds.addElement(new MenuCommand("Löschen", (short) 12, se.pridatra.lp.Colors.ICON_DELETE));
            cmds.addElement(new MenuCommand("Veröffentlichen", (short) 148, se.pridatra.lp.Colors.ICON_PUBLISH));
        }
        else if (navi && place != null)
            cmds.addElement(new MenuCommand("Position finden", (short) 18, "findPosition"));
        if (url != null)
            cmds.addElement(new MenuCommand("Die URL-Adresse öffnen", (short) 25, se.pridatra.lp.Colors.ICON_URL));
        return cmds;
    }

    /**
     * Generic menu used by search result items.
     */
    public void showMenu(int type, boolean showResolve)
    {
        if (coord == null && type != 6)
        {
            // Without coordinates the item leads directly to the detail screen.
            se.pridatra.lp.gui.ItemDetailScreen.showItem(this, false, 0);
        }
        else
        {
            Vector cmds = buildMenu(type);
            ListMenu lm = new ListMenu(this, getName(), se.pridatra.lp.Colors.ICON_MENU, cmds, 0, false);
            // With a coordinate the first entry is Details, so focus starts on the entry after it.
            if (coord != null && type != 6)
                lm.setFocus(1);
            // The reverse-geocode result arrives in onResult, which fills the address and retitles
            // this menu while it is still in transition.
            if (showResolve && place == null)
                lm.activeRequest = ServerRequest.reverseGeocode(coord, this);
            Lightpilot.showPopup(lm);
        }
        // Runs after either branch, so the address country and results list are updated whether a
        // menu or the detail screen was shown.
        refreshLocation();
    }

    /**
     * @return 1 if the item has a coordinate, else 2
     */
    public int getCategory()
    {
        return coord == null ? 2 : 1;
    }

    /* Command handler methods */

    public void onResult(int requestType, Object objData)
    {
        // Every result type other than 24 is treated as an Address from the reverse-geocode
        // request.
        if (requestType != 24)
        {
            place = (Address) objData;
            WidgetScreen s = Lightpilot.transition;
            // The title is changed only while a ListMenu is the screen in transition; the address
            // is stored either way.
            if (s != null && s instanceof ListMenu)
            {
                int format = ((MapScreen) Lightpilot.getScreen(3)).getAddressFormat();
                s.title = place.format(format);
                // A placeholder name "Kartenposition" is replaced by the formatted address so the
                // item gets a real name.
                if ("Kartenposition".equals(getName()))
                    name = s.title;
                Lightpilot.getCanvas().requestRepaint(true, false);
            }
        }
        else
        {
            // Type 24 carries an array: [0] message, or null to just close the popup, [1] phone
            // number, [2] SMS text, [3] an Integer passed to sendSms.
            Object[] res = (Object[]) objData;
            String message = (String) res[0];
            if (message == null)
                Lightpilot.closePopup();
            else
                Lightpilot.showMessage("Information", message, null);
            String text = (String) res[2];
            // An SMS is sent only when text is present, and a failed send shows a message over the
            // popup in transition.
            if (text != null && !GraphicsUtil.sendSms((String) res[1], text, ((Integer) res[3]).intValue()))
                Lightpilot.showMessage("Information", "Failed to send SMS", Lightpilot.transition);
        }
    }

    public void handleCommand(short cmd)
    {
        switch (cmd)
        {
            case 13:
                se.pridatra.lp.gui.ItemDetailScreen.showItem(this, false, 0);
                break;
            // Reached from the Yes button of the delete confirmation. The item is removed from the
            // map and from the saved list (kind 5) or the recent list; command 159 then goes to
            // the current screen, and any exception is logged rather than raised.
            case 38:
                try
                {
                    ((MapScreen) Lightpilot.getScreen(3)).removeItem(this);
                    if (kind == 5)
                        ResultScreen.getInstance().removeSavedItem(this);
                    else
                        ResultScreen.getInstance().removeRecentItem(this);
                    Lightpilot.currentScreen.handleCommand((short) 159);
                    Lightpilot.showMessage("Information", "Das Fahrtziel wurde gelöscht.", null).scheduleUpdate(5000);
                }
                catch (Exception e)
                {
                    Lightpilot.logError("Remove", e);
                }
                break;
            case 2:
                RouteStartScreen.startRouteTo(this, RouteScreen.routeType);
                break;
            case 140:
                RouteStartScreen.startRouteTo(this, 7);
                break;
            case 150:
                TravelPlanScreen.addStop(true, this);
                break;
            case 3:
                ((MapScreen) Lightpilot.getScreen(3)).centerOn(this, true);
                break;
            case 12:
                Lightpilot.showPopup(new PopupQuestion("Ziel löschen",
                        GraphicsUtil.format("Möchten Sie das Ziel %1 löschen?", getName()), "Ja", "Nein",
                        this, (short) 38, (short) -1, (short) -1, null));
                break;
            case 8:
                ItemEditScreen.open(this, "Speichern", "save", 0);
                break;
            case 94:
                ItemEditScreen.open(this, "Bearbeiten", "editInfo", 0);
                break;
            case 20:
                RouteSearchScreen.openSearch(0, this, null, "In der Nähe...");
                break;
            case 110:
                // The weather command is handled by the detail screen (id 6), so that screen is
                // opened first when it is not current.
                if (Lightpilot.getCurrentScreenId() != 6)
                    se.pridatra.lp.gui.ItemDetailScreen.showItem(this, true, 1);
                Lightpilot.getScreen(6).handleCommand((short) 110);
                break;
            case 23:
                // Forces a fix and moves the GPS position to the item's coordinate; the menu
                // offers this only when canStartHere is true, which requires a coordinate.
                Lightpilot.gps.hasFix = true;
                Lightpilot.gps.setPosition(new GpsPosition(coord.x, coord.y, 0));
                Lightpilot.showMessage("Start von hier", "Anfangsposition ist verschoben worden.", null).scheduleUpdate(5000);
                break;
            case 25:
                String url = this.url;
                if (!url.startsWith("http://") && !url.startsWith("https://"))
                    url = "http://" + url;
                GraphicsUtil.openUrl(url);
                break;
            case 142:
            case 143:
            case 144:
            case 145:
            case 146:
                // call directly to selected number
                Tokenizer tt = new Tokenizer(phone, ';');
                // Tokens are counted in order until the one at position cmd - 142 is reached, so
                // command 144 calls the third number.
                for (int ti = 0; tt.hasMoreTokens(); ti++)
                {
                    String num = tt.nextToken();
                    if (ti != cmd - 142) continue;
                    GraphicsUtil.call(num);
                    break;
                }
                break;
            case 133:
                // Command 133 comes from the publish confirmation; the entered phone number
                // returns through onTextEntered with command 44.
                Lightpilot.showTextInput(this, (short) 44, "Telefonnummer",
                        ChoiceField.MODE_MANY, 80, "Senden", null, "");
                break;
            case 148:
                Lightpilot.showPopup(new PopupQuestion("Veröffentlichen", "Eine SMS mit dieser Position an eine(n) Freund(in) senden?", "Ja", "Nein", this, (short) 133, (short) -1, (short) -1, null));
                break;
            default:
                // Commands not handled here are passed on to the current screen.
                Lightpilot.currentScreen.handleCommand(cmd);
        }
    }

    public void onTextEntered(short curCommand, String text)
    {
        if (curCommand == 44)
        {
            // Starts the publish request with this item as the handler for its result, shown with
            // a progress popup.
            Lightpilot.showProgress("Daten laden", ServerRequest.publishPosition(this, this, text));
        }
    }

    public void onEvent(int requestType, int status, Object data)
    {
    }

    /**
     * @return true if the start position can be moved to this map item
     */
    public boolean canStartHere()
    {
        boolean hasCoord = coord != null;
        GpsPosition gps = Lightpilot.gps.position;
        // Position modes 1 and 2 count as a fix; moving the start is also refused while a route
        // exists.
        boolean hasFix = gps.mode == 2 || gps.mode == 1;
        return hasFix && hasCoord && !Lightpilot.navigator.hasRoute();
    }

    /**
     * Applies the country of the item's address and adds the item to the results screen.
     */
    public void refreshLocation()
    {
        if (place != null)
        {
            // The country format is selected and settings saved only when the address carries a
            // non-empty country code.
            if (place.countryCode != null && place.countryCode.length() > 0)
            {
                CountryFormat.select(place.country, place.countryCode);
                Lightpilot.saveSettings();
            }
            if (coord != null)
            {
                // Kind 6 items and synced items are not added to the results screen; only unsynced
                // items with both address and coordinate are.
                if (kind == 6 || isSynced())
                    return;
                ResultScreen rs = (ResultScreen) Lightpilot.getScreen(2);
                rs.addItem(this);
            }
        }
    }

}
