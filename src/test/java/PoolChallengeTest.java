/*
 * Drives the pool MIDlet end to end through its menus, forms and game canvas, with one BSMenu
 * started once for the whole class and the game canvas it holds. Keys go to the canvas through
 * Phone.run, and each wait polls either the current screen or the table that Table.of reads from
 * the game. newGame, shoot, options and exitGame are chained into each test's script. Every test
 * returns to the main menu before it ends, so the next one can begin from there.
 */
import static org.junit.Assert.*;

import com.jalderia.bsmenu2lite.nokiaseries60.BSMenu;
import com.jalderia.bsmenu2lite.nokiaseries60.Phone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One test a job, through the MIDlet's own screens; each starts and ends at the main menu.
 */
public class PoolChallengeTest
{
    /**
     * Shared by every test; StartTest also reassigns both fields to its own MIDlet so that it can
     * reuse the helpers below.
     */
    static BSMenu m;
    static BallPoolCanvas game;

    @BeforeClass
    public static void start()
    {
        m = Phone.startToMenu();
        // The game is the BSCanvas subclass that the menu holds as m.canvas.
        game = (BallPoolCanvas)m.canvas;
    }

    /** A key pressed or released on the table, as the phone's keypad sends it. */
    static void press(int keyCode)
    {
        Phone.run(m, () -> game.keyPressed(keyCode));
    }

    static void release(int keyCode)
    {
        Phone.run(m, () -> game.keyReleased(keyCode));
    }

    static void untilForm(String title)
    {
        // Both the type and the title must match, so an earlier form with another title does not
        // end the wait.
        Phone.until(title, () -> Phone.current(m) instanceof Form && title.equals(Phone.current(m).getTitle()));
    }

    static String text(int item)
    {
        // Item 0 of the current form must be a StringItem, or the cast fails the test.
        return ((StringItem)((Form)Phone.current(m)).get(item)).getText();
    }

    static boolean idle()
    {
        Table t = Table.of(game);
        // The player can act only when the game is current, the table is readable, no message is
        // showing, isIdle is true and the state is 1 or 4. RulesTest reaches state 4 after a
        // potted cue ball, while shoot waits on 2 for the power bar and 3 for rolling balls.
        return Phone.current(m) == game && t != null && t.message == null && game.isIdle() && (t.head[Table.STATE] == 1 || t.head[Table.STATE] == 4);
    }

