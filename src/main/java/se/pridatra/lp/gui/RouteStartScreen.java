/*
 * Starts route calculation to a list of waypoints and, with no GPS fix, waits on a popup until one
 * arrives. startRoute builds the screen and either asks whether to start from the last position or
 * sends command 2 itself. Command 2 sets a plain target, reports arrival, starts the route, or
 * shows this screen; while it is shown, paintExtras animates a dot per GPS update and, on the
 * first valid fix, queues run on the display thread. The requested flag is shared with the Weiter
 * softkey so the route starts only once.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.GpsPosition;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.TextButton;

public class RouteStartScreen extends TitledScreen implements Runnable {
    private Vector waypoints = null;
    private int action = 0;
    private TextButton indicator = null;
    /**
     * Set by the first of paintExtras or command 130 to start the route; stops the other from
     * starting it again.
     */
    private boolean requested = false;
    private long lastUpdate = 0;
    private int animFrame = 0;

    private int dotSize = 10;
    private int textHeight = 0;
    private int dotsY = 0;

    public static void startRouteTo(MapItem item, int action) {
        Vector wp = new Vector();
        wp.addElement(item);

        startRoute(wp, action);
    }
    
    public static void startRoute(Vector wp, int action) {
        RouteStartScreen s = new RouteStartScreen(wp, action);

        // This screen is the callback: Ok sends 2, while Abbrechen and cancel send 7, which
        // handleCommand ignores.
        if (!Lightpilot.navigator.navigating && Lightpilot.gps.position.mode == 2) {
             PopupQuestion pq = new PopupQuestion((action == 7) ? "Gehe zu" : "Fahre zu", 
									               		"Keine GPS Position verfügbar\n\nWollen sie die Route von der letzten Position aus" + 
									               		" gehend starten?", "Ok", "Abbrechen", s, (short) 2, (short) 7, (short) 7, null);
             Lightpilot.showPopup(pq);
        } else {
            s.handleCommand((short) 2);
        }
    }
    
    public RouteStartScreen(Vector waypoints, int action) {
        super(3, (action == 7) ? "Gehe zu" : "Fahre zu");
        
        this.waypoints = waypoints;
        this.action = action;
        
        highlighted = true;
        layout();
        setSoftKeys("Abbrechen", (short) 0, "Weiter", (short) 130);
    }
    
    private String buildMessage(boolean searching) {
        StringBuffer str = new StringBuffer();
        
        String waiting = searching ? "Kein GPS-Signal, warten..." : "GPS nicht angeschlossen, warten...";
        str.append(waiting).append("\n\n");
        str.append(GraphicsUtil.format("%1 auswählen um die Route von der vorigen Position neu zu berechnen", "Weiter"));
        
        return str.toString();
    }

    public boolean layout() {
        width = TitledScreen.getContentWidth();
        int y = TitledScreen.titleHeight;
        
        // Uses the taller of the two message variants so the layout does not shift when the GPS
        // state changes.
        textHeight = Math.max(new TextBlock(buildMessage(true), WidgetScreen.scrollUnit, width - 10).getHeight(), new TextBlock(buildMessage(false), WidgetScreen.scrollUnit, width - 10).getHeight());
        
        // Leaves 30 px plus one dot height below the text; paintExtras draws the dot row inside
        // this gap, 15 px plus a dot above dotsY.
        y += textHeight + 30 + dotSize;
        
        dotsY = y;
        
        if (indicator != null) {
            int w = indicator.measureWidth(width / 3);
            indicator.setBounds((width - w) / 2, y, w,
                              WidgetScreen.indexHint);            
            y += WidgetScreen.indexHint + 5;        
        }
        
        height = y;
        
        return true;
    }
    
    public void paintExtras(Graphics g) {
        GpsPosition gpsPos = Lightpilot.gps.position;
    
        g.setColor(Colors.palette[7]);
        
        TextBlock tb = new TextBlock(buildMessage(gpsPos.isSearching()), WidgetScreen.scrollUnit, width - 10);
        tb.centered = true;
        // The text is centred vertically in the space measured by layout, 10 px below the title.
        tb.paint(g, originX + 5, originY + TitledScreen.titleHeight + 10 + (textHeight - tb.getHeight()) / 2);        

        long time = gpsPos.time;
        
        // One more dot for every new GPS update, wrapping after five.
        if (time != lastUpdate) {
            lastUpdate = time;
            
            // The count runs 0 to 5, so up to five dots show before the row empties again.
            animFrame = animFrame == 5 ? 0 : animFrame + 1;
        }
        
        int dotStart = originY + dotsY - (15) - dotSize;
        int step = 3 * dotSize / 2;
        
        // Width of a full row of five; with dotSize 10, step is 15 and w = 25 * 5 - 15 = 110, so
        // on a 240 px screen the first dot starts 65 px in and each next one 25 px further.
        int w = (dotSize + step) * 5 - step;
        
        for (int i = 0; i < animFrame; i++) {
            int cx = originX + (width - w) / 2 + i * (dotSize + step);
            g.setColor(Colors.palette[35]);
            g.fillRect(cx, dotStart, dotSize, dotSize);

            g.setColor(Colors.palette[39]);
            g.drawRect(cx, dotStart, dotSize, dotSize);
        }
        
        // The route is started through callSerially so it runs after painting on the display
        // thread rather than inside paint.
        if (gpsPos.isValid() && gpsPos.mode != 2 && !requested) {
            Lightpilot.instance.display.callSerially(this);
            requested = true;
        }
    }
    
    public void run() {
        Lightpilot.navigator.startRoute(waypoints, action, false);
    }
    
    public void handleCommand(short commandId) {
        switch (commandId) {            
            case 130: {
                // Weiter starts from the previous position even without a fix, as the message text
                // offers.
                if (!requested) {
                    Lightpilot.navigator.startRoute(waypoints, action, false);
                    requested = true;
                }
                
                break;
            }
            
            case 0: {
                Lightpilot.closePopup();                
                break;
            }
            
            case 2: {
                if (action == -1) {
                    // Action -1 calculates no route; it only marks navigation as active towards
                    // the last waypoint.
                    Lightpilot.navigator.navigating = true;
                    NavigationInfo.setTarget((MapItem)waypoints.elementAt(waypoints.size() - 1));
                } else {
                    GpsPosition pos = Lightpilot.gps.position;
                    // Compared with the first waypoint; below 50 no route is started.
                    if (pos.distanceTo(((MapItem)waypoints.elementAt(0)).coord) < 50) {
                        Lightpilot.showMessage("Information", "Sie sind bereits am Ziel angekommen.", null);
                    } else if (pos.isValid()) {
                        Lightpilot.navigator.startRoute(waypoints, action, false);
                    } else {
                        // Without a fix this screen stays up, and paintExtras starts the
                        // calculation once a fix arrives.
                        Lightpilot.showPopup(this);
                    }
                }
                break;
            }            
            
            default: return;
        }
    }
    
    public boolean handleKey(int keyCode, boolean isRepeat) {
        if (keyCode == 268435203) {
            handleCommand((short) 130);
        } else {
            return super.handleKey(keyCode, isRepeat);
        }
        
        return false;
    }
}
