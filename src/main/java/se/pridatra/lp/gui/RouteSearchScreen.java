/*
 * Builds the form for a local search: a group list, an optional subcategory list, a name field,
 * and a find button. Choosing a group (command 801) or a subcategory (802) toggles which fields
 * are shown, stores the choice in Settings, and re-lays out only when visibility changed. Command
 * 162 turns the selection into a LocalSearchRequest around a point or along the route and starts
 * it with this screen as the callback. onResult then routes the found items to the detail or
 * result-list screen. openSearch and startRouteSearch reach the screen as the shared instance 8.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.localsearch.LocalSearchRequest;
import se.pridatra.lp.localsearch.SearchCategory;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.TextButton;

public class RouteSearchScreen extends BaseScreen
{

	private ChoiceField groupField, categoryField, nameField, extraField;
	private boolean suppressUpdates;

	private int mode;
	private MapItem position;
	private TextButton findButton;

	/** Items given by the caller; while set, the chosen group is stored apart from the normal search group */
	private SearchCategory[] candidates = null;

	/**
	 * setSource runs before the screen is shown, so the stored group is reset to -1 before onShow
	 * looks it up.
	 */
	static public void openSearch(int searchMode, MapItem startAt, SearchCategory[] candidates, String title)
	{
    	RouteSearchScreen sr = (RouteSearchScreen) Lightpilot.getScreen(8);
    	sr.setSource(searchMode, startAt);
    	sr.candidates = candidates;
    	sr.setTitle(title, "findNearby");
        Lightpilot.showScreen(8, false);
        ResultScreen.reset();
	}


	public RouteSearchScreen(MainCanvas lp)
	{
		super(lp, 9, 8);
		scrollable = true;
		groupField = new ChoiceField(this, "Gruppe", true);
		addWidget(groupField);
		categoryField = new ChoiceField(this, "Kategorie", true);
		categoryField.visible = false;
		addWidget(categoryField);
		nameField = ChoiceField.create(this, "Name", true, ChoiceField.STYLE_DEFAULT);
		extraField = new ChoiceField(this, "-", true);
		extraField.visible = false;
		addWidget(nameField);
		addWidget(extraField);
		findButton = new TextButton(this, "Finden", (short) 18);
		addWidget(findButton);
		setTitle("", "findNearby");
	}

	public boolean layout()
	{
		int cw = contentWidth();
		// Start y leaves one text line above the first field for its label.
		int cx = 10, y = topMargin + 10 + WidgetScreen.scrollUnit.lineHeight, w = cw - 2 * cx;
		groupField.setBounds(cx, y, w, WidgetScreen.heightHint);
		if (categoryField.visible)
		{
			// Each field step adds the field height plus a label line and 8 px of spacing. A
			// hidden subcategory field adds no step, so the fields below move up.
			y += WidgetScreen.heightHint + WidgetScreen.scrollUnit.lineHeight + 5 + 3;
			categoryField.setBounds(cx, y, w, WidgetScreen.heightHint);
		}
		y += WidgetScreen.heightHint + WidgetScreen.scrollUnit.lineHeight + 5 + 3;
		nameField.setBounds(cx, y, w, WidgetScreen.widthHint);
		if (extraField.visible)
		{
			y += WidgetScreen.widthHint + WidgetScreen.scrollUnit.lineHeight + 5 + 3;
			extraField.setBounds(cx, y, w, WidgetScreen.widthHint);
		}

		int bw = findButton.measureWidth(cw / 3);
		// The button sits near the bottom of the screen unless the fields reach lower. Example:
		// height 300 and indexHint 30 give 220. If the last field ends at 250, it gives 260
		// instead.
		y = Math.max(height - WidgetScreen.indexHint - 50, y + WidgetScreen.widthHint + 10);
		findButton.setBounds((cw - bw) / 2, y, bw, WidgetScreen.indexHint);
		y += WidgetScreen.indexHint + 10;
		contentHeight = y;

		// Scrolling is enabled only when the content is taller than the area above the bottom bar.
		scrollable = contentHeight > height - bottomBarHeight;
		return true;
	}

	public Vector getMenuItems()
	{
		Vector v = new Vector();
		v.addElement(new MenuCommand("Finden", (short) 18));
		v.addElement(new MenuCommand("Löschen", (short) 19));
		return v;
	}


	public void onShow()
	{
		// If the stored group id is not found, n stays -1 and the first group is selected.
		int n = -1;
		Vector groups = SearchCategory.groups;
		if (groups != null)
		{
			for (int i = 0; i < groups.size(); i++)
			{
				SearchCategory group = (SearchCategory) groups.elementAt(i);
				if (group.id == Settings.searchGroupId)
				{
					n = i;
					break;
				}
			}
			groupField.setItemsMulti(groups, n >= 0 ? n : 0, (short)801, true);
			// With updates suppressed, 801 still sets field visibility and layout but neither
			// moves focus nor repaints. Command 800 then does nothing. The flag must be cleared
			// afterwards or later 800/802 commands would stop refreshing.
			suppressUpdates = true;
			handleCommand((short) 801);
			handleCommand((short) 800);
			suppressUpdates = false;
		}
		else
		{
			nameField.visible = false;
			extraField.visible = false;
		}
	}
	
	public void paint(Graphics g)
	{
		g.setColor(Colors.palette[3]);
		// The focused widget's mode is copied before painting so the base screen paints the state
		// that matches it.
		super.mode = focusedWidget().getMode();
		super.paint(g);
	}


	public void setSource(int mode, MapItem coord)
	{
		this.mode = mode;
		position = coord;
		scrollOffset = 0;
		// Clearing the stored group makes onShow fall back to the first group for each new search
		// source.
		Settings.searchGroupId = -1;
		handleCommand((short) 800);
		focusWidget(nameField);
		layout();
	}


	public void handleCommand(short command)
	{
		// Taken before the switch so cases 801 and 802 can tell whether the name field's
		// visibility changed and a layout is needed.
		boolean wasTextSearch = nameField.visible;
		switch (command)
		{
			case 0:
				// loesche popup
				if (popup != null)
				{
					popup = null;
					refreshDisplay(false);
					break;
				}
				if (!isModal())
				{
					Lightpilot.closeScreen();
				}
				break;

			case 1:
			case 803:
				break;

			case 19:
				nameField.setText("");
				refreshDisplay(false);
				break;
				
			case 18:
				// If a choice list is open, the find command only commits that choice and does not
				// search.
				if (groupField.commitIfPopupOpen() || categoryField.commitIfPopupOpen())
				{
					return;
				}
				// With no fixed point and no GPS fix, the user is asked first. Confirming sends
				// 162 and searches from the last known position.
				if (position == null && !Lightpilot.gps.hasFix)
				{
					Lightpilot.showPopup(new PopupQuestion("Information",
							"Keine GPS Position verfügbar\n\nSuche wird von der letzten Position aus gehend starten.",
							"Ok", "Abbrechen", this, (short) 162, (short) 7, (short) 7, null));
					break;
				}
				handleCommand((short) 162); // Send search request
				break;

			case 162: // Send search request
			{
				LocalSearchRequest request = new LocalSearchRequest();
				// A subcategory is used only when an entry past index 0 is chosen. Index 0 stands
				// for the whole group. Both lists must hold SearchCategory for the cast below.
				Object selectedCategory = categoryField.visible && categoryField.getSelectedIndex() > 0
						? categoryField.getValue() : groupField.getValue();

				// Both fields hold SearchCategory items. The group id is used unless a real
				// subcategory, meaning index above 0, is chosen.
				request.categoryId = ((SearchCategory) selectedCategory).id;
				if (nameField.visible) request.query = nameField.getText();

				String targetName = null;
				// Search mode 0 searches near the given point, or near the GPS position when none
				// was given. Mode 1 searches along the navigator's route.
				switch (mode)
				{
					case 0:
						request.mode = 1;
						if (position == null)
						{
							request.center = Lightpilot.gps.position;
							targetName = Lightpilot.gps.position.getDescription();
						}
						else
						{
							request.target = position;
							request.center = position.coord;
							targetName = position.getName();
						}
						break;
						
					case 1:
						request.mode = 2;
						request.route = Lightpilot.navigator.getRoute();
						targetName = "Entlang der Route";
						break;

					default:
						break;
				}

				// Settings are saved before validation, so the chosen group and category persist
				// even when the request is rejected.
				Lightpilot.saveSettings();

				if (!request.isValid())
				{
					Lightpilot.showMessage("Information", "Geben Sie bitte einen gültigen Markennamen ein.", null);
					return;
				}
				if (extraField.visible)
				{
					request.extraText = extraField.getText();
					request.extraIndex = extraField.getSelectedIndex();
				}

				// The request reports back to this screen, whose onResult handles the found items.
				ServerRequest sr = ServerRequest.createSearch(request, this);
				Lightpilot.showProgress(buildSearchTitle(request.mode, selectedCategory.toString(),
						targetName), sr);
			}
			break;

			case 134:
				onShow();
				break;

			case 135:
				Lightpilot.closeScreen();
				break;

			case 800:
				if (!suppressUpdates)
				{
					layout();
					refreshDisplay(false);
				}
				break;

			case 802:
				// Choosing index 0, the whole group, stores category 0 and always shows the name
				// field. A real subcategory decides name visibility by its textSearch flag.
				Settings.searchCategoryId = 0;
				if (categoryField.getSelectedIndex() > 0)
				{
					SearchCategory category = (SearchCategory) categoryField.getValue();
					Settings.searchCategoryId = category.id;
					nameField.visible = category.textSearch;
				}
				else
				{
					nameField.visible = true;
				}

				if (wasTextSearch != nameField.visible) layout();
				if (!suppressUpdates)
				{
					if (nameField.visible) focusWidget(nameField);
					else focusWidget(findButton);
					refreshDisplay(false);
				}
				break;

			case 801:
				{
					// Update the rest of the widgets, if top-level choice has changed
					boolean wasExtraVisible = extraField.visible;
					boolean wasCategoryVisible = categoryField.visible;
					SearchCategory group = (SearchCategory) groupField.getValue();
					if (group != null)
					{
						nameField.visible = group.textSearch;
						if (group.children != null)
						{
							int index = 0;
							Vector children = group.children;
							// Starting at 1 keeps index 0, the whole group, as the default when
							// the stored category is not among the children.
							for (int i = 1; i < children.size(); ++i)
							{
								SearchCategory choice = (SearchCategory) children.elementAt(i);
								if (choice.id == Settings.searchCategoryId)
								{
									index = i;
									break;
								}
							}
							categoryField.setItems(group.children, index, (short) (802));
							categoryField.visible = true;
						}
						else
						{
							categoryField.visible = false;
						}
						// In a name-only search, the text typed in the name field is the category,
						// so the label changes and buildSearchTitle uses that text.
						nameField.label = isNameOnlySearch() ? "Kategorie" : "Name";
						// Groups picked from caller-given candidates are stored apart, so they do
						// not replace the normal search group.
						if (candidates == null) Settings.searchGroupId = group.id;
						else Settings.candidateGroupId = group.id;
						extraField.visible = false;
						if (wasExtraVisible != extraField.visible ||
								wasTextSearch != nameField.visible || wasCategoryVisible != categoryField.visible) layout();
						if (!suppressUpdates)
						{
							// Focus goes to the first field still shown, in the order subcategory,
							// name, then the find button.
							if (categoryField.visible) focusWidget(categoryField);
							else if (nameField.visible) focusWidget(nameField);
							else focusWidget(findButton);
							refreshDisplay(false);
						}
					}
				}
				break;

			default:
				super.handleCommand(command);
		}
	}


	private boolean isNameOnlySearch()
	{
		// True only for the first group with a visible name field and no subcategory list.
		return nameField.visible && groupField.getSelectedIndex() == 0 && !categoryField.visible;
	}

	private String currentPlaceName()
	{
		return position != null ? position.getName() : Lightpilot.gps.position.getDescription();
	}

	private String buildSearchTitle(int mode, String category, String location)
	{
		if (isNameOnlySearch()) category = nameField.getText();
		// Mode 2 is the route search. Any other mode uses the "near" title with the place name.
		return mode == 2
				? GraphicsUtil.format("Suche %1 entlang der Route", category)
				: GraphicsUtil.format("Suche %1 nahe bei %2", category, location);
	}
	
	
	public void onResult(int n, Object result)
	{
		ItemList r = (ItemList) result;
		int numFound = r.size();
		String message = r.message;
		// The message may contain the placeholder #destName, which is replaced by the given
		// point's name or the GPS position's description.
		if (message != null) message = GraphicsUtil.replace(message, "#destName", currentPlaceName());
		if (message != null) Lightpilot.showMessage("Information", message, null);
		// One hit opens its details directly, and several hits open the result list. The flag
		// passed is true only when no message was shown. With no hits and no message, the screen
		// is closed. With a message it stays open.
		if (numFound > 0)
		{
			((SearchResults) Lightpilot.getScreen(9)).setSearchResult(r);
			if (numFound == 1)
				ItemDetailScreen.showItem(r.getItem(0), message == null, 0);
			else
				Lightpilot.showScreen(9, message == null);
		}
		else if (message == null)
		{
			Lightpilot.closeScreen();
		}
	}


	/** Starts a search along the current route for the given category */
	public static void startRouteSearch(int id, String description)
	{
		LocalSearchRequest request = new LocalSearchRequest();
		request.categoryId = id;
		request.mode = 2;
		request.route = Lightpilot.navigator.getRoute();
		// The shared screen 8 is the callback, so the result goes through onResult even when the
		// search did not come from its form.
		Lightpilot.showProgress(description, ServerRequest.createSearch(request, Lightpilot.getScreen(8)));
	}

}
