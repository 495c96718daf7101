package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.route.Route;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.Settings;
import se.pridatra.lp.map.MapTile;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.MapFilter;
import se.pridatra.lp.util.MapItem;

/**
 * Screen 3: the map. It draws plainly in a flat projection: background, the street lines of the
 * tiles the server sends for the shown area, the route, the items and the position marker.
 * Coordinates are in 1e-5 degrees (x latitude, y longitude).
 */
public class MapScreen extends BaseScreen {

    /** Zoom values are powers of two between these; ZoomBar doubles and halves them. */
    public static int minZoom = 1;
    public static int maxZoomLevel = 1024;

    /** The zoom chosen on the ZoomBar; getDisplayedZoom is the one the tiles were loaded for. */
    public int zoom = 256;
    public boolean zooming = false;
    /** Map units (1e-5 degrees) per pixel for zoom. */
    public int scale = scaleForZoom(256);
    private int loadedZoom = 256;

    /** The current position, drawn as the marker. */
    public GpsPosition position;
    /** The shown centre; it is the position itself while following. */
    public GeoPoint center;
    public boolean following = true;

    /** The messages layer: what the server sends with the tiles of the shown area; kept by Settings. */
    public static boolean showMessages = true;
    public ItemList messageList;

    private Vector items = new Vector();
    private Route route;
    private ServerRequest tileRequest;
    private MapTile[] tiles;

    public MapScreen(MainCanvas canvas) {
        super(canvas, 1, 3);
        setTitle("Karte", "map");
        setSoftKeys("Zurück", (short) 0, null, (short) -1);
        position = Lightpilot.gps.position;
        center = position;
    }

    public int scaleForZoom(int z) {
        return 2048 / z;
    }

    public int getMaxZoom() {
        return maxZoomLevel;
    }

    public int getDisplayedZoom() {
        return loadedZoom;
    }

    public void applyZoom(int z) {
        zoom = z;
        scale = scaleForZoom(z);
        zooming = false;
        loadedZoom = z;
        refreshData();
    }

    /**
     * Address format for the reverse geocoding of a map position: with the street when zoomed in,
     * only the place when zoomed out.
     */
    public int getAddressFormat() {
        return zoom >= 64 ? 0 : 1;
    }

    public void removeItem(MapItem item) {
        items.removeElement(item);
    }

    /**
     * Shows the item in the middle of the map.
     */
    public void centerOn(MapItem item, boolean show) {
        if (!items.contains(item)) {
            items.addElement(item);
        }
        following = false;
        center = item.coord;
        open(show);
    }

    public void showResults(ItemList list) {
        items.removeAllElements();
        for (int i = 0; i < list.size(); i++) {
            items.addElement(list.getItem(i));
        }
        showArea(list.getArea(), null);
    }

    /**
     * Opens the map (which gives it its size) and zooms to the largest zoom that still shows the
     * whole area.
     */
    public void showArea(MapFilter area, MapItem item) {
        if (item != null && !items.contains(item)) {
            items.addElement(item);
        }
        following = false;
        center = new GeoPoint((area.minX + area.maxX) / 2, (area.minY + area.maxY) / 2);
        open(true);
        int z = maxZoomLevel;
        while (z > minZoom && ((area.maxX - area.minX) / scaleForZoom(z) > mapHeight()
                || lonToPixels(area.maxY - area.minY, scaleForZoom(z)) > width)) {
            z /= 2;
        }
        applyZoom(z);
    }

    public void showRoute(Route r) {
        route = r;
        MapFilter area = new MapFilter();
        for (int i = 0; i < r.getVertexCount(); i++) {
            area.include(r.getVertex(i));
        }
        showArea(area, null);
    }

    /** Drops the route from the map. */
    public void clear() {
        route = null;
        repaint();
    }

    public void repaint() {
        if (Lightpilot.currentScreen == this) {
            refreshDisplay(false);
        }
    }

