package se.pridatra.lp.widget;

/**
 * Receives the text entered in a TextInputScreen prompt.
 */
public interface Focusable {

    void onTextEntered(short id, String text);
}
