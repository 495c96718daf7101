package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.CountryFormat;
import se.pridatra.lp.util.GeoPoint;

/**
 Detail screen for one or more Item or Place objects. The view can scroll through a list
 * of entries.
 */
public class ItemDetailScreen
    extends BaseScreen {

  /**
   The Items or Places shown. The user can cycle through them if there is more than one.
   */
  private Vector items;

  /**
   Current display mode: 1 shows an entry of a route (no detail loading), 2 paints the item
   * with its number.
   */
  private int mode;

  /**
   The index of the current item within the item list (same as the index of choiceWidget choices).
   */
  private int selectedIndex;

  /**
   The id of the screen the view was opened from.
   */
  private int fromScreenId;

  /**
   * Handles the list of items (if more than one elements).
   */
  private se.pridatra.lp.widget.ChoiceWidget choiceWidget;

  /**
   When the screen is shown while this flag is true, Item details will be requested from server
   * for the currently selected Item.
   * The flag is set true when another Item is selected, and set false when the details have been
   * requested.
   */
  private boolean needsLoad;

  /**
   The currently running request for an Item's details.
   */
  private se.pridatra.lp.com.ServerRequest pendingRequest;

  /**
   * The fields created as phone number links, at most five, or null.
   */
  private se.pridatra.lp.util.LinkField[] phoneFields;

  /**
   * Extra link field placed below the header, or null.
   */
  private se.pridatra.lp.util.LinkField webField;

  /**
   Height of the content above the position section; the view scrolls there when a new image
   * has been received.
   */
  private int savedScroll;

  /**
   The location of the image that is currently in use.
   */
  private GeoPoint lastLocation;

  /**
   The image showing a location on a map.
   */
  private Image image;

  /**
   The location for which the distance displays are currently cached.
   */
  private GeoPoint cachedLocation = null;
  private String distanceText = null;
  private String distanceDetail = null;
  private String timeText = null;
  private String timeDetail = null;

  /**
   * Passed on when painting a numbered item icon.
   */
  private boolean showNumber = true;

  /**
   * The formatted title of the current entry.
   */
  private se.pridatra.lp.util.TextBlock headerLayout;

  /**
   The scrollable content pane holding the details text.
   */
  private se.pridatra.lp.widget.ScrollPane scrollPane = new se.pridatra.lp.widget.ScrollPane(this);

  public ItemDetailScreen(MainCanvas manager) {
    super(manager, 7, 6);
    addWidget(scrollPane);
    this.choiceWidget = new se.pridatra.lp.widget.ChoiceWidget(this, null);
    addWidget(this.choiceWidget);
  }

  /**
   * Currently does nothing.
   */
  public void onShow() {
  }

  /**
   * Keeps the scroll offset between 0 and contentHeight - viewHeight. When the content is shorter
   * than the view, the upper bound is negative and the offset becomes 0.
   */
  public boolean layout() {
    int scrollWidth = contentWidth();
    this.scrollPane.width = scrollWidth;
    this.scrollPane.height = this.height - this.bottomBarHeight
        - this.scrollPane.y;
    this.scrollPane.scrollOffset = Math.max(0,
        Math.min(this.scrollPane.scrollOffset,
            this.scrollPane.contentHeight
            - this.scrollPane.height));
    layoutContent();
    return true;
  }

  /**
   * Shows a single item and refreshes its location afterwards.
   * @param i an item to show
   * @param createMap passed on when showing the screen
   * @param mode the display mode
   */
  public static void showItemAndRefresh(se.pridatra.lp.util.MapItem i, boolean createMap,
                                        int mode, boolean showNumber) {
    // The item is opened first and then refreshed, so any location update finds the screen already
    // set up.
    Vector itemCollection = new Vector();
    itemCollection.addElement(i);
    openList(itemCollection, createMap, mode, showNumber);
    i.refreshLocation();
  }

  /**
   Opens the item detail view with the given list of items. The first item will be shown.
   * @param items a non-empty collection (i.e. Vector) of items
   * @param mode the display mode
   */
  public static void showList(Vector items, boolean createMap, int mode) {
    openList(items, createMap, mode, false);
  }

  /**
   * Screen 6 is a single shared instance. Every per-item cache is reset here so the image,
   * distances and times of the previous list never show for the new one.
   */
  public static void openList(Vector items, boolean createMap, int mode, boolean showNumber) {
    ItemDetailScreen view =
        (ItemDetailScreen) Lightpilot.getScreen(6);
    view.items = items;
    view.needsLoad = true;
    view.choiceWidget.visible = items.size() > 1;
    view.mode = mode;

    // Reset cached image and distance data
    view.image = null;
    view.lastLocation = null;
    view.distanceText = null;
    view.distanceDetail = null;
    view.timeText = null;
    view.timeDetail = null;
    view.cachedLocation = null;
    view.showNumber = showNumber;

    // Builds one label per entry, such as "2 / 3" for the second of three. The labels follow item
    // order, so choice index equals item index.
    Vector choices = new Vector();
    for (int i = 0; i < items.size(); i++) {
      choices.addElement("" + (i + 1) + " / " + items.size());
    }
    view.choiceWidget.setChoices(choices);
    // Selection is reset to the first entry before the screen is shown.
    view.choiceWidget.select(0);
    Lightpilot.showScreen(6, createMap);
  }

  /**
   Just like showList, but a single item.
   */
  public static void showItem(se.pridatra.lp.util.MapItem i, boolean createMap, int mode) {
    Vector list = new Vector();
    list.addElement(i);
    showList(list, createMap, mode);
    i.refreshLocation();
  }

  /**
   Opens the item detail view with a single place.
   */
  public static void showPlace(se.pridatra.lp.util.Place place, boolean createMap) {
    Vector list = new Vector();
    list.addElement(place);
    showList(list, createMap, 0);
  }

  /**
   Replaces the currently selected entry with the given item and shows it.
   */
  public static void replaceItem(se.pridatra.lp.util.MapItem i) {
    ItemDetailScreen view =
        (ItemDetailScreen) Lightpilot.getScreen(6);
    // Replaces the entry in place and rebuilds it, so the list length and the choice labels stay
    // valid.
    view.items.setElementAt(i, view.selectedIndex);
    view.selectItem(view.selectedIndex, false);
  }

  /**
   Handles a menu command directly.
   */
  public void handleCommand(short command) {
    if (command == 0) {
      Lightpilot.closeScreen();
    } else if (command == 39) {
      // Handle selection change.
      int oldIndex = selectedIndex;
      // A new detail request is allowed only when the index actually changed, so choosing the same
      // entry again does not reload it.
      int newIndex = this.choiceWidget.getSelectedIndex();
      if (oldIndex != newIndex) {
        needsLoad = true;
      }
      // forceStart is true when this screen is already current. In that case selectItem records
      // the previous screen rather than this one.
      selectItem(newIndex, (Lightpilot.getCurrentScreenId() == 6));
    } else {
      // Entries are either Item or Place. Anything that is not an Item is cast to Place.
      Object data = items
          .elementAt(selectedIndex);
      if (data instanceof se.pridatra.lp.util.MapItem) {
        se.pridatra.lp.util.MapItem i = (se.pridatra.lp.util.MapItem) data;
        switch (command) {
          case 18:
            ((AddressSearchScreen)
                Lightpilot.getScreen(1)).fillFromAddress(i.place);
            Lightpilot.showScreen(1, false);
            break;
          case 22:
            handleKey(8, false);
            break;
          case 110:
            // A location sent while on a route counts as on-route only in mode 1, and only when
            // its name is one of these three fixed names.
            boolean isOnRoute = false;
            if (mode == 1
                && ("Aktuelle Position".equals(i.getName()) ||
                "Kartenposition".equals(i.getName()) ||
                "Aktuelles Ziel".equals(i.getName()))) {
              isOnRoute = true;
            }
            Lightpilot.showProgress("Wetterbericht wird gesucht",
                se.pridatra.lp.com.ServerRequest.requestWeather(i.coord, 2,
                    contentWidth() - 20, se.pridatra.lp.Colors.palette[2], isOnRoute, this));
            break;
          case 55:
            Lightpilot.showProgress("Daten laden",
                se.pridatra.lp.com.ServerRequest.requestAltCoordinate(i.coord, this));
            break;
          case 159:
            Lightpilot.closeScreen();
            break;
          default:
        }
      } else {
        se.pridatra.lp.util.Place place = (se.pridatra.lp.util.Place) data;
        switch (command) {
          // Show on map.
          case 3:
            ((MapScreen)
                Lightpilot.getScreen(3)).
                showArea(place.getArea(), null);
            break;
          case 22:
            handleKey(8, false);
            break;
          default:
          // Do Nothing.
        }
      }
    }
  }

  public void onResult(int result, Object detail) {
    if (result == 4) {
      Lightpilot.showMessage("Alt. Koordinate",
          (String) detail, null);
    } else if (result == 25) {
      // An empty list only closes a connection popup. A non-empty one becomes the new result list.
      Vector responseChoices = (Vector) detail;
      if (responseChoices.size() > 0) {
        ((ResultScreen)
            Lightpilot.getScreen(2)).setResults(responseChoices);
        // This is the same Vector that was given to ResultScreen, so both screens share one list.
        showList(responseChoices, false, mode);
      } else {
        if (Lightpilot.transition instanceof
            ConnectionPopup) {
          Lightpilot.closePopup();
        }
      }
      // A location image has been received.
    } else if (result == 31) {
      // Layout of response: [0] optional new name, [1] position of the image, [2] the image.
      Object[] response = (Object[]) detail;

      // Update the name of the item if a non-null name is received.
      int oldScroll = savedScroll;
      if (response[0] != null) {
        ((se.pridatra.lp.util.MapItem)
            this.items.elementAt(selectedIndex)).setName((String)
            response[0]);
      }
      lastLocation = (GeoPoint) response[1];
      image = (Image) response[2];
      selectItem(selectedIndex, true);
      this.scrollPane.setScrollOffset(oldScroll);
      Lightpilot.closePopup();
      // The position of a station has been looked up.
    } else if (result == 1) {
      // Layout of objects: [0] the lookup result list, whose first entry supplies the position;
      // [1] the station that asked for it.
      Object[] objects = (Object[]) detail;
      se.pridatra.lp.util.ItemList resultList = (se.pridatra.lp.util.ItemList)
                           objects[0];
      se.pridatra.lp.util.MapItem resolved =
          resultList.getItem(0);
      se.pridatra.lp.util.FuelStation station =
          (se.pridatra.lp.util.FuelStation)
          objects[1];
      GeoPoint pos = resolved.coord;
      se.pridatra.lp.util.MapItem item =
          (se.pridatra.lp.util.MapItem)
          this.items.elementAt(selectedIndex);

      // The station is updated even if the user has moved on, so its position is kept for later
      // display.
      station.locating = false;
      station.coord = pos;

      // Only update UI if the item is still our current one
      if (station == item) {
        selectItem(selectedIndex, true);
        item.refreshLocation();
      }
      // The details request has completed.
    } else if (result == 23) {
      // Layout of cookie: [0] the item requested, [2] to [5] distance text, distance detail, time
      // text and time detail.
      Object[] cookie = (Object[]) detail;

      se.pridatra.lp.util.MapItem item = (se.pridatra.lp.util.MapItem)
                                   cookie[0];
      se.pridatra.lp.util.MapItem currentItem =
          (se.pridatra.lp.util.MapItem) this.items
          .elementAt(selectedIndex);
      // Keep the distance and time texts only if they belong to the current item
      if (item == currentItem) {
        this.distanceText = (String) cookie[2];
        this.distanceDetail = (String) cookie[3];
        this.timeText = (String) cookie[4];
        this.timeDetail = (String) cookie[5];
        // The cached texts are tied to the item's position. selectItem discards them once the
        // item's position is more than 20 away from this one.
        this.cachedLocation = item.coord;
      }
      // Cleared whether or not the result still matches, so selectItem may send a new request.
      this.pendingRequest = null;

      // Rebuild the view, keeping the scroll position
      int oldScroll = this.scrollPane.scrollOffset;
      selectItem(selectedIndex, true);
      this.scrollPane.setScrollOffset(oldScroll);
      refreshDisplay(false);
    }
  }

  /**
   Hook that intercepts failed requests.
   */
  public void onEvent(int event, int code, Object object) {
    // In route mode a failed image request leaves nothing to display, so the screen closes.
    if (event == 31 && mode == 1
        && image == null) {
      // Without an image there is nothing to show in route mode
      Lightpilot.closeScreen();
    } else if (event == 1) {
      // Clearing locating matters. Otherwise selectItem would see a station still locating and
      // send the position request again.
      se.pridatra.lp.util.MapItem item =
          (se.pridatra.lp.util.MapItem) this.items
          .elementAt(selectedIndex);

      // The position lookup failed, so it is no longer in progress
      if (item instanceof se.pridatra.lp.util.FuelStation) {
        ((se.pridatra.lp.util.FuelStation) item).locating = false;
      }

      selectItem(selectedIndex, true);
      return;
    } else if (event == 23) {
      this.pendingRequest = null;
      // Code 70 falls through to the default event handling. Any other failure only removes the
      // loading placeholder.
      if (code != 70) {
        // Prevent the placeholder from remaining in the details view
        int oldScroll = this.scrollPane.scrollOffset;
        selectItem(selectedIndex, true);
        this.scrollPane.setScrollOffset(oldScroll);
        refreshDisplay(false);
        return;
      }
    }

    super.onEvent(event, code, object);
  }

  /**
   Updates the explanation and source of the place with the given id.
   */
  public void updateEntry(int id, String explanation,
                          String source, boolean matchesTerms) {
    // Only the first Place with a matching id is updated.
    for (int i = 0; i < items.size(); i++) {
      Object data = items.elementAt(i);
      if (data instanceof se.pridatra.lp.util.Place) {
        se.pridatra.lp.util.Place place = (se.pridatra.lp.util.Place) data;
        if (place.id == id) {
          place.explanation = explanation;
          place.source = source;
          break;
        }
      }
    }

    // Rebuild the view when requested
    if (matchesTerms) {
      selectItem(selectedIndex, true);
      Lightpilot.closePopup();
    }
  }

  // Layout handling

  public void layoutContent() {
    // The title wraps within the width minus 33 pixels, which is the space left beside the icon.
    this.headerLayout = new se.pridatra.lp.util.TextBlock(this.title,
        fontBase, this.width - 18 - 15);
    // The header row is at least 32 pixels tall. Examples: a 14 pixel title gives 26 + 32 = 58,
    // and a 40 pixel title gives 26 + 45 = 71. paintContent uses the same formula, so the two must
    // change together.
    this.topMargin = 26 + Math.max(5 + this.headerLayout.getHeight(), 32);
    if (this.subtitle != null) {
      this.topMargin += scrollUnit.lineHeight + 4;
    }

    if (this.choiceWidget.visible) {
      int width = contentWidth();
      // The choice widget is centred, half the content width wide and starting at one quarter.
      // Examples: x = 60 and width = 120 for a content width of 240.
      this.choiceWidget.setBounds(width / 4,
          this.topMargin,
          width / 2,
          heightHint);
      this.topMargin += this.choiceWidget.height + 5;
    }
  }

  public void paintLabels(Graphics g, int backgroundColor,
                           int textColor) {
    int headerTop = 26;
    int headerHeight = this.topMargin - headerTop;
    int nameHeight = this.headerLayout.getHeight();
    // Must match the row height used in layoutContent.
    int rowHeight = Math.max(5 + nameHeight, 32);
    // Centres the title vertically in the row. For example, a row of 32 and a title of 14 give an
    // offset of 9.
    int nameVerticalOffset = (rowHeight - nameHeight) / 2;
    int myWidth = contentWidth();

    // Draw background and title
    g.setColor(backgroundColor);
    g.fillRect(0, headerTop, myWidth, headerHeight);
    g.setColor(textColor);
    this.headerLayout.paint(g, 5,
        headerTop + nameVerticalOffset + 1);

    // Draw icon
    Object data = this.items.elementAt(selectedIndex);
    // The icon is centred on the row and right-aligned 5 pixels from the content edge.
    int iconTop = headerTop + rowHeight / 2;
    int iconSpaceRight = 5;
    if (data instanceof se.pridatra.lp.util.MapItem) {
      if (mode == 2) { // Show number
        ((se.pridatra.lp.util.MapItem) data).paintNumberedIcon(g,
            myWidth - iconSpaceRight, iconTop, 10
            , showNumber);
      } else {
        ((se.pridatra.lp.util.MapItem) data).drawIcon(g,
            myWidth - iconSpaceRight, iconTop, 10);
      }
    } else {
      ((se.pridatra.lp.util.Place) data).paintIcon(g,
          myWidth - iconSpaceRight, iconTop, 10);
    }
    if (this.subtitle != null) {
      scrollUnit.drawText(g, this.subtitle, 5,
          headerTop + rowHeight);
    }

    // Paint the Choice, if needed
    if (this.choiceWidget.visible) {
      this.choiceWidget.paint(g,
          this.choiceWidget.x,
          this.choiceWidget.y);
    }
  }

  /**
   * Rebuilds the details view for the entry at the given index and selects it.
   */
  private void selectItem(int newIndex, boolean forceStart) {

    this.subtitle = null;
    Object data = this.items.elementAt(newIndex);
    // With forceStart the screen we came from is the previous one, because this screen is already
    // current.
    fromScreenId = forceStart ? Lightpilot.getPreviousScreenId() :
                Lightpilot.getCurrentScreenId();
    this.selectedIndex = newIndex;

    // Build details view into a scrollable pane.
    se.pridatra.lp.util.TextBlock pane = null;
    if (data
        instanceof se.pridatra.lp.util.MapItem) {

      // Route-entry mode (1) uses screenMode 0. Every other mode uses 1.
      super.mode = mode == 1 ? 0 : 1;

      // Wait until a position source is available
      while (Lightpilot.gps == null || Lightpilot.gps.position == null) {
        try {
          Thread.sleep(500);
        } catch (InterruptedException e) {
        }
      }

      // Fetch details from the item
      final int indent = 10;
      final int headerColor = se.pridatra.lp.Colors.palette[4];
      se.pridatra.lp.util.MapItem item =
          (se.pridatra.lp.util.MapItem) data;
      se.pridatra.lp.util.Address address = item.place;
      GeoPoint location = item.coord;
      String contacts = item.phone;
      String url = item.url;

      boolean isRouteItem = item instanceof
                            se.pridatra.lp.localsearch.SearchResult &&
                            ((se.pridatra.lp.localsearch.SearchResult)
                             item).listType == 2;

      boolean isBufferItem = item instanceof
                             se.pridatra.lp.localsearch.SearchResult &&
                             ((se.pridatra.lp.localsearch.SearchResult)
                              item).listType == 3;
      se.pridatra.lp.route.Route route =
          Lightpilot.navigator.getRoute();
      boolean isRouteDestination =
          route != null && (route.contains(item));

      this.title = item.getName();
      if (item instanceof se.pridatra.lp.localsearch.SearchResult &&
          ((se.pridatra.lp.localsearch.SearchResult) item).getSubtitle() != null) {
        this.subtitle = ((se.pridatra.lp.localsearch.SearchResult) item).getSubtitle();
      } else {
        if (item.kind == 4) {
          this.subtitle = item.routeName; // The route name
        } else if (item.kind == 6) {
          this.subtitle = "Empfangene Ziele";
        } else if (item.kind == 5) {
          this.subtitle = "Suche bisher";
        }
      }

      /*
       * If the current image is missing or out of date, remove it. It might be replaced
       * with a better image later.
       */
      if (lastLocation == null || location == null
          || lastLocation.distanceTo(location) > 3000) {
        this.image = null;
      }
      if (cachedLocation == null || location == null
          || cachedLocation.distanceTo(location) > 20) {
        this.distanceText = null;
        this.distanceDetail = null;
        this.timeText = null;
        this.timeDetail = null;
      }
      // imageExpiry is in seconds since the epoch. A value of 0 or less means the image never
      // expires.
      if (item.image != null &&
          item.imageExpiry > 0
          &&
          System.currentTimeMillis() /
          1000 > item.imageExpiry) {
        // Drop the item's image once it has expired
        item.image = null;
      }

      // Both texts are set to null once shown, so the popup appears only the first time an item is
      // displayed.
      if (item.senderName != null || item.infoText
          != null) {
        // Show the sender and info texts once in a popup
        StringBuffer msg = new StringBuffer();
        if (item.senderName != null) {
          msg.append(se.pridatra.lp.util.GraphicsUtil.format("Ziel von %1 erhalten", item.senderName));
          if (item.infoText != null) {
            msg.append(":\n\n");
          }
          item.senderName = null;
        }
        if (item.infoText != null) {
          msg.append(item.infoText);
          item.infoText = null;
        }
        Lightpilot.showMessage("Information", msg.toString(),
            null);
      }

      boolean imageUrlUsed = ((item.imageType != 0) &&
                              (item.image == null));

      boolean isResultImageUsed = false;
      boolean isFuelPrice = item instanceof se.pridatra.lp.util.FuelStation &&
          item.fuelType != 0;
      boolean isAddressMissing =
          (item.place == null)
          && (location != null) &&
          !isRouteItem && !isBufferItem;
      boolean isMapActivated =
          Lightpilot.gps.hasFix && location != null &&
          (Lightpilot.gps.position.distanceTo(location) > 100)
          && !isRouteDestination
          && !isRouteItem && !isBufferItem && mode == 0;
      // Any one of these reasons triggers a detail request. isResultImageUsed is always false
      // here.
      boolean needsDetails = imageUrlUsed ||
                              isResultImageUsed || isFuelPrice || isAddressMissing ||
                              isMapActivated;
      // At most one request per selection (needsLoad), none in route mode, and never while another
      // is pending.
      if (needsDetails && this.needsLoad &&
          this.mode != 1 &&
          pendingRequest == null) {
        this.needsLoad = false;
        int imageWidth = 0;
        // Fuel stations get an image of two fifths of the content width, for example 96 of 240.
        // Other items get the content width minus both indents, for example 220.
        if (item instanceof se.pridatra.lp.util.FuelStation) {
          imageWidth = 2 * contentWidth() / 5;
        } else {
          imageWidth = contentWidth() - 2 * indent;
        }
        GeoPoint actualLocation = item.getReferenceCoord();
        // Falls back to the current GPS position when the item has no actual location.
        if (actualLocation == null &&
            Lightpilot.gps.hasFix) {
          actualLocation =
              Lightpilot.gps.position;
        }
        pendingRequest = se.pridatra.lp.com.ServerRequest.requestItemDetails(item,
            imageWidth,
            actualLocation, se.pridatra.lp.Config.detailOptions,
            isResultImageUsed, isFuelPrice, (item.coord != null && item.place == null),
            false, this);
      }

      pane = new se.pridatra.lp.util.TextBlock(scrollUnit,
          contentWidth() - 2 * indent);

      /*
       * If you have an open fuel price item with an price history
       * show the image first.
       */
      if (item instanceof se.pridatra.lp.util.FuelStation &&
          item.image != null) {
        pane.wrapText = true;
        pane.addImage(item.image);
        pane.addSpace(item.image.getHeight() +
            5);
        pane.addSpace(10);
      }

      // district, municipality and the street line are used without null checks. The address must
      // supply them, even if empty.
      if (address != null) {
        pane.addStyledLine("Adresse:",
            fontBase, headerColor, 0);
        CountryFormat myAddressFormatter = CountryFormat.forCountry(address.countryCode);

        // Add address info
        String streetLine = address.getStreetLine();
        if (streetLine.length() > 0) {
          pane.addText(streetLine, indent);
        }
        String district = address.district;
        // The district is shown in parentheses unless it is empty, equals the city or is "-".
        if (!district.equals("") &&
            !district.equals(address.city) &&
            !
            district.equals("-")) {
          pane.addText("(" + district + ")",
              indent);
        }
        String city = address.city;
        String cityLine;
        // Some countries write the city before the postal code. trim() removes the separator when
        // either part is empty, so an empty pair adds no line.
        if (myAddressFormatter != null &&
            myAddressFormatter.cityFirst) {
          cityLine = city + " " + address.postalCode;
        } else {
          cityLine = address.postalCode + " " + city;
        }
        if ((cityLine =
             cityLine.trim()).length() > 0) {
          pane.addText(cityLine, indent);
        }
        // The municipality is skipped when the country hides it or when it repeats the city.
        if (myAddressFormatter == null
            || !myAddressFormatter.hideMunicipality) {
          String municipality = address.municipality;
          if (municipality.length() > 0 && !municipality.equals(city)) {
            pane.addText(municipality, indent);
          }
        }

        // Add country info
        if (myAddressFormatter != null) {
          // A known country shows its name. Otherwise the raw country code is shown, if there is
          // one.
          pane.addText(myAddressFormatter.countryName, indent);
        } else if (address.countryCode != null &&
                   address.countryCode.length() >
                   0) {
          pane.addText(address.countryCode, indent);
        }

        // A request has been sent and will update the pane if and when it finds the address
      } else if (pendingRequest != null) {
        // Placeholder shown only while a request is pending that may supply the address.
        pane.addText("Adresse laden...", indent);
      }

      // Add distance to the current position
      if (item.coord != null && mode == 0 &&
          Lightpilot.gps.hasFix && !isRouteItem &&
          !isRouteDestination) {
        pane.addSpace(10);
        // The caption mentions time as soon as either cached text is present.
        String caption =
            distanceText == null && timeText == null ?
            "Entfernung" : "Entfernung und Zeit";
        pane.addStyledLine(caption + ":", fontBase, headerColor, 0);
        pane.addIcon(12, indent);
        pane.addItemDistance(item);

        // Add text fields to display distance and time
        if (distanceText != null || timeText != null) {
          // The detail column starts after the indent plus a 16 pixel icon and 10 pixels of
          // spacing: 10 + 16 + 10 = 36.
          int detailsIndent = indent + 16 + 10;
          // The second column starts after the wider of the two main texts, so the distance and
          // time rows line up.
          int nextLineIndent =
              detailsIndent +
              scrollUnit.lineHeight +
              Math.max(scrollUnit.textWidth(distanceText),
                  scrollUnit.textWidth(timeText));

          // Distance
          if (distanceText != null) {
            pane.addSpace(5);
            pane.addIcon(
                0,
                indent);
            pane.addLine(distanceText,
                scrollUnit,
                detailsIndent,
                false);
            pane.addLine(distanceDetail,
                scrollUnit,
                nextLineIndent,
                true);
          }

          // Time
          if (timeText != null) {
            pane.addSpace(5);
            pane.addIcon(
                11,
                indent);
            pane.addLine(timeText,
                scrollUnit, detailsIndent,
                false);
            pane.addLine(timeDetail,
                scrollUnit,
                nextLineIndent,
                true);
          }
        }
      }

      // Add contact details.
      webField = null;
      phoneFields = null;
      if (contacts != null || url != null) {
        pane.addSpace(10);
        pane.addStyledLine("Kontakt Details:",
            fontBase, headerColor, 0);
        if (contacts != null) {
          se.pridatra.lp.util.Tokenizer list =
              new se.pridatra.lp.util.Tokenizer(
              item.phone, ';');
          // Phone numbers are separated by ';'. At most the first five become link fields.
          int numItems = list.count();
          if (numItems > 5) {
            numItems = 5;
          }
          phoneFields = new se.pridatra.lp.util.LinkField[numItems];
          for (int i = 0; i < phoneFields.length; i++) {
            if (phoneFields != null) {
              phoneFields[i] = pane.addStyledLine(list.nextToken(),
                  fontBold, se.
                  pridatra.lp
                  .Colors.palette[5],
                  indent);
            } else {
              pane.addText("Tel.: " + list.nextToken(),
                  indent);
            }
          }
        }
        if (url != null) {
          pane.addText("Web-Adresse: " + url,
              indent);
        }
      }

      // Other items show their image here.
      if (!(item instanceof se.pridatra.lp.util.FuelStation) &&
          item.image != null) {
        pane.addSpace(10);
        pane.addImage(item.image);
        pane.addSpace(item.image.getHeight()
                    +
                    5);
      }

      boolean moreInfoShown = item.isMoreInfoFirst();
      if (moreInfoShown) {
        pane.addSpace(10);
        pane.addStyledLine("Mehr Informationen:",
            fontBase, headerColor, 0);
        pane.addText(item.moreInfo, indent);
      }

      // Add location image
      if (this.image != null) {
        if (pane.getHeight() > 0) {
          pane.addSpace(10);
        }
        pane.addImage(this.image);
        pane.addSpace(this.image.getHeight()
            + 5);
      }

      // Pane height before the position section. The view returns here when a new image arrives.
      this.savedScroll = pane.getHeight();

      // Add coordinates of the current location
      if ((mode == 0 || mode == 2)
          && !isRouteItem && !isBufferItem) {
        if (pane.getHeight() > 0) {
          pane.addSpace(10);
        }
        pane.addStyledLine("Position:",
            fontBase, headerColor, 0);
        // A fuel station still locating, without a fuel type, asks for its position here. The
        // answer arrives as result 1 and a failure as event 1; both clear locating.
        if (location == null) {
          if (item instanceof
              se.pridatra.lp.util.FuelStation &&
              ((se.pridatra.lp.util.FuelStation) item).locating &&
              item.fuelType == 0) {
            pane.addText("Position wird ermittelt...", indent);
            se.pridatra.lp.com.ServerRequest.requestPosition(item.place, true, item,
                this);
          } else {
            pane.addText("Kein Position Information.", indent);
          }
        } else {
          // Values start 10 pixels after the wider of the two labels, so latitude and longitude
          // line up.
          int dataIndent = indent +
                           Math.max(scrollUnit.textWidth("Breite:"),
              scrollUnit.textWidth("L\u00e4nge:")) +
                           10;
          pane.addLine("Breite:",
              scrollUnit, indent, false);
          pane.addLine(
              location.latitude(),
              scrollUnit,
              dataIndent, true);
          pane.addLine("L\u00e4nge:",
              scrollUnit, indent, false);
          pane.addLine(
              location.longitude(),
              scrollUnit,
              dataIndent, true);
        }
      }

      // Otherwise the additional information comes last.
      if (!moreInfoShown && item.moreInfo != null) {
        pane.addSpace(10);
        pane.addStyledLine("Mehr Informationen:",
               fontBase, headerColor, 0);
        pane.addText(item.moreInfo, indent);
      }

    } else {
      pane = buildPlaceView((se.pridatra.lp.util.Place) data);
    }
    pane.scrollable = false;
    this.scrollPane.setContent(pane, true);

    // Calculate the fixed header pane size
    this.layoutContent();
    // The fixed header height is the scroll pane's top. Link fields are moved down by the same
    // amount so their hit areas match where they are drawn.
    this.scrollPane.y = this.topMargin;

    if (this.webField != null) {
      this.webField.setOffset(5, this.scrollPane.y);
    }
    if (this.phoneFields != null) {
      for (int i = 0; i < this.phoneFields.length; i++) {
        this.phoneFields[i]
            .setOffset(
            5, this.scrollPane.y);
      }
    }
    this.scrollPane.height =
        this.height - this.bottomBarHeight -
        this.scrollPane.y;
  }

  /**
   Builds and returns the details view contents for a given place object.
   */
  private se.pridatra.lp.util.TextBlock buildPlaceView(se.pridatra.lp.util.Place place) {
    // Opened from screen 3 uses screenMode 0, otherwise 1. handleCommand also hides the map menu
    // in that case.
    super.mode = fromScreenId == 3 ? 0 : 1;

    se.pridatra.lp.util.TextBlock pane = new se.pridatra.lp.util.TextBlock(
        scrollUnit,
        contentWidth() - 2 * 10);
    final int indent = 10;
    final int headerColor = se.pridatra.lp.Colors.palette[4];

    this.title = place.title();

    // Details are available once the place data has been loaded.
    if (place.explanation != null) {
      pane.addStyledLine("Lage:",
          fontBase,
          headerColor, 0);
      pane.addText(place.source,
          indent);

      // A non-negative distance comes with the place. Otherwise, with a GPS fix, it is computed to
      // the first candidate, which must then exist.
      if (place.distance >= 0) {
        pane.addSpace(10);
        pane.addStyledLine("Entfernung:",
            fontBase,
            headerColor, 0);
        pane.addIcon(0,
            indent);
        pane.addPlaceDistance(place);

      } else if (Lightpilot.gps.hasFix) {
        pane.addSpace(10);
        pane.addStyledLine("Entfernung:",
            fontBase,
            headerColor, 0);
        pane.addIcon(12,
            indent);
        pane.addDistance(
            place.points[0]);
      }

      String explanation = place.explanation;
      if (explanation != null && explanation.length() > 0) {
        pane.addSpace(10);
        pane.addStyledLine("Erkl\u00e4rung:",
            fontBase,
            headerColor, 0);
        pane.addText(explanation, indent);
      }

      String validity = place.validity();
      if (validity != null) {
        pane.addSpace(10);
        pane.addStyledLine("G\u00fcltigkeit:",
            fontBase,
            headerColor, 0);
        pane.addText(validity, indent);
      }

      // Show a placeholder while waiting for data.
    } else {
      // Data for all entries is requested once, and only when needsLoad is set. The response
      // arrives through updateEntry.
      pane.addText("Daten laden...");
      if (this.needsLoad) {
        this.needsLoad = false;
        Lightpilot.showProgress("Daten laden",
            se.pridatra.lp.com.ServerRequest.requestPlaceData(this.items, this));
      }
    }
    return pane;
  }

  // User interaction

  /**
   Handles scrolling, switching between entries and the entry menus. Returns false for keys
   passed on to the superclass.
   */
  public boolean handleKey(int keyCode, boolean repeat) {
    Object itemObject = items.elementAt(selectedIndex);
    se.pridatra.lp.util.MapItem item = itemObject instanceof se.pridatra.lp.util.MapItem ?
        (se.pridatra.lp.util.MapItem) itemObject : null;

    switch (keyCode) {
      case 1:
      case 6:
        // Keys 1 and 6 scroll the details.
        scrollPane.handleKey(keyCode, repeat);
        break;
      case 2:
      case 5:
        // With several entries, 2 and 5 cycle through them and reload the new one. With a single
        // entry, 2 closes the screen and 5 does nothing.
        if (this.choiceWidget.visible) {
          this.choiceWidget.handleKey(keyCode,
              repeat);
          if (this.choiceWidget.getSelectedIndex() != selectedIndex) {
            this.needsLoad = true;
            selectItem(this.choiceWidget.getSelectedIndex(), true);
            refreshDisplay(false);
          }
        } else {
          if (keyCode == 2) {
            Lightpilot.closeScreen();
          }
        }
        break;
      // The route-entry mode (1) has no item menu. Places get a map menu only when not opened from
      // screen 3 and only if they have points.
      case 8:
        if (item != null) {
          if (mode != 1) {
            item.showMenu(screenId,
                false);
          }
        } else {
          se.pridatra.lp.util.Place place = (se.pridatra.lp.util.Place) itemObject;
          if (fromScreenId != 3 && place.points != null) {
            Vector menuItems = new Vector();
            menuItems.addElement(new MenuCommand("Karte zeigen", (short) 3, "map"));

            Lightpilot.showPopup(new ListMenu(this,
                place.title(),
                se.pridatra.lp.Colors.ICON_MENU, menuItems, 0,
                false));
          }
        }
        break;
      // Item types 4 and 5 can be acted on only when the item reports itself editable.
      case 268435206:
        if (item != null &&
            (item.kind == 4 ||
             item.kind == 5) && item.isEditable()) {
          item.handleCommand(
              (short) 12);
        }
        break;
      case 268435207:
        if (item != null && item.phone != null) {
          item.handleCommand((short) 142);
        }
        break;
      default:
        // Unhandled keys go to the superclass, and false tells the caller this screen did not
        // consume them.
        super.handleKey(keyCode, repeat);
        return false;
    }
    return true;
  }

  public boolean hasImage() {
    return this.image != null;
  }
}