    /**
     * Loads the tiles of the shown area again.
     */
    public void refreshData() {
        if (tileRequest != null) {
            tileRequest.cancel();
        }
        // The shown area; the server refuses areas of more than 64 of its tiles.
        MapFilter area = new MapFilter();
        int dx = mapHeight() / 2 * scale;
        int dy = pixelsToLon(width / 2, scale);
        area.include(new GeoPoint(center.x - dx, center.y - dy));
        area.include(new GeoPoint(center.x + dx, center.y + dy));
        tileRequest = ServerRequest.requestMapArea(area, Settings.mapLayerFlags, this);
        repaint();
    }

    /** Shows the map, which loads the tiles of the new area. */
    private void open(boolean show) {
        if (Lightpilot.currentScreen != this) {
            Lightpilot.showScreen(3, show);
        } else {
            refreshData();
        }
    }

    /** Loads the tiles, with the layers chosen on screen 32. */
    public void onShow() {
        refreshData();
    }

    public void onResult(int type, Object data) {
        Object[] reply = (Object[]) data;
        tiles = (MapTile[]) reply[0];
        messageList = (ItemList) reply[1];
        tileRequest = null;
        repaint();
    }

    public void onEvent(int type, int code, Object data) {
        tileRequest = null;
    }

    public Vector getMenuItems() {
        Vector v = new Vector();
        v.addElement(MenuCommand.createFindMenu(3));
        v.addElement(new MenuCommand("Zoom", (short) 67, "zoom"));
        if (!following) {
            v.addElement(new MenuCommand("Position folgen", (short) 11, "map"));
        }
        return v;
    }

    public void handleCommand(short cmd) {
        switch (cmd) {
            case 0:
                Lightpilot.closeScreen();
                break;
            case 67:
                Lightpilot.showPopup(new ZoomBar(this, true));
                break;
            case 11:
                following = true;
                center = position;
                refreshData();
                break;
            case 159:
                repaint();
                break;
            default:
                super.handleCommand(cmd);
        }
    }

    public boolean handleKey(int key, boolean repeat) {
        int dx = 0;
        int dy = 0;
        switch (key) {
            case 1:
                dx = 1;
                break;
            case 6:
                dx = -1;
                break;
            case 2:
                dy = -1;
                break;
            case 5:
                dy = 1;
                break;
            case 8:
                select();
                return true;
            case 49:
            case 51:
                // '1' zooms out and '3' in, on the ZoomBar that applies the zoom when it closes.
                ZoomBar bar = new ZoomBar(this, false);
                Lightpilot.showPopup(bar);
                if (key == 51) {
                    bar.zoomIn();
                } else {
                    bar.zoomOut();
                }
                refreshDisplay(false);
                return true;
            default:
                return super.handleKey(key, repeat);
        }
        // A quarter of the map per key.
        following = false;
        center = new GeoPoint(center.x + dx * mapHeight() / 4 * scale, center.y + dy * pixelsToLon(width / 4, scale));
        refreshData();
        return true;
    }

    /**
     * Opens the menu of the item in the middle of the map, or of the map position there.
     */
    private void select() {
        MapItem item = null;
        for (int i = 0; i < items.size() && item == null; i++) {
            MapItem it = (MapItem) items.elementAt(i);
            if (it.coord != null && Math.abs(screenX(it.coord) - width / 2) < 8
                    && Math.abs(screenY(it.coord) - mapTop() - mapHeight() / 2) < 8) {
                item = it;
            }
        }
        if (item == null) {
            item = new MapItem((byte) 3, "Kartenposition", null, new GeoPoint(center.x, center.y));
        }
        item.showMenu(3, true);
    }

    // ----- Projection -----

    private int mapTop() {
        return topMargin;
    }

    private int mapHeight() {
        return height - bottomBarHeight - topMargin;
    }

    /** Per mille of a longitude unit that one latitude unit spans at the centre. */
    private int cosLat() {
        return (int) (Math.cos(Math.toRadians(center.x / 100000.0)) * 1000);
    }

