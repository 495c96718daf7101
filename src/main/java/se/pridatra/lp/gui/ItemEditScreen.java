package se.pridatra.lp.gui;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.util.MapItem;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.Focusable;

/**
 * Edits the name of an item and keeps it among the saved destinations (favourites) of screen 2.
 */
public class ItemEditScreen implements Focusable {

    private MapItem item;

    private ItemEditScreen(MapItem item) {
        this.item = item;
    }

    /**
     * Asks for the item's name under the given title ("Speichern" or "Bearbeiten").
     */
    public static void open(MapItem item, String title, String helpId, int mode) {
        Lightpilot.showTextInput(new ItemEditScreen(item), (short) mode, title, ChoiceField.STYLE_DEFAULT, 40,
                title, "Geben Sie bitte einen Namen ein", item.getName());
    }

    public void onTextEntered(short id, String text) {
        MapItem saved = item;
        if (!item.isSynced()) {
            // Saving keeps a copy as a favourite. Its local id marks it as stored, so its menu
            // offers "Bearbeiten" instead of "Speichern".
            saved = new MapItem(item, (byte) 5);
            saved.touch();
            saved.remoteId = saved.timestamp;
        }
        saved.setName(text.trim());
        ResultScreen.getInstance().addItem(saved);
        Lightpilot.showMessage("Information", "Das Ziel wurde gespeichert.", null);
    }
}
