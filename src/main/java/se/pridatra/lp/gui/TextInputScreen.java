package se.pridatra.lp.gui;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import se.pridatra.lp.Lightpilot;

/**
 A text input screen that passes the entered text to a listener.
 */
public class TextInputScreen extends TextBox implements CommandListener {

  /**
   Receives the entered text.
   */
  private se.pridatra.lp.widget.Focusable callback = null;

  /**
   Id passed back to the callback.
   */
  private short callbackId = 0;

  /**
   Commands are rebuilt whenever the requested label differs from this one.
   */
  private String defaultLabel = "tmp";

  /**
   If != null, this is to be used as field empty warning.
   */
  private String emptyMessage = null;

  /**
   Commands to be used.
   */
  private MenuCommand[] commands = null;

  /**
   Creating a new text box screen.
   */
  public TextInputScreen() {
    // Starts with a maximum size of 40 and constraints 0. showPrompt sets the real values before
    // the box is shown.
    super("title", "text", 40, 0);
    setCommandListener(this);
  }

  /**
   Shows the text box with the given title, input constraints, maximum size and value, and an
   OK command with the given label. Calls setCurrent automatically.
   */
  public void showPrompt(se.pridatra.lp.widget.Focusable
                         callback_, short callbackId_,
                         String tag, int inputMode, int maxSize, String menuLabel,
                         String emptyMessage_, String value) {
    callback = callback_;
    callbackId = callbackId_;
    emptyMessage = emptyMessage_;
    setTitle(tag);
    setMaxSize(maxSize);
    // The box is cleared before the constraints change, so leftover text never has to satisfy the
    // new input mode.
    if (getConstraints() != inputMode) {
      setString("");
      setConstraints(inputMode);
    }
    // setString throws if the value breaks the constraints or is longer than maxSize.
    setString(value == null ? "" : value);
    getCaretPosition();
    if (!defaultLabel.equals(menuLabel)) {
      // Rebuild the commands with the requested label.
      if (commands == null) {
        // The cancel command is created once and kept. Slot 2 stays null and is skipped when
        // adding.
        commands = new MenuCommand[3];
        commands[0] = MenuCommand.createCommand("Abbrechen", (short) 7, 1,
            2);
      } else {
        for (int i = 0; i < commands.length; i++) {
          if (commands[i] != null) removeCommand(commands[i]);
        }
      }

      // Only the OK command is recreated with the new label. The old commands were removed above,
      // so none appear twice.
      commands[1] = MenuCommand.createCommand(menuLabel, (short) 6, 1, 4);

      for (int i = 0; i < commands.length; i++) {
        if (commands[i] != null) {
          addCommand(commands[i]);
        }
      }
    }
    Lightpilot.instance.display.setCurrent(this);
  }

  /**
   Handles the commands of this text box: confirm, clear contents and open the menu.
   */
  public void commandAction(Command command, Displayable d) {
    try {
      MenuCommand item = (MenuCommand) command;

      if (item.commandId == 6) {
        String value = getString();

        // With emptyMessage set, a blank or whitespace-only entry shows an alert and leaves the
        // text box open.
        if (emptyMessage != null && value.trim().length() == 0) {
          // Stay in the TextBox if the value is empty.
          Lightpilot.instance.display.setCurrent(new Alert
              (emptyMessage));
          return;
        } else {
          callback.onTextEntered(callbackId, value);
        }
      } else if (item.commandId == 19) {
        // Clearing keeps the text box open.
        setString(""); // Clean contents.
        return;
      } else if (item.commandId == 37) {
        Lightpilot.getScreen(0).handleCommand((short) 37);
      }
    } catch (Throwable e) {
      Lightpilot.logError("commandAction", e);
    }
    // Every other path returns to the main canvas, including cancel and any caught error.
    Lightpilot.instance.display.setCurrent(Lightpilot.getCanvas());
  }
}
