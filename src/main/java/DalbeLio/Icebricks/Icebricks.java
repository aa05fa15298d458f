/*
 * Runs the game as a MIDlet and holds the state its screens share. Level progress, the high-score
 * table and settings are public fields that the store and the screens read and write in place. The
 * screens are built once in the constructor and reached through the show methods, which switch the
 * current displayable. startApp loads saved state and starts the game canvas on its own thread;
 * destroyApp saves the state.
 */
package DalbeLio.Icebricks;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Icebricks extends MIDlet
{
    public Display display;
    private String leftSoftkey = getAppProperty("L_Softkey");
    private String rightSoftkey = getAppProperty("R_Softkey");
    private String fontParam;
    /**
     * Set in the constructor so other classes can reach the MIDlet through getInstance.
     */
    private static Icebricks instance;
    private MenuList menu;
    private GameCanvas game;
    private GameStore store;
    private HighScoreCanvas highScoreCanvas;
    private boolean started;

    public int level;
    public byte[] overallLevels;
    public int colours;
    /**
     * Only entries 1 to 3 are saved and loaded by the store.
     */
    public int[] bestScores;
    public int bricksLeft;
    public int scoreCount;
    public String[] names;
    public int[] scores;
    public boolean soundOn;
    public boolean continueEnabled;
    public boolean levelSelected;

    public Icebricks()
    {
        getAppProperty("WaveParam");
        this.fontParam = getAppProperty("FontParam");
        this.level = 1;
        this.overallLevels = new byte[]{1, 1, 8, 15};
        this.colours = 2;
        this.bestScores = new int[]{0, 0, 0, 0};
        // Sets the table length, and the store reads and writes exactly this many entries, so it
        // must be fixed before the arrays below are sized.
        this.scoreCount = 12;
        // Names stay null until the store's load fills them.
        this.names = new String[this.scoreCount];
        this.scores = new int[this.scoreCount];
        this.soundOn = true;
        this.continueEnabled = true;
        this.levelSelected = false;
        Icebricks.instance = this;
        this.display = Display.getDisplay(this);
        // The screens are made after the shared fields are set, and each keeps a reference to this
        // object.
        this.store = new GameStore(this);
        this.game = new GameCanvas(this);
        this.highScoreCanvas = new HighScoreCanvas(this);
        this.menu = new MenuList(this);
    }

    public static final Icebricks getInstance()
    {
        return Icebricks.instance;
    }

    /**
     * The first call loads the store and starts the thread on game. A later call, when the platform
     * resumes the paused MIDlet, leaves the game as it stands.
     */
    public final void startApp()
    {
        if (this.started)
        {
            return;
        }
        this.started = true;
        try
        {
            // State is loaded before any screen or the game thread can read it.
            this.store.load();
            ResultCanvas screen = new ResultCanvas(false);
            this.display.setCurrent(screen);
            Thread thread = new Thread(this.game);
            thread.start();
        } catch (Error error)
        {
            System.out.println(error.toString());
            this.destroyApp(false);
            this.notifyDestroyed();
        }
    }

    public final void showGame()
    {
        DifficultyCanvas screen = new DifficultyCanvas();
        this.display.setCurrent(screen);
    }

    public final void showMenu(boolean addContinue)
    {
        if (addContinue)
        {
            this.menu.addContinueItem();
        }

        this.display.setCurrent(this.menu);
    }

    public final void showHighScores()
    {
        // The image is reloaded each time because the high-score canvas drops it on a key press.
        this.highScoreCanvas.loadScoreImage();
        this.display.setCurrent(this.highScoreCanvas);
    }

    public final void showResult()
    {
        ResultCanvas screen = new ResultCanvas(true);
        this.display.setCurrent(screen);
    }

    public final void offerScore(int score)
    {
        this.highScoreCanvas.showNameForm(score);
    }

    public final void startGame()
    {
        this.game.startLevel();
        this.display.setCurrent(this.game);
    }

    public final void resumeGame()
    {
        this.display.setCurrent(this.game);
    }

    public final String getLeftSoftkey()
    {
        // A missing attribute is reported once and replaced by a fallback that later calls reuse.
        if (this.leftSoftkey == null)
        {
            System.out.println("NO L_Softkey PARAM IN JAD FILE");
            this.leftSoftkey = "*";
        }

        return this.leftSoftkey;
    }

    public final String getRightSoftkey()
    {
        if (this.rightSoftkey == null)
        {
            System.out.println("NO R_Softkey PARAM IN JAD FILE");
            this.rightSoftkey = "#";
        }

        return this.rightSoftkey;
    }

    public final String getFontParam()
    {
        if (this.fontParam == null)
        {
            System.out.println("NO Font PARAM IN JAD FILE");
            this.fontParam = "SMALL";
        }

        return this.fontParam;
    }

    public final void pauseApp()
    {
    }

    public final void destroyApp(boolean unconditional)
    {
        // State is saved whether or not the shutdown is unconditional.
        this.saveState();
    }

    public final void saveState()
    {
        // Replaces the whole record store with the current state.
        this.store.save();
    }
}
