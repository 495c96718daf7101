/*
 * Screen shared by several screen ids; the id picks the list style, the title, whether paging
 * buttons exist and what selecting an entry does. Data arrives through setSearchResult,
 * setRouteResult or setTrafficResult, which fill the Choice list, and onResult replaces the result
 * with a newly loaded SearchRequest page. On selection, screen 9 opens the item's menu and screen
 * 12 loads a follow-up search for screen 11. Screen 10 returns the pick to the screen it was
 * opened from, and the other ids, except 26 and 27, open place details. searchResult and
 * trafficList are held side by side, and updateTitle uses searchResult whenever it is set.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.util.Place;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.PoiList;
import se.pridatra.lp.util.SearchRequest;
import se.pridatra.lp.widget.Choice;
import se.pridatra.lp.widget.TextButton;

/**
 * A screen displaying a list of search results, traffic messages
 * or route stages.
 */
public class SearchResults extends BaseScreen {

	/**
	 * Holds the current search result or route request; when it is set it takes precedence over
	 * trafficList in updateTitle.
	 */
	private ItemList searchResult = null;
	private PoiList trafficList = null;

	private TextButton mapButton = null;
	private Choice resultList = null;
	private TextButton backButton = null;
	private TextButton nextButton = null;

	/**
	 * Set in onShow, and only on screen 10.
	 */
	private BaseScreen returnTarget = null;  // for screen type 10 requests

	public SearchResults(MainCanvas canvas, int screenId) {
		super(canvas, 4, screenId);
		// Screen 18 starts in mode 2 and all others in mode 1; paint later replaces mode with the
		// focused widget's mode.
		mode = (screenId == 18) ? 2 : 1;

		setWrapAround(true);

		int choiceStyle = 2;
		// Screens 26 and 27 use list style 1 and a fixed French title, while every other screen
		// uses style 2.
		if (screenId == 26 || screenId == 27) {
			choiceStyle = 1;
			title = (screenId == 26
					? "S\u00e9lectionnez une th\u00e9matique"
					: "S\u00e9lectionnez une activit\u00e9");
		}

		this.mapButton = new TextButton(this, "Karte zeigen", (short) 3);
		addWidget(mapButton);
		this.resultList = new Choice(this, choiceStyle);
		addWidget(resultList);
		setFocus(1);

		// The paging buttons exist only on screen 9. Elsewhere both stay null, which is why layout
		// and dispatchKey check for null.
		if (screenId == 9) {
			backButton = new TextButton(this, "[1] Zur\u00fcck", (short) 117);
			nextButton = new TextButton(this, "Weiter [3]", (short) 118);
			addWidget(backButton);
			addWidget(nextButton);
		}
	}

	public void onShow() {
		// Screen 10 hands its pick back to the screen it was opened from.
		if (screenId == 10)
			returnTarget = Lightpilot.getScreen(Lightpilot.getPreviousScreenId());
	}

	public boolean layout() {
		int w = contentWidth();
		int top = topMargin + 1;
		int itemHeight = height - top - 1 - bottomBarHeight;

		// layout choice menu
		int resultTop = top;
		int resultHeight = itemHeight;
		// updateTitle adds indexHint + 5 to topMargin when the map button is visible, so this y
		// places the button in that reserved strip under the title.
		int buttonTop = topMargin - WidgetScreen.indexHint - 5;
		int resultButtonsTop = height - bottomBarHeight - WidgetScreen.indexHint - 5;

		// select size of "show in map" button
		int buttonWidth = mapButton.measureWidth(0);
		resultList.noScrollBar = false;
		mapButton.setBounds((w - buttonWidth)/2, buttonTop, buttonWidth, WidgetScreen.indexHint);

		if (backButton != null) {
			backButton.visible = false;
			nextButton.visible = false;
			// Paging applies only to SearchRequest results and uses 1-based pages. For example,
			// page 1 of 3 shows only Weiter, and page 3 of 3 shows only Zurück.
			if (searchResult instanceof SearchRequest) {
				SearchRequest sr = (SearchRequest)searchResult;
				int page = sr.page, pages = sr.pageCount;
				backButton.visible = (page > 1);
				nextButton.visible = (pages > page);
				if (backButton.visible || nextButton.visible) {
					int pagingButtonWidth = (w - 20) / 2;
					backButton.setBounds(5, resultButtonsTop,
							pagingButtonWidth, WidgetScreen.indexHint);
					nextButton.setBounds(w - 5 - pagingButtonWidth, resultButtonsTop,
							pagingButtonWidth, WidgetScreen.indexHint);
					// The list gives up the button height plus 10 px so the paging row stays
					// visible below it.
					resultHeight -= 10 + WidgetScreen.indexHint;
					// noScrollBar was reset to false above, so this always runs when a paging
					// button shows: the scroll bar is hidden and one more pixel is taken from the
					// list.
					if (!resultList.noScrollBar) {
						resultList.noScrollBar = true;
						resultHeight--;
					}
				}
			}
		}
		resultList.setBounds(0, resultTop, w, resultHeight);

		return true;
	}

