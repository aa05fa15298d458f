/*
 * Builds the main menu and handles it together with the screens it opens: a confirmation for a new
 * game, a settings list for sound, and a help form. The menu and these screens share this object
 * as command listener, so commandAction tells them apart by which Command arrived and picks menu
 * entries by their label text. A Continue entry can be put at the top through addContinueItem;
 * continueShown tracks it so it is removed once when play resumes, a new game starts or a level is
 * chosen.
 */
package DalbeLio.Icebricks;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

public final class MenuList extends List implements CommandListener
{
    private final Icebricks owner;
    private final Command selectCommand;
    private final Command backCommand;
    private final Command applyCommand;
    private final Command yesCommand;
    private final Command noCommand;
    private String helpText = "CONTROLS:\n5 - Press the pick\n4, 6 - left/right\n2, 8 - up/down\n\nRULES:\nIn the beginning, you can see the field of icebricks, chaotic arranged. Icebricks can represent 8 different kinds (snowflake, icicles, christmas toys, etc.)\nAlso you have a wonder-pick, that can destroy groups of icebricks. You can't destroy a single icebrick. Your should destroy as maximum bricks as you can.\nThe smaller rest the better scores. If you get more scores than on the previous level, you'll get a new score record and you'll move to the next level. There are 21 levels in the game.\nAlso you can select game complexity (Easy, Medium, Hard), it setups field's and icebricks' size.\nBut on the other hand, you can setups field's and icebricks' size by yourself from Menu (Select level). So in this mode you can play forever!\n\n\n(C) Northwind Games, 2003\nwww.northwind-games.example";
    /**
     * One-element flag array matching the single Sound entry of the settings list, reused for
     * setting and reading its checkbox.
     */
    private boolean[] soundFlags = new boolean[] {true};
    private List settingsList = null;
    /**
     * True while entry 0 is the Continue item.
     */
    private boolean continueShown = false;

    public MenuList(Icebricks owner)
    {
        super("", List.IMPLICIT);
        this.owner = owner;
        this.setTitle("Menu");
        this.append("Play game", null);
        this.append("Select level", null);
        this.append("New game", null);
        this.append("High score", null);
        this.append("Settings", null);
        this.append("Help", null);
        this.append("Exit", null);
        // The types are placement hints for the device; the listener compares the Command objects
        // themselves.
        this.backCommand = new Command("Back", Command.CANCEL, 1);
        this.selectCommand = new Command("Select", Command.OK, 0);
        this.applyCommand = new Command("Apply", Command.CANCEL, 0);
        this.yesCommand = new Command("Yes", Command.CANCEL, 0);
        this.noCommand = new Command("No", Command.OK, 0);
        this.addCommand(this.selectCommand);
        this.setCommandListener(this);
    }

    public final void addContinueItem()
    {
        this.continueShown = true;
        // Every other entry moves down one index, which is why the item is only removed at index
        // 0.
        this.insert(0, "Continue", null);
    }

    private final void removeContinueItem()
    {
        if (this.continueShown)
        {
            this.continueShown = false;
            // Deleting index 0 without the flag would remove Play game instead.
            this.delete(0);
        }
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == this.backCommand)
        {
            this.owner.showMenu(false);
        } else if (command == this.selectCommand)
        {
            // Entries are matched by label, so these strings must stay equal to those passed to
            // append.
            String selected = this.getString(this.getSelectedIndex());
            if (selected.equals("Continue"))
            {
                this.removeContinueItem();
                this.owner.resumeGame();
            } else if (selected.equals("Play game"))
            {
                this.removeContinueItem();
                this.owner.showGame();
            } else if (selected.equals("New game"))
            {
                Form form = new Form("");
                form.append(new StringItem("", "Your results will be lost by new game !\n\nContinue ?"));
                form.addCommand(this.noCommand);
                form.addCommand(this.yesCommand);
                form.setCommandListener(this);
                Display.getDisplay(this.owner).setCurrent(form);
            } else if (selected.equals("Select level"))
            {
                // The flag is passed before removeContinueItem clears it, so the level form still
                // sees whether Continue was on offer.
                new LevelForm(this.owner, this.continueShown);
                this.removeContinueItem();
            } else if (selected.equals("High score"))
            {
                this.owner.showHighScores();
            } else if (selected.equals("Settings"))
            {
                // In a MULTIPLE list "Sound" acts as a checkbox seeded from the current setting.
                this.settingsList = new List("Settings", List.MULTIPLE);
                this.settingsList.append("Sound", null);
                this.soundFlags[0] = this.owner.soundOn;
                this.settingsList.setSelectedFlags(this.soundFlags);
                this.settingsList.addCommand(this.applyCommand);
                this.settingsList.setCommandListener(this);
                Display.getDisplay(this.owner).setCurrent(this.settingsList);
            } else if (selected.equals("Exit"))
            {
                // destroyApp saves the state before the platform is told the MIDlet has ended.
                this.owner.destroyApp(false);
                this.owner.notifyDestroyed();
            } else if (selected.equals("Help"))
            {
                Form form = new Form("Help");
                form.append(this.helpText);
                form.addCommand(this.backCommand);
                form.setCommandListener(this);
                Display.getDisplay(this.owner).setCurrent(form);
            }
        } else if (command == this.applyCommand)
        {
            // Only the settings list carries applyCommand, so settingsList has been set by the
            // time this runs.
            this.settingsList.getSelectedFlags(this.soundFlags);
            this.owner.soundOn = this.soundFlags[0];
            // Saved at once, so the setting survives even without a clean exit.
            this.owner.saveState();
            this.owner.showMenu(false);
        } else if (command == this.yesCommand)
        {
            this.removeContinueItem();
            // Resets progress to the same defaults an empty store gives, but keeps the high-score
            // table and the sound setting. Nothing is saved here.
            this.owner.level = 1;
            this.owner.overallLevels[0] = 1;
            this.owner.overallLevels[1] = 1;
            this.owner.overallLevels[2] = 8;
            this.owner.overallLevels[3] = 15;
            this.owner.colours = 2;
            this.owner.bestScores[1] = 0;
            this.owner.bestScores[2] = 0;
            this.owner.bestScores[3] = 0;
            this.owner.showGame();
        } else if (command == this.noCommand)
        {
            this.owner.showMenu(false);
        }

    }
}
