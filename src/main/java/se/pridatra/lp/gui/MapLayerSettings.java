/*
 * Lets the user choose which map overlays are drawn, backed by bits of Settings.mapLayerFlags plus
 * separate boolean flags in Settings and on the map screen. onShow copies the stored state into
 * the check boxes, decides whether the messages and speed camera rows appear, and then calls
 * layout. layout stacks the visible rows top to bottom and records contentHeight for scrolling.
 * Leaving the screen (command 0 or 8) writes the boxes back, saves and confirms only if something
 * differed, and then closes the screen.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.RouteNavigator;
import se.pridatra.lp.Settings;
import se.pridatra.lp.util.ItemList;
import se.pridatra.lp.widget.CheckBox;

/**
 * Screen for controlling which map layers/overlay messages are shown.
 */
public class MapLayerSettings extends BaseScreen {

    /**
     * Stands for every layer bit except 0x0002 and 0x0010; it reads as checked if any of those
     * other bits is set.
     */
    private CheckBox tmcInfo;
    private CheckBox roadworks;
    private CheckBox roadState;
    private CheckBox favorites;
    private CheckBox messages;
    private CheckBox speedCameras;
    private MapScreen mapScreen;

    public MapLayerSettings(MainCanvas canvas) {
        super(canvas, 11, 32);
        this.scrollable = true;

        // Screen id 3 is cast to MapScreen; its showMessages flag and messageList are read in
        // onShow and written in handleCommand.
        this.mapScreen = (MapScreen) Lightpilot.getScreen(3);

        int rowWidth = canvas.getWidth() - 10;

        this.tmcInfo = new CheckBox(this, "TMC-Info", false, rowWidth);
        addWidget(this.tmcInfo);
        this.roadworks = new CheckBox(this, "Baustelle", false, rowWidth);
        addWidget(this.roadworks);
        this.roadState = new CheckBox(this, "Straßenzustand", false, rowWidth);
        addWidget(this.roadState);
        this.favorites = new CheckBox(this, "Favoriten", false, rowWidth);
        addWidget(this.favorites);

        // Label starts empty; onShow fills it from the map screen's message list and shows the row
        // only when that list has entries.
        this.messages = new CheckBox(this, "", false, rowWidth);
        addWidget(this.messages);

        // Label and visibility are set in onShow, only when RouteNavigator.cameraData exists.
        this.speedCameras = new CheckBox(this, "", false, rowWidth);
        addWidget(this.speedCameras);

        // Only the right soft key is set; its command 0 is handled like 8, saving and closing the
        // screen.
        setSoftKeys("Zurück", (short) 0, null, (short) -1);
        setTitle("Kartendetails", "settingsMap");
    }

    // ----- State Refresh -----

    public void onShow() {
        // Mask 0xffed is every low 16 bit except 0x0002 and 0x0010, so the three boxes split those
        // bits; flags 0x0012 leave TMC unchecked while 0x0013 checks it.
        this.tmcInfo.setChecked((Settings.mapLayerFlags & 0xffed) != 0);
        this.roadworks.setChecked((Settings.mapLayerFlags & 0x0002) != 0);
        this.roadState.setChecked((Settings.mapLayerFlags & 0x0010) != 0);

        if (this.favorites != null) {
            this.favorites.setChecked(Settings.showFavorites);
        }

        // Hidden first, so a label from an earlier showing stays hidden when the list is now
        // empty; layout skips invisible rows.
        this.messages.visible = false;
        this.messages.setChecked(this.mapScreen.showMessages);

        ItemList msgs = this.mapScreen.messageList;
        if ((msgs != null) && (msgs.size() > 0)) {
            this.messages.setText(msgs.toString());
            this.messages.visible = true;
        }

        this.speedCameras.visible = false;
        this.speedCameras.setChecked(Settings.showSpeedCameras);

        if (RouteNavigator.cameraData != null) {
            this.speedCameras.setText("Geschwindigkeitskameras");
            this.speedCameras.visible = true;
        }

        // Row visibility may have changed, so positions and contentHeight are recomputed.
        layout();
    }

    // ----- Layout -----

