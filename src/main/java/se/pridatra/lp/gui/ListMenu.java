/*
 * Builds a popup menu from a vector that mixes MenuCommand objects and "sep" strings. Each command
 * becomes one PopupMenuItem stacked at the current height, and each separator reserves a 4-pixel
 * gap. If the menu is taller than the available content height, it becomes scrollable. Submenus
 * open as nested ListMenus that point back here through parentScreen. handleCommand closes the
 * popup, or returns to the parent, before forwarding other commands to the CommandHandler.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.com.CommandHandler;
import se.pridatra.lp.com.ServerRequest;
import se.pridatra.lp.util.GraphicsUtil;
import se.pridatra.lp.widget.MenuEntry;
import se.pridatra.lp.widget.PopupMenuItem;
import se.pridatra.lp.widget.Widget;

/**
 * Base class for all menu and queries, automatically calculating the
 * height of the form, etc.
 */
public class ListMenu extends TitledScreen
{

   private CommandHandler handler = null;
   /**
    * Y offsets of the separator lines, ended by -1 so paintExtras knows where to stop; the three
    * slots hold two separators plus the terminator.
    */
   private int[] separatorRows = new int[3];
   /**
    * When set, key 2 cancels any pending request and acts as command 0, returning to parentScreen;
    * openSubmenu always sets it.
    */
   private boolean dismissOnBack = false;


   public ServerRequest activeRequest = null;


   public ListMenu(CommandHandler commander_p, String title,
                        String titleIcon_p, Vector items_p, int currentCommand, boolean dismissOnBack_p)
   {
      super(items_p.size(), title);

      // Root menus go back to the transition screen; openSubmenu replaces this with the opening
      // menu.
      parentScreen = Lightpilot.transition;
      titleIcon = titleIcon_p;
      handler = commander_p;
      dismissOnBack = dismissOnBack_p;
      mode = 2;
      backgroundColor = Colors.palette[45];


      int sepCount = 0;
      for (int i = 0; i < items_p.size(); i++) {
         Object obj = items_p.elementAt(i);
         if (obj instanceof MenuCommand)
            addItem((MenuCommand)obj);
         else if (obj.equals("sep")) {
            // The line is drawn one pixel below the last row, inside the 4-pixel gap reserved
            // next.
            separatorRows[sepCount++] = height + 1;
            growHeight(4);
         }
      }
      separatorRows[sepCount] = -1;

      // Leaves 9 pixels of padding below the last row.
      growHeight(9);

      int h = TitledScreen.getContentHeight();

      // Example: rows total 250 px and 200 px are available, so contentHeight becomes 250, the
      // visible height 200, and the menu scrolls.
      if (height > h) {
         contentHeight = height;
         height = h;
         scrollable = true;
      }

      // Zero means no preset focus; openSubmenu passes its depth argument here.
      if (currentCommand != 0)
         setFocus(currentCommand);


      // Command 0 closes the menu, and 124 is turned by handleCommand into select key 8.
      setSoftKeys("Schliessen", (short)0, "Wählen", (short)124);
   }

   private void addItem(MenuCommand cmd_p)
   {
      int itemWidth = width - WidgetScreen.spacingHint;
      int ih = PopupMenuItem.getItemHeight();

      Widget w = new PopupMenuItem(this, "action",
                                      cmd_p.getLabel(), cmd_p.menuLabel,
                                      cmd_p.commandId, cmd_p.enabled, cmd_p.subCommands,
                                      cmd_p.depth, Colors.emptyText, 2);
      // The item's y is the current height, so each item lands directly below the previous row.
      w.setBounds(1, height, itemWidth, ih);
      addWidget(w);

      // The extra pixel separates consecutive rows.
      growHeight(ih + 1);
   }


   public void paintExtras(Graphics g_p)
   {
      for (int i = 0; separatorRows[i] != -1; i++) {
         // Converts the stored offset to screen coordinates and moves it up by the scroll offset.
         int y = originY + separatorRows[i] - scrollOffset;

         // Separators scrolled below the visible bottom are skipped.
         if (y < originY + height) {
            g_p.setColor(Colors.palette[58]);
            g_p.drawLine(originX + 3 + 3, y,
                            originX + width - 3 - 3 - (scrollable ? (scrollBarWidth + 2) : 0), y);
         }
      }
   }

   public void openSubmenu(Vector subCommands_p, int depth_p, String titleIcon_p, MenuEntry entry)
   {
      TitledScreen menu = new ListMenu(handler, entry.label, titleIcon_p, subCommands_p, depth_p, true);
      menu.parentScreen = this;
      Lightpilot.showPopup(menu, false);
   }


   public boolean dispatchKey(int key_p, boolean repeated_p)
   {
      // Key 2 counts as back only in submenus; in a root menu it falls through to the check below
      // and is left unhandled.
      if (dismissOnBack && key_p == 2) {
         if (activeRequest != null) {
            activeRequest.cancel();
            activeRequest = null;
         }
         handleCommand((short)0);
         return true;
      }

      if (key_p == 5) {
         // Key 5 opens the focused entry's submenu by sending select key 8; this cast expects
         // every widget to be a MenuEntry.
         if (((MenuEntry)focusedWidget()).subItems != null)
            return super.dispatchKey(8, repeated_p);
         else
            return false;
      }

      if (key_p == 2)
         return false;

      return super.dispatchKey(key_p, repeated_p);
   }

   public boolean handleKey(int key_p, boolean repeated_p)
   {
      if (key_p == 268435203 && !repeated_p) {
         dispatchKey(8, false);
         return false;
      }

      // The typed character is compared with each entry's rightText. Every match is focused and
      // activated in turn, and the key still goes to the superclass afterwards.
      String charStr = "" + (char)GraphicsUtil.getKeyChar(key_p);
      for (int i = 0; i < widgetCount(); i++) {
         MenuEntry e = (MenuEntry)widgetAt(i);
         // Entries whose right text matches the typed character are focused and activated.
         if (charStr.equals(e.rightText)) {
            focusWidget(e);
            e.handleKey(8, false);
         }
      }

      return super.handleKey(key_p, repeated_p);
   }

   public void handleCommand(short action_p)
   {
      // Command 69 only redraws and leaves the menu open.
      if (action_p == 69) {
         refreshDisplay(true);
         return;
      }
      if (activeRequest != null) {
         activeRequest.cancel();
         activeRequest = null;
      }

      // Back (0) with a parent reopens the parent; anything else closes the popup before the
      // command is acted on.
      if (parentScreen != null && action_p == 0)
         Lightpilot.showPopup(parentScreen, false);
      else
         Lightpilot.closePopup();

      switch (action_p) {
         case 0:
            return;

         case 124:
            // The focused entry is activated after the popup has already been closed.
            dispatchKey(8, false);
            return;
      }

      handler.handleCommand(action_p);
   }
}
