package se.pridatra.lp.localsearch;

import java.util.Vector;

/**
 * A category of the local search. A group holds its categories in children, the first of which
 * stands for the whole group.
 */
public class SearchCategory {

	/** The category groups offered by the search screen. */
	public static Vector groups = new Vector();

	static {
		group(100, "Tankstellen", false, new int[] { 101, 102 }, new String[] { "Benzin", "Erdgas" });
		group(200, "Essen & Trinken", true, new int[] { 201, 202 }, new String[] { "Restaurant", "Caf\u00e9" });
		group(300, "\u00dcbernachtung", true, new int[] { 301, 302 }, new String[] { "Hotel", "Camping" });
		group(400, "Parken", false, null, null);
		group(500, "Werkst\u00e4tten", true, null, null);
	}

	public int id;
	private String name;
	/** true if a name may be searched in this category */
	public boolean textSearch;
	public Vector children;

	public SearchCategory(int id, String name, boolean textSearch) {
		this.id = id;
		this.name = name;
		this.textSearch = textSearch;
	}

	private static void group(int id, String name, boolean text, int[] ids, String[] names) {
		SearchCategory g = new SearchCategory(id, name, text);
		if (ids != null) {
			g.children = new Vector();
			g.children.addElement(new SearchCategory(id, "Alle", text));
			for (int i = 0; i < ids.length; i++) {
				g.children.addElement(new SearchCategory(ids[i], names[i], text));
			}
		}
		groups.addElement(g);
	}

	public String toString() {
		return name;
	}
}