	private void updateTitle() {
		// The help id depends on the result type; types not listed keep the default id.
		String helpId = Colors.defaultHelpId;
		String title = null;
		String subtitle = null;
		if (searchResult != null) {
			switch(searchResult.type) {
			case 0:
				helpId = "findPerson";
				break;
			case 1:
				helpId = "findCompany";
				break;
			case 3:
				helpId = "findAddress";
				break;
			case 7:
				helpId = "findNearby";
				break;
			}
			title = searchResult.toString();
			subtitle = searchResult.getSubtitle();
		} else if (trafficList != null) {
			helpId = "listTraffic";
			title = trafficList.toString();
			subtitle = trafficList.getDescription();
		}
		setTitle(title, subtitle, helpId);
		// The extra top margin depends on mapButton.visible, so the visibility must be set before
		// this runs, as setSearchResult does.
		if (mapButton.visible) {
			topMargin += WidgetScreen.indexHint + 5;
		}
	}

	/**
	 * Set the list of search results to display.
	 */
	public void setSearchResult(ItemList result) {
		this.searchResult = result;
		// The map button appears only when the result has an area to show.
		this.mapButton.visible = (result.getArea() != null);
		updateTitle();
		resultList.removeAll();
		this.resultList.showDistance = searchResult.sortOrder == 0;
		resultList.selectionMode = 1;
		int singleFocus = 0;
		// singleFocus becomes the index of result.selected, compared by reference. With no match
		// the first row is selected, and if the same item appears twice the last index wins.
		for (int i=0; i<result.size(); i++) {
			MapItem item = result.getItem(i);
			resultList.append(item);
			if (result.selected == item) singleFocus = i;
		}
		resultList.select(singleFocus);
		layout();
	}

	/**
	 * Set route details to display.
	 */
	public void setRouteResult(SearchRequest source) {
		// Unlike the other setters, this one neither calls updateTitle nor layout. The title is
		// pushed to the view only while screen 12 is the current screen.
		this.searchResult = source;
		Place[] stages = source.stages;
		resultList.removeAll();
		for (int i = 0; i < stages.length; i++) {
			resultList.append(stages[i]);
		}
		resultList.select(0);
		this.title = source.title;
		if (Lightpilot.getCurrentScreenId() == 12 && title != null) {
			GraphicsUtil.setViewTitle(Lightpilot.getCanvas(), title);
		}
	}

	public void setTrafficResult(PoiList trafficList) {
		// searchResult is not cleared here, so if it is still set, updateTitle keeps using its
		// title instead of the traffic title.
		this.trafficList = trafficList;
		updateTitle();
		resultList.removeAll();
		for (int i = 0; i < trafficList.size(); i++) {
			resultList.append(trafficList.getItem(i));
		}
		resultList.select(0);
		layout();
	}

	public void paintOverlay(Graphics g) {
		super.paintOverlay(g);
		// The map button is painted in the overlay pass and only while it is visible.
		if (mapButton.visible) {
			mapButton.paint(g, mapButton.x, mapButton.y);
		}
	}

	public void paint(Graphics g) {
		mode = focusedWidget().getMode();
		super.paint(g);
	}

	/**
	 * Returns the menu items for this list.
	 */
	public Vector getMenuItems() {
		Vector result = new Vector();
		// Sorting is offered only on screen 9. Lists that are not SearchRequests count as
		// sortable, and only the order not currently in use is listed.
		if (screenId == 9) {
			boolean canSort = true;
			if (searchResult instanceof SearchRequest) {
				canSort = ((SearchRequest)searchResult).sortable;
			}
			if (canSort) {
				if (searchResult.sortOrder != 1) result.addElement(new MenuCommand("Nach Distanz sortieren", (short) 34));
				if (searchResult.sortOrder != 0) result.addElement(new MenuCommand("Alphabetisch sortieren", (short) 35));
			}
		}
		return result;
	}

	/** Get the currently focused item, or null if none or not a map item. */
	private MapItem getSelectedItem() {
		Object selected = resultList.getSelectedItem();
		// Entries that are not MapItems, such as a null selection, come back as null.
		if (!(selected instanceof MapItem)) selected = null;
		return (MapItem)selected;
	}

