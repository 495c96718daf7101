/*
 * Runs first-time setup on screen 14: a server connection test that steps through protocol and
 * server choices, then code entry or a trial, then registration and the follow-up dialogs the
 * server sends. openRegistration, showCodeResult and startDatacomTest set mode plus working copies
 * of the protocol and server settings, then send a command to handleCommand. Server requests
 * report back through onResult on success and onEvent on failure, and these in turn send further
 * commands. state records the step reached, and mode decides what a finished test or registration
 * leads to.
 */
package se.pridatra.lp.gui;

import java.io.IOException;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Settings;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.util.TextBlock;
import se.pridatra.lp.widget.ChoiceField;
import se.pridatra.lp.widget.Focusable;
import se.pridatra.lp.widget.ScrollPane;
import se.pridatra.lp.widget.TextButton;

public class RegistrationScreen extends BaseScreen implements Focusable {   
    /**
     * Length of the offered trial; at 0 or below the trial button and its hint are left out of the
     * code entry step.
     */
    public static int trialDays = 0;
    
    private ScrollPane messageBox = null;
    
    /**
     * Code as typed, possibly grouped with spaces; spaces are stripped before it is checked or
     * sent.
     */
    public String code = "";
    /**
     * Heading of the message box; it hides the inherited title, which super.title reaches and
     * which names the text input and error popups.
     */
    public String title = null;
    public String message = null;
    /**
     * 0 from openRegistration, 2 or 1 from showCodeResult depending on whether a status text
     * exists, 3 from startDatacomTest; decides whether onResult finishes, adds an Information
     * popup, and whether a failed test shows the retry step.
     */
    public int mode = 0;
    /**
     * 1 while the first test runs, 2 once a test has passed, 3 during code entry where typing
     * opens the text input, 4 after every combination has failed.
     */
    private int state = 1;
    /**
     * Working copy of Settings.useAltServer that cycleConfig changes between attempts; it is
     * written back to Settings only when a test succeeds.
     */
    private boolean useAlt = false;
    private int protocol = 0;
    
    private ChoiceField countryField = null;
    
    private ChoiceField operatorField = null;
    
    private TextButton primaryButton = null;
    private TextButton secondaryButton = null;
    
    public static void openRegistration(boolean modal, boolean saveState) {
        RegistrationScreen s = (RegistrationScreen)Lightpilot.getScreen(14);
        s.mode = 0;
        s.state = 1;
        s.useAlt = Settings.useAltServer;
        s.protocol = Settings.protocol;
        s.title = "Willkommen bei Wegfinder";
        s.message = "Um Wegfinder verwenden zu können, ist eine korrekte Interneteinstellung erforderlich.\n\nPrüfung der Netzwerkeinstellungen......";
        s.modal = modal;
        // Empty slots that setButtons fills once the next step is known.
        s.menuItems = new MenuCommand[3];
        
        s.countryField.visible = false;
        s.operatorField.visible = false;
        s.primaryButton.visible = false;
        s.secondaryButton.visible = false;
        s.layout();
        s.refreshDisplay(false);
        
        Lightpilot.showScreen(14, saveState);
        
        // The first test runs from the timer as command 57, which unlike 101 shows no progress
        // popup.
        Lightpilot.timer.schedule(1500, (short) 57, s);
        s.handleCommand((short) 99);
    }
    
    /**
     * Accept sends 47, which stores termsAccepted, and the parent popup follows; the right softkey
     * sends 37 to screen 0 through PopupQuestion's action 47 case. exitEnabled is false so the
     * exit key does nothing here.
     */
    public static TitledScreen buildAcceptDialog(String message, TitledScreen parent) {
        PopupQuestion w = new PopupQuestion("Willkommen", message, "Akzeptieren", "Beenden", 
                Lightpilot.getScreen(14), (short) 47, (short) 37, (short) 37, parent);        
        w.positionAtTop();
        w.exitEnabled = false;
        w.modal = false;
        
        return w;
    }
    
