/*
 * Base for screens built from a fixed-capacity widget array, with one focused widget, a vertical
 * scroll offset, soft keys and a popup menu. dispatchKey offers each key to the popup, then to the
 * focused widget, then to this screen's handleKey. In handleKey, up and down move focus between
 * focusable widgets, but they scroll in two-line steps first while the next target is still out of
 * view. paint draws the visible widgets shifted by scrollOffset and adds a scroll bar once
 * contentHeight, which subclasses must keep current, exceeds the visible height. buildMenu merges
 * the screen's menuItems with shared Extras, Help, Settings and Exit entries and shows them as a
 * popup.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.CommandHandler;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.util.RouteMessage;
import se.pridatra.lp.widget.Widget;

public abstract class WidgetScreen implements CommandHandler {

    /**
     * Capacity is fixed by the constructor argument; adding more widgets than that overflows the
     * array.
     */
    private Widget[] widgets = null;
    private int widgetCount = 0;
    /**
     * -1 means no widget has focus.
     */
    private int focusIndex = -1;

    public int originX = 0;
    public int originY = 0;
    public int width = 0;
    public int height = 0;
    public String title = null;
    public boolean visible = true;
    public int topMargin = 0;
    public int bottomBarHeight = 0;
    public int rightMargin = 0;
    private boolean wrapAround = false;
    String rightLabel = null;
    short rightCommand = 0;
    String leftLabel = null;
    short leftCommand = 0;
    public int mode = 0;
    public int scrollOffset = 0;
    /**
     * -1 until a subclass sets it in layout; paint never draws a scroll bar and scrollDown skips
     * end-of-content clamping while it stays -1.
     */
    public int contentHeight = -1;
    /**
     * 1 while the display is wider than high (soft keys on the right edge), else 0.
     */
    public int landscapeMode = 0;
    public boolean modal = false;
    public boolean scrollable = false;
    public MenuCommand[] menuItems = null;
    public Widget popup = null;
    public static TextRenderer fontSmall;
    public static TextRenderer fontLarge;
    public static TextRenderer fontBase;
    public static TextRenderer scrollUnit;
    public static TextRenderer fontBold;
    public static TextRenderer fontTiny;
    public static int widthHint;
    public static int heightHint;
    public static int indexHint;
    public static int lengthHint;
    public static int rowHeight;
    public static int scrollBarWidth;
    public static int spacingHint;

    protected WidgetScreen(int widgetCount) {
        this.widgets = new Widget[widgetCount];
    }

    protected int addWidget(Widget w) {
        this.widgets[this.widgetCount++] = w;
        // The first widget added takes focus at once, which may also scroll it into view.
        if (this.widgetCount == 1) {
            setFocus(0);
        }
        return this.widgetCount - 1;
    }

    protected void clearWidgets() {
        // Slots are not cleared; later addWidget calls overwrite from slot 0, and the first of
        // them takes focus again.
        this.widgetCount = 0;
        this.focusIndex = -1;
    }

    protected Widget widgetAt(int index) {
        return this.widgets[index];
    }

    protected int widgetCount() {
        return this.widgetCount;
    }

    public abstract void handleCommand(short s);


    public void setWrapAround(boolean wrap) {
        this.wrapAround = wrap;
    }

    public boolean isWrapAround() {
        return this.wrapAround;
    }


    public void paint(Graphics g) {
        for (int i = 0; i < this.widgetCount; i++) {
            Widget w = this.widgets[i];
            if (w.visible) {
                // Widget coordinates are content-relative; only y is shifted by scrollOffset, so
                // content scrolls vertically.
                w.paint(g, this.originX + w.x, (this.originY + w.y) - this.scrollOffset);
            }
        }

        // A scroll bar appears only when content is taller than the area above the bottom bar.
        if (this.contentHeight > this.height - this.bottomBarHeight) {
            if (this instanceof TitledScreen) {

                // The title is taken off both heights so the thumb ratio covers only the
                // scrollable part. Example, no title: height 200 and contentHeight 405 give
                // barHeight 195, contentH 400, thumb height 195*195/400 = 95, and at scrollOffset
                // 100 a thumb y of 195*100/400 = 48.
                int titleHeight = this.title != null ? TitledScreen.titleHeight : 0;
                int barHeight = (this.height - titleHeight) - 5;
                int contentH = (this.contentHeight - titleHeight) - 5;
                int scrollThumbHeight = (barHeight * barHeight) / contentH;
                int scrollThumbY = (barHeight * this.scrollOffset) / contentH;

                // The bar sits scrollBarWidth plus one pixel inside the right edge of the content
                // width.
                int x = (this.originX + contentWidth()) - scrollBarWidth - 1;

                if (this instanceof ListMenu) {
                    GraphicsUtil.drawScrollBar(g, (this.originY + titleHeight) + 2, barHeight, x, scrollThumbY, scrollThumbHeight, 59, 60, 61);
                } else if (this instanceof PopupMenu) {
                    GraphicsUtil.drawScrollBar(g, (this.originY + titleHeight) + 2, barHeight, x, scrollThumbY, scrollThumbHeight, 229, 230, 231);
                } else {
                    GraphicsUtil.drawScrollBar(g, (this.originY + titleHeight) + 2, barHeight, x, scrollThumbY, scrollThumbHeight, 17, 18, 19);
                }
            } else if (Lightpilot.transition == null && this.popup == null) {

                // Untitled screens start the bar just below topMargin and draw it only when no
                // transition or popup is showing; it is shortened by bottomBarHeight as well.
                int barHeight = ((this.height - this.topMargin) - 2) - this.bottomBarHeight;
                int contentH = (this.contentHeight - this.topMargin) - 2;
                int scrollThumbHeight = (barHeight * barHeight) / contentH;
                int scrollThumbY = (barHeight * this.scrollOffset) / contentH;

                int x = (this.originX + contentWidth()) - scrollBarWidth - 1;

                GraphicsUtil.drawScrollBar(g, (this.originY + this.topMargin) + 1, barHeight, x, scrollThumbY, scrollThumbHeight, 73, 74, 75);
            }
        }
    }


    public void paintOverlay(Graphics g) {
    }


    public final int contentWidth() {
        return this.width - this.rightMargin;
    }

    public void refreshDisplay(boolean force) {
        MainCanvas mc = Lightpilot.getCanvas();
        mc.requestRepaint(force, false);
    }

    public boolean dispatchKey(int key, boolean repeat) {
        // Each later handler runs only if every earlier one returned false; a focused widget that
        // is invisible is skipped.
        if ((this.popup == null || !this.popup.handleKey(key, repeat)) &&
                (this.focusIndex == -1 || !this.widgets[this.focusIndex].visible || !this.widgets[this.focusIndex].handleKey(key, repeat))) {
            return handleKey(key, repeat);
        }
        return true;
    }

    /**
     * Moves focus to the previous focusable widget, or scrolls up one step when the content above
     * is not yet in view. When no earlier focusable widget exists, target falls back to the
     * current focus, or with wrapAround to the last widget, and the loop ends once target equals
     * focusIndex.
     */
    public void scrollUp() {
        if (this.widgetCount > 0) {
            int target = this.focusIndex;
            boolean wrapping = false;
            while (true) {
                target--;
                if (target < 0) {
                    if (this.focusIndex == -1 && !this.wrapAround && !this.scrollable) {
                        return;
                    }
                    target = this.wrapAround ? this.widgetCount - 1 : this.focusIndex;
                }
                if (target == this.focusIndex || this.widgets[target].isFocusable()) {
                    // One step is two scrollUnit lines.
                    int step = scrollUnit.lineHeight * 2;
                    if (this.scrollable) {
                        // target >= focusIndex means no earlier focusable widget was found, or the
                        // search wrapped.
                        if (target >= this.focusIndex) {
                            // At the top with wrapAround, jump to the end of the content; the
                            // focus code below then selects the wrapped-to widget and aligns its
                            // bottom.
                            if (this.scrollOffset <= 0 && this.wrapAround) {
                                wrapping = true;
                                if (this.contentHeight > 0) {
                                    this.scrollOffset = Math.max(0, this.contentHeight - (this.height - this.bottomBarHeight));
                                }
                            } else {
                                // Otherwise only scroll, clamped at 0 and snapped to 0 under 4 px;
                                // focus stays. With lineHeight 12 the step is 24, so offset 30
                                // becomes 6 and offset 26 becomes 2 and then 0.
                                this.scrollOffset = Math.max(this.scrollOffset - step, 0);
                                if (this.scrollOffset < 4) {
                                    this.scrollOffset = 0;
                                }
                                refreshDisplay(this instanceof TitledScreen);
                                return;
                            }
                        } else {
                            Widget w = this.widgets[target];
                            // If the earlier widget still ends above the view after a step, scroll
                            // instead of moving focus. Example: step 24, offset 100, widget bottom
                            // 70: 70 < 76, so the offset becomes 76.
                            if (w.y + w.height < this.scrollOffset - step) {
                                this.scrollOffset -= step;
                                refreshDisplay(this instanceof TitledScreen);
                                return;
                            }
                        }
                    }
                    if (this.focusIndex != target) {
                        if (this.focusIndex != -1) {
                            this.widgets[this.focusIndex].unfocus();
                        }
                        this.focusIndex = target;
                    }
                    // Argument 1 marks focus arriving from below; scrollDown passes 2 and setFocus
                    // passes 0.
                    this.widgets[this.focusIndex].focus(1);
                    // Normally aligns the new widget's top; after a wrap it aligns the bottom
                    // instead.
                    ensureVisible(this.widgets[this.focusIndex], !wrapping, wrapping);
                    refreshDisplay(this instanceof TitledScreen);
                    return;
                }
            }
        } else if (this.scrollOffset > 0) {
            this.scrollOffset -= scrollUnit.lineHeight * 2;
            if (this.scrollOffset < 4) {
                this.scrollOffset = 0;
            }
            refreshDisplay(this instanceof TitledScreen);
        }
    }

    /**
     * Mirror of scrollUp: moves focus to the next focusable widget, but scrolls in two-line steps
     * while the target's bottom, or the end of the content when nothing follows, is still below
     * the view.
     */
    public void scrollDown() {
        if (this.widgetCount > 0) {
            int target = this.focusIndex;
            while (true) {
                target++;
                if (target == this.widgetCount) {
                    if (this.focusIndex == -1) {
                        return;
                    }
                    // With wrapAround the search restarts at index 0; otherwise it stops at the
                    // current widget.
                    target = this.wrapAround ? 0 : this.focusIndex;
                }
                if (target == this.focusIndex || this.widgets[target].isFocusable()) {
                    // No later focusable widget: scroll toward maxScroll while content remains
                    // below, snapping to it within 4 px; once at the end, wrapAround resets the
                    // offset to 0 before focus moves.
                    if (target <= this.focusIndex && this.scrollable) {
                        if (this.contentHeight != -1) {
                            // Offset at which the end of the content meets the bottom bar;
                            // contentHeight 400, height 220 and bottomBarHeight 20 give 200.
                            int maxScroll = this.contentHeight - (this.height - this.bottomBarHeight);
                            if (this.scrollOffset < maxScroll) {
                                this.scrollOffset = Math.min(this.scrollOffset + (scrollUnit.lineHeight * 2), maxScroll);
                                if (maxScroll - this.scrollOffset < 4) {
                                    this.scrollOffset = maxScroll;
                                }
                                refreshDisplay(this instanceof TitledScreen);
                                return;
                            }
                        }
                        if (this.wrapAround) {
                            this.scrollOffset = 0;
                        }
                    }
                    if (target >= this.focusIndex) {
                        Widget w = this.widgets[target];
                        // Example: target bottom 300, visible 200, offset 50, step 24: maxScroll
                        // 100, and 74 < 100, so the offset becomes 74 and focus stays.
                        int maxScroll = w.y + w.height - (this.height - this.bottomBarHeight);
                        int newScroll = this.scrollOffset + (scrollUnit.lineHeight * 2);
                        if (newScroll < maxScroll) {
                            this.scrollOffset = newScroll;
                            refreshDisplay(this instanceof TitledScreen);
                            return;
                        }
                    }
                    if (this.focusIndex != -1) {
                        this.widgets[this.focusIndex].unfocus();
                    }
                    this.focusIndex = target;
                    this.widgets[this.focusIndex].focus(2);
                    // Only the bottom edge of the new widget is aligned.
                    ensureVisible(this.widgets[this.focusIndex], false, true);
                    refreshDisplay(this instanceof TitledScreen);
                    return;
                }
            }
        } else if (this.contentHeight > 0) {
            int maxScroll = this.contentHeight - (this.height - this.bottomBarHeight);
            if (this.scrollOffset < maxScroll) {
                this.scrollOffset = Math.min(this.scrollOffset + (scrollUnit.lineHeight * 2), maxScroll);
                if (maxScroll - this.scrollOffset < 4) {
                    this.scrollOffset = maxScroll;
                }
                refreshDisplay(this instanceof TitledScreen);
            }
        }
    }

    /**
     * Matches by reference; a widget not on this screen leaves focus unchanged.
     */
    public void focusWidget(Widget w) {
        for (int i = 0; i < this.widgetCount; i++) {
            if (w == this.widgets[i]) {
                setFocus(i);
                return;
            }
        }
    }

    /**
     * -1 clears focus; any other index must be below widgetCount.
     */
    public void setFocus(int index) {
        if (this.focusIndex != -1) {
            this.widgets[this.focusIndex].unfocus();
        }
        this.focusIndex = index;
        if (this.focusIndex != -1) {
            // Both edges are allowed: a widget below the view is scrolled up to its bottom, and
            // one above the view is scrolled down to its top.
            this.widgets[this.focusIndex].focus(0);
            ensureVisible(this.widgets[this.focusIndex], true, true);
        }
    }

    private void ensureVisible(Widget w, boolean scrollTop, boolean scrollBottom) {
        if (this.scrollable) {
            // topEdge puts the widget's top padding right under topMargin and is never negative;
            // bottomEdge is the content y of its bottom including padding.
            int topEdge = Math.max(0, w.y - w.topPadding() - this.topMargin);
            int bottomEdge = w.y + w.height + w.bottomPadding();
            // Bottom alignment wins when the widget ends below the visible area; nothing moves
            // unless scrollable. Example: visible 200, bottomEdge 260, offset 30: 30 < 60, so the
            // offset becomes 60.
            if (this.height - this.bottomBarHeight < bottomEdge && this.scrollOffset < bottomEdge - (this.height - this.bottomBarHeight) && scrollBottom) {
                this.scrollOffset = bottomEdge - (this.height - this.bottomBarHeight);
            } else if (this.scrollOffset > topEdge && scrollTop) {
                this.scrollOffset = topEdge;
            }
        }
    }

    public Widget focusedWidget() {
        return this.focusIndex != -1 ? this.widgets[this.focusIndex] : null;
    }

    public void focusFirstSelectable() {
        for (int i = 0; i < this.widgetCount; i++) {
            if (this.widgets[i].isFocusable()) {
                setFocus(i);
                return;
            }
        }
    }

    public boolean handleKey(int key, boolean repeat) {
        switch (key) {
            case 1:
                scrollUp();
                // onScroll is a hook that runs after every up or down key, even when nothing
                // moved.
                onScroll();
                break;

            case 6:
                scrollDown();
                onScroll();
                break;

            case 268435203: // opens the menu
                // Repeats from a held key are ignored, so the menu opens once per press.
                if (!repeat) {
                    buildMenu();
                }
                break;

            case 268435204:
            case 268435205:
                if (!repeat) {
                    // Both keys send command 0 and then return false, not true.
                    handleCommand((short) 0);
                }
                return false;
        }
        return true;
    }

    public void onRelease(int key) {
    }

    public void onScroll() {
    }

    public void onResult(int eventId, Object param) {
    }

    public void onEvent(int action, int state, Object param) {
        // By default each event is shown as an error with its state and parameter.
        Lightpilot.showError(state, param);
    }

    public String getTitle() {
        return null;
    }

    public boolean isModal() {
        return modal;
    }

    public boolean isFullScreen() {
        return true;
    }

    /**
     * Only BaseScreen subclasses get the shared entries; other screens show just their own
     * menuItems. No popup is made and null is returned when the list is empty.
     */
    public PopupMenu buildMenu() {
        Vector items = collectMenuItems();
        if (this instanceof BaseScreen) {
            int sceneId = Lightpilot.getCurrentScreenId();
            // Screens 14 and 23 skip Extras, Help and Settings but still get Exit.
            boolean skip = sceneId == 14 || sceneId == 23;
            if (!skip) {
                if (items.size() > 0) {
                    // A "sep" entry goes between the screen's own items and the shared ones, only
                    // when there are own items.
                    items.addElement("sep");
                }
                items.addElement(new MenuCommand("Extras (*)", (short) 147, Colors.menuCommandIcon, null, buildExtrasMenu(sceneId), 0));
                Vector helpItems = new Vector();
                helpItems.addElement(new MenuCommand("Über", (short) 36));
                helpItems.addElement(new MenuCommand("Online Hilfe", (short) 65));
                if (sceneId != 40) {
                    helpItems.addElement(new MenuCommand("Meine Webseite", (short) 154));
                }
                items.addElement(new MenuCommand("Hilfe", (short) -1, Colors.menuCommandIcon, null, helpItems, 0));
                // Settings is left out on the listed screen ids.
                if (sceneId != 29 && sceneId != 30 && sceneId != 31 && sceneId != 33 && sceneId != 32 && sceneId != 5 && sceneId != 16) {
                    items.addElement(MenuCommand.createSettingsCommand());
                }
            }
            items.addElement(new MenuCommand("Beenden", (short) 37));
        }
        PopupMenu menu = null;
        if (items.size() > 0) {
            menu = new PopupMenu(this, items, -1, -1, false);
            Lightpilot.showPopup(menu);
        }
        return menu;
    }

    private Vector buildExtrasMenu(int sceneId) {
        Vector extras = new Vector();
        Vector simMsgs = MenuItems.routeMessages;
        boolean isGps = sceneId == 4;
        if (isGps) {
            boolean isSimulating = Lightpilot.gps.isSimulating();
            // Taken together, the condition offers Simulieren only when GPS is available, no
            // simulation runs and a route exists.
            if (Lightpilot.gps.isAvailable() && (isSimulating || Lightpilot.navigator.getRoute() != null) && !isSimulating) {
                extras.addElement(new MenuCommand("Simulieren", (short) 16));
            }
        }
        extras.addElement(new MenuCommand("Einen Anruf machen", (short) 93));
        int gpsState = Lightpilot.gps.getGpsState();
        // State 2 offers switching GPS on and state 1 switching it off; other states add neither.
        if (gpsState == 2) {
            extras.addElement(new MenuCommand("GPS an", (short) 97));
        } else if (gpsState == 1) {
            extras.addElement(new MenuCommand("GPS aus", (short) 98));
        }
        boolean inFreeDrive = sceneId == 21;
        if (!inFreeDrive) {
            if (extras.size() > 0) {
                extras.addElement("sep");
            }
            if (Settings.tripActive) {
                extras.addElement(new MenuCommand("Fahrtbericht beenden", (short) 87));
                if (Settings.tripPaused) {
                    extras.addElement(new MenuCommand("Fahrtbericht fortsetzen", (short) 107));
                } else {
                    extras.addElement(new MenuCommand("Fahrtbericht unterbrechen", (short) 106));
                }
            } else {
                extras.addElement(new MenuCommand("Fahrtbericht starten", (short) 86));
            }
            // The view entry appears whenever a trip start time is recorded, even with no trip
            // active.
            if (Settings.tripStartTime != 0L) {
                extras.addElement(new MenuCommand("Fahrtbericht ansehen", (short) 153));
            }
        }
        if (simMsgs != null) {
            boolean sepAdded = false;
            int msgIndex = 0;
            for (int i = 0; i < simMsgs.size(); i++) {
                RouteMessage msg = (RouteMessage) simMsgs.elementAt(i);
                if (!msg.hidden) {
                    if (!sepAdded) {
                        extras.addElement("sep");
                        sepAdded = true;
                    }
                    // Visible messages get digit hints 0 to 9 in display order and none after
                    // that; ids are 200 plus the index in the full list, hidden entries included,
                    // so id 200 + i matches elementAt(i).
                    String numHint = msgIndex <= 9 ? Integer.toString(msgIndex) : null;
                    msgIndex++;
                    extras.addElement(new MenuCommand(msg.title, (short) (200 + i), Colors.menuCommandIcon, numHint));
                }
            }
        }
        return extras;
    }

    Vector collectMenuItems() {
        Vector items = new Vector();
        if (this.menuItems != null) {
            for (int i = 0; i < this.menuItems.length; i++) {
                MenuCommand cmd = this.menuItems[i];
                // Null slots in menuItems are skipped.
                if (cmd != null) {
                    items.addElement(cmd);
                }
            }
        }
        return items;
    }

    void setSoftKeys(String rightText, short rightCmd, String leftText, short leftCmd) {
        this.rightLabel = rightText;
        this.rightCommand = rightCmd;
        this.leftLabel = leftText;
        this.leftCommand = leftCmd;
    }

    public void clipToDisplay(Graphics g) {
        Displayable displayable = Lightpilot.getCanvas();
        // Resets the clip to the whole canvas, undoing any clip set while painting.
        g.setClip(0, 0, displayable.getWidth(), displayable.getHeight());
    }
}
