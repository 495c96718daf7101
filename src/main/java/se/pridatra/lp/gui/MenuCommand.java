/*
 * Defines menu entries as MIDP Command objects that also carry an id, an action name, an optional
 * menu label, an enabled flag and an optional vector of child commands with a depth. Static
 * factories build three kinds of command: the 'Finden' branch, whose children depend on the screen
 * id and on whether the navigator has a route; the 'Einstellungen' command; and plain commands
 * with a caller-chosen type and priority. All public constructors fix the MIDP type and priority,
 * and only the private one, reached through createCommand, lets them vary.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import se.pridatra.lp.Colors;
import se.pridatra.lp.Lightpilot;

/**
 * A command on the command menu.
 *
 */
public final class MenuCommand extends Command
{
    /**
     * Identifier that command handlers can switch on; 0 only until a constructor runs, and every
     * constructor assigns it.
     */
    public short commandId = 0;
    /**
     * Kept as Colors.actionIcon by the constructors that take no action argument, which are the
     * two-argument one and the private one.
     */
    public String action = Colors.actionIcon;
    public String menuLabel = null;
    /**
     * Only the five-argument constructor can clear this; every other path leaves it true.
     */
    public boolean enabled = true;
    /**
     * Child commands of a menu branch; stays null for leaf commands, and createFindMenu also
     * leaves it null for screen id 0.
     */
    public Vector subCommands = null;
    public int depth = 0;

    /**
     * Factory method for creating the 'Find' sub menu.
     * 
     * @param screenId Current screen ID.
     * @return A command service menu branch.
     */
    public static MenuCommand createFindMenu(int screenId)
    {
        // Stays null when screenId is 0, so that case returns a 'Finden' command with no children.
        Vector subMenu = null;

        if(screenId != 0)
        {
            subMenu = new Vector();

            // Screen 4 skips all nearby searches and gets only the five fixed searches plus
            // favourites.
            if(screenId != 4)
            {
                // The route-based entries appear only while the navigator holds a route; both
                // share action findNearby and differ only by command id.
                if(Lightpilot.navigator.getRoute() != null)
                {
                    subMenu.addElement(new MenuCommand("Entlang der Strecke", (short)136, "findNearby"));
                    subMenu.addElement(new MenuCommand("Beim Ziel", (short)152, "findNearby"));
                }

                // Screen 3 uses command id 20 for the nearby search and every other screen id uses
                // 158; the action string is the same.
                if(screenId == 3)
                {
                    subMenu.addElement(new MenuCommand("In der Nähe", (short)20, "findNearby"));
                }
                else
                {
                    subMenu.addElement(new MenuCommand("In der Nähe", (short)158, "findNearby"));
                }
            }

            subMenu.addElement(new MenuCommand("Personen", (short)51, "findPerson"));
            subMenu.addElement(new MenuCommand("Firmen", (short)52, "findCompany"));
            subMenu.addElement(new MenuCommand("Adresse", (short)49, "findAddress"));
            subMenu.addElement(new MenuCommand("Kreuzung", (short)139, "findIntersection"));
            subMenu.addElement(new MenuCommand("Position", (short)48, "findPosition"));

            if(screenId != 0)
                subMenu.addElement(new MenuCommand("Favoriten", (short)50, "favourite"));
        }
        // Built at depth 0 with no menu label; for example, screen 3 with a route yields nine
        // children: two route entries, nearby, five fixed searches and favourites.
        return new MenuCommand("Finden", (short)18, "find", null, subMenu, 0);
    }

    /**
     * Factory method for creating the 'Settings' command.
     *
     * @return A settings command.
     */
    public static MenuCommand createSettingsCommand()
    {
        return new MenuCommand("Einstellungen", (short)31, "settings");
    }

    /**
     * Factory method for creating a command.
     *
     * @param label The label for the command.
     * @param commandId The command ID.
     * @param priority The command priority.
     * @param commandType The MIDP Command type.
     * @return A new command.
     */
    public static MenuCommand createCommand(String label, short commandId, int priority,
                                            int commandType)
    {
        return new MenuCommand(label, commandId, priority, commandType);
    }

    public MenuCommand(String label, short commandId, String action, String menuLabel, boolean enabled)
    {
        // Unlike the private constructor, the public ones cannot choose type or priority; they all
        // pass these same fixed values to Command.
        super(label, 8, 2);
        this.commandId = commandId;
        this.action = action;
        this.menuLabel = menuLabel;
        this.enabled = enabled;
    }

    public MenuCommand(String label, short commandId, String action, String menuLabel)
    {
        super(label, 8, 2);
        this.commandId = commandId;
        this.action = action;
        this.menuLabel = menuLabel;
    }

    public MenuCommand(String label, short commandId, String action)
    {
        super(label, 8, 2);
        this.commandId = commandId;
        this.action = action;
    }

    public MenuCommand(String label, short commandId, String action, String menuLabel,
                       Vector subCommands, int depth)
    {
        super(label, 8, 2);
        this.commandId = commandId;
        this.action = action;
        this.menuLabel = menuLabel;
        this.subCommands = subCommands;
        this.depth = depth;
    }

    /**
     * Leaves action at Colors.actionIcon, menuLabel null, subCommands null and enabled true.
     */
    public MenuCommand(String label, short commandId)
    {
        super(label, 8, 2);
        this.commandId = commandId;
    }

    /**
     * Reachable only through createCommand; Command takes the type before the priority, so the
     * argument order is swapped relative to this signature.
     */
    private MenuCommand(String label, short commandId, int priority, int commandType)
    {
        super(label, commandType, priority);
        this.commandId = commandId;
    }
}
