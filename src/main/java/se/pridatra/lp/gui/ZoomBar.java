/*
 * A small popup slider that changes the owning MapScreen's zoom by powers of two and marks both
 * the chosen and the displayed zoom between the limits. Each zoom step, and each navigation key
 * passed through, restarts a timer that fires command 21, which closes the popup and applies the
 * chosen zoom to the map. Command 0 cancels the timer and closes without applying, and any other
 * command closes the popup and is forwarded to the map. zoomIn and zoomOut update zoom and scale
 * at once and set owner.zooming, so the main knob moves immediately.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.GraphicsUtil;

/**
 * Zoom slider shown at the bottom of the map display. It dismisses
 * itself after a timeout. Each step doubles or halves the zoom value;
 * the bar spans the range from MapScreen.minZoom to MapScreen.maxZoomLevel.
 */
public class ZoomBar extends TitledScreen {

    private static int lastZoom = -1;
    private MapScreen owner = null;

    /** When true, navigation keys change the zoom instead of being passed to the map. */
    public boolean keysLocked = false;

    private boolean dirty = false;

    private Image icon = null;

    private int sidePadding = 0;

    /**
     * Auto-close delay restarted after each key; the first timer set by the constructor uses 4000
     * ms instead.
     */
    private int repeatDelayMs = 2000;

    public ZoomBar(MapScreen map, boolean locked) {
        super(1, "Zoom");

        this.owner = map;
        this.keysLocked = locked;
        this.mode = 2;

        Lightpilot.timer.schedule(4000L, (short) 21, this);

        this.width = Lightpilot.currentScreen.contentWidth() - 20;
        this.height = 13;
        this.originX = 10;
        // Sits 10 px above the current screen's bottom bar; paint recomputes this on every frame.
        this.originY = Lightpilot.currentScreen.height - Lightpilot.currentScreen.bottomBarHeight - this.height - 10;
        this.sidePadding = 20;
        setSoftKeys("Abbrechen", (short) 0, null, (short) -1);
    }

    // ----- Command Handling -----

    public void handleCommand(short cmd) {
        if (cmd == 21) {
            // The timer applies the zoom only while this bar is still the active transition;
            // otherwise command 21 does nothing.
            if (Lightpilot.transition == this) {
                Lightpilot.closePopup();
                owner.applyZoom(owner.zoom);
            }
        } else if (cmd != 0) {
            Lightpilot.closePopup();
            Lightpilot.timer.cancel(this, (short) 21);
            owner.zooming = false;
            owner.handleCommand(cmd);
        } else {
            Lightpilot.timer.cancel(this, (short) 21);
            owner.zooming = false;
            Lightpilot.closePopup();
        }
    }

    // ----- Zoom Logic -----

    /**
     * Doubles the zoom value and restarts the dismiss timer. Returns false at the maximum.
     */
    public boolean zoomIn() {
        Lightpilot.timer.cancel(this, (short) 21);
        Lightpilot.timer.schedule(this.repeatDelayMs, (short) 21, this);
        // Example with a maximum of 16: zoom 8 doubles to 16; from 16 the test 32 <= 16 fails,
        // zoom stays and false means no repaint.
        if ((owner.zoom * 2) <= owner.getMaxZoom()) {
            owner.zoom *= 2;
            owner.scale = owner.scaleForZoom(owner.zoom);
            owner.zooming = true;
            return true;
        }
        return false;
    }

    /**
     * Halves the zoom value and restarts the dismiss timer. Returns false at the minimum.
     */
    public boolean zoomOut() {
        Lightpilot.timer.cancel(this, (short) 21);
        Lightpilot.timer.schedule(this.repeatDelayMs, (short) 21, this);
        // Integer halving. Example with minZoom 2: zoom 4 halves to 2, and zoom 2 stays because 1
        // < 2.
        if ((owner.zoom / 2) >= MapScreen.minZoom) {
            owner.zoom /= 2;
            owner.scale = owner.scaleForZoom(owner.zoom);
            owner.zooming = true;
            return true;
        }
        return false;
    }

    // ----- Input Handling -----

    public boolean handleKey(int rawKey, boolean held) {
        // When not keysLocked, pass navigation keys directly to the map
        if (!this.keysLocked) {
            switch (rawKey) {
                case 1:
                case 6:
                case 2:
                case 5:
                    // The map handles the key, but the auto-close timer restarts so the bar stays
                    // up.
                    Lightpilot.timer.cancel(this, (short) 21);
                    Lightpilot.timer.schedule(this.repeatDelayMs, (short) 21, this);
                    return owner.handleKey(rawKey, held);
            }
        }

        int gameKey = GraphicsUtil.translateKey(rawKey);
        boolean changed = false;
        switch (gameKey) {
            case 1:
            case 5:
            case 51:
                changed = zoomIn();
                break;
            case 2:
            case 6:
            case 49:
                changed = zoomOut();
                break;
            // These close the bar through command 21, the same path the timer takes.
            case 8:
            case 268435203:
                handleCommand((short) 21);
                return true;
            case 50:
                handleCommand((short) 21);
                return true;
            case 268435204:
            case 268435205:
                handleCommand((short) 0);
                return true;
            // Unhandled keys return false; handled keys return true even when the zoom was already
            // at a limit.
            default:
                return false;
        }
        if (changed) {
            refreshDisplay(false);
        }
        return true;
    }

