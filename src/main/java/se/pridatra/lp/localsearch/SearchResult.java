package se.pridatra.lp.localsearch;

import java.io.DataInputStream;
import java.io.IOException;

import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.util.StreamHelper;

/**
 * A place found by a local search.
 */
public class SearchResult extends MapItem {

	/** 2 found along the route, 3 found around a point */
	public int listType;
	private String subtitle;

	public SearchResult(DataInputStream in, StreamHelper h, int listType) throws IOException {
		super(in, h, 0, 7);
		this.listType = listType;
		subtitle = h.readString(in);
	}

	/** The category and the distance, e.g. "Tankstelle, 1,2 km entlang der Route". */
	public String getSubtitle() {
		return subtitle;
	}
}
