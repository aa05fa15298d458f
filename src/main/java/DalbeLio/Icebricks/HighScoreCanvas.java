/*
 * Shows the high-score table on a full-screen canvas and lets the player put a new score into it.
 * showNameForm checks whether the score reaches the table and, if so, shows a form asking for a
 * name, which can also be picked from names already in the table. commandAction handles Apply,
 * Cancel and the pick list from those screens, inserts the entry into the shared names and scores
 * arrays, and switches to this canvas. The active flag records how the canvas was reached: after a
 * score entry a key press saves and starts a level, otherwise it returns to the menu.
 */
package DalbeLio.Icebricks;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

final class HighScoreCanvas extends Canvas implements CommandListener
{
    private final Icebricks owner;
    /**
     * Background image, loaded each time the table is shown and dropped on the first key press.
     */
    private Image scoreImage = null;
    private TextField nameField;
    private final Command applyCommand;
    private final Command cancelCommand;
    private final Command fromListCommand;
    private int width;
    /**
     * Score being placed; the insertion loop also uses it to carry each displaced score down the
     * table.
     */
    private int score;
    /**
     * True until Apply or Cancel ends a score entry; keyPressed sets it back.
     */
    private boolean active;

    public HighScoreCanvas(Icebricks owner)
    {
        this.score = 0;
        this.active = true;
        this.owner = owner;
        this.setFullScreenMode(true);
        this.width = this.getWidth();
        this.applyCommand = new Command("Apply", Command.OK, 0);
        this.cancelCommand = new Command("Cancel", Command.CANCEL, 1);
        this.fromListCommand = new Command("From list", Command.ITEM, 1);
    }

    public final void loadScoreImage()
    {
        try
        {
            this.scoreImage = Image.createImage("/hiscore.png");
        } catch (IOException e)
        {
        }
    }

    private final void clearScoreImage()
    {
        this.scoreImage = null;
        // Dropping the reference and requesting a collection lets the VM reclaim the image memory
        // while another screen is shown.
        Runtime.getRuntime().gc();
    }

    public final void showNameForm(int newScore)
    {
        this.score = newScore;
        Form form = new Form("");

        int index;
        // Finds the first row the score reaches, assuming scores run from highest down. Example: a
        // table of 50, 30, 0 … and a score of 40 stop at index 1. A score of 0 still places in a
        // table with "Empty" rows, since 0 < 0 is false.
        for (index = 0; index < this.owner.scoreCount && newScore < this.owner.scores[index]; ++index)
        {
        }

        // The score does not reach the table: the game goes on as after Cancel
        if (index == this.owner.scoreCount)
        {
            this.commandAction(this.cancelCommand, form);
            return;
        }

        // Names are limited to 10 characters.
        this.nameField = new TextField("Congratulations! You score is: " + newScore + "\nPlease, enter Your name:", "", 10, TextField.ANY);
        form.append(this.nameField);
        form.addCommand(this.applyCommand);
        form.addCommand(this.cancelCommand);

        // From list is offered only when at least one row holds a real name, so the pick list
        // built from the same test has at least one entry.
        for (index = 0; index < this.owner.scoreCount; ++index)
        {
            if (!this.owner.names[index].equals("") && !this.owner.names[index].equals("Empty"))
            {
                form.addCommand(this.fromListCommand);
                break;
            }
        }

        form.setCommandListener(this);
        Display.getDisplay(this.owner).setCurrent(form);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        if (command == this.fromListCommand)
        {
            List list = new List("From list", List.IMPLICIT);

            for (int i = 0; i < this.owner.scoreCount; ++i)
            {
                int j;
                // Linear search, so each name appears once, at the place of its highest row.
                for (j = 0; j < list.size() && !list.getString(j).equals(this.owner.names[i]); ++j)
                {
                }

                if (j == list.size() && !this.owner.names[i].equals("") && !this.owner.names[i].equals("Empty"))
                {
                    list.append(this.owner.names[i], null);
                }
            }

            list.addCommand(this.applyCommand);
            list.addCommand(this.cancelCommand);
            list.setCommandListener(this);
            Display.getDisplay(this.owner).setCurrent(list);
        } else
        {
            if (command == this.applyCommand)
            {
                String name;
                if (displayable instanceof List)
                {
                    List list = (List) displayable;
                    // Apply on the pick list takes its highlighted name; otherwise the text typed
                    // into the form is used.
                    name = list.getString(list.getSelectedIndex());
                } else
                {
                    name = this.nameField.getString();
                }

                // Insert the new entry and shift the lower entries down
                for (int index = 0; index < this.owner.scoreCount; ++index)
                {
                    // Trace with scores 50, 30, 20 and 40 placed: row 0 is skipped, row 1 takes 40
                    // and hands 30 on, and row 2 takes 30 and hands 20 on, which drops off the
                    // end. A tie goes above the equal entry.
                    if (this.score >= this.owner.scores[index])
                    {
                        String previousName = this.owner.names[index];
                        int previousScore = this.owner.scores[index];
                        this.owner.names[index] = name;
                        this.owner.scores[index] = this.score;
                        name = previousName;
                        this.score = previousScore;
                    }
                }

                // Cleared so the next key press on the table starts play rather than returning to
                // the menu.
                this.active = false;
                this.owner.showHighScores();
            } else if (command == this.cancelCommand)
            {
                this.active = false;
                this.owner.showHighScores();
            }
        }
    }

    protected final void keyPressed(int keyCode)
    {
        this.clearScoreImage();
        if (this.active)
        {
            this.owner.showMenu(false);
        } else
        {
            // Reset so a later showing from the menu returns to the menu. The save keeps the new
            // table before play starts.
            this.active = true;
            this.owner.saveState();
            this.owner.startGame();
        }
    }

    protected final void paint(Graphics graphics)
    {
        if (this.scoreImage != null)
        {
            graphics.drawImage(this.scoreImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }

        int offset = 0;

        for (int row = 0; row < this.owner.scoreCount; ++row)
        {
            // Each string is drawn twice, a dark copy one pixel right and down and the yellow one
            // over it, giving a shadow. Rows are 15 pixels apart from y = 26, so the twelfth row
            // sits at 26 + 11 × 15 = 191.
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            graphics.setColor(0x885555);
            // An anchor of 0 acts as TOP | LEFT in MIDP.
            graphics.drawString((row + 1) + ".", 6, row * 15 + 27, 0);
            graphics.setColor(0xFFFF10);
            graphics.drawString((row + 1) + ".", 5, row * 15 + 26, 0);
            graphics.setColor(0x885555);
            graphics.drawString(this.owner.names[row], 21, row * 15 + 27, 0);
            graphics.setColor(0xFFFF10);
            graphics.drawString(this.owner.names[row], 20, row * 15 + 26, 0);
            graphics.setColor(0x885555);
            // Scores line up against the right edge.
            graphics.drawString("" + this.owner.scores[row], this.width - 5, row * 15 + 27, Graphics.TOP | Graphics.RIGHT);
            graphics.setColor(0xFFFF10);
            graphics.drawString("" + this.owner.scores[row], this.width - 6, row * 15 + 26, Graphics.TOP | Graphics.RIGHT);
        }

    }
}