    /**
     * Convert a zoom level to an X pixel position on the bar.
     * Maps logarithmically: the minimum zoom to barLeft, the maximum to barRight.
     */
    private int zoomToX(int zoom, int barLeft, int barRight) {
        // Counts the halvings down to minZoom and the doublings up to maxZoomLevel, then places
        // the knob at stepsDown out of the total. Example: minZoom 1, maxZoomLevel 64, zoom 8
        // gives 3 steps each way, fraction 3000/6 = 500, halfway along.
        int stepsDown = 0;
        for (int z = zoom; (z / 2) >= MapScreen.minZoom; z /= 2) {
            stepsDown++;
        }
        int stepsUp = 0;
        for (int z = zoom; (z * 2) <= MapScreen.maxZoomLevel; z *= 2) {
            stepsUp++;
        }
        int total = stepsUp + stepsDown;
        // The fraction is kept in thousandths so the position stays in integer math.
        int fraction = (stepsDown * 1000) / total;
        return barLeft + ((fraction * (barRight - barLeft)) / 1000);
    }

    // ----- Paint -----

    public void paint(Graphics g) {
        // Recomputed each paint, so the bar follows the current screen's height and bottom bar.
        this.originY = Lightpilot.currentScreen.height - Lightpilot.currentScreen.bottomBarHeight - this.height - 10;
        drawZoomBar(g);
    }

    private void drawZoomKnob(Graphics g, int cx, int cy, boolean compact) {
        // The full knob's rectangle starts 9 px left of and 5 px above the centre; the compact
        // form is inset from it.
        int left = cx - 9;
        int top = cy - 5;
        int width = 19;
        int height = 11;

        if (compact) {
            // Smaller flat knob
            left += 2;
            top += 1;
            width -= 4;
            height -= 2;

            g.setColor(Colors.palette[177]);
            g.drawRect(left, top, width, height);

            g.setColor(Colors.palette[176]);
            g.fillRect(left + 1, top + 1, width - 1, height - 1);
        } else {
            // Two-tone knob with grip lines
            g.setColor(Colors.palette[175]);
            g.drawRect(left, top, width, height);

            int innerHeight = height - 1;
            // The interior is split into an upper and a lower fill; height 11 gives innerHeight
            // 10, split 5 and 5.
            int upperHeight = innerHeight / 2;

            g.setColor(Colors.palette[172]);
            g.fillRect(left + 1, top + 1, width - 1, upperHeight);

            g.setColor(Colors.palette[173]);
            g.fillRect(left + 1, top + 1 + upperHeight, width - 1, innerHeight - upperHeight);

            g.setColor(Colors.palette[174]);
            g.drawLine(cx - 6, cy - 2, cx - 6, cy + 3);
            g.drawLine(cx - 2, cy - 2, cx - 2, cy + 3);
            g.drawLine(cx + 2, cy - 2, cx + 2, cy + 3);
            g.drawLine(cx + 6, cy - 2, cx + 6, cy + 3);
        }
    }

    private void drawKnobAt(Graphics g, int sliderLeft, int sliderWidth, int centerY, int zoom, boolean compact) {
        int sliderRight = sliderLeft + sliderWidth;
        int cx = zoomToX(zoom, sliderLeft, sliderRight);
        drawZoomKnob(g, cx, centerY, compact);
    }

    private void drawZoomBar(Graphics g) {
        // Recentred horizontally on each paint, overriding the constructor's originX.
        this.originX = (Lightpilot.currentScreen.contentWidth() - this.width) / 2;
        GraphicsUtil.drawPanel(g, this.originX - 5, this.originY - 5, this.width + 10 - 1, this.height + 10, 171, 170, -1);

        // The slider line runs 7 px above the bar's bottom; knob positions span the width minus
        // sidePadding on each side.
        int sliderY = (this.originY + this.height) - 7;
        int sliderLeft = this.originX + this.sidePadding;
        int sliderWidth = this.width - (this.sidePadding * 2);

        // Minus sign on the left, plus sign on the right
        g.setColor(Colors.palette[180]);
        int signWidth = 8;
        g.fillRect(this.originX, sliderY, signWidth, 2);
        g.fillRect(this.originX + this.width - signWidth, sliderY, signWidth, 2);
        // A vertical 2 by 8 stroke crosses the right bar 5 px from the bar's right end.
        g.fillRect((this.originX + this.width) - 5, sliderY - 3, 2, 8);

        g.setColor(Colors.palette[179]);
        // Two-tone track, one line per colour, inset 13 px at each end.
        g.drawLine(this.originX + 13, sliderY, (this.originX + this.width) - 13, sliderY);
        g.setColor(Colors.palette[178]);
        g.drawLine(this.originX + 13, sliderY + 1, (this.originX + this.width) - 13, sliderY + 1);

        // Compact knob drawn first so the other knob covers it
        drawKnobAt(g, sliderLeft, sliderWidth, sliderY, this.owner.getDisplayedZoom(), true);

        // Knob for the selected zoom
        drawKnobAt(g, sliderLeft, sliderWidth, sliderY, this.owner.zoom, false);
    }
}