    private int lonToPixels(int lon, int s) {
        return (int) ((long) lon * cosLat() / 1000 / s);
    }

    private int pixelsToLon(int px, int s) {
        return (int) ((long) px * s * 1000 / Math.max(1, cosLat()));
    }

    private int screenX(GeoPoint p) {
        return width / 2 + lonToPixels(p.y - center.y, scale);
    }

    private int screenY(GeoPoint p) {
        return mapTop() + mapHeight() / 2 - (p.x - center.x) / scale;
    }

    // ----- Paint -----

    public void paint(Graphics g) {
        if (following && position != null) {
            center = position;
        }
        g.setColor(0xF2EFE6);
        g.fillRect(0, mapTop(), width, mapHeight());

        // Street lines of the loaded tiles
        g.setColor(0x9A9A9A);
        for (int t = 0; tiles != null && t < tiles.length; t++) {
            int[][] lines = tiles[t].lines;
            for (int l = 0; l < lines.length; l++) {
                int[] pts = lines[l];
                for (int i = 2; i + 1 < pts.length; i += 2) {
                    g.drawLine(screenX(pts[i - 2], pts[i - 1]), screenY(pts[i - 2], pts[i - 1]),
                            screenX(pts[i], pts[i + 1]), screenY(pts[i], pts[i + 1]));
                }
            }
        }

        // The route
        if (route != null) {
            g.setColor(0x3050E0);
            for (int i = 1; i < route.getVertexCount(); i++) {
                GeoPoint a = route.getVertex(i - 1);
                GeoPoint b = route.getVertex(i);
                g.drawLine(screenX(a), screenY(a), screenX(b), screenY(b));
                g.drawLine(screenX(a) + 1, screenY(a), screenX(b) + 1, screenY(b));
            }
        }

        // Items, and the layers chosen on screen 32
        paintItems(g, items, 0x2060C0);
        if (Settings.showFavorites) {
            paintItems(g, ResultScreen.getInstance().getSavedItems(), 0xE0A000);
        }
        if (showMessages && messageList != null) {
            paintList(g, messageList, 0xE02020);
        }
        if (Settings.showSpeedCameras && RouteNavigator.cameraData != null) {
            paintList(g, RouteNavigator.cameraData, 0x404040);
        }

        // The position marker
        if (position != null) {
            int px = screenX(position);
            int py = screenY(position);
            g.setColor(0xD02020);
            g.fillArc(px - 5, py - 5, 11, 11, 0, 360);
            g.setColor(0xFFFFFF);
            g.fillArc(px - 2, py - 2, 5, 5, 0, 360);
        }

        // Cross hair in the middle, the point that select() picks
        g.setColor(0x000000);
        int cx = width / 2;
        int cy = mapTop() + mapHeight() / 2;
        g.drawLine(cx - 6, cy, cx + 6, cy);
        g.drawLine(cx, cy - 6, cx, cy + 6);

        super.paint(g);
    }

    private int screenX(int x, int y) {
        return width / 2 + lonToPixels(y - center.y, scale);
    }

    private int screenY(int x, int y) {
        return mapTop() + mapHeight() / 2 - (x - center.x) / scale;
    }

    /** A dot in the layer's colour, with the item's icon over it. */
    private void paintItem(Graphics g, MapItem item, int color) {
        if (item.coord != null) {
            int x = screenX(item.coord);
            int y = screenY(item.coord);
            g.setColor(color);
            g.fillRect(x - 3, y - 3, 7, 7);
            item.drawIcon(g, x - 8, y - 8, 16);
        }
    }

    private void paintItems(Graphics g, Vector v, int color) {
        for (int i = 0; i < v.size(); i++) {
            paintItem(g, (MapItem) v.elementAt(i), color);
        }
    }

    private void paintList(Graphics g, ItemList list, int color) {
        for (int i = 0; i < list.size(); i++) {
            paintItem(g, list.getItem(i), color);
        }
    }
}