    public boolean layout() {
        int available = contentWidth();
        // Rows start one base-font line below the caption that paint draws at topMargin + 10.
        int y = this.topMargin + 10 + fontBase.lineHeight;
        // Rows are inset 10 px on the left and end 5 px short of the content width.
        int rowWidth = available - 10 - 5;

        this.tmcInfo.setBounds(10, y, rowWidth, rowHeight);
        y += this.tmcInfo.height + 5;

        this.roadworks.setBounds(10, y, rowWidth, rowHeight);
        y += this.roadworks.height + 5;

        this.roadState.setBounds(10, y, rowWidth, rowHeight);
        y += this.roadState.height + 5;

        if (this.favorites != null) {
            this.favorites.setBounds(10, y, rowWidth, rowHeight);
            y += this.favorites.height + 5;
        }

        if (this.messages.visible) {
            this.messages.setBounds(10, y, rowWidth, rowHeight);
            y += this.messages.height + 5;
        }

        if (this.speedCameras.visible) {
            this.speedCameras.setBounds(10, y, rowWidth, rowHeight);
            y += this.speedCameras.height + 5;
        }

        // Bottom of the last visible row plus its 5 px gap; WidgetScreen uses it for scroll limits
        // and the scroll bar.
        this.contentHeight = y;
        return true;
    }

    // ----- Helpers -----

    private int buildFlags() {
        int flags = 0;
        // 65535 - 18 is 0xffed, so the sum rebuilds the pattern onShow reads; all three checked
        // gives 0xffff. A stored value with only some of the TMC bits set comes back as the full
        // mask, and hasChanges counts that as a change.
        flags += (this.tmcInfo.isChecked() ? 65535 - 18 : 0);
        flags += (this.roadworks.isChecked() ? 2 : 0);
        flags += (this.roadState.isChecked() ? 16 : 0);
        return flags;
    }

    public boolean handleKey(int key, boolean repeat) {
        switch (key) {
            // The menu key leaves this screen instead of opening the menu, returning false like
            // the base class does for soft keys.
            case 268435203:
                handleCommand((short) 8);
                return false;
        }
        return super.handleKey(key, repeat);
    }

    // ----- Actions -----

    private boolean hasChanges() {
        // True if any box differs from the value it was loaded from.
        boolean changed = false;
        int newFlags = buildFlags();
        changed |= (Settings.mapLayerFlags != newFlags);
        if (this.messages != null) {
            changed |= (this.mapScreen.showMessages != this.messages.isChecked());
        }
        if (this.speedCameras != null) {
            changed |= (Settings.showSpeedCameras != this.speedCameras.isChecked());
        }
        if (this.favorites != null) {
            changed |= (Settings.showFavorites != this.favorites.isChecked());
        }
        return changed;
    }

    public void handleCommand(short cmd) {
        switch (cmd) {
            case 0:
            case 8:
                // With a popup open, the back command only closes it and the screen stays.
                if (popup != null) { // Just dismiss popup
                    popup = null;
                    refreshDisplay(false);
                    break;
                }

                // Must run before the writes below, which make the stored values equal to the
                // boxes.
                boolean changed = hasChanges();

                int newFlags = buildFlags();
                if (Settings.mapLayerFlags != newFlags) {
                    Settings.mapLayerFlags = newFlags;
                }
                if (this.messages != null) {
                    // This flag lives on the map screen; Settings stores it with the others.
                    this.mapScreen.showMessages = this.messages.isChecked();
                }
                if ((this.speedCameras != null) && (Settings.showSpeedCameras != this.speedCameras.isChecked())) {
                    Settings.showSpeedCameras = this.speedCameras.isChecked();
                }
                if ((this.favorites != null) && (Settings.showFavorites != this.favorites.isChecked())) {
                    Settings.showFavorites = this.favorites.isChecked();
                }

                // Saving and the confirmation happen only on a change; the screen closes either
                // way.
                if (changed) {
                    Lightpilot.saveSettings();
                    Lightpilot.showMessage("Information", "Die Änderungen wurden gespeichert", null);
                }
                Lightpilot.closeScreen();
                break;

            case 1:
                refreshDisplay(false);
                break;

            case 22:
                // Command 22 is replayed as key 8 through dispatchKey, so a popup or the focused
                // widget sees it before handleKey.
                dispatchKey(8, false);
                break;
        }
    }

    // ----- Paint -----

    public void paint(Graphics g) {
        g.setColor(Colors.palette[4]);
        // Same y as the start of layout, minus scrollOffset so the caption scrolls with the
        // rows.
        fontBase.drawText(g, "Zeigen am Display:", 5, this.topMargin + 10 - this.scrollOffset);

        // Rows and the scroll bar are drawn after the caption.
        super.paint(g);
    }
}
