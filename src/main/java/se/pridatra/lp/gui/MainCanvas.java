/*
 * Serves as the single drawing surface and input entry point of the program. A dedicated thread
 * paints each frame: the overlay screen during a transition, then the current screen, the top bar,
 * the map marker, popups and the soft-key bar. requestRepaint and run coordinate through
 * renderState and two monitors: paintLock wakes the painter, and doneLock lets a caller wait for a
 * finished frame. Transitions are timed with static start and end fields; while one runs the loop
 * keeps painting and shifts the screens horizontally by the elapsed fraction. Platform key and
 * command events are translated and passed to Lightpilot's transition or current screen.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.CommandHandler;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.widget.Choice;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.Widget;

public class MainCanvas extends GameCanvas implements CommandHandler, CommandListener, Runnable {

    /**
     * Besides selecting full-screen mode, this shifts the top-bar logo right by
     * GraphicsUtil.logoWidth().
     */
    public boolean fullScreen = false;
    public int menuBarHeight = 0; // height reserved at the bottom of the canvas

    /**
     * These three fields form the transition window shared by every instance: requestRepaint opens
     * a 200 ms window, and paintScreen sets transitioning from whether the current time lies
     * inside it.
     */
    private static long transitionStart = 0;
    private static long transitionEnd = 0;
    private static boolean transitioning = false;

    // renderState:
    // 0 = idle
    // 1 = painting
    // 2 = repaint requested
    // 3 = urgent repaint requested (screen contents are not redrawn)
    private int renderState = 0;

    /**
     * Updated after every paintScreen call, including calls that ended in a caught error.
     */
    public static long lastPaintTime = 0;

    private Object paintLock = new Object();
    private Object doneLock = new Object();

    /**
     * Off-screen image reused for the rotated right-edge soft-key bar; it is recreated only when
     * its required size changes.
     */
    private Image barBuffer = null;
    private boolean paused = false;

    //--------------------------------------------------------------------------------------------------------------------------

    public MainCanvas(boolean fullScreen) {
        // Passing false to GameCanvas keeps key events flowing to keyPressed and keyReleased.
        super(false);
        this.fullScreen = fullScreen;
        setCommandListener(this);

        if (fullScreen)
            setFullScreenMode(true);

        // The paint thread starts here and loops forever; with renderState 0 and no transition it
        // waits on paintLock until the first requestRepaint.
        Thread thread = new Thread(this);
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    //--------------------------------------------------------------------------------------------------------------------------

    public void sizeChanged(int w, int h) {
        // The current screen gets the canvas height minus the menu bar, a non-persistent
        // transition is closed through closePopup, and the screen is refreshed. With no current
        // screen nothing happens, and errors are logged instead of being thrown.
        try {
            BaseScreen current = Lightpilot.currentScreen;
            if (current != null) {
                current.setSize(w, h - menuBarHeight);

                TitledScreen transition = Lightpilot.transition;

                if (transition != null && !transition.isPersistent())
                    Lightpilot.closePopup();

                current.refreshDisplay(false);
            }
        } catch (Throwable t) {
            Lightpilot.logError("sizeChanged", t);
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------

    /** True when the guidance screen shows its map whatever Settings.mapDisplayMode says. */
    public static boolean isMapForced() {
        return false;
    }

    public void requestRepaint(boolean urgent, boolean waitForComplete) {
        // Passes animating as false, so this request clears transitioning until paintScreen
        // recomputes it from the time window.
        requestRepaint(urgent, waitForComplete, false);
    }

    /**
     * Request a repaint of the screen.
     *
     * @param urgent if true only the overlays are repainted and the request is ignored
     *               while another request is pending
     * @param waitForComplete if true then this call waits until the paint thread has
     *               finished painting.
     * @param animating if true and transitions are enabled a transition animation is started.
     */
    public void requestRepaint(boolean urgent, boolean waitForComplete, boolean animating) {

        // Every request recomputes transitioning; an animating request with animation enabled
        // opens a 200 ms window, e.g. a start at 1000 ms gives an end at 1200 ms.
        transitioning = animating && Settings.animationEnabled;

        if (transitioning) {
            transitionStart = System.currentTimeMillis();
            transitionEnd = transitionStart + 200;
        }

        if (urgent) {
            // An urgent request is dropped while any request is pending, and otherwise becomes
            // state 3 even during a frame, so the loop runs once more.
            if (renderState == 3 || renderState == 2) return; // request ignored
            if (renderState == 1 || renderState == 0) renderState = 3; // urgent request
        }
        else {
            // A normal request replaces a pending urgent one (3 becomes 2), so the next frame
            // redraws everything; a second normal request is dropped because one is already
            // queued.
            if (renderState == 2) return; // request ignored
            renderState = 2; // normal request
        }

        synchronized (paintLock) {
            // If the painter is busy, this notify finds no waiter, but the raised renderState
            // keeps the loop from waiting after the current frame.
            paintLock.notify();
        }

        // The caller blocks only if the painter has not already gone idle; the paint loop notifies
        // doneLock after every frame, and the state is checked under doneLock so that notify is
        // not missed.
        if (waitForComplete) {
            synchronized (doneLock) {
                try {
                    if (renderState != 0)
                        doneLock.wait();
                } catch (Exception e) {
                }
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------

    public static boolean isTall(BaseScreen screen) {
        // Square screens count as not tall because the comparison is strict.
        return screen.height > screen.width;
    }

    //--------------------------------------------------------------------------------------------------------------------------

    public static boolean isCompact() {
        WidgetScreen screen = Lightpilot.currentScreen;
        // True only when the width is more than twice the height: 480 by 200 gives true, while 400
        // by 200 gives false. It reads Lightpilot.currentScreen without a null check.
        return screen.width > screen.height * 2;
    }

    //--------------------------------------------------------------------------------------------------------------------------

    public void run() {
        while(true) {
            // The thread sleeps only when idle and no transition is running, so during an
            // animation it keeps producing frames. The state is checked under paintLock, so a
            // request's notify cannot come between the check and the wait.
            synchronized (paintLock) {
                if(! transitioning && renderState == 0) {
                    try {
                        paintLock.wait();
                    }
                    catch(Exception e) { }
                }
            }

            // The state seen at wake-up decides whether this frame redraws only overlays. Setting
            // it to 1 lets requests arriving during the frame raise it to 2 or 3 again.
            boolean overlaysOnly = renderState == 3;
            renderState = 1;

            GraphicsUtil.beginFrame();

            // The overlay screen is painted first, beneath the current screen, and paintScreen
            // returns for it at once unless a transition is running.
            if (Lightpilot.overlayScreen != null)
                paintScreen(getGraphics(), overlaysOnly, Lightpilot.overlayScreen, true);

            paintScreen(getGraphics(), overlaysOnly, Lightpilot.currentScreen, false);

            if (!transitioning)
                Lightpilot.transitionDirection = -1;

            // The frame is drawn into the GameCanvas buffer; repaint and serviceRepaints put it on
            // the display before the state is updated.
            repaint();
            serviceRepaints();

            // The state drops to idle only if no new request arrived during the frame; otherwise
            // it stays 2 or 3 and the loop paints again without waiting.
            if (renderState == 1)
                renderState = 0;

            synchronized (doneLock) {
                // Releases a caller blocked in requestRepaint with waitForComplete after each
                // frame.
                doneLock.notify();
            }
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------

    private void paintScreen(Graphics g, boolean overlaysOnly, BaseScreen screen, boolean overlay) {
        // Draws one screen for one frame. The transition fraction is elapsed time over the window,
        // and the direction is reduced into 1 to 4 by repeated subtraction of 4 (e.g. 7 becomes
        // 3). With width 240 and fraction 0.25, direction 1 gives xOffset 180 for the screen and
        // -60 for the overlay. Direction 3 gives -180 and 60. Any other direction leaves both
        // offsets at 0.
        try {
            // Do not draw anything if Lightpilot has not been created.
            if (Lightpilot.instance == null) return;

            Graphics graphics = g;
            boolean compact = screen.screenId == 4 && Settings.compactLayout;
            int marginY = screen.topMargin;
            int currentHeight = getHeight() - menuBarHeight;
            int currentWidth = getWidth();
            long time = System.currentTimeMillis();

            float animPercent = -1;
            int xOffset = 0;
            int yOffset = 0;

            if (time < transitionEnd && time >= transitionStart) {
                animPercent = ((float) (time - transitionStart)) / (float) (transitionEnd - transitionStart);
                transitioning = true;
            } else {
                transitioning = false;
            }

            // Outside a transition the overlay pass draws nothing; the main screen is still drawn.
            if (Lightpilot.transitionDirection == -1 || time < transitionStart || time >= transitionEnd) {
                if (overlay)
                    return;
            } else {
                while (Lightpilot.transitionDirection > 4)
                    Lightpilot.transitionDirection -= 4;

                switch(Lightpilot.transitionDirection) {
                    case 0x1:
                        xOffset = (int)(currentWidth * (1 - animPercent));
                        if (overlay) xOffset -= currentWidth;
                        break;
                    case 0x3:
                        xOffset = (int)(currentWidth * animPercent) - currentWidth;
                        if (overlay) xOffset += currentWidth;
                        break;
                }
            }

            // The screen is resized on every frame to the canvas minus the menu bar.
            screen.setSize(currentWidth, currentHeight);

            if (!overlaysOnly) {
                if (menuBarHeight > 0) {
                    graphics.setColor(Colors.palette[219]);
                    graphics.fillRect(0, getHeight() - menuBarHeight, currentWidth, menuBarHeight);
                }

                // The translation covers only the background, body and labels. It is undone before
                // the top bar, marker and popup, so those stay fixed while the screen slides.
                graphics.translate(xOffset, yOffset);

                screen.paintBackground(graphics);
                screen.paint(graphics);
                // Labels are drawn only when the top margin leaves room beyond the top bar.
                if (marginY > BaseScreen.BAR_HEIGHT)
                    screen.paintLabels(graphics, Colors.palette[199], Colors.palette[200]);

                graphics.translate(-xOffset, -yOffset);

                paintMenuBar(graphics, marginY, screen, compact);

                // Draw map position feedback
                if (Lightpilot.mapView != null && marginY > 0)
                    Lightpilot.mapView.position.drawMarker(
                            graphics, compact, screen.contentWidth(), 0,
                            WidgetScreen.widthHint, WidgetScreen.heightHint,
                            Settings.lastFixTime != Long.MAX_VALUE, true);

                // Draw Popup
                Widget popup = screen.popup;
                if (popup != null)
                    popup.paint(graphics, popup.x, popup.y);
            }

            // paintHook and paintOverlay run even for overlays-only frames; that overlays-only
            // path skips the body, top bar, popup and soft keys.
            paintHook(graphics);
            paintOverlay(graphics, overlay, animPercent);

            if (!overlaysOnly)
                paintSoftKeys(graphics, screen, currentHeight, currentWidth);

            onPaintDone();
        } catch (OutOfMemoryError oome) {
            Lightpilot.showError(2000, null);
        } catch (Throwable t) {
            Lightpilot.logError("paint", t);
        }

        lastPaintTime = System.currentTimeMillis();
    }

    //--------------------------------------------------------------------------------------------------------------------------

    private void paintMenuBar(Graphics g, int marginY, BaseScreen screen, boolean compact) {
        // The top bar is drawn only when the screen has a top margin. It uses two gradients that
        // split BAR_HEIGHT, with the upper part rounded down (25 gives 12 and 13), then the logo
        // unless compact, then a separator on the bar's last row.
        if (marginY > 0) {
            int barHeight = BaseScreen.BAR_HEIGHT;
            int sepColor = Colors.palette[210];
            int gradh = barHeight / 2;

            GraphicsUtil.fillGradient(g, 0,    0, screen.width, gradh,        202, 203);
            GraphicsUtil.fillGradient(g, 0, gradh, screen.width, barHeight - gradh,  204, 205);

            int offset = 0;
            if (fullScreen)
                offset = GraphicsUtil.logoWidth();

            // Draw top bar logo
            if (!compact) {
                g.drawImage(GraphicsUtil.loadImage("/barLogo.png"), offset, 0, 0);
            }

            g.setColor(sepColor);
            g.drawLine(0, barHeight - 1, screen.width, barHeight - 1);
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------

    private void paintSoftKeys(Graphics g, BaseScreen screen, int height, int width) {
        // Labels and mode come from the transition screen when one is open, else the current
        // screen, while the bar's geometry comes from the screen being painted.
        WidgetScreen softKeyScreen = Lightpilot.transition != null ? Lightpilot.transition : Lightpilot.currentScreen;
        TextRenderer font = WidgetScreen.fontTiny;
        int padding = 5;
        int mode = softKeyScreen.mode;

        if (screen.bottomBarHeight > 0) {
            GraphicsUtil.fillBandGradient(g, 0, screen.height - screen.bottomBarHeight, width, screen.bottomBarHeight, 217, 218, 219);
            g.setColor(Colors.palette[220]);

            int ly = screen.height - font.lineHeight;
            // Integer division truncates toward zero: with height 320, bar 30, line height 12 and
            // padding 5, (5 - 30 - 12) / 2 is -18, giving ty 302.
            int ty = screen.height + (padding - screen.bottomBarHeight - font.lineHeight) / 2;

            if (softKeyScreen.leftLabel != null)
                font.drawText(g, softKeyScreen.leftLabel, padding, ty);

            if (softKeyScreen.rightLabel != null) {
                int w = font.textWidth(softKeyScreen.rightLabel);
                font.drawText(g, softKeyScreen.rightLabel, screen.width - padding - w, ty);
            }

            // Mode 0 shows no centre icon, mode 1 shows the menu icon, and any other mode shows
            // the select icon.
            if (mode != 0 && screen.bottomBarHeight > 0) {
                String icon = "/menuIcon_select.png";
                if (mode == 1)
                    icon = "/menuIcon_menu.png";
                g.drawImage(GraphicsUtil.loadImage(icon), screen.width / 2, screen.height - screen.bottomBarHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

            softKeyScreen.paintOverlay(g);
        } else if (screen.rightMargin > 0) {
            // the bar is drawn horizontally into a buffer and then rotated onto the right edge
            int w = height;
            int h = screen.rightMargin;

            if (barBuffer == null || barBuffer.getWidth() != w || barBuffer.getHeight() != h) {
                // The old image is dropped before the new one is allocated, so it is no longer
                // referenced from here during createImage.
                barBuffer = null;
                barBuffer = Image.createImage(w, h);
            }

            Graphics bg = barBuffer.getGraphics();
            GraphicsUtil.fillBandGradient(bg, 0, 0, w, h, 217, 218, 219);

            String left = softKeyScreen.leftLabel;
            String right = softKeyScreen.rightLabel;

            int ty = (h + padding - font.lineHeight) / 2;

            bg.setColor(Colors.palette[220]);

            if (left != null) {
                font.drawText(bg, left, padding, ty);
            }
            if (right != null) {
                int offset = font.textWidth(right) + padding;
                font.drawText(bg, right, w - offset, ty);
            }

            // Rotating by 270 degrees turns the horizontal strip into a vertical one at the right
            // margin, with the left label at the bottom and the right label at the top.
            g.drawRegion(barBuffer, 0, 0, w, h, Sprite.TRANS_ROT270, screen.width - screen.rightMargin, 0, 0);

            if (mode != 0) {
                String icon = "/menuIcon_select.png";
                if (mode == 1)
                    icon = "/menuIcon_menu.png";
                g.drawImage(GraphicsUtil.loadImage(icon), width - screen.rightMargin / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

            softKeyScreen.paintOverlay(g);
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------

    private void paintHook(Graphics g) {
    }

    //--------------------------------------------------------------------------------------------------------------------------

    private void paintOverlay(Graphics g, boolean overlay, float animPercent) {
        // The transition screen and its popup are drawn over the main screen but never in the
        // overlay screen's pass; the fraction is -1 when no animation is running.
        TitledScreen transition = Lightpilot.transition;
        if (transition != null && !overlay) {
            transition.positionWithAnimation(animPercent);
            transition.paint(g);
            // Draw Popup
            Widget popup = transition.popup;
            if (popup != null) popup.paint(g, popup.x, popup.y);
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------

    public void commandAction(Command command, Displayable d) {
        // Three labels are handled directly, and any other command is cast to MenuCommand; a
        // different Command type throws, and the catch logs it.
        Lightpilot.resetInput();

        try {
            String cmdLabel = command.getLabel();

            if (cmdLabel.equals("GPS-Information")) {
                Lightpilot.showScreen(5, false);
            } else if (cmdLabel.equals("Display Tag/Nacht")) {
                Settings.toggleNightMode();
                requestRepaint(false, false);
            } else if (cmdLabel.equals("Einen Anruf machen")) {
                InputScreen inputScreen = (InputScreen) Lightpilot.getScreen(0);
                Lightpilot.showTextInput(inputScreen, (short) 24, "Telefonnr. Eingeben",
                                      ChoiceField.MODE_MANY, 20, "Anrufen", null, "");
            } else {
                handleCommand(((MenuCommand) command).commandId);
            }
        } catch (OutOfMemoryError oome) {
            Lightpilot.showError(2000, null);
        } catch (Throwable t) {
            Lightpilot.logError("commandAction", t);
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------

    private int translateKey(int keyCode) {
        Lightpilot.getCurrentScreenId();

        int softKeyLeft  = 268435203;
        int softKeyRight = 268435204;

        boolean isWizard = false;

        if (Lightpilot.transition != null && !(Lightpilot.transition instanceof ZoomBar) && !(Lightpilot.transition instanceof PopupMenu))
            isWizard = true;

        // map device specific negative key codes to application key codes
        switch (keyCode) {
            case -6:
                keyCode = softKeyLeft;
                break;
            case -7:
                keyCode = softKeyRight;
                break;
            case -11:
                keyCode = 268435205;
                break;
            case -8:
                keyCode = 268435206;
                break;
            default:
                if (keyCode < 0)
                    keyCode = getGameAction(keyCode);
                break;
        }

        return keyCode;
    }

    //--------------------------------------------------------------------------------------------------------------------------

    public void keyPressed(int keyCode) {
        try {
            // The focused widget is taken from the transition screen when one is open, else from
            // the current screen.
            Widget widget = Lightpilot.transition != null ?
                    Lightpilot.transition.focusedWidget() :
                    Lightpilot.currentScreen.focusedWidget();

            Lightpilot.resetInput();

            keyCode = translateKey(keyCode);

            boolean kpHash = keyCode == 35;
            boolean kpStar = keyCode == 42;

            // '*' opens the menu of the current screen
            if (kpStar && Lightpilot.getCurrentScreenId() != 14 &&
                    (widget == null || !(widget instanceof ChoiceField) || ((ChoiceField) widget).isListOnly()) &&
                    (!kpHash || widget == null || !(widget instanceof Choice) || !((Choice) widget).readOnly) &&
                    Lightpilot.currentScreen.popup == null && Lightpilot.transition == null) {
                PopupMenu menu = Lightpilot.currentScreen.buildMenu();

                if (menu != null)
                    menu.openExtrasMenu();
                return;
            }

            Lightpilot.lastKeyTime = System.currentTimeMillis();

            // The key is handed over through Lightpilot.pendingKey with the hold count reset, and
            // notify wakes the thread waiting on Lightpilot.instance; yield gives that thread a
            // chance to run.
            synchronized (Lightpilot.instance) {
                Lightpilot.keyHeldCount = 0;
                Lightpilot.pendingKey = keyCode;
                Lightpilot.instance.notify();
                Thread.yield();
            }
        } catch (Throwable t) {
            Lightpilot.logError("keyPressed", t);
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------

    public void keyReleased(int keyCode) {
        try {
            Lightpilot instance = Lightpilot.instance;

            int originalKey = -1;

            // Translate the given key
            keyCode = translateKey(keyCode);

            // Check that the pending key equals the given key
            boolean processKey = false;
            // A release counts only if it matches the pending key. A '*' that opened the menu was
            // never stored, so its release is ignored, and clearing pendingKey makes a repeated
            // release of the same key count only once.
            synchronized (instance) {
                if (Lightpilot.pendingKey == keyCode) {
                    if (Lightpilot.lastKey != Lightpilot.pendingKey) {
                        originalKey = keyCode;
                        Lightpilot.lastKey = keyCode;
                    }
                    Lightpilot.pendingKey = -1;
                    Lightpilot.lastKeyTime = 0;
                    processKey = true;
                }
            }

            if (processKey) {
                WidgetScreen screen = Lightpilot.currentScreen;
                WidgetScreen overlay = Lightpilot.transition;

                // The release goes to the open transition if there is one, otherwise to the
                // current screen.
                if (overlay != null)
                    overlay.onRelease(keyCode);
                else
                    screen.onRelease(keyCode);
            }
        } catch (Throwable t) {
            Lightpilot.logError("keyReleased", t);
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------

    public void handleCommand(short commandId) {
        BaseScreen screen = Lightpilot.currentScreen;
        // Id 37 always goes to screen 0, whichever screen is showing; any other id goes to the
        // open transition first, else the current screen.
        if (commandId == 37)
            Lightpilot.getScreen(0).handleCommand((short) 37);
        else if (Lightpilot.transition != null)
            Lightpilot.transition.handleCommand(commandId);
        else
            screen.handleCommand(commandId);
    }

    //--------------------------------------------------------------------------------------------------------------------------

    public void showNotify() {
        super.showNotify();
    }

    //--------------------------------------------------------------------------------------------------------------------------

    public void onEvent(int eventType, int resultCode, Object value) {
    }

    //--------------------------------------------------------------------------------------------------------------------------

    public void onResult(int callerCode, Object result) {
    }

    //--------------------------------------------------------------------------------------------------------------------------

    private void onPaintDone () {
    }

}