    public static void showCodeResult(String code, String statusText) {
        RegistrationScreen s = (RegistrationScreen)Lightpilot.getScreen(14);
        // Mode 1 later puts the status text in an Information popup in front of the server's
        // dialogs.
        s.mode = statusText == null ? 2 : 1;
        s.code = code;
        s.title = null;
        s.message = statusText;
        s.useAlt = Settings.useAltServer;
        s.protocol = Settings.protocol;
        // Command 15 checks and sends the code straight away, with no connection test first.
        s.handleCommand((short) 15);
    }
    
    public static void startDatacomTest() {
        RegistrationScreen s = (RegistrationScreen)Lightpilot.getScreen(14);
        s.mode = 3;
        ((WidgetScreen) s).title = "Test Datacom.";
        s.useAlt = Settings.useAltServer;
        s.protocol = Settings.protocol;
        s.handleCommand((short) 101);        
    }
    
    public RegistrationScreen(MainCanvas manager) {
        super(manager, 5, 14);
        
        setFocus(-1);
        messageBox = new ScrollPane(this);
        addWidget(messageBox);
        
        countryField = new ChoiceField(this, "Land", true);
        countryField.visible = false;
        addWidget(countryField);
        
        operatorField = new ChoiceField(this, "Netzbetreiber", true);
        operatorField.visible = false;
        addWidget(operatorField);
        
        primaryButton = new TextButton(this, "", (short) 0);
        addWidget(primaryButton);
        
        secondaryButton = new TextButton(this, "", (short) 0);
        addWidget(secondaryButton);
        
        setSoftKeys("Beenden", (short) 0, null, (short) -1);
    }
    
    /**
     * menuItems must already hold at least two slots; callers allocate a fresh array first, so
     * entries of an earlier step do not remain.
     */
    private void setButtons(String primaryText, short primaryAction, String secondaryText, short secondaryAction) {
        if (primaryText != null) {
            primaryButton.setAction(primaryAction);
            primaryButton.setText(primaryText);
        }
        
        primaryButton.visible = primaryText != null;
        
        secondaryButton.setAction(secondaryAction);
        secondaryButton.setText(secondaryText);
        
        secondaryButton.visible = true;
        
        // The buttons' commands are also the menu's; key 8 runs the first.
        menuItems[0] = new MenuCommand(secondaryText, secondaryAction);
        if (primaryText != null)
            menuItems[1] = new MenuCommand(primaryText, primaryAction);
        
        setFocus(2);
        layout();
    }
    
    /**
     * Lays out from the bottom up: buttons above the bottom bar, then the fields above them, and
     * the message box takes the height that is left.
     */
    public boolean layout() {
        int x = 0;
        int w = contentWidth();
        
        int w1 = primaryButton.visible ? WidgetScreen.fontBase.textWidth(primaryButton.text) : 0;
        int w2;
        w1 += 8;
        w2 = secondaryButton.visible ? WidgetScreen.fontBase.textWidth(secondaryButton.text) : 0;
        w2 += 8;
        
        // Button width is the wider label plus 8, but at least a third of the screen; for w 240
        // and labels 60 and 90 wide, bw is max(80, 98) = 98 and x = (240 - 98) / 2 = 71.
        int bw = Math.max(w / 3, Math.max(w1, w2));
        
        x = (w - bw) / 2;

        int y = height - bottomBarHeight;
        
        if (primaryButton.visible || secondaryButton.visible) {
            // Reserves one button row plus 15 px, and another row plus 5 px when both buttons
            // show.
            y -= WidgetScreen.indexHint + 10 + 5;
            
            if (primaryButton.visible && secondaryButton.visible) {
                y -= WidgetScreen.indexHint + 5;
            }
        }
                
        // Space the message box must leave free below it: the buttons' height plus 2 px.
        int my = height - bottomBarHeight - y + 2;
        
        if (primaryButton.visible) {
            primaryButton.setBounds(x, y, bw, WidgetScreen.indexHint);
            y += WidgetScreen.indexHint + 5;
        }
        
        if (secondaryButton.visible) {
            secondaryButton.setBounds(x, y, bw, WidgetScreen.indexHint);
        }
        
        if (!primaryButton.visible && !secondaryButton.visible) {
            my = 0;
        }
        
        if (operatorField.visible) {
            // Each visible field is stacked above the space already reserved, taking its height
            // plus 5 and another line of the base font.
            y = my + (WidgetScreen.widthHint + 5);
            operatorField.setBounds(10, height - y, w - 20, WidgetScreen.widthHint);
            my = y + WidgetScreen.fontBase.lineHeight;
        }
        
        if (countryField.visible) {
            y = my + (WidgetScreen.widthHint + 5);
            countryField.setBounds(10, height - y, w - 20, WidgetScreen.widthHint);
            my = y + WidgetScreen.fontBase.lineHeight;
        }
        
        if (message != null) {
            // The message box is only sized and filled when there is a message.
            messageBox.setBounds(0, topMargin + 1, w, height - bottomBarHeight - topMargin - my - 2);
            fillMessageBox(true);
        }
        
        return true;
    }
    
