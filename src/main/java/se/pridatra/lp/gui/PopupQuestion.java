/*
 * Shows a titled popup with a body text and two softkey answers, and turns each answer, key or
 * command into one callback command. handleKey maps keys to command 6, 7 or 0, and handleCommand
 * resolves those: it first brings back the parent screen or closes the popup, then sends action,
 * secondaryAction, cancelAction or backAction to the callback. For some action values the popup
 * first does its own work, opening url, dialling phoneNumber or showing payload as a Place, so
 * those public fields must be set before the user answers.
 */
package se.pridatra.lp.gui;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.CommandHandler;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.util.Place;

/**
 * Two-answer popup. answer1 is on the left softkey (6) and answer2 on the right (7). The callback
 * gets action, secondaryAction or cancelAction, where -1 means no callback.
 */
public class PopupQuestion extends TitledScreen {
    private String text = null;
    
    private CommandHandler callback;
    
    /**
     * Sent for command 6; in the url and phone cases it is overwritten with secondaryAction after
     * the side effect, so the callback then receives secondaryAction.
     */
    private short action;
    private short secondaryAction;
    private short cancelAction;
    private short backAction;
    
    public boolean dismissOnBack = true;
    public boolean exitEnabled = true;
    
    public String phoneNumber = null;
    public String url = null;
    
    public Object payload = null;
    
    public PopupQuestion(String title, String body, String answer1, String answer2, CommandHandler callback, short action, short secondaryAction, short cancelAction, TitledScreen parent) {
        super(2, title);
        
        this.text = body;
        this.callback = callback;
        
        this.action = action;
        this.secondaryAction = secondaryAction;
        this.cancelAction = cancelAction;
        
        this.parentScreen = parent;
        modal = false;
        
        this.titleIcon = "popupQuestion";
        
        refreshDisplay(false);
        setSoftKeys(answer2, (short) 7, answer1, (short) 6);
        layoutControls();
    }
    
    /**
     * Returns false and adds nothing when there is no body text; otherwise wraps the text across
     * the full content width.
     */
    public boolean layoutControls() {
        if (text != null) {
            width = TitledScreen.getContentWidth();
            addTextBlock(text, 0);
        } else {
            return false;
        }
        
        return true;
    }
    
    public void paintExtras(Graphics g) {
    
    }
    
    public void handleCommand(short commandId) {
        // Command 22 is turned into key 8, which handleKey maps to command 6 while dismissOnBack
        // is set.
        if (commandId == 22) {
            dispatchKey(8, false);
            return;
        } else if (commandId == 901 && Lightpilot.transition != this) {
            return;
        } else if (commandId == 7 || commandId == 0) {
            // With action 47, the right softkey or exit sends command 37 to screen 0 and returns
            // before the popup closes or the callback runs.
            if (action == 47) {
                Lightpilot.getScreen(0).handleCommand((short) 37);
                return;
            }
        }
        
        // The popup is replaced or closed before the callback runs, so any screen the callback
        // shows comes after this step and stays up.
        if (parentScreen != null) {
            Lightpilot.showPopup(parentScreen);
        } else {
            Lightpilot.closePopup();
        }

        switch (commandId) {
            case 6: {
                if (action == 25 && url != null) {                    
                    GraphicsUtil.openUrl(url);
                    action = secondaryAction;
                } else if (action == 24 && phoneNumber != null) {
                    try {
                        Lightpilot.instance.platformRequest("tel:" + phoneNumber);
                    } catch (Throwable e) {
                        Lightpilot.logError("Call", e);
                    }
                    
                    action = secondaryAction;
                } else if (action == 91) {
                    // Action 91 with a payload only shows the place; with a null payload, 91
                    // itself goes on to the callback below.
                    if (payload != null) {
                        ItemDetailScreen.showPlace((Place)payload, true);
                        break;
                    }
                }
                
                if (action != -1) {
                    callback.handleCommand(action);
                }
                break;
            }
            
            case 7: {
                if (secondaryAction != -1) {
                    callback.handleCommand(secondaryAction);
                }
                break;
            }
            
            case 25: {
                if (url != null) {
                    GraphicsUtil.openUrl(url);
                }
                break;
            }
            
            case 163: {
                // Unlike the other cases, backAction is sent without a check for -1.
                callback.handleCommand(backAction);
                break;
            }
            
            default: {
                // Any other command, including 0 from the exit key, ends here.
                if (cancelAction != -1) {
                    callback.handleCommand(cancelAction);
                }
                break;
            }
        }
    }
    
    public boolean handleKey(int keyCode, boolean isRepeat) {
        // With dismissOnBack, key 8 or any key that yields a character accepts, the same as the
        // left softkey.
        if (dismissOnBack && (keyCode == 8 || GraphicsUtil.keyChar(keyCode) != null)) {
            handleCommand((short) 6);
        } else if (keyCode == 48 && "Navigation abbrechen".equals(title)) {
            handleCommand((short) 6);
        } else if (keyCode == 268435203) {
            handleCommand((short) 6);
        } else if (keyCode == 268435204) {
            handleCommand((short) 7);
        } else if (keyCode == 268435205) {
            // Exit is ignored when exitEnabled is false, as in the registration accept dialog.
            if (exitEnabled) {
                handleCommand((short) 0);
            }
        } else {
            return super.handleKey(keyCode, isRepeat);
        }
        
        return false;
    }
}
