package se.pridatra.lp.util;

/**
 * A message about the route, offered in the menu while it is not hidden.
 */
public class RouteMessage {

	public String title;
	public boolean hidden = false;
}