    private void fillMessageBox(boolean reLayout) {
        // The width leaves 10 px and the scroll bar out of the content width; a title is set in
        // the base font and followed by one line of space.
        TextBlock tb = new TextBlock(WidgetScreen.scrollUnit, contentWidth() - 10 - WidgetScreen.scrollBarWidth);
        
        if (title != null) {
            tb.addStyledText(title, WidgetScreen.fontBase);
            tb.addSpace(WidgetScreen.scrollUnit.lineHeight);
        }
        
        tb.addStyledText(message, WidgetScreen.scrollUnit);
        
        messageBox.setContent(tb, reLayout);        
    }
    
    public void onTextEntered(short id, String code) {
        this.code = GraphicsUtil.stripSpaces(code);
        
        // Show a 20 character code in groups of five.
        if (this.code.length() == 20) {
            StringBuffer s = new StringBuffer(25);
            s.append(this.code.substring(0, 5));
            s.append(' ');
            s.append(this.code.substring(5, 10));
            s.append(' ');
            s.append(this.code.substring(10, 15));
            s.append(' ');
            s.append(this.code.substring(15, 20));
            
            this.code = s.toString();
        }
        
        handleCommand((short) 15);
    }
    
    public boolean handleKey(int keyCode, boolean isRepeat) {
        String c = GraphicsUtil.keyChar(keyCode);
        
        // During code entry the first key press opens the text input with that character already
        // appended, so the keystroke is not lost; key 8 adds nothing.
        if (state == 3 && (keyCode == 8 || c != null)) {
            String newCode = new StringBuffer().append(code == null ? "" : code).
                append(c == null ? "" : c).toString();
            Lightpilot.showTextInput(this, (short) 61, super.title, ChoiceField.STYLE_COMPACT, 24,
                    "Bestätigen", null, newCode);
        } else if (keyCode == 1 || keyCode == 6 || keyCode == 268435203 || 
                keyCode == 268435204 || keyCode == 268435205) {
            return super.handleKey(keyCode, isRepeat);
        } else if (keyCode == 8 && menuItems != null) {
            handleCommand(menuItems[0].commandId);
        }
        
        return false;
    }
    
