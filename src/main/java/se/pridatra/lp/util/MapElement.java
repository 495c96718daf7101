package se.pridatra.lp.util;

/**
 * Marks what can be shown on the map.
 */
public interface MapElement {
}