	/**
	 * Handle screen specific commands.
	 */
	public void handleCommand(short cmd) {
		MapItem selectedItem = getSelectedItem();
		switch(cmd) {
		case 0:
			Lightpilot.closeScreen();
			break;
		case 3:
			// Screen 9 shows its results on the map only when they have an area. Every other
			// screen frames the traffic list's filter, so trafficList must be set there.
			if (screenId == 9) {
				if (searchResult.getArea() != null) {
					MapScreen map = (MapScreen)Lightpilot.getScreen(3);
					map.showResults(searchResult);
				}
			} else {
				((MapScreen)Lightpilot.getScreen(3)).showArea(trafficList.getFilter(), null);
			}
			break;
		case 1:
		case 22:
			// Selecting acts on a list entry only when the list has focus; otherwise the command
			// is sent on as key 8.
			if (focusedWidget() == resultList) {
				if (screenId == 9) {
					selectedItem.showMenu(screenId, false);
				} else if (screenId == 12) {
					SearchRequest previous = (SearchRequest)searchResult;
					Place item = (Place)resultList.getSelectedItem();
					// On screen 12 a new request is built from the previous one and the chosen
					// place's reference, and page 0 is loaded with screen 11 receiving the result.
					SearchRequest next = new SearchRequest(previous, item.reference);
					Lightpilot.showProgress("Daten laden", ServerRequest.requestSearchPage(next, 0, Lightpilot.getScreen(11)));
				} else if (screenId == 10) {
					if (returnTarget instanceof AddressSearchScreen) {
						((AddressSearchScreen)returnTarget).fillFromResult(selectedItem);
					} else if (returnTarget instanceof DirectorySearchScreen) {
						((DirectorySearchScreen)returnTarget).setContact(selectedItem);
					}
					// After the pick is handed to an address or directory search screen, or to
					// neither, this screen closes.
					Lightpilot.closeScreen();  // close self
				} else if (screenId != 26 && screenId != 27) {
					ItemDetailScreen.showPlace((Place)resultList.getSelectedItem(), false);
				}
			} else {
				dispatchKey(8, false);
			}
			break;
		case 34:
		case 35:
			// Command 34 stores order 1 and 35 stores order 0. The list is then sorted, saved and
			// rebuilt through setSearchResult, which selects result.selected again.
			Settings.resultSortOrder = (cmd == 34) ? 1 : 0;
			Lightpilot.saveSettings();
			searchResult.sort(Settings.resultSortOrder);
			resultList.showDistance = (searchResult.sortOrder == 0);
			setSearchResult(searchResult);
			updateTitle();
			refreshDisplay(false);
			break;
		case 39:
			break;
		case 13:
			if (selectedItem != null) {
				selectedItem.handleCommand(cmd);
			}
			break;
		case 117:
		case 118: {
			SearchRequest sr = (SearchRequest)searchResult;
			// Loads the page one after or one before sr.page; the response comes back to onResult
			// on this screen.
			Lightpilot.showProgress("Daten laden", ServerRequest.requestSearchPage(sr,
					sr.page + (cmd == 118 ? 1 : -1),
					this));
			break;
		} default:
			super.handleCommand(cmd);
			break;
		}
	}

	public boolean dispatchKey(int key, boolean isRepeat) {
		int keyCode = key;
		// Keys are translated only while no popup is open; keys 5 and 2 are mapped to KEY_NUM3 and
		// KEY_NUM1 so they also page forward and back.
		if (popup == null) {
			keyCode = GraphicsUtil.translateKey(key);
			if (key == 5) keyCode = Canvas.KEY_NUM3;
			else if (key == 2) keyCode = Canvas.KEY_NUM1;
		}

		// Paging keys act only on a first press and only when the matching button is visible;
		// otherwise the key falls through to BaseScreen.
		if (!isRepeat && keyCode == Canvas.KEY_NUM3
				&& nextButton != null && nextButton.visible) {
			handleCommand((short) 118);
			return false;
		} else if (!isRepeat && keyCode == Canvas.KEY_NUM1
				&& backButton != null && backButton.visible) {
			handleCommand((short) 117);
			return false;
		} else if (!isRepeat && key == 268435207) {
			MapItem selectedItem = getSelectedItem();
			if (selectedItem != null && selectedItem.phone != null) {
				selectedItem.handleCommand((short) 142);
			}
			return false;
		}
		return super.dispatchKey(key, isRepeat);
	}

	public void onResult(int requestId, Object data) {
		// The data must be a SearchRequest page; after the list is rebuilt, the progress popup is
		// closed.
		SearchRequest response = (SearchRequest)data;
		this.setSearchResult(response);
		Lightpilot.closePopup();
	}

}
