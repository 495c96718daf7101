package se.pridatra.lp.widget;

/**
 * A row of a list that knows its type and its distance and time texts (MapItem, StopRow).
 */
public interface ListRow {

    short getType();

    String getDistanceText();

    String getTimeText();
}