    public void handleCommand(short commandId) {
        switch (commandId) {
            case 0: {
                // A modal screen quits the application; otherwise leaving is handled by screen 0
                // as command 37.
                if (modal) {
                    Lightpilot.finish();
                } else {
                    handleCommand((short) 37);
                }
                
                break;
            }
            
            case 37: {
                Lightpilot.getScreen(0).handleCommand((short) 37);
                break;
            }
            
            case 62: {
                Lightpilot.getScreen(0).handleCommand((short) 62);
                break;
            }
            
            case 47: {
                Settings.termsAccepted = true;
                Lightpilot.saveSettings();
                break;
            }
            
            // Code entry step; the trial is offered only while it has not been used and trialDays
            // is positive.
            case 79: {
                state = 3;
                menuItems = new MenuCommand[4];
                title = "Willkommen bei Wegfinder";
                message = GraphicsUtil.format("Geben Sie bitte den Registrierungscode ein", "Bestätigen");
                if (ServerRequest.trialUsed() || trialDays <= 0) {
                    setButtons(null, (short) 0, "Code eingeben", (short) 61);
                } else {
                    String s = GraphicsUtil.format("%1 Tage Test", Integer.toString(trialDays));
                    setButtons(s, (short) 58, "Code eingeben", (short) 61);
                    message += "\n\n" + GraphicsUtil.format("Sie können auch Wegfinder %1 Tage kostenlos testen in dem Sie '%2' wählen.",
                            Integer.toString(trialDays), s);
                }
                
                refreshDisplay(false);
                
                // A preset code is used as the default text, with dashes replaced by spaces.
                code = Lightpilot.presetCode != null ? Lightpilot.presetCode.replace('-', ' ') : "";
                
                // Laid out again because the trial sentence is added to message after setButtons
                // has already laid out.
                layout();
                
                Lightpilot.showScreen(14, false);
                break;
            }          
            
            case 58: {
                String s1 = GraphicsUtil.format("%1 Tage Test", Integer.toString(trialDays));
                String s2 = GraphicsUtil.format("Würden Sie gerne Wegfinder %1 Tage kostenlos testen?", 
                        Integer.toString(trialDays));
            
                // Only Yes sends a command, 59; No and cancel are -1 and just close the popup.
                PopupQuestion w = new PopupQuestion(s1, s2, "Ja", "Nein", this, (short) 59, (short) -1, (short) -1, null);
                Lightpilot.showPopup(w);
                break;
            }
            
            case 59: {
                // Also reached from onResult after a passed test outside mode 3, so a test that
                // succeeds leads straight to the trial request.
                Settings.trialMode = 1;
                ServerRequest r1 = ServerRequest.requestTrial(this);
                Lightpilot.showProgress("Daten laden", r1);
                break;
            }      

            case 101:
            // 101 from the retry button or the datacom test shows progress; 57 from the timer or a
            // cycleConfig retry runs silently.
            case 57: {
                Lightpilot.log("Test " + (protocol == 1 ? "sock" : "http") + (useAlt ? " alt" : ""));
                
                ServerRequest r = ServerRequest.testConnection(this, protocol, useAlt);
                if (commandId == 101) {
                    Lightpilot.showProgress("Daten laden", r);
                }
                break;
            }
            
            // Opens the text input with the current code; the entered text comes back through
            // onTextEntered.
            case 61: {
                Lightpilot.showTextInput(this, (short) 61, "Code eingeben",
                        ChoiceField.STYLE_COMPACT, 24, "Bestätigen", null, 
                        code);
                break;
            }
            
            case 15: {
                String c = GraphicsUtil.stripSpaces(code);
                
                // Needs exactly 20 characters once spaces are removed; when register returns null
                // the same message is shown.
                if (c.length() == 20) {
                    try {
                        ServerRequest r = ServerRequest.register(c, this, false);
                        if (r == null) {
                            Lightpilot.showMessage("Registrierung", "Geben Sie bitte einen gültigen Registrierungscode ein." + 
                                    "\n\nBitte kontrollieren Sie, ob der Code korrekt mit Groß- und Kleinbuchstaben eingegeben wurde.", null);
                        } else {
                            Lightpilot.showProgress("Daten laden", r);
                        }
                    } catch (Exception e) {
                        Lightpilot.logError("loader", e);
                    }
                } else {
                    Lightpilot.showMessage("Registrierung", "Geben Sie bitte einen gültigen Registrierungscode ein." + 
                            "\n\nBitte kontrollieren Sie, ob der Code korrekt mit Groß- und Kleinbuchstaben eingegeben wurde.", null);
                }
                
                break;
            }
            
            case 22: {
                dispatchKey(8, false);
                break;
            }
        }
    }
    
