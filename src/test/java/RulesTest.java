import static org.junit.Assert.*;

import com.jalderia.bsmenu2lite.nokiaseries60.BSCanvas;
import com.jalderia.bsmenu2lite.nokiaseries60.BSMenu;
import com.jalderia.bsmenu2lite.nokiaseries60.Phone;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Gauge;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The end-of-shot rules, the computer's aim and the collisions, each from a table set through the
 * game's own restoreState and played by the game's own loop.
 */
public class RulesTest
{
    static BSMenu m;
    static BallPoolCanvas game;
    /**
     * These are the colour codes of the rows' first column and of the groups. OPEN shares the
     * value 3 with CUE and stands for a group not yet chosen.
     */
    static final int RED = 1, YELLOW = 2, BLACK = 0, CUE = 3, OPEN = 3;

    @BeforeClass
    public static void start()
    {
        m = Phone.startToMenu();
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

    /** Sets the table and shows it as Continue does. */
    static void set(Table t) throws Exception
    {
        byte data[] = t.write();
        // The table is replaced while holding the game's monitor, so it cannot interleave with any
        // game code that synchronizes on it.
        synchronized(game)
        {
            game.restoreState(data, new Gauge("", false, 100, 0));
        }
        // Only the first set of a run brings the game up; later ones find it already showing.
        if(Phone.current(m) != game)
        {
            Phone.run(m, () -> m.canvas.listener.commandAction(BSCanvas.resumeCommand, game));
            Phone.until("the table", () -> Phone.current(m) == game);
        }
    }

    /** Plays the shot set on the table and returns the table once the balls have stopped. */
    static Table play(Table t) throws Exception
    {
        set(t);
        Phone.until("the balls to stop", () -> Table.of(game).head[Table.STATE] != 3);
        return Table.of(game);
    }

    static String say(int text, int player)
    {
        // "#0" in a text stands for a player number counted from 1.
        return game.texts[text].replace("#0", "" + player);
    }

    static String foul(int text, int player)
    {
        // A foul message is texts[6], a space, then the reason.
        return game.texts[6] + " " + say(text, player);
    }

    /** A quiet table between tests, so that no shot of one test ends in another. */
    @After
    public void calm() throws Exception
    {
        // Still balls and state 1 leave no shot moving and no computer shot set for the next test.
        Table t = Table.of(RED, YELLOW, new double[][] { { CUE, 30, 40, 0, 0 }, { RED, 60, 30, 0, 0 } });
        t.head[Table.STATE] = 1;
        set(t);
    }

    @Test
    public void aFoulGivesTheNextPlayerTwoShotsUnlessOnTheBlack() throws Exception
    {
        // The cue ball rolls straight into the black at 60,40, a foul by player 0. Player 1 gets
        // two shots on yellow, but only one when on the black.
        Table t = play(Table.of(RED, YELLOW, new double[][] { { CUE, 30, 40, 0.5, 0 }, { RED, 60, 30, 0, 0 }, { YELLOW, 60, 50, 0, 0 }, { BLACK, 60, 40, 0, 0 } }));
        assertEquals(foul(17, 1), t.message);
        assertEquals(1, t.head[Table.PLAYER]);
        assertEquals(2, t.players[1][2]);
        t = play(Table.of(RED, BLACK, new double[][] { { CUE, 30, 40, 0.5, 0 }, { RED, 60, 30, 0, 0 }, { BLACK, 60, 40, 0, 0 } }));
        assertEquals(1, t.head[Table.PLAYER]);
        assertEquals(1, t.players[1][2]);
    }

    @Test
    public void hittingTheOtherGroupFirstIsAFoul() throws Exception
    {
        // The yellow at 36,40 lies on the cue ball's path, so it is hit first. SHOT_TYPE holds the
        // colour hit first.
        Table t = play(Table.of(RED, YELLOW, new double[][] { { CUE, 30, 40, 1, 0 }, { RED, 60, 30, 0, 0 }, { YELLOW, 36, 40, 0, 0 }, { BLACK, 60, 40, 0, 0 } }));
        assertEquals(YELLOW, t.head[Table.SHOT_TYPE]);
        assertEquals(foul(7, 1), t.message);
        assertEquals(1, t.head[Table.PLAYER]);
    }

    @Test
    public void pottingAWrongBallIsAFoulAndTheBallLeavesTheTable() throws Exception
    {
        // The red is hit first, which is legal, while a yellow rolls into the bottom right pocket.
        // Its entry, index 2 as in the array, becomes null.
        Table t = play(Table.of(RED, YELLOW, new double[][] { { CUE, 30, 40, 1, 0 }, { RED, 36, 40, 0, 0 }, { YELLOW, 74, 56, 0.7, 0.7 }, { YELLOW, 60, 50, 0, 0 }, { BLACK, 60, 40, 0, 0 } }));
        assertNull(t.balls[2]);
        assertEquals(RED, t.head[Table.SHOT_TYPE]);
        assertEquals(foul(8, 1), t.message);
        assertEquals(1, t.head[Table.PLAYER]);
        assertEquals(2, t.players[1][2]);
    }

    @Test
    public void pottingTheCueBallGivesBallInHandBehindTheHeadString() throws Exception
    {
        Table t = play(Table.of(RED, YELLOW, new double[][] { { CUE, 74, 56, 0.7, 0.7 }, { RED, 36, 40, 0, 0 }, { YELLOW, 60, 50, 0, 0 }, { BLACK, 60, 40, 0, 0 } }));
        assertEquals(foul(9, 1), t.message);
        assertEquals(4, t.head[Table.STATE]);
        assertEquals(1, t.head[Table.PLAYER]);
        assertEquals(2, t.players[1][2]);
        // The head string lies a fifth of 72 past 4: 4 + 14.4 = 18.4 table units, checked within 2
        // fixed units.
        int headString = Table.fixed(4 + 72 / 5.0);
        assertEquals(headString, t.balls[0][2], 2);
        // Up and right held together: the ball stops at the top cushion and never passes the string.
        int up = game.getKeyCode(Canvas.UP), right = game.getKeyCode(Canvas.RIGHT);
        press(up);
        press(right);
        // The assert runs on every poll, so the ball may never cross the string on its way. The
        // top cushion is at 22, and the ball's centre rests half a diameter below it.
        Phone.until("the cue ball at the top cushion", () -> {
            Table n = Table.of(game);
            assertTrue(n.balls[0][2] <= headString + 2);
            return n.balls[0][3] == Table.fixed(22) + Table.DIAMETER / 2;
        });
        release(up);
        release(right);
        press(game.getKeyCode(Canvas.FIRE));
        Phone.until("the cue ball placed", () -> Table.of(game).head[Table.STATE] == 1);
        release(game.getKeyCode(Canvas.FIRE));
    }

    @Test
    public void pottingTheBlackTooEarlyLosesTheGame() throws Exception
    {
        // Reds remain on the table when the black drops, so player 0 loses.
        Table t = play(Table.of(RED, YELLOW, new double[][] { { CUE, 30, 40, 1, 0 }, { RED, 36, 40, 0, 0 }, { RED, 60, 30, 0, 0 }, { YELLOW, 60, 50, 0, 0 }, { BLACK, 74, 56, 0.7, 0.7 } }));
        assertEquals(foul(16, 1), t.message);
        Phone.until("the other player's win", () -> say(15, 2).equals(Table.of(game).message));
        Phone.untilMenu(m);
    }

    @Test
    public void pottingTheBlackWithTheCueBallLosesTheGame() throws Exception
    {
        // The cue ball and the black drop in the same shot, into the bottom right and bottom left
        // pockets.
        Table t = play(Table.of(RED, YELLOW, new double[][] { { CUE, 74, 56, 0.7, 0.7 }, { RED, 36, 40, 0, 0 }, { YELLOW, 60, 50, 0, 0 }, { BLACK, 6, 56, -0.7, 0.7 } }));
        assertEquals(foul(19, 1), t.message);
        Phone.until("the other player's win", () -> say(15, 2).equals(Table.of(game).message));
        Phone.untilMenu(m);
    }

    @Test
    public void theOpenTableGivesTheGroupPottedOrTheChoiceOfBoth() throws Exception
    {
        // On an open table, potting a red alone gives player 0 red, player 1 yellow, and one more
        // shot. With both colours potted, state 5 asks: RIGHT picks yellow, FIRE confirms, and red
        // goes to the other player.
        Table t = play(Table.of(OPEN, OPEN, new double[][] { { CUE, 30, 40, 1, 0 }, { RED, 36, 40, 0, 0 }, { RED, 74, 56, 0.7, 0.7 }, { YELLOW, 20, 30, 0, 0 }, { BLACK, 60, 40, 0, 0 } }));
        assertNull(t.message);
        assertEquals(0, t.head[Table.PLAYER]);
        assertEquals(1, t.players[0][2]);
        assertEquals(RED, t.players[0][1]);
        assertEquals(YELLOW, t.players[1][1]);
        t = play(Table.of(OPEN, OPEN, new double[][] { { CUE, 30, 40, 1, 0 }, { RED, 36, 40, 0, 0 }, { RED, 74, 56, 0.7, 0.7 }, { YELLOW, 6, 56, -0.7, 0.7 }, { YELLOW, 20, 30, 0, 0 }, { BLACK, 60, 40, 0, 0 } }));
        assertEquals(game.texts[10], t.message);
        assertEquals(5, t.head[Table.STATE]);
        press(game.getKeyCode(Canvas.RIGHT));
        Phone.until("yellow chosen", () -> Table.of(game).players[0][1] == YELLOW);
        release(game.getKeyCode(Canvas.RIGHT));
        press(game.getKeyCode(Canvas.FIRE));
        Phone.until("the choice made", () -> Table.of(game).head[Table.STATE] == 1);
        release(game.getKeyCode(Canvas.FIRE));
        assertEquals(RED, Table.of(game).players[1][1]);
    }

    /** The colour of the first ball on the computer's line of aim. */
    static int target(Table t)
    {
        // aiShot[0] is the angle in fixed units. A ball counts when its centre lies ahead and less
        // than 3 from the line, 3 being the distance between centres at contact as the collision
        // test takes it.
        double a = t.aiShot[0] / (double)Table.F, dx = Math.cos(a), dy = Math.sin(a), best = 1e9;
        int colour = -1;
        for(int i = 1; i < t.balls.length; i++)
        {
            double x = (t.balls[i][2] - t.balls[0][2]) / (double)Table.F, y = (t.balls[i][3] - t.balls[0][3]) / (double)Table.F;
            double along = x * dx + y * dy, across = Math.abs(x * dy - y * dx);
            if(along > 0 && across < 3 && along < best)
            {
                best = along;
                colour = t.balls[i][1];
            }
        }
        return colour;
    }

    @Test
    public void theComputerAimsAtABallOfItsOwnGroup() throws Exception
    {
        // Player 1 is the computer. Player 0's shot into the black is a foul, so the turn passes
        // to the computer.
        Table t = Table.of(RED, YELLOW, new double[][] { { CUE, 30, 40, 0.5, 0 }, { RED, 50, 50, 0, 0 }, { YELLOW, 50, 30, 0, 0 }, { BLACK, 60, 40, 0, 0 } });
        t.players[1][0] = 1;
        t = play(t);
        assertEquals(1, t.head[Table.PLAYER]);
        assertEquals(YELLOW, target(t));
        // The black lies straight ahead on an open table, yet the red must be chosen.
        t = Table.of(OPEN, OPEN, new double[][] { { CUE, 30, 40, 0.5, 0 }, { BLACK, 50, 40, 0, 0 }, { RED, 50, 30, 0, 0 } });
        t.players[1][0] = 1;
        t = play(t);
        assertEquals(RED, target(t));
        // A player's turn restored after the computer's, as calm sets it, keeps no computer shot.
        calm();
        assertNull(Table.of(game).aiShot);
    }

    @Test
    public void ballsExchangeTheSpeedAlongTheirLineOfCentres() throws Exception
    {
        // The cue ball meets the red half a ball off centre: the line of centres is 30 degrees off
        // its path, so the red leaves along that line and the cue ball at right angles to it.
        Table t = play(Table.of(RED, YELLOW, new double[][] { { CUE, 30, 38.5, 1, 0 }, { RED, 40, 40, 0, 0 }, { YELLOW, 20, 30, 0, 0 }, { BLACK, 20, 50, 0, 0 } }));
        double rx = t.balls[1][2] / (double)Table.F - 40, ry = t.balls[1][3] / (double)Table.F - 40;
        // The offset of 1.5 is half of 3, so the line of centres is asin(1.5 / 3) = 30 degrees off
        // the path. At contact the cue ball's centre is at 40 - 3 cos 30 ≈ 37.40.
        double cx = t.balls[0][2] / (double)Table.F - (40 - 3 * Math.cos(Math.PI / 6)), cy = t.balls[0][3] / (double)Table.F - 38.5;
        assertEquals(30, Math.toDegrees(Math.atan2(ry, rx)), 2);
        assertEquals(-60, Math.toDegrees(Math.atan2(cy, cx)), 2);
        // A legal shot that pots nothing passes the turn with one shot.
        assertNull(t.message);
        assertEquals(1, t.head[Table.PLAYER]);
        assertEquals(1, t.players[1][2]);
    }

    @Test
    public void aBallLeavesACushionAtTheMirroredAngle() throws Exception
    {
        // In at 45 degrees up to the right, hitting the top cushion where its centre is at 23.5.
        Table t = play(Table.of(RED, YELLOW, new double[][] { { CUE, 20, 30, 0.7, -0.7 }, { RED, 60, 50, 0, 0 } }));
        // From 20,30 going 45 degrees up, the centre reaches 23.5, which is 22 plus half a
        // diameter, after 6.5 units each way, at x 26.5.
        double x = t.balls[0][2] / (double)Table.F - 26.5, y = t.balls[0][3] / (double)Table.F - 23.5;
        // The ball must be clearly back below the cushion before the angle is measured.
        assertTrue(y > 1);
        assertEquals(45, Math.toDegrees(Math.atan2(y, x)), 2);
    }
}
