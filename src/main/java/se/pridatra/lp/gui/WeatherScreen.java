/*
 * Shows a weather selection screen made of an intro text, a choice field of cities and a button
 * that opens a forecast for the chosen place. The constructor builds the widgets and the city
 * list, and onShow relabels the first entry and calls layout. Layout places the widgets and
 * records where the forecast text starts; paint draws the intro and locationName below that point
 * and sets contentHeight for scrolling. Pressing the button turns the selected entry into a
 * MapItem, hands it to ItemDetailScreen and forwards the command to screen 6. paint relies on
 * layout having run first, because layout creates infoText.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.GeoPoint;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.TextButton;

/**
 * Displays the 'weather' screen where the user can select a city to see the forecast for.
 *
 */
public class WeatherScreen extends BaseScreen
{
    private ChoiceField cityList;
    private TextButton weatherButton;
    /**
     * Y position, in unscrolled content coordinates, where paint starts the forecast text; set by
     * layout.
     */
    private int infoBottom;
    /**
     * Rebuilt on each layout call so the text wraps to the current width; null until layout first
     * runs.
     */
    private TextBlock infoText;
    /**
     * Drawn by paint below the button, with 'Wetterbericht' replaced by '5 Tage Wettervorschau';
     * nothing in this class assigns it, and null is painted as empty text.
     */
    public String locationName;

    /**
     * Holds a city's display name and integer coordinates. The entries below are anonymous
     * subclasses whose initializer blocks run after this constructor, so they override its zero
     * defaults.
     */
    private class CityEntry
    {
        public String name;
        public int latitude;
        public int longitude;

        CityEntry() {
            name = null;
            latitude = 0;
            longitude = 0;
        }

        /**
         * Returning only the name means any string rendering of the entry shows just the city.
         */
        public String toString() {
            return name;
        }
    }

    public WeatherScreen(MainCanvas canvas)
    {
        super(canvas, 4, 22);

        // Scrolling depends on paint keeping contentHeight up to date.
        scrollable = true;

        cityList = new ChoiceField(this, "Ort", false);
        addWidget(cityList);

        // Command id 110 is the one handleCommand treats as the forecast request.
        weatherButton = new TextButton(this, "Wetterbericht", (short)110);
        addWidget(weatherButton);

        setTitle("Wetterbericht", "weather");

        setFocus(0);

        // Entry order sets the choice indices, and handleCommand treats index 0 specially, so
        // every city must come after it.
        Vector cities = new Vector();

        // This entry must stay at index 0: handleCommand uses the live map center for index 0 instead
        // of these coordinates, and onShow relabels it.
        cities.addElement(new CityEntry() { { name = "Aktuelle Position";
                                              latitude = 0; 
                                              longitude = 0; 
                                            } 
                                          });

        if ("aut".equals("aut")) {
            cities.addElement(new CityEntry() { { name = "Dornbirn";
                                                  latitude = 4741300; 
                                                  longitude = 974400; 
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Graz";
                                                  latitude = 4706700; 
                                                  longitude = 1545000;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Innsbruck";
                                                  latitude = 4726700; 
                                                  longitude = 1140000;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Klagenfurt";
                                                  latitude = 4662500; 
                                                  longitude = 1430500;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Linz";
                                                  latitude = 4830600; 
                                                  longitude = 1428600;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Salzburg";
                                                  latitude = 4780000; 
                                                  longitude = 1303300;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Sankt Pölten";
                                                  latitude = 4820000; 
                                                  longitude = 1563300;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Wels";
                                                  latitude = 4816700; 
                                                  longitude = 1403300;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Wien";
                                                  latitude = 4820800; 
                                                  longitude = 1637200;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Villach";
                                                  latitude = 4661000; 
                                                  longitude = 1385600;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Peking";
                                                  latitude = 3953600; 
                                                  longitude = 11623240;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Berlin";
                                                  latitude = 5251131; 
                                                  longitude = 1337763;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Istanbul";
                                                  latitude = 4100478; 
                                                  longitude = 2888031;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Kapstadt";
                                                  latitude = -3392128; 
                                                  longitude = 1842649;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "London";
                                                  latitude = 5150390; 
                                                  longitude = -12442;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Moskau";
                                                  latitude = 5576442; 
                                                  longitude = 3761874;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "New York";
                                                  latitude = 4077409; 
                                                  longitude = -7397160;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Rom";
                                                  latitude = 4188645; 
                                                  longitude = 1249766;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Stockholm";
                                                  latitude = 5933229; 
                                                  longitude = 1806168;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Sydney";
                                                  latitude = -3387914; 
                                                  longitude = 15120935;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Tokio";
                                                  latitude = 3568310; 
                                                  longitude = 13980901;
                                                } 
                                              });

        } else {

            cities.addElement(new CityEntry() { { name = "Berlin";
                                                  latitude = 5251700; 
                                                  longitude = 1340000;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Bremen";
                                                  latitude = 5307500; 
                                                  longitude = 880800;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Dortmund";
                                                  latitude = 5151700; 
                                                  longitude = 745000;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Düsseldorf";
                                                  latitude = 5122200; 
                                                  longitude = 677600;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Essen";
                                                  latitude = 5145562; 
                                                  longitude = 701283;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Frankfurt am Main";
                                                  latitude = 5011700; 
                                                  longitude = 868300;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Hamburg";
                                                  latitude = 5355000; 
                                                  longitude = 1000000;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Köln";
                                                  latitude = 5093300; 
                                                  longitude = 695000;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Munich";
                                                  latitude = 4815000; 
                                                  longitude = 1158300;
                                                } 
                                              });
            cities.addElement(new CityEntry() { { name = "Stuttgart";
                                                  latitude = 4876700; 
                                                  longitude = 918300;
                                                } 
                                              });
        }

        // onShow later reads entry 0 back through cityList.list.getItem and renames it in place.
        cityList.setItems(cities, 0, (short)1);
    }