    /** Whether the game loop's thread runs. */
    static boolean looping()
    {
        // getAllStackTraces covers every live thread, so a frame in BallPoolCanvas.run on any
        // thread means the game loop is running.
        for(StackTraceElement stack[] : Thread.getAllStackTraces().values())
        {
            for(StackTraceElement e : stack)
            {
                if(e.getClassName().equals("BallPoolCanvas") && e.getMethodName().equals("run"))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * New game from the main menu: the player count, the side, then the coin toss, with 5 held
     * from its start so that the coin stops on its first face, heads. Returns who won the toss.
     */
    static int newGame(String count, String side)
    {
        Phone.select(m, m.strings[15]);
        Phone.until("the player count list", () -> game.texts[0].equals(Phone.current(m).getTitle()));
        assertArrayEquals(new String[] { game.texts[1], game.texts[2] }, Phone.items(Phone.current(m)));
        Phone.select(m, count);
        Phone.until("the side list", () -> game.texts[3].equals(Phone.current(m).getTitle()));
        assertArrayEquals(new String[] { game.texts[4], game.texts[5] }, Phone.items(Phone.current(m)));
        Phone.select(m, side);
        Phone.until("the coin toss", () -> Phone.current(m) == game && !game.isIdle());
        // 53 is Canvas.KEY_NUM5; it is pressed while the coin spins and released only after the
        // table shows.
        press(53);
        Phone.until("the table", () -> Phone.current(m) == game && game.isIdle() && Table.of(game) != null);
        release(53);
        // Choosing texts[4] makes player 0 the toss winner and texts[5] makes player 1 the winner,
        // and the table's PLAYER must agree.
        int winner = side.equals(game.texts[4]) ? 0 : 1;
        assertEquals(winner, Table.of(game).head[Table.PLAYER]);
        return winner;
    }

    /** Aims, sets the power and shoots; returns the table once the balls have stopped. */
    static Table shoot()
    {
        // The angle from before the turn; 52, Canvas.KEY_NUM4, is held until the cue angle differs
        // from it.
        int angle = Table.of(game).head[Table.ANGLE];
        press(52);
        Phone.until("the cue turning", () -> Table.of(game).head[Table.ANGLE] != angle);
        release(52);
        // The first FIRE press brings up the power bar (state 2) and the second starts the balls
        // (state 3). Each press is released before the next, so the second press arrives as a
        // fresh keyPressed.
        int fire = game.getKeyCode(Canvas.FIRE);
        press(fire);
        Phone.until("the power bar", () -> Table.of(game).head[Table.STATE] == 2);
        release(fire);
        // Waiting for power above 5 gives the shot some strength before it is fired.
        Phone.until("the power rising", () -> Table.of(game).head[Table.POWER] > 5);
        press(fire);
        Phone.until("the balls rolling", () -> Table.of(game).head[Table.STATE] == 3);
        release(fire);
        // Any state other than 3 counts as stopped, whether the next turn belongs to a player or
        // to the computer.
        Phone.until("the balls to stop", () -> Table.of(game).head[Table.STATE] != 3);
        return Table.of(game);
    }

    static void options()
    {
        // BSCanvas.keyPressed opens the options only for softKeyPosition while isIdle holds, and
        // softKeyPosition defaults to softKeyRight, -7; a press sent too early would be ignored.
        Phone.until("the game idle", () -> idle());
        press(-7);
        release(-7);
        Phone.until("the options", () -> m.optionsList != null && Phone.current(m) == m.optionsList);
    }

    static void exitGame()
    {
        options();
        // Afterwards the main list must start with strings[1], which matches the exit-game worker
        // in BSCanvas: it saves under "Save" and inserts strings[1] at index 0 when that entry is
        // absent.
        Phone.select(m, m.strings[20]);
        Phone.untilMenu(m);
    }

    @Test
    public void aboutShowsItsTextUntilOk()
    {
        // Captured first, to show that opening and closing About leaves the main menu unchanged.
        String menu[] = Phone.items(m.mainList);
        Phone.select(m, m.strings[2]);
        untilForm(m.strings[2]);
        assertEquals(m.helpText, text(0));
        Phone.press(m, m.backCommand);
        Phone.untilMenu(m);
        assertArrayEquals(menu, Phone.items(m.mainList));
    }

    @Test
    public void instructionsPageThroughToDone()
    {
        Phone.select(m, m.strings[6]);
        for(int i = 0; i < m.questionTexts.length; i++)
        {
            // A final copy is needed for the lambda. The wait tests questionIndex because the same
            // form stays current while its pages change.
            final int page = i;
            Phone.until("page " + i, () -> m.questionForm != null && Phone.current(m) == m.questionForm && m.questionIndex == page);
            assertEquals(m.strings[6], m.questionForm.getTitle());
            assertEquals(m.questionTexts[i], text(0));
            if(i < m.questionTexts.length - 1)
            {
                // Next is pressed on every page but the last, and Done on the last page.
                Phone.press(m, m.nextCommand);
            }
        }
        Phone.press(m, m.doneCommand);
        Phone.untilMenu(m);
    }

    @Test
    public void onePlayerPlaysTheComputer() throws Exception
    {
        newGame(game.texts[1], game.texts[4]);
        Table t = Table.of(game);
        // players[i][0] is 0 for the player and 1 for the computer; RulesTest sets players[1][0] =
        // 1 to make player 1 the computer.
        assertEquals(0, t.players[0][0]);
        assertEquals(1, t.players[1][0]);
        // Player 0 shoots until the turn passes, with a cap of 10 shots so that a run of pots
        // cannot loop forever. The computer must then roll the balls without any key.
        for(int shots = 0; Table.of(game).head[Table.PLAYER] == 0 && shots < 10; shots++)
        {
            Phone.until("the player's turn", () -> idle());
            shoot();
        }
        Phone.until("the computer's shot", () -> Table.of(game).head[Table.STATE] == 3);
        exitGame();
    }

    @Test
    public void aShotMovesTheBallsAndTheTurnFollowsTheRules()
    {
        // The toss winner, who takes the first shot.
        int player = newGame(game.texts[2], game.texts[5]);
        Phone.until("the player's turn", () -> idle());
        Table before = Table.of(game);
        Table after = shoot();
        int potted = 0;
        boolean moved = false;
        // A potted ball's entry becomes null, and indices 2 and 3 hold its position. A ball counts
        // as moved if it was potted or either coordinate differs from before.
        for(int i = 0; i < after.balls.length; i++)
        {
            potted += after.balls[i] == null ? 1 : 0;
            moved |= after.balls[i] == null || after.balls[i][2] != before.balls[i][2] || after.balls[i][3] != before.balls[i][3];
        }
        assertTrue(moved);
        // A foul message starts with texts[6], the same prefix RulesTest's foul() builds. After a
        // foul the other player gets two shots in players[p][2]; after a shot that pots nothing
        // they get one.
        boolean foul = after.message != null && after.message.startsWith(game.texts[6]);
        if(foul || potted == 0)
        {
            assertEquals(1 - player, after.head[Table.PLAYER]);
            assertEquals(foul ? 2 : 1, after.players[1 - player][2]);
        }
        else
        {
            assertEquals(player, after.head[Table.PLAYER]);
        }
        exitGame();
    }

    @Test
    public void optionsPauseResumeAndGoBack()
    {
        newGame(game.texts[2], game.texts[4]);
        options();
        assertArrayEquals(new String[] { m.strings[12], m.strings[26], m.strings[6], m.strings[20] }, Phone.items(m.optionsList));
        // Back from the options resumes the loop, and opening the options again stops it.
        Phone.press(m, m.optionsBackCommand);
        Phone.until("the game again", () -> Phone.current(m) == game && looping());
        options();
        Phone.until("the game loop to stop", () -> !looping());
        Phone.select(m, m.strings[12]);
        // Pause returns to the game with paused set and no loop running; -7 from the paused game
        // brings the options back.
        Phone.until("the paused game", () -> Phone.current(m) == game && game.paused);
        assertFalse(looping());
        press(-7);
        Phone.until("the options", () -> m.optionsList != null && Phone.current(m) == m.optionsList);
        // Instructions from the options list go back there when done.
        Phone.select(m, m.strings[6]);
        Phone.until("the instructions", () -> Phone.current(m) == m.questionForm);
        Phone.press(m, m.doneCommand);
        Phone.until("the options", () -> m.optionsList != null && Phone.current(m) == m.optionsList);
        // strings[22] returns to the game unpaused, with its loop running again.
        Phone.select(m, m.strings[22]);
        Phone.until("the game going on", () -> Phone.current(m) == game && !game.paused && looping());
        exitGame();
    }

    @Test
    public void exitGameSavesItAndContinueRestoresIt() throws Exception
    {
        newGame(game.texts[2], game.texts[4]);
        Phone.until("the player's turn", () -> idle());
        Table before = Table.of(game);
        exitGame();
        assertEquals(m.strings[1], Phone.items(m.mainList)[0]);
        RecordStore save = RecordStore.openRecordStore("Save", false);
        // Record 1 of "Save" is parsed in the same format Continue restores, so the saved balls
        // can be compared with the live table.
        Table saved = Table.read(save.getRecord(1));
        save.closeRecordStore();
        assertArrayEquals(before.balls, saved.balls);
        Phone.select(m, m.strings[1]);
        Phone.until("the table again", () -> Phone.current(m) == game);
        Table after = Table.of(game);
        assertArrayEquals(before.balls, after.balls);
        assertArrayEquals(before.players, after.players);
        assertEquals(before.head[Table.PLAYER], after.head[Table.PLAYER]);
        exitGame();
    }

    @Test
    public void gameOverReturnsToTheMenuWithoutTheSavedGame() throws Exception
    {
        newGame(game.texts[2], game.texts[4]);
        // exitGame first makes sure "Save" holds record 1, because setRecord fails on a record ID
        // that does not exist.
        exitGame();
        // The saved game becomes player 1 on the black, which the cue ball sends into the
        // bottom right pocket.
        Table t = Table.of(0, 2, new double[][] { { 3, 64, 46, 0.7, 0.7 }, { 0, 70, 52, 0, 0 }, { 2, 20, 30, 0, 0 } });
        // write gives the bytes in the save format, which replace record 1 before Continue reads
        // them.
        byte data[] = t.write();
        RecordStore save = RecordStore.openRecordStore("Save", false);
        save.setRecord(1, data, 0, data.length);
        save.closeRecordStore();
        Phone.select(m, m.strings[1]);
        // The win message is texts[15] with #0 replaced by 1; the game then returns to the menu by
        // itself.
        Phone.until("the win", () -> Phone.current(m) == game && game.texts[15].replace("#0", "1").equals(Table.of(game).message));
        Phone.untilMenu(m);
        // After the win the Continue entry is gone, and listRecordStores returning null means the
        // MIDlet has no record stores left, including the save.
        assertFalse(java.util.Arrays.asList(Phone.items(m.mainList)).contains(m.strings[1]));
        assertNull(RecordStore.listRecordStores());
    }
}
