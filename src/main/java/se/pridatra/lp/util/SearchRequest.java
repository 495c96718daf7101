package se.pridatra.lp.util;

/**
 * A directory search (person or company) and the page of results the server sent for it.
 */
public class SearchRequest extends ItemList {

	public String countryCode;
	public String name;
	public String place;
	public int directoryId;
	/** the refinement the user chose, or null */
	public Object reference;
	/** 1-based page of results, and the number of pages */
	public int page;
	public int pageCount;
	public boolean sortable = true;
	/** kind of the items: 0 person, 1 company */
	public int kind;
	/** non-null when the server asks to pick a refinement from stages */
	public Object route;
	public Place[] stages;

	public SearchRequest(String countryCode, String name, String place, int searchType, int directoryId) {
		this.countryCode = countryCode;
		this.name = name;
		this.place = place;
		this.kind = searchType;
		this.type = searchType;
		this.directoryId = directoryId;
	}

	/** A search refined by a reference from the stages of previous. */
	public SearchRequest(SearchRequest previous, Object reference) {
		this(previous.countryCode, previous.name, previous.place, previous.kind, previous.directoryId);
		this.reference = reference;
	}
}