    /** {@inheritDoc} */
    public void onShow()
    {
        ((CityEntry)cityList.list.getItem(0)).name = 
            (Lightpilot.mapView.center.isGpsPosition()) ? "Aktuelle Position" : "Aktuelles Ziel";

        // Runs after entry 0 has been relabelled, 'Aktuelle Position' for a GPS map centre and
        // 'Aktuelles Ziel' otherwise. Calling layout here also creates infoText before any paint.
        focusFirstSelectable();
        layout();
    }

    /** {@inheritDoc} */
    public boolean layout()
    {
        // Example with contentWidth 240: the text and list get width 220 at x = 10, and the button
        // is measured against 80; if it reports 100, it is centred at x = 70.
        int cw = contentWidth();

        int sx = 10;
        // Starts at the same offset paint uses for the info text, so the reserved space and the
        // drawn text line up.
        int sy = topMargin + 10;

        int w = cw - 2*10;
        infoText = new TextBlock("Wählen sie eine Stadt, um das dortige Wetter zu sehen.",
                                 WidgetScreen.scrollUnit, w);
        // Reserves the wrapped text height plus an 8-pixel gap before the list.
        sy += infoText.getHeight() + 5 + 3;

        // 'City' choice field
        cityList.setBounds(sx, sy, w, WidgetScreen.heightHint);
        // The list row advances by the height hint plus the same 8-pixel gap.
        sy += WidgetScreen.heightHint + 5 + 3;

        // 'Weather' command button
        w = weatherButton.measureWidth(cw/3);
        // Centres the button horizontally within the content width.
        sx = (cw - w) / 2;
        weatherButton.setBounds(sx, sy, w, WidgetScreen.indexHint);
        // infoBottom then adds 5 more below the button row to give the top of the forecast text.
        sy += WidgetScreen.indexHint + 5;

        // Save info position used in paint().
        infoBottom = sy + 5;

        // Returns true on every call; no branch here reports failure.
        return true;
    }

    /** {@inheritDoc} */
    public void handleCommand(short command)
    {
        // Command 0 closes an open popup first and closes the screen only when no popup is shown;
        // 110 is the forecast button; every other id goes to BaseScreen.
        switch(command)
        {
        case 0: // Back
            if(popup != null)
            {
                popup = null;
                // The screen stays open; only the popup is dropped and the display refreshed.
                refreshDisplay(false);
            }
            else
            {
                Lightpilot.closeScreen();
            }
            break;

        case 110:   // 'Show weather' button
            // The selected index decides where the coordinates come from.
            int selIdx = cityList.getSelectedIndex();
            // For index 0 the name is the label set by onShow, which then becomes the item name.
            CityEntry ce = (CityEntry)cityList.getValue();
            // Index 0 uses Lightpilot.mapView.center itself, so the forecast follows the current
            // map centre. Every other entry builds a GeoPoint from its stored values, so Graz
            // gives GeoPoint(4706700, 1545000).
            GeoPoint geo = (selIdx == 0) ? Lightpilot.mapView.center :
                new GeoPoint(ce.latitude, ce.longitude);
            // Wraps the entry name and point in a MapItem so ItemDetailScreen can be given a
            // single item.
            MapItem temp = new MapItem((byte)8, ce.name, null, geo);
            ItemDetailScreen.showItem(temp, true, 1);
            // Screen 6 receives the same command id 110, and only after showItem has been handed
            // the item.
            Lightpilot.getScreen(6).handleCommand((short)110);
            break;

        default:
            super.handleCommand(command);
            break;
        }
    }

    /** {@inheritDoc} */
    public void paint(Graphics g)
    {
        // Uses the same width as layout, so the forecast text wraps with the same margins as the
        // info text.
        int cw = contentWidth();

        // Draw info text
        int y = topMargin + 10;
        g.setColor(Colors.palette[3]);
        // Layout positions are unscrolled, so drawing subtracts scrollOffset to move the text with
        // the scroll position.
        infoText.paint(g, 10, y-scrollOffset);

        // Draw location name and forecast summary
        TextBlock forecastText = new TextBlock(WidgetScreen.fontLarge, cw - 2*10);
        // A new TextBlock on each paint picks up any change to locationName; null becomes an empty
        // string before GraphicsUtil.replace runs.
        forecastText.setText(GraphicsUtil.replace(locationName == null ? "" : locationName,
                                                "Wetterbericht", "5 Tage Wettervorschau"));
        // Adds the value TextBlock.paint returns to infoBottom, so y ends at the bottom of the
        // forecast text in unscrolled coordinates.
        y = infoBottom + forecastText.paint(g, 10, infoBottom-scrollOffset);
        y += 10;

        // Sets the scroll extent; for example, infoBottom 150 and a forecast that returns 40 give
        // 150 + 40 + 10 = 200.
        contentHeight = y;

        // Let superclass paint the rest
        super.paint(g);
    }

}
