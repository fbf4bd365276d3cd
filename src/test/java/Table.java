/*
 * Mirrors, field for field, the byte layout that BallPoolCanvas.saveState writes and restoreState
 * reads. read parses a snapshot into the head values, an optional AI shot, the balls, cues,
 * players and an optional message, and write emits the same fields in the same order, so a parsed
 * table written back gives bytes in that layout. of(game) takes a live snapshot while holding the
 * game's monitor, and of(group1, group2, balls) builds a still two-player table from doubles,
 * which fixed turns into fixed point with 16 fractional bits.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A game table in the layout of BallPoolCanvas.saveState, so that a test can read the game's
 * state and set a position through restoreState.
 */
class Table
{
    /**
     * Indexes into head; read and write copy the head entries not named here without looking at
     * them.
     */
    static final int ROTATION = 4, STATE = 5, ANGLE = 6, POWER = 8, PLAYER = 10, SHOT_TYPE = 11;
    /**
     * Twice FixedMath's parse of 1.5, written at positions 4 and 5 of each ball that of(group1,
     * group2, balls) builds.
     */
    static final int F = 65536, DIAMETER = 2 * com.jalderia.fixed.FixedMath.parse("1.5");
    /**
     * Twelve ints, the fixed header that read and write handle before anything else.
     */
    int head[] = new int[12];
    /**
     * Null when the snapshot holds no AI shot; write derives the presence flag from this.
     */
    int aiShot[];
    int balls[][], cues[][], players[][];
    /**
     * Null means no message, and then style, messageY and messageTicks are neither read nor
     * written.
     */
    String message;
    byte style;
    int messageY, messageTicks;

    /** The game's table between two of its frames, or null while it has none. */
    static Table of(BallPoolCanvas game)
    {
        // Holds the game's monitor during the save; any exception from saving or parsing gives
        // null instead of propagating.
        synchronized(game)
        {
            try
            {
                return read(game.saveState(new javax.microedition.lcdui.Gauge("", false, 100, 0)));
            }
            catch(Exception e)
            {
                return null;
            }
        }
    }

    static Table read(byte data[]) throws IOException
    {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        Table t = new Table();
        for(int i = 0; i < t.head.length; i++)
        {
            t.head[i] = in.readInt();
        }
        // Each optional array follows a boolean flag; absent entries stay null, and a null ball
        // keeps its slot index.
        t.aiShot = in.readBoolean() ? ints(in) : null;
        t.balls = new int[in.readByte()][];
        for(int i = 0; i < t.balls.length; i++)
        {
            t.balls[i] = in.readBoolean() ? ints(in) : null;
        }
        // Cues and players carry no presence flags, so write needs every one of their entries to
        // be non-null.
        t.cues = new int[in.readByte()][];
        for(int i = 0; i < t.cues.length; i++)
        {
            t.cues[i] = ints(in);
        }
        t.players = new int[in.readByte()][];
        for(int i = 0; i < t.players.length; i++)
        {
            t.players[i] = ints(in);
        }
        if(in.readBoolean())
        {
            t.message = in.readUTF();
            t.style = in.readByte();
            t.messageY = in.readInt();
            t.messageTicks = in.readInt();
        }
        return t;
    }

    private static int[] ints(DataInputStream in) throws IOException
    {
        // Each count is one byte, read back signed, so an array of more than 127 ints cannot be
        // read back after write.
        int a[] = new int[in.readByte()];
        for(int i = 0; i < a.length; i++)
        {
            a[i] = in.readInt();
        }
        return a;
    }

    /**
     * Must stay in step with read: a field reordered or added on one side only misaligns every
     * field after it.
     */
    byte[] write() throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        for(int i = 0; i < head.length; i++)
        {
            out.writeInt(head[i]);
        }
        out.writeBoolean(aiShot != null);
        if(aiShot != null)
        {
            ints(out, aiShot);
        }
        out.writeByte(balls.length);
        for(int i = 0; i < balls.length; i++)
        {
            out.writeBoolean(balls[i] != null);
            if(balls[i] != null)
            {
                ints(out, balls[i]);
            }
        }
        out.writeByte(cues.length);
        for(int i = 0; i < cues.length; i++)
        {
            ints(out, cues[i]);
        }
        out.writeByte(players.length);
        for(int i = 0; i < players.length; i++)
        {
            ints(out, players[i]);
        }
        out.writeBoolean(message != null);
        if(message != null)
        {
            out.writeUTF(message);
            out.writeByte(style);
            out.writeInt(messageY);
            out.writeInt(messageTicks);
        }
        return bytes.toByteArray();
    }

    private static void ints(DataOutputStream out, int a[]) throws IOException
    {
        out.writeByte(a.length);
        for(int i = 0; i < a.length; i++)
        {
            out.writeInt(a[i]);
        }
    }

    /**
     * A still table for two players on the given groups (1 red, 2 yellow, 0 black, 3 open), the
     * first to play, in the landscape view; each ball is { colour, x, y, vx, vy } in table units
     * (the play area runs from 4 to 76 across and 22 to 58 down) and per-frame speeds.
     */
    static Table of(int group1, int group2, double balls[][]) throws IOException
    {
        Table t = new Table();
        t.head[ROTATION] = 0;
        // STATE and SHOT_TYPE are both 3, and every head entry not set here stays 0.
        t.head[STATE] = 3;
        t.head[SHOT_TYPE] = 3;
        t.balls = new int[balls.length][];
        for(int i = 0; i < balls.length; i++)
        {
            double b[] = balls[i];
            // Each ball is twelve ints: a constant 6, the colour truncated to int, x and y,
            // DIAMETER twice, 0, 360, the two speeds, then two zeros. For example, x = 40.0
            // becomes 40 * 65536 = 2621440.
            t.balls[i] = new int[] { 6, (int)b[0], fixed(b[1]), fixed(b[2]), DIAMETER, DIAMETER, 0, 360, fixed(b[3]), fixed(b[4]), 0, 0 };
        }
        // One all-zero cue of six ints and two players of three ints each; aiShot and message stay
        // null, so write emits false for both flags.
        t.cues = new int[][] { { 0, 0, 0, 0, 0, 0 } };
        t.players = new int[][] { { 0, group1, 0 }, { 0, group2, 0 } };
        return t;
    }

    static int fixed(double d)
    {
        // Rounds to the nearest 1/65536: fixed(1.5) = 98304 and fixed(-0.25) = -16384.
        return (int)Math.round(d * F);
    }
}
