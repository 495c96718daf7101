package se.pridatra.lp.util;

/**
 * A message about the route, offered in the menu while it is not hidden.
 */
public class RouteMessage {

	public String title;
	/** the text shown on screen 19 */
	public String text;
	public boolean hidden = false;
}