    public void onEvent(int type, int success, Object data) {        
        // A failed connection test with code 1000 or 1002 tries the next protocol and server
        // combination.
        if (type == 20 && (success == 1000 || success == 1002)) {
            if (cycleConfig()) {
                handleCommand((short) 57);
                return;
            } else if (mode != 3) {                
                state = 4;
                title = null;
                message = GraphicsUtil.errorText(1001);
                menuItems = new MenuCommand[3];
                setButtons(null, (short) 0, "Neuer Versuch", (short) 101);
                layout();
                
                refreshDisplay(false);
                
                Lightpilot.closePopup();
                return;
            }
        } 
        
        // A refused trial goes on to the code entry.
        if (type == 21) {
            // The code then continues to the checks below, so an error popup for the refused trial
            // can appear over the code entry step.
            handleCommand((short) 79);
        }
        // Code 70 carries its own message text in data; 1003 only closes the progress popup.
        if (success == 70) {
            Lightpilot.showPopup(new InfoPopup(super.title, (String)data, null));
            return;
        } else if (success == 1003) {
            Lightpilot.closePopup();
        } else {
            Lightpilot.showPopup(new InfoPopup(super.title, GraphicsUtil.errorText(success), null));
        }
    }
    
    // Steps through the protocol and server combinations; returns false and
    // restores the saved ones once all of them have been tried.
    private boolean cycleConfig() {
        boolean updated = false;
        
        if (Settings.protocol == protocol && Settings.useAltServer == useAlt) {
            protocol = ((protocol == 0) ? 1 : 0);
            updated = true;
        } else if (Settings.protocol != protocol && Settings.useAltServer == useAlt) {
            protocol = Settings.protocol;
            useAlt = !useAlt;
            updated = true;
        } else if (Settings.protocol == protocol && Settings.useAltServer != useAlt) {
            protocol = ((protocol == 0) ? 1 : 0);
            updated = true;
        }
        
        if (!updated) {
            protocol = Settings.protocol;
            useAlt = Settings.useAltServer;
        }
        
        return updated;
    }
    
    /**
     * Type 12 is a registration result, 20 a passed connection test and 21 a trial code to
     * register.
     */
    public void onResult(int type, Object result) {
        switch (type) {
            case 12: {
                Object[] r = (Object[])result;
                
                String termins = (String)r[1];
                
                String title1 = (String)r[3];
                String message1 = (String)r[4];
                
                String title2 = (String)r[5];
                String message2 = (String)r[6];
                
                String acceptTerms = (String)r[7];
                
                Lightpilot.setProgress(0, 1);
                
                // Terms are only offered during first-time setup.
                if (mode != 0) {
                    acceptTerms = null;
                }
                
                // Popups are built in reverse, each passed as the parent of the one built after
                // it, so the accept dialog comes first, then title1/message1, then
                // title2/message2.
                TitledScreen nextScreen = null;
                
                if (message2 != null) {
                    nextScreen = new InfoPopup(title2, message2, null);                    
                }
                
                if (message1 != null) {
                    nextScreen = new InfoPopup(title1, message1, nextScreen);                    
                }
                
                if (acceptTerms != null) {
                    nextScreen = buildAcceptDialog(acceptTerms, nextScreen);
                }
                
                if (mode == 0) {
                    Lightpilot.finish();
                } else if (mode == 1) {
                    nextScreen = new InfoPopup("Information", message, nextScreen);
                }
                
                if (nextScreen != null) {
                    Lightpilot.showPopup(nextScreen);
                } else {
                    Lightpilot.closePopup();
                }
                
                // With no value at index 1 the account is reset.
                if (termins == null) {
                    ServerRequest.resetAccount();
                }
                break;
            }
            case 20: {
                state = 2;
                
                // Settings are saved only when the working combination differs from the stored
                // one.
                if (useAlt != Settings.useAltServer || protocol != Settings.protocol) {
                    Settings.useAltServer = useAlt;
                    Settings.protocol = protocol;
                    
                    Lightpilot.saveSettings();
                }
                
                if (mode == 3) {
                    Lightpilot.showMessage("Test Datacom.", "Kommunikation mit Server in Funktion.", null);
                } else {                
                    // Outside the datacom test a passed test goes straight on to requesting a
                    // trial.
                    handleCommand((short) 59);
                }
                break;
            }
            
            case 21: {
                try {
                    String code = (String)result;
        
                    // The result of a granted trial is a code that is registered like a typed one.
                    ServerRequest r = ServerRequest.register(code, this, false);
                    Lightpilot.showProgress("Daten laden", r);
                } catch (IOException e) {
                    Lightpilot.logError("Failed to register test account", e);
                }
                break;
            }
        }
    }
}
