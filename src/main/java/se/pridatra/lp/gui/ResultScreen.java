package se.pridatra.lp.gui;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.CountryFormat;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.StreamHelper;

/**
 * Screen 2: the saved destinations (favourites, kind 5) and the recently shown ones. Both lists
 * are kept in the record store, so they survive a restart. Picking one opens its details.
 */
public class ResultScreen extends BaseScreen {

    /** Record store holding both lists: version, saved count and items, recent count and items. */
    private static final String STORE = "destinations";

    /** Version passed to the MapItem loader; writeTo always writes the newest layout. */
    private static final int VERSION = 7;

    private static final int MAX_RECENT = 10;

    private Vector saved = new Vector();
    private Vector recent = new Vector();

    /** Index into saved followed by recent. */
    private int selected = 0;

    public ResultScreen(MainCanvas canvas) {
        super(canvas, 1, 2);
        setTitle("Favoriten", "favourite");
        setSoftKeys("Zurück", (short) 0, null, (short) -1);
        load();
    }

    public static ResultScreen getInstance() {
        return (ResultScreen) Lightpilot.getScreen(2);
    }

    /**
     * Loads the country list that the directory search offers.
     */
    public static void loadCountries() {
        CountryFormat.loadCountries();
    }

    /**
     * Moves the selection back to the first entry.
     */
    public static void reset() {
        getInstance().selected = 0;
    }

    /**
     * Adds the item at the top of the saved list (kind 5) or of the recent list, replacing an
     * equal entry.
     */
    public void addItem(MapItem item) {
        Vector list = item.kind == 5 ? saved : recent;
        list.removeElement(item);
        list.insertElementAt(item, 0);
        if (list.size() > MAX_RECENT && list == recent) {
            list.removeElementAt(MAX_RECENT);
        }
        save();
    }

    public void removeSavedItem(MapItem item) {
        saved.removeElement(item);
        save();
    }

    public void removeRecentItem(MapItem item) {
        recent.removeElement(item);
        save();
    }

    /**
     * Replaces the recent destinations with the given items.
     */
    public void setResults(Vector items) {
        recent = items;
        selected = 0;
        save();
    }

    /** The favourites, for the map's favourites layer. */
    public Vector getSavedItems() {
        return saved;
    }

    private MapItem itemAt(int i) {
        return (MapItem) (i < saved.size() ? saved.elementAt(i) : recent.elementAt(i - saved.size()));
    }

    private void load() {
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() > 0) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                StreamHelper h = new StreamHelper();
                int v = in.readInt();
                for (int n = in.readInt(); n > 0; n--) {
                    MapItem item = new MapItem(in, h, 0, v);
                    item.kind = 5;
                    saved.addElement(item);
                }
                for (int n = in.readInt(); n > 0; n--) {
                    recent.addElement(new MapItem(in, h, 0, v));
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            Lightpilot.logError("ResultScreen.load", e);
        }
    }

    private void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(VERSION);
            writeList(out, saved);
            writeList(out, recent);
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(STORE, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            Lightpilot.logError("ResultScreen.save", e);
        }
        refreshDisplay(false);
    }

    private static void writeList(DataOutputStream out, Vector list) throws java.io.IOException {
        out.writeInt(list.size());
        for (int i = 0; i < list.size(); i++) {
            // The kind is not part of the stored item, so the list it is in gives it back.
            ((MapItem) list.elementAt(i)).writeTo(out, 0, true);
        }
    }

    public boolean handleKey(int key, boolean repeat) {
        int count = saved.size() + recent.size();
        switch (key) {
            case 1:
                selected = Math.max(0, selected - 1);
                break;
            case 6:
                selected = Math.min(count - 1, selected + 1);
                break;
            case 8:
                if (count > 0) {
                    ItemDetailScreen.showItem(itemAt(selected), false, 0);
                }
                return true;
            default:
                return super.handleKey(key, repeat);
        }
        refreshDisplay(false);
        return true;
    }

    public void handleCommand(short cmd) {
        switch (cmd) {
            case 0:
                Lightpilot.closeScreen();
                break;
            case 159:
                // An item was deleted; the lists are already updated.
                selected = Math.max(0, Math.min(selected, saved.size() + recent.size() - 1));
                refreshDisplay(false);
                break;
            default:
                super.handleCommand(cmd);
        }
    }

    public void paint(Graphics g) {
        int line = Math.max(fontBase.lineHeight, 18) + 2;
        int y = topMargin + 4;
        int w = contentWidth();
        selected = Math.max(0, Math.min(selected, saved.size() + recent.size() - 1));
        // Keeps the selected row on screen.
        int rows = (height - bottomBarHeight - topMargin) / line - 3;
        int first = Math.max(0, selected - rows);
        int index = 0;
        for (int part = 0; part < 2; part++) {
            Vector list = part == 0 ? saved : recent;
            g.setColor(0x404040);
            fontBase.drawText(g, part == 0 ? "Gespeicherte Ziele" : "Letzte Ziele", 5, y);
            y += line;
            if (list.size() == 0) {
                g.setColor(0x808080);
                fontBase.drawText(g, "Keine Ziele", 25, y);
                y += line;
            }
            for (int i = 0; i < list.size(); i++, index++) {
                if (index < first) {
                    continue;
                }
                MapItem item = (MapItem) list.elementAt(i);
                if (index == selected) {
                    g.setColor(0xC8D8F0);
                    g.fillRect(0, y - 1, w, line);
                }
                item.drawIcon(g, 12, y + line / 2, 16);
                g.setColor(0);
                fontBase.drawText(g, item.getName(), 25, y);
                y += line;
            }
        }
        super.paint(g);
    }
}
