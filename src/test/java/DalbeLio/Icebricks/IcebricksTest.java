/*
 * Drives the Icebricks MIDlet end to end inside MicroEmulator, which runs headless in this JVM and
 * is launched once for the whole class. Before each test the record store is deleted and reloaded
 * so every test starts from the stored defaults. The helpers post work to the emulator's event
 * thread and block on a latch until it has run, inject keys and commands the way the emulator
 * does, and use reflection to read and set private fields of the MIDlet and its canvas. Each
 * action is followed by settling the event queue, so the screen it leads to is current before any
 * assertion reads it.
 */
package DalbeLio.Icebricks;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the MIDlet in MicroEmulator's headless mode, in this JVM, and drives its live screens with
 * the emulator's own key and command paths.
 */
public class IcebricksTest
{
    /**
     * The first screen the MIDlet shows, captured before any test replaces it, because the first
     * test needs to return to it.
     */
    private static Displayable startScreen;

    @BeforeClass
    public static void launch() throws Exception
    {
        // Set before the emulator starts so that it never opens a window.
        System.setProperty("java.awt.headless", "true");
        // Keeps record stores in memory and loads the MIDlet with the system class loader. The
        // casts in this test to Icebricks, GameCanvas and the other screen classes depend on that
        // class loader.
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "DalbeLio.Icebricks.Icebricks",
                "--propertiesjad", "Icebricks.jad"});
        // Waits for the screen that startup queues, so startScreen holds it and not an earlier
        // one. The exit test calls this method again to start a fresh MIDlet.
        settle();
        startScreen = current();
    }

    @Before
    public void emptyStore() throws Exception
    {
        // Lets events left over from the previous test run first, so they cannot touch the store
        // after it has been reset.
        settle();
        try
        {
            // A store that was never created is fine, hence the empty catch.
            RecordStore.deleteRecordStore("IceBricksRecord");
        } catch (RecordStoreNotFoundException e)
        {
        }
        // Loading from an empty store resets level, progress, best scores and the table to their
        // defaults, as the round-trip test shows.
        store().load();
        game().soundOn = true;
        game().levelSelected = false;
    }

    // ---- helpers --------------------------------------------------------------------------

    private static Icebricks game()
    {
        // After the exit test relaunches the emulator, this returns the new instance.
        return Icebricks.getInstance();
    }

    private static DisplayAccess access(Icebricks midlet)
    {
        // The emulator's own entry point for key events and commands, so injected input takes the
        // same path as real input.
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    private static Displayable current()
    {
        return game().display.getCurrent();
    }

    private static GameStore store() throws Exception
    {
        // The MIDlet keeps its record-store wrapper in the private field "store".
        return (GameStore) get(game(), "store");
    }

    private static GameCanvas canvas() throws Exception
    {
        // The MIDlet keeps its playing canvas in the field named "game".
        return (GameCanvas) get(game(), "game");
    }

    private static Object get(Object owner, String name) throws Exception
    {
        // getDeclaredField looks only at the runtime class itself, so only fields declared there
        // can be reached this way.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    private static void set(Object owner, String name, Object value) throws Exception
    {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        field.set(owner, value);
    }

    private interface Action
    {
        /**
         * Unlike Runnable it may throw checked exceptions, so that onEvents can pass them back to
         * the test.
         */
        void run() throws Exception;
    }

    /** Runs the action on the emulator's event thread, where keys, commands and frames run. */
    private static void onEvents(final Action action) throws Exception
    {
        // The latch and the one-slot array carry completion and failure from the event thread back
        // to the test thread.
        final CountDownLatch done = new CountDownLatch(1);
        final Exception[] failure = new Exception[1];
        game().display.callSerially(new Runnable()
        {
            public void run()
            {
                try
                {
                    action.run();
                } catch (Exception e)
                {
                    failure[0] = e;
                } finally
                {
                    done.countDown();
                }
            }
        });
        // Fails after ten seconds instead of hanging if the queue never reaches this action.
        assertTrue("event thread stuck", done.await(10, TimeUnit.SECONDS));
        if (failure[0] != null)
        {
            // An exception caught on the event thread is thrown here, so the test fails on its own
            // thread.
            throw failure[0];
        }
    }

    /** Lets the events queued so far, and the screen changes they queue, run. */
    private static void settle() throws Exception
    {
        // Each empty round waits behind everything queued before it. Repeating it three times also
        // lets work queued during an earlier round run.
        for (int i = 0; i < 3; i++)
        {
            onEvents(() -> {});
        }
    }

    private static void waitUntil(Callable<Boolean> condition) throws Exception
    {
        final boolean[] met = new boolean[1];
        // Polls up to 500 times with 20 ms sleeps. Each check runs on the event thread, so it
        // never reads the state while a frame is changing it.
        for (int i = 0; i < 500 && !met[0]; i++)
        {
            onEvents(() -> met[0] = condition.call());
            Thread.sleep(20);
        }
        assertTrue("condition not met in time", met[0]);
    }

    private static void show(Action action) throws Exception
    {
        // The action runs first, then the screen change it queues is allowed to land.
        onEvents(action);
        settle();
    }

    private static void press(int keyCode) throws Exception
    {
        // A full press and release is sent, as a real key would produce.
        access(game()).keyPressed(keyCode);
        access(game()).keyReleased(keyCode);
        settle();
    }

    private static int action(int gameAction)
    {
        // Asks the current screen for its key code, so the current screen must be a Canvas or the
        // cast fails.
        return ((Canvas) current()).getKeyCode(gameAction);
    }

    /** The key whose name the JAD gives, as the game looks it up. */
    private static int softKey(String name)
    {
        // Scans key codes -1 down to -19 and returns the first one whose name matches. The last
        // test shows the JAD names "SOFT1" and "SOFT2".
        for (int code = -1; code > -20; code--)
        {
            if (((Canvas) current()).getKeyName(code).equals(name))
            {
                return code;
            }
        }
        throw new AssertionError("no key named " + name);
    }

    private static Command command(String label) throws Exception
    {
        // getCommands is not public in Displayable, so reflection reads the screen's command
        // vector.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object command : (Vector<?>) commands.invoke(current()))
        {
            if (((Command) command).getLabel().equals(label))
            {
                return (Command) command;
            }
        }
        // Null means the screen has no such command. The cancel test relies on this to check that
        // a command is absent.
        return null;
    }

    private static void run(String label) throws Exception
    {
        final Command command = command(label);
        assertNotNull(label, command);
        // Captured before posting, because commandAction must be given the screen the command
        // belongs to.
        final Displayable screen = current();
        show(() -> access(game()).commandAction(command, screen));
    }

    private static void choose(String item) throws Exception
    {
        List list = (List) current();
        // Every matching entry is selected in turn, so with duplicate labels the last one wins. If
        // nothing matches, the selection is left as it was.
        for (int i = 0; i < list.size(); i++)
        {
            if (list.getString(i).equals(item))
            {
                list.setSelectedIndex(i, true);
            }
        }
        run("Select");
    }

    private static void fromMenu(String item) throws Exception
    {
        // showMenu(false) opens the menu with "Play game" first, as the pause test checks.
        show(() -> game().showMenu(false));
        choose(item);
    }

    private static void startLevel(int level, int overall) throws Exception
    {
        game().level = level;
        game().overallLevels[0] = (byte) overall;
        // The colour count follows the overall level within a complexity, seven overall levels
        // apart. For example, level 1 at overall 3 gives 3 - 0 + 1 = 4 colours, and level 3 at
        // overall 19 gives 19 - 14 + 1 = 6.
        game().colours = overall - 7 * (level - 1) + 1;
        show(() -> game().startGame());
    }

    /** Lays out the lowest rows of the field, one string a row: a digit is a brick, '.' empty. */
    private static void lay(String... lowRows) throws Exception
    {
        // grid is indexed [column][row], with row 0 at the top, so r[0].length is the number of
        // rows.
        final int[][] r = (int[][]) get(canvas(), "grid");
        final int rows = r[0].length;
        // Runs on the event thread so that no frame sees a half-written field.
        show(() -> {
            // bricksLeft is recounted from scratch as the number of positive cells.
            game().bricksLeft = 0;
            for (int x = 0; x < r.length; x++)
            {
                for (int y = 0; y < rows; y++)
                {
                    // Strings are aligned to the bottom row. Rows above them get a negative index
                    // and are emptied without reading any string, and each given string needs one
                    // character per grid column.
                    int low = y - (rows - lowRows.length);
                    r[x][y] = low < 0 || lowRows[low].charAt(x) == '.' ? -1 : lowRows[low].charAt(x) - '0';
                    game().bricksLeft += r[x][y] > 0 ? 1 : 0;
                }
            }
        });
    }

    /** The lowest rows of the live field, cut at the columns still in play. */
    private static String[] lowRows(int count) throws Exception
    {
        int[][] r = (int[][]) get(canvas(), "grid");
        // Only the first "columns" columns are read, because closed columns drop out of play.
        // After one column closes, the rows come back seven characters wide instead of eight.
        int columns = (Integer) get(canvas(), "columns");
        String[] rows = new String[count];
        for (int i = 0; i < count; i++)
        {
            StringBuilder row = new StringBuilder();
            for (int x = 0; x < columns; x++)
            {
                // Reads the bottom count rows: for count 3 in a nine-row field these are rows 6, 7
                // and 8.
                int value = r[x][r[0].length - count + i];
                row.append(value < 0 ? '.' : (char) ('0' + value));
            }
            rows[i] = row.toString();
        }
        return rows;
    }

    private static void moveTo(int x, int y) throws Exception
    {
        // Only RIGHT and DOWN are pressed; the wrapping at the edges reaches every cell, so the
        // target must lie inside the remaining field.
        while ((Integer) get(canvas(), "curx") != x)
        {
            press(action(Canvas.RIGHT));
        }
        while ((Integer) get(canvas(), "cury") != y)
        {
            press(action(Canvas.DOWN));
        }
    }

    private static void fireAt(int x, int y) throws Exception
    {
        moveTo(x, y);
        press(action(Canvas.FIRE));
        // The field is read only once the canvas's burstFrame is back at 0 after the fire.
        waitUntil(() -> (Integer) get(canvas(), "burstFrame") == 0);
    }

    private static void type(int... keys) throws Exception
    {
        for (int key : keys)
        {
            // KEY_NUM0 to KEY_NUM9 are consecutive key codes, so adding the digit gives that
            // digit's key.
            press(Canvas.KEY_NUM0 + key);
        }
    }

    private static void waitForScreen(final Class<?> screen) throws Exception
    {
        // Polls rather than settling once, because the end of a level switches screens only after
        // further frames.
        waitUntil(() -> screen.isInstance(current()));
    }

    /** Ends a level at the given overall level with the given bricks left, as the game does. */
    private static ResultCanvas result(int level, int overall, int left) throws Exception
    {
        // Sets just the state that showResult reads, so scoring can be checked without playing the
        // level.
        game().level = level;
        game().overallLevels[0] = (byte) overall;
        game().bricksLeft = left;
        show(() -> game().showResult());
        return (ResultCanvas) current();
    }

    private static void setScores(int... scores)
    {
        // Needs at least scoreCount values. The tests pass twelve and name the entries P0, P1 and
        // so on.
        for (int i = 0; i < game().scoreCount; i++)
        {
            game().scores[i] = scores[i];
            game().names[i] = "P" + i;
        }
    }

    // ---- the jobs --------------------------------------------------------------------------

    @Test
    public void startScreenLeadsToComplexityAndMenu() throws Exception
    {
        assertTrue(startScreen instanceof ResultCanvas);
        // The first screen is a ResultCanvas that is not showing the score screen. SOFT1 leads
        // from it to the complexity screen and SOFT2 leads to the menu.
        assertEquals(false, get(startScreen, "presentScorescreen"));
        show(() -> game().display.setCurrent(startScreen));
        press(softKey("SOFT1"));
        assertTrue(current() instanceof DifficultyCanvas);
        show(() -> game().display.setCurrent(startScreen));
        press(softKey("SOFT2"));
        assertTrue(current() instanceof MenuList);
        assertEquals("Play game", ((List) current()).getString(0));

        startLevel(1, 1); // the platform pauses the MIDlet during a level and resumes it
        game().bestScores[1] = 123;
        MIDletAccess midlet = MIDletBridge.getMIDletAccess(game());
        // A pause and resume must keep the running canvas and the best scores in memory.
        midlet.pauseApp();
        midlet.startApp();
        settle();
        assertTrue(current() instanceof GameCanvas);
        assertEquals(123, game().bestScores[1]);
    }

    @Test
    public void complexityScreenWrapsAndStartsTheSavedLevel() throws Exception
    {
        show(() -> game().showGame());
        // UP from complexity 1 wraps to 3, and DOWN from 3 wraps back to 1. The second DOWN lands
        // on 2.
        press(action(Canvas.UP));
        assertEquals(3, game().level);
        press(action(Canvas.DOWN));
        assertEquals(1, game().level);
        press(action(Canvas.DOWN));
        game().overallLevels[2] = 10;
        // Progress saved for complexity 2 is overall 10. Starting from there copies it into slot 0
        // and gives 10 - 7 + 1 = 4 colours.
        game().levelSelected = true;
        press(action(Canvas.FIRE));
        assertTrue(current() instanceof GameCanvas);
        assertEquals(10, game().overallLevels[0]);
        assertEquals(4, game().colours);
        assertFalse(game().levelSelected);
        int[][] r = (int[][]) get(canvas(), "grid");
        assertEquals(11, r.length);
        assertEquals(12, r[0].length);
        // An 11 by 12 field starts full: 11 * 12 = 132 bricks.
        assertEquals(132, game().bricksLeft);
    }

    @Test
    public void playingRemovesGroupsLetsBricksFallAndClosesColumns() throws Exception
    {
        startLevel(1, 3);
        int[][] r = (int[][]) get(canvas(), "grid");
        assertEquals(8, r.length);
        assertEquals(9, r[0].length);
        // Overall level 3 gives an 8 by 9 field, and 8 * 9 = 72 bricks.
        assertEquals(72, game().bricksLeft);
        for (int[] column : r)
        {
            for (int brick : column)
            {
                assertTrue(brick >= 1 && brick <= 4);
            }
        }
        lay("3.......",
            "41......",
            "11......",
            "21232323");
        // The 3 at (3, 8) has 2s on both sides and an empty cell above, so it has no equal
        // neighbour and nothing is removed.
        fireAt(3, 8); // a lone brick stays
        assertArrayEquals(new String[] {"3.......", "41......", "11......", "21232323"}, lowRows(4));
        // The laid rows hold 1 + 2 + 2 + 8 = 13 bricks.
        assertEquals(13, game().bricksLeft);
        // The group is the 1s at (1,6), (0,7), (1,7) and (1,8). The 3 and 4 in column 0 then fall
        // onto its 2, and column 1 empties.
        fireAt(1, 6); // the group of four 1s goes, column 1 empties and closes
        assertArrayEquals(new String[] {"3......", "4......", "2232323"}, lowRows(3));
        assertEquals(9, game().bricksLeft);
        assertTrue(current() instanceof GameCanvas);
    }

    @Test
    public void cursorWrapsAtTheEdgesOfTheRemainingField() throws Exception
    {
        startLevel(1, 1);
        // Left from column 0 wraps to column 7, and up from row 0 wraps to row 8.
        moveTo(0, 0);
        press(action(Canvas.LEFT));
        assertEquals(7, get(canvas(), "curx"));
        press(action(Canvas.UP));
        assertEquals(8, get(canvas(), "cury"));
        press(action(Canvas.DOWN));
        assertEquals(0, get(canvas(), "cury"));
        lay("........",
            "12121212",
            "12121211");
        // The group is the 1s at (6,8), (7,8) and (6,7). The 2 above column 7 falls to the bottom
        // row.
        fireAt(7, 8); // column 6 empties: seven columns remain, and the cursor stays on the last
        assertEquals(6, get(canvas(), "curx"));
        moveTo(0, 8);
        press(action(Canvas.LEFT));
        assertEquals(6, get(canvas(), "curx"));
    }

    @Test
    public void levelEndsWhenNoEqualBricksTouchAndScoresANewBest() throws Exception
    {
        startLevel(1, 1);
        // Removing the two 1s leaves a 2 next to a 3, so no equal bricks touch and the level ends
        // with 2 bricks left.
        lay("1123....");
        fireAt(0, 8);
        waitForScreen(ResultCanvas.class);
        assertEquals(360, get(current(), "score")); // (20 - 2) * 20
        assertEquals(true, get(current(), "newBest"));
        assertEquals(360, game().bestScores[1]);
        // Slot 0 holds the current overall level and slot 1 the progress of complexity 1. Overall
        // 2 gives 2 - 0 + 1 = 3 colours.
        assertEquals(2, game().overallLevels[0]);
        assertEquals(2, game().overallLevels[1]);
        assertEquals(3, game().colours);
        // After a new best, FIRE leads to the name-entry form.
        press(action(Canvas.FIRE));
        assertTrue(((Form) current()).get(0) instanceof TextField);
    }

    @Test
    public void resultWithoutANewBestReplaysTheLevel() throws Exception
    {
        game().bestScores[1] = 300;
        // Six bricks left at overall level 4 score 0.
        ResultCanvas tooMany = result(1, 4, 6);
        assertEquals(false, get(tooMany, "newBest"));
        assertEquals(0, get(tooMany, "score"));
        ResultCanvas notBetter = result(1, 1, 5); // 15 * 20 = 300 does not beat 300
        assertEquals(false, get(notBetter, "newBest"));
        // Without a new best the overall level stays at 1, and FIRE replays the same level.
        assertEquals(1, game().overallLevels[0]);
        press(action(Canvas.FIRE));
        assertTrue(current() instanceof GameCanvas);
        assertEquals(1, game().level);
    }

    @Test
    public void overallLevelMovesOnToTheNextComplexityAndStopsAt21() throws Exception
    {
        game().levelSelected = true; // begun from Select level: progress is not remembered
        // Passing overall 14 moves play on to complexity 3, with 15 - 14 + 1 = 2 colours.
        assertEquals(20 * 115, get(result(2, 14, 0), "score"));
        assertEquals(15, game().overallLevels[0]);
        assertEquals(3, game().level);
        assertEquals(2, game().colours);
        assertEquals(15, game().overallLevels[3]);
        game().levelSelected = false;
        // Overall 21 is passed but slot 0 stays at 21.
        assertEquals(20 * 120, get(result(3, 21, 0), "score"));
        assertEquals(21, game().overallLevels[0]);
        assertEquals(21, game().overallLevels[3]);
    }

    @Test
    public void overallLevelSevenCanBePassed() throws Exception
    {
        game().bestScores[1] = 1000;
        // The score of 2090 beats the best of 1000, and overall 7 moves on to 8 in complexity 2,
        // with 8 - 7 + 1 = 2 colours.
        assertEquals(2090, get(result(1, 7, 1), "score"));
        assertEquals(8, game().overallLevels[0]);
        assertEquals(2, game().level);
        assertEquals(2, game().colours);
    }

    @Test
    public void newBestIsRankedAboveTiesAndTheNextKeySavesAndPlays() throws Exception
    {
        // The 500 entered ties the two 500s at ranks 1 and 2.
        setScores(900, 500, 500, 400, 300, 200, 100, 90, 80, 70, 60, 50);
        show(() -> game().offerScore(500));
        ((TextField) ((Form) current()).get(0)).setString("Ann");
        run("Apply");
        assertTrue(current() instanceof HighScoreCanvas);
        // The new name goes in above both ties, everything below shifts down one place, and the
        // last entry, 50, drops off the table.
        assertEquals(Arrays.asList("P0", "Ann", "P1", "P2", "P3"), Arrays.asList(game().names).subList(0, 5));
        assertArrayEquals(new int[] {900, 500, 500, 500, 400, 300, 200, 100, 90, 80, 70, 60}, game().scores);
        press(action(Canvas.FIRE));
        assertTrue(current() instanceof GameCanvas);
        game().names[1] = "changed";
        // Reloading brings back "Ann", which shows that Apply saved the table.
        store().load();
        assertEquals("Ann", game().names[1]);
    }

    @Test
    public void cancelKeepsTheTableAndFromListOffersStoredNamesOnly() throws Exception
    {
        show(() -> game().offerScore(100));
        // The table still holds only the default names.
        assertNull(command("From list")); // only "Empty" names so far
        run("Cancel");
        assertTrue(current() instanceof HighScoreCanvas);
        assertEquals(0, game().scores[0]);
        press(action(Canvas.FIRE));

        // Bob appears twice, but the list offers him once.
        game().names[3] = "Bob";
        game().names[5] = "Bob";
        show(() -> game().offerScore(100));
        run("From list");
        assertEquals(1, ((List) current()).size());
        run("Apply");
        assertEquals("Bob", game().names[0]);
        assertEquals(100, game().scores[0]);
        // The new score fills rank 0, and the default name in the last slot is still "Empty".
        assertEquals("Empty", game().names[11]);
    }

    @Test
    public void newBestBelowTheWholeTableGoesOnToTheTableAndNextLevel() throws Exception
    {
        setScores(1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000, 1000);
        // 17 bricks left * 20 = 340, which beats the empty best of 0 but falls below every entry
        // of 1000.
        assertEquals(true, get(result(1, 1, 3), "newBest"));
        press(action(Canvas.FIRE));
        assertTrue(current() instanceof HighScoreCanvas);
        // The table keeps its last 1000, and the second FIRE goes on to the next level.
        assertEquals(1000, game().scores[11]);
        press(action(Canvas.FIRE));
        assertTrue(current() instanceof GameCanvas);
        game().bestScores[1] = 0;
        store().load();
        // The best score was saved even though it missed the table.
        assertEquals(340, game().bestScores[1]);
    }

    @Test
    public void highScoreTableFromTheMenuReturnsToTheMenu() throws Exception
    {
        fromMenu("High score");
        assertTrue(current() instanceof HighScoreCanvas);
        press(action(Canvas.FIRE));
        assertTrue(current() instanceof MenuList);
    }

    @Test
    public void pauseOffersContinueThatResumesTheSameField() throws Exception
    {
        startLevel(1, 1);
        int[][] field = (int[][]) get(canvas(), "grid");
        int[] firstColumn = field[0].clone();
        // SOFT2 during a level opens the menu with "Continue" first.
        press(softKey("SOFT2"));
        assertEquals("Continue", ((List) current()).getString(0));
        choose("Continue");
        assertTrue(current() instanceof GameCanvas);
        // Continue resumes the very same grid array, with its contents unchanged.
        assertSame(field, get(canvas(), "grid"));
        assertArrayEquals(firstColumn, field[0]);
        show(() -> game().showMenu(false));
        assertEquals("Play game", ((List) current()).getString(0));
    }

    @Test
    public void playGameFromTheMenuOpensComplexityAndDropsContinue() throws Exception
    {
        startLevel(1, 1);
        press(softKey("SOFT2"));
        choose("Play game");
        assertTrue(current() instanceof DifficultyCanvas);
        // Once play restarts from the menu, the stored menu no longer offers "Continue".
        assertEquals("Play game", ((List) get(game(), "menu")).getString(0));
    }

    @Test
    public void selectLevelStartsTheChosenLevelWithoutRecordingProgress() throws Exception
    {
        fromMenu("Select level");
        Form form = (Form) current();
        ((Gauge) form.get(0)).setValue(4);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(2, true);
        run("Apply");
        assertTrue(current() instanceof GameCanvas);
        assertEquals(3, game().level);
        assertEquals(6, game().colours);
        assertEquals(19, game().overallLevels[0]);
        assertTrue(game().levelSelected);
        int[][] r = (int[][]) get(canvas(), "grid");
        assertEquals(16, r.length);
        assertEquals(18, r[0].length);
    }

    @Test
    public void newGameAsksThenResetsProgressAndKeepsScores() throws Exception
    {
        game().level = 3;
        game().overallLevels[3] = 19;
        game().bestScores[3] = 800;
        game().scores[0] = 800;
        fromMenu("New game");
        // "No" leaves progress untouched.
        run("No");
        assertTrue(current() instanceof MenuList);
        assertEquals(3, game().level);
        choose("New game");
        run("Yes");
        assertTrue(current() instanceof DifficultyCanvas);
        assertEquals(1, game().level);
        // "Yes" restores the default progress for each complexity and clears the best scores, but
        // the high-score table keeps its entries.
        assertArrayEquals(new byte[] {1, 1, 8, 15}, game().overallLevels);
        assertEquals(0, game().bestScores[3]);
        assertEquals(800, game().scores[0]);
    }

    @Test
    public void settingsStoreTheSoundChoice() throws Exception
    {
        fromMenu("Settings");
        List settings = (List) current();
        // The sound entry starts selected because emptyStore turns sound on.
        assertTrue(settings.isSelected(0));
        settings.setSelectedIndex(0, false);
        run("Apply");
        assertTrue(current() instanceof MenuList);
        assertFalse(game().soundOn);
        game().soundOn = true;
        store().load();
        // Reloading keeps sound off, so Apply saved the choice.
        assertFalse(game().soundOn);
    }

    @Test
    public void helpShowsTheTextAndBackReturns() throws Exception
    {
        fromMenu("Help");
        assertTrue(((StringItem) ((Form) current()).get(0)).getText().startsWith("CONTROLS:"));
        run("Back");
        assertTrue(current() instanceof MenuList);
    }

    @Test
    public void exitSavesTheStateAndEndsTheMidlet() throws Exception
    {
        final Icebricks ended = game();
        ended.bestScores[2] = 450;
        show(() -> ended.showMenu(false));
        List menu = (List) current();
        menu.setSelectedIndex(menu.size() - 1, true);
        assertEquals("Exit", menu.getString(menu.size() - 1));
        final Command select = command("Select");
        // Only onEvents is used here, with no settle afterwards.
        onEvents(() -> access(ended).commandAction(select, menu));
        assertNotSame(ended, MIDletBridge.getCurrentMIDlet());
        ended.bestScores[2] = 0;
        store().load();
        // The best score set just before Exit was saved to the store.
        assertEquals(450, ended.bestScores[2]);
        // Starts a fresh MIDlet so that the tests after this one have a live instance.
        launch();
        assertNotSame(ended, game());
    }

    @Test
    public void storedStateRoundTripsAndAnEmptyStoreGivesDefaults() throws Exception
    {
        Icebricks g = game();
        g.level = 2;
        g.overallLevels[2] = 12;
        g.soundOn = false;
        g.bestScores[3] = 77;
        g.names[11] = "Zed";
        g.scores[11] = 5;
        // Everything is changed after the save, so the load below must restore every field.
        g.saveState();
        g.level = 1;
        g.overallLevels[2] = 8;
        g.soundOn = true;
        g.bestScores[3] = 0;
        g.names[11] = "x";
        g.scores[11] = 0;
        store().load();
        assertEquals(2, g.level);
        assertEquals(12, g.overallLevels[2]);
        assertFalse(g.soundOn);
        assertEquals(77, g.bestScores[3]);
        assertEquals("Zed", g.names[11]);
        assertEquals(5, g.scores[11]);

        // An empty store loads the defaults.
        RecordStore.deleteRecordStore("IceBricksRecord");
        store().load();
        assertEquals(1, g.level);
        assertArrayEquals(new byte[] {1, 1, 8, 15}, g.overallLevels);
        assertEquals(0, g.bestScores[3]);
        assertEquals("Empty", g.names[11]);
        assertEquals(0, g.scores[11]);
    }

    @Test
    public void keySequencesShowTheCreditsAndEndTheLevel() throws Exception
    {
        startLevel(1, 1);
        // This digit sequence shows the credits, and 2 hides them again.
        type(1, 9, 8, 1, 0, 1, 0, 9);
        assertTrue(canvas().creditsShown);
        type(2);
        assertFalse(canvas().creditsShown);
        // This sequence leaves one brick, ending the level with (20 - 1) * 20 = 380.
        type(7, 1, 9, 3, 5, 5, 5);
        assertEquals(1, game().bricksLeft);
        waitForScreen(ResultCanvas.class);
        assertEquals(380, get(current(), "score"));
    }

    @Test
    public void creditsTypeAgainWhenTheSequenceIsEnteredAgain() throws Exception
    {
        startLevel(1, 1);
        type(1, 9, 8, 1, 0, 1, 0, 9);
        // creditsChar grows while the credits are shown. Entering the sequence again starts it
        // over, below 30.
        waitUntil(() -> (Integer) get(canvas(), "creditsChar") > 60);
        type(2);
        type(1, 9, 8, 1, 0, 1, 0, 9);
        waitUntil(() -> (Integer) get(canvas(), "creditsChar") < 30);
    }

    @Test
    public void softKeysAndFontComeFromTheJadWithFallbacks() throws Exception
    {
        assertEquals("SOFT1", game().getLeftSoftkey());
        assertEquals("SOFT2", game().getRightSoftkey());
        set(game(), "leftSoftkey", null);
        set(game(), "rightSoftkey", null);
        set(game(), "fontParam", null);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures what the getters print when the JAD values are missing.
        System.setOut(new PrintStream(printed, true));
        try
        {
            // Without JAD values the getters fall back to "*", "#" and "SMALL".
            assertEquals("*", game().getLeftSoftkey());
            assertEquals("#", game().getRightSoftkey());
            assertEquals("SMALL", game().getFontParam());
        } finally
        {
            // Restores the output stream and the softkey names, so later tests still find SOFT1
            // and SOFT2.
            System.setOut(out);
            set(game(), "leftSoftkey", "SOFT1");
            set(game(), "rightSoftkey", "SOFT2");
        }
        assertTrue(printed.toString().contains("NO L_Softkey PARAM IN JAD FILE"));
        assertTrue(printed.toString().contains("NO R_Softkey PARAM IN JAD FILE"));
        assertTrue(printed.toString().contains("NO Font PARAM IN JAD FILE"));
    }
}
