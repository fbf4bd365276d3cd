/*
 * Runs an eight-ball pool game on a canvas. A thread started from showNotify calls render(null)
 * about every 66 ms to advance aiming, the power bar, ball motion and the rules, then repaints;
 * paint calls render with a real Graphics to draw. The table, cushions, pockets, balls and cue are
 * int rows in 16.16 fixed-point board units, and projectSprite turns each row into a screen-space
 * copy using zoom, the quarter-turn view rotation and the camera. startGame runs the coin toss
 * that sets currentPlayer, then resetTable racks the balls and loads images, or restoreState
 * rebuilds the same fields from saveState's bytes. Each frame's ball motion is split up by
 * collideBalls and collideCushion, which the computer player also calls in test-only mode to find
 * clear shots.
 */
import com.jalderia.bsmenu2lite.nokiaseries60.BSCanvas;
import com.jalderia.fixed.FixedMath;
import com.jalderia.image.ImageUtil;
import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BallPoolCanvas extends BSCanvas implements Runnable {
   /**
    * Indexed [color][pixel diameter - 1]. The color is a ball row's field 1 (0 to 3, in the file
    * order used by loadImages), and each image is a 20x20 tile drawn centred on the ball.
    */
   private Image[][] ballImages;
   /**
    * Three 8x12 tiles cut from the status strip. Indexes 1 and 2 show the current player and 0 to
    * 2 show the shots left, so both values must stay in those ranges.
    */
   private Image[] statusIcons;
   /**
    * Coin toss frames. Slot 3 reuses the side view, so the loop shows a face, the side, the other
    * face, then the side again.
    */
   private Image[] coinImages;
   /**
    * Off-screen picture of the table and cushions, redrawn only when dirty is set. Balls, cue and
    * overlays are drawn over it on every paint.
    */
   private Image boardBuffer;
   /**
    * Status strip below the board, optionsHeight pixels tall, rebuilt only when redraw is set.
    */
   private Image hudBuffer;
   private Image statusLeft;
   private Image statusMid;
   private Image optionsImage;
   private Graphics boardGraphics;
   private Graphics hudGraphics;
   /**
    * Sent to the listener by run when the coin toss has finished.
    */
   public static final Command exitCommand = new Command("", 1, 1);
   private Thread thread;
   private boolean running;
   private boolean showFps = false;
   private long frameStart;
   public static final int STATE_IDLE = 0;
   public static final int STATE_AIM = 1;
   public static final int STATE_SHOOT = 2;
   public static final int STATE_ROLL = 3;
   /**
    * Shot power as a fraction of the top speed. At 1.0 the cue ball starts at TABLE_WIDTH / 15
    * units per frame.
    */
   private static final int MAX_POWER = FixedMath.toFixed(1);
   /**
    * Cue turn per frame while a turn key is held, in 16.16 radians (about 0.0087). The step grows
    * by one SPIN_STEP for every seven frames the key stays down.
    */
   private static final int SPIN_STEP = 571;
   /**
    * All lengths are 16.16 fixed-point board units, and the table measures 80 by 44 of them.
    */
   private static final int BALL_RADIUS = FixedMath.parse("1.5");
   private static final int BALL_DIAMETER = BALL_RADIUS * 2;
   private static final int LINE_WIDTH = FixedMath.toFixed(2);
   private static final int CORNER_SIZE = LINE_WIDTH * 2;
   /**
    * Pocket centres sit 3 units in from the outer edge (LINE_WIDTH / 2 = 1, times 3), inside the
    * 4-unit margin.
    */
   private static final int LEFT_OFFSET = LINE_WIDTH / 2 * 3;
   private static final int TOP_OFFSET = LINE_WIDTH / 2 * 3;
   private static final int TABLE_WIDTH;
   private static final int TABLE_HEIGHT;
   private static final int BORDER_X;
   private static final int BORDER_Y;
   private static final int INNER_WIDTH;
   private static final int INNER_HEIGHT;
   private static final int MARGIN_X;
   private static final int MARGIN_Y;
   private static final int PLAY_WIDTH;
   private static final int PLAY_HEIGHT;
   private static final int FOOT_SPOT_X;
   private static final int FOOT_SPOT_Y;
   private static final int HEAD_STRING_X;
   private static final int HEAD_STRING_Y;
   private static final int CUE_X;
   private static final int CUE_Y;
   private static final int HALF_TABLE;
   private static final int ZOOM_STEP;
   /**
    * Each frame the roll step takes FRICTION / 15 off every moving ball's per-frame speed. A ball
    * whose per-frame speed falls below MIN_SPEED / 15 is stopped.
    */
   private static final int FRICTION;
   private static final int MIN_SPEED;
   // Per cursor key: {coordinate index, direction} pairs for each of the four view rotations.
   private static final int[][] KEY_MOVES;
   private int screenWidth;
   private int centerX;
   private int screenHeight;
   private int centerY;
   private int optionsHeight;
   private int boardWidth;
   private int boardHeight;
   private int halfBoardWidth;
   private int halfBoardHeight;
   private int boardOffsetX;
   private int boardOffsetY;
   private int drawOffsetX;
   private int drawOffsetY;
   private int camX;
   private int camY;
   private int prevCamX;
   private int prevCamY;
   /**
    * Pixels per board unit in 16.16, kept between minZoom and maxZoom. At minZoom the whole board
    * fits the screen; at maxZoom a ball is 20 pixels wide, the largest ball tile.
    */
   private int zoom;
   /**
    * Added to zoom each frame until setZoom reaches a limit and clears it. A shot sets it
    * negative, so the view eases back out to minZoom.
    */
   private int zoomVelocity;
   private int minZoom;
   private int maxZoom;
   /**
    * Quarter turns of the view, 0 to 3. Portrait screens start at 3, so the long side of the table
    * runs down the screen.
    */
   private int rotation;
   /**
    * Besides the named states, 4 means placing the cue ball after it was potted, and 5 means
    * choosing a ball type after potting both types on an open table.
    */
   private int gameState;
   // Angles are 16.16 fixed-point radians; 411774 is a full turn.
   private int cueAngle;
   /**
    * Frames a cue-turn key has been held, or frames the computer has been turning. The turn step
    * is (holdTicks / 7 + 1) × SPIN_STEP.
    */
   private int holdTicks;
   private int powerBarX;
   private int powerBarY;
   private int powerBarWidth;
   private int powerBarHeight;
   private int powerBarStep;
   /**
    * Power bar level from 0 to 15, moved one step per frame up and down while in STATE_SHOOT.
    */
   private int powerLevel;
   private int powerDir;
   private int currentPlayer;
   /**
    * Set to 3 when a shot is played. At the first ball-to-ball contact it becomes the color of the
    * ball struck, so a value of 3 once the balls stop means nothing was hit.
    */
   private int shotType;
   private int coinFrame;
   /**
    * 0 or 1; when the coin stops it is compared with coinFrame / 2 to decide who breaks.
    */
   private int side;
   /**
    * {angle, power level} the computer will play, or null when a person is to shoot.
    */
   private int[] aiShot;
   // Sprite rows: {shape, color, x1, y1, x2 or width, y2 or height, ...}; balls keep their
   // velocity at 8-9 and the movement still to apply this frame at 10-11.
   private int[][] tableSprites;
   /**
    * Each *Copy array is the screen-space twin of its source rows. Shape and color are copied
    * once, and projectSprite fills fields 2 to 7 in whole pixels relative to drawOffset.
    */
   private int[][] tableSpritesCopy;
   /**
    * Targets at the six pocket centres with a diameter of 1. collideBalls pots a ball whose centre
    * comes within (3 + 1) / 2 = 2 units of one.
    */
   private int[][] pocketZones;
   private int[][] ballSprites;
   private int[][] ballSpritesCopy;
   private int[][] cueSprites;
   private int[][] cueSpritesCopy;
   private int[][] cushionSprites;
   private int[][] cushionSpritesCopy;
   // Per player: {is computer, ball type, shots left}.
   private int[][] players;
   /**
    * Input flags set by keyPressed and read by render: 0 to 3 are up, down, left and right, 4 is
    * fire, 5 and 6 turn the cue, 7 and 8 turn the view, 9 and 10 zoom in and out.
    */
   private boolean[] keyDown;
   /**
    * redraw asks for the status strip to be rebuilt; dirty asks for the cached board picture to be
    * rebuilt.
    */
   private boolean redraw;
   private boolean dirty;
   private boolean coinToss;
   /**
    * Set when the player pots the black while on it. It is cleared again if other balls dropped on
    * the same shot or the shot was a foul.
    */
   private boolean wonOnBlack;
   private boolean gameOver;
   private int fpsValue;
   private int fpsFrames;
   private int fpsAccum;
   private long fpsNow;
   private long fpsLast;
   private String[] messageLines;
   private Font messageFont;
   private int messageY;
   private int messageTicks;
   private byte messageStyle;
   /**
    * Rows of the balls potted during the current shot. The rules read them and empty the vector
    * once all balls stop.
    */
   private Vector pocketedBalls;
   private Sound[] sounds;
   private final byte[][] soundData;
   /**
    * Scratch vectors for collideBalls, overwritten on every call. Index 2 of relativeMove and
    * centerOffset holds the vector's length.
    */
   private int[] relativeMove;
   private int[] centerOffset;
   private int[] direction;

   /**
    * Builds everything that does not change during a game: sounds, the split between board and
    * status strip, zoom limits, power bar, table decor, pockets and cushions.
    */
   public BallPoolCanvas() {
      this.pocketedBalls = new Vector();
      this.soundData = new byte[][]{{2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 24, 70, 4, -32, 86, 5, -96, 98, 0, 0}, {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 24, 98, 5, -96, 86, 4, -32, 70, 0, 0}, {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 24, 69, -123, 96, 90, 6, 32, -94, 44, 65, 22, 0, 0}, {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 20, -125, 12, 0, 0}, {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 32, 86, 0, 0}, {2, 74, 58, 81, -47, -107, -51, -48, 4, 0, 27, 20, -94, -84, 0, 0}};
      this.relativeMove = new int[3];
      this.centerOffset = new int[3];
      this.direction = new int[2];
      // One Sound per byte array. The game plays index 4 on a shot, 2 on a pot, 1 on fouls and
      // computer wins, and 0 when a person wins.
      this.sounds = new Sound[this.soundData.length];

      for(int i = 0; i < this.sounds.length; ++i) {
         this.sounds[i] = new Sound(this.soundData[i], 1);
         this.sounds[i].init(this.soundData[i], 1);
      }

      // The options image sets the height of the bottom status strip. If it cannot be loaded,
      // optionsHeight stays 0.
      try {
         this.optionsImage = Image.createImage(this.getClass().getResourceAsStream("/Options.png"));
         this.optionsHeight = this.optionsImage.getHeight();
      } catch (Exception e) {
      }

      // The board area is the screen minus the status strip at the bottom.
      this.screenWidth = this.getWidth();
      this.centerX = this.screenWidth / 2;
      this.screenHeight = this.getHeight() - this.optionsHeight;
      this.centerY = this.screenHeight / 2;
      if (this.screenWidth < this.screenHeight) {
         this.rotation = 3;
      } else {
         this.rotation = 0;
      }

      // minZoom fits the square board's side into the screen's long side plus one pixel. For
      // example, a screen 176 wide in rotation 0 gives 177 / 80 ≈ 2.21 pixels per unit.
      if (this.rotation == 3) {
         this.minZoom = FixedMath.divide(FixedMath.toFixed(this.screenHeight + 1), Math.max(TABLE_HEIGHT, TABLE_WIDTH));
      } else {
         this.minZoom = FixedMath.divide(FixedMath.toFixed(this.screenWidth + 1), Math.max(TABLE_HEIGHT, TABLE_WIDTH));
      }

      // At maxZoom a 3-unit ball spans 20 pixels, which uses the widest tile (index 19).
      this.maxZoom = FixedMath.divide(FixedMath.toFixed(20), BALL_DIAMETER);
      // The board is a square of side max(80, 44) = 80, so every quarter-turn rotation keeps it in
      // the same box. boardOffsetY = (80 - 44) / 2 = 18 centres the table vertically in that
      // square.
      this.boardWidth = Math.max(TABLE_HEIGHT, TABLE_WIDTH);
      this.boardHeight = Math.max(TABLE_HEIGHT, TABLE_WIDTH);
      this.halfBoardWidth = this.boardWidth / 2;
      this.halfBoardHeight = this.boardHeight / 2;
      this.boardOffsetX = (this.boardWidth - TABLE_WIDTH) / 2;
      this.boardOffsetY = (this.boardHeight - TABLE_HEIGHT) / 2;
      // The power bar is a twentieth of the screen width and 80% of the board height, split into
      // 15 equal steps. It sits half a bar width in from the right edge and is centred vertically.
      this.powerBarWidth = this.screenWidth / 20;
      this.powerBarHeight = this.screenHeight - this.screenHeight / 5;
      this.powerBarStep = this.powerBarHeight / 15;
      this.powerBarX = this.screenWidth - this.powerBarWidth - this.powerBarWidth / 2;
      this.powerBarY = (this.screenHeight - this.powerBarHeight) / 2;
      // One flag per input index listed at the keyDown field.
      this.keyDown = new boolean[11];
      // Rows in drawing order: the outer rounded rail, two filled rectangles for the border and
      // the playing area, six pockets of diameter 4, the head-string line, a 180-degree arc on it
      // from 90 degrees, and two small spots at the cue start and the foot spot.
      this.tableSprites = new int[][]{{4, 6634511, this.boardOffsetX, this.boardOffsetY, this.boardOffsetX + TABLE_WIDTH, this.boardOffsetY + TABLE_HEIGHT, BALL_DIAMETER * 2, BALL_DIAMETER * 2}, {2, 34816, this.boardOffsetX + BORDER_X, this.boardOffsetY + BORDER_Y, this.boardOffsetX + BORDER_X + INNER_WIDTH, this.boardOffsetY + BORDER_Y + INNER_HEIGHT}, {2, 26112, this.boardOffsetX + MARGIN_X, this.boardOffsetY + MARGIN_Y, this.boardOffsetX + MARGIN_X + PLAY_WIDTH, this.boardOffsetY + MARGIN_Y + PLAY_HEIGHT}, {6, 0, this.boardOffsetX + LEFT_OFFSET, this.boardOffsetY + TOP_OFFSET, CORNER_SIZE, CORNER_SIZE, 0, 360, 0, 0, 0, 0}, {6, 0, this.boardOffsetX + MARGIN_X + PLAY_WIDTH / 2, this.boardOffsetY + TOP_OFFSET, CORNER_SIZE, CORNER_SIZE, 0, 360, 0, 0, 0, 0}, {6, 0, this.boardOffsetX + MARGIN_X * 2 + PLAY_WIDTH - LEFT_OFFSET, this.boardOffsetY + TOP_OFFSET, CORNER_SIZE, CORNER_SIZE, 0, 360, 0, 0, 0, 0}, {6, 0, this.boardOffsetX + LEFT_OFFSET, this.boardOffsetY + MARGIN_Y * 2 + PLAY_HEIGHT - TOP_OFFSET, CORNER_SIZE, CORNER_SIZE, 0, 360, 0, 0, 0, 0}, {6, 0, this.boardOffsetX + MARGIN_X + PLAY_WIDTH / 2, this.boardOffsetY + MARGIN_Y * 2 + PLAY_HEIGHT - TOP_OFFSET, CORNER_SIZE, CORNER_SIZE, 0, 360, 0, 0, 0, 0}, {6, 0, this.boardOffsetX + MARGIN_X * 2 + PLAY_WIDTH - LEFT_OFFSET, this.boardOffsetY + MARGIN_Y * 2 + PLAY_HEIGHT - TOP_OFFSET, CORNER_SIZE, CORNER_SIZE, 0, 360, 0, 0, 0, 0}, {0, 0, this.boardOffsetX + HEAD_STRING_X, this.boardOffsetY + HEAD_STRING_Y, this.boardOffsetX + HEAD_STRING_X, this.boardOffsetY + MARGIN_Y + PLAY_HEIGHT}, {5, 0, this.boardOffsetX + HEAD_STRING_X, this.boardOffsetY + CUE_Y, BALL_DIAMETER * 5, BALL_DIAMETER * 5, 90, 180}, {6, 0, this.boardOffsetX + CUE_X, this.boardOffsetY + CUE_Y, BALL_RADIUS, BALL_RADIUS, 0, 360}, {6, 0, this.boardOffsetX + FOOT_SPOT_X, this.boardOffsetY + FOOT_SPOT_Y, BALL_RADIUS, BALL_RADIUS, 0, 360}};
      this.tableSpritesCopy = new int[this.tableSprites.length][];

      for(int i = 0; i < this.tableSpritesCopy.length; ++i) {
         this.tableSpritesCopy[i] = new int[this.tableSprites[i].length];
         this.tableSpritesCopy[i][0] = this.tableSprites[i][0];
         this.tableSpritesCopy[i][1] = this.tableSprites[i][1];
      }

      this.pocketZones = new int[][]{{6, 16777215, this.boardOffsetX + LEFT_OFFSET, this.boardOffsetY + TOP_OFFSET, CORNER_SIZE - BALL_DIAMETER, CORNER_SIZE - BALL_DIAMETER, 0, 360, 0, 0, 0, 0}, {6, 16777215, this.boardOffsetX + MARGIN_X + PLAY_WIDTH / 2, this.boardOffsetY + TOP_OFFSET, CORNER_SIZE - BALL_DIAMETER, CORNER_SIZE - BALL_DIAMETER, 0, 360, 0, 0, 0, 0}, {6, 16777215, this.boardOffsetX + MARGIN_X * 2 + PLAY_WIDTH - LEFT_OFFSET, this.boardOffsetY + TOP_OFFSET, CORNER_SIZE - BALL_DIAMETER, CORNER_SIZE - BALL_DIAMETER, 0, 360, 0, 0, 0, 0}, {6, 16777215, this.boardOffsetX + LEFT_OFFSET, this.boardOffsetY + MARGIN_Y * 2 + PLAY_HEIGHT - TOP_OFFSET, CORNER_SIZE - BALL_DIAMETER, CORNER_SIZE - BALL_DIAMETER, 0, 360, 0, 0, 0, 0}, {6, 16777215, this.boardOffsetX + MARGIN_X + PLAY_WIDTH / 2, this.boardOffsetY + MARGIN_Y * 2 + PLAY_HEIGHT - TOP_OFFSET, CORNER_SIZE - BALL_DIAMETER, CORNER_SIZE - BALL_DIAMETER, 0, 360, 0, 0, 0, 0}, {6, 16777215, this.boardOffsetX + MARGIN_X * 2 + PLAY_WIDTH - LEFT_OFFSET, this.boardOffsetY + MARGIN_Y * 2 + PLAY_HEIGHT - TOP_OFFSET, CORNER_SIZE - BALL_DIAMETER, CORNER_SIZE - BALL_DIAMETER, 0, 360, 0, 0, 0, 0}};
      // 51471 is a quarter of pi: the diagonal inset of the pocket jaws.
      int cushionInset = FixedMath.multiply(LINE_WIDTH, FixedMath.sin(51471));
      // Eighteen cushion lines, three per pocket gap, listed clockwise from the top-left pocket: a
      // jaw angled into a pocket, the straight rail, then the jaw of the next pocket. Fields 6 to
      // 10 are filled by the loop below.
      this.cushionSprites = new int[][]{{0, 0, this.boardOffsetX + LEFT_OFFSET + cushionInset, this.boardOffsetY + TOP_OFFSET - cushionInset, this.boardOffsetX + MARGIN_X + CORNER_SIZE, this.boardOffsetY + MARGIN_Y, 0, 0, 0, 0, 0}, {0, 0, this.boardOffsetX + MARGIN_X + CORNER_SIZE, this.boardOffsetY + MARGIN_Y, this.boardOffsetX + MARGIN_X + PLAY_WIDTH / 2 - CORNER_SIZE, this.boardOffsetY + MARGIN_Y, 0, 0, 0, 0, 0}, {0, 0, this.boardOffsetX + MARGIN_X + PLAY_WIDTH / 2 - CORNER_SIZE, this.boardOffsetY + MARGIN_Y, this.boardOffsetX + MARGIN_X + PLAY_WIDTH / 2 - cushionInset, this.boardOffsetY + TOP_OFFSET - cushionInset, 0, 0, 0, 0, 0}, {0, 0, this.boardOffsetX + MARGIN_X + PLAY_WIDTH / 2 + cushionInset, this.boardOffsetY + TOP_OFFSET - cushionInset, this.boardOffsetX + MARGIN_X + PLAY_WIDTH / 2 + CORNER_SIZE, this.boardOffsetY + MARGIN_Y, 0, 0, 0, 0, 0}, {0, 0, this.boardOffsetX + MARGIN_X + PLAY_WIDTH / 2 + CORNER_SIZE, this.boardOffsetY + MARGIN_Y, this.boardOffsetX + MARGIN_X + PLAY_WIDTH - CORNER_SIZE, this.boardOffsetY + MARGIN_Y, 0, 0, 0, 0, 0}, {0, 0, this.boardOffsetX + MARGIN_X + PLAY_WIDTH - CORNER_SIZE, this.boardOffsetY + MARGIN_Y, this.boardOffsetX + MARGIN_X * 2 + PLAY_WIDTH - LEFT_OFFSET - cushionInset, this.boardOffsetY + TOP_OFFSET - cushionInset, 0, 0, 0, 0, 0}, {0, 0, this.boardOffsetX + MARGIN_X * 2 + PLAY_WIDTH - LEFT_OFFSET + cushionInset, this.boardOffsetY + TOP_OFFSET + cushionInset, this.boardOffsetX + MARGIN_X + PLAY_WIDTH, this.boardOffsetY + MARGIN_Y + CORNER_SIZE, 0, 0, 0, 0, 0}, {0, 0, this.boardOffsetX + MARGIN_X + PLAY_WIDTH, this.boardOffsetY + MARGIN_Y + CORNER_SIZE, this.boardOffsetX + MARGIN_X + PLAY_WIDTH, this.boardOffsetY + MARGIN_Y + PLAY_HEIGHT - CORNER_SIZE, 0, 0, 0, 0, 0}, {0, 0, this.boardOffsetX + MARGIN_X + PLAY_WIDTH, this.boardOffsetY + MARGIN_Y + PLAY_HEIGHT - CORNER_SIZE, this.boardOffsetX + MARGIN_X * 2 + PLAY_WIDTH - LEFT_OFFSET + cushionInset, this.boardOffsetY + MARGIN_Y * 2 + PLAY_HEIGHT - TOP_OFFSET - cushionInset, 0, 0, 0, 0, 0}, {0, 0, this.boardOffsetX + MARGIN_X * 2 + PLAY_WIDTH - LEFT_OFFSET - cushionInset, this.boardOffsetY + MARGIN_Y * 2 + PLAY_HEIGHT - TOP_OFFSET + cushionInset, this.boardOffsetX + MARGIN_X + PLAY_WIDTH - CORNER_SIZE, this.boardOffsetY + MARGIN_Y + PLAY_HEIGHT, 0, 0, 0, 0, 0}, {0, 0, this.boardOffsetX + MARGIN_X + PLAY_WIDTH - CORNER_SIZE, this.boardOffsetY + MARGIN_Y + PLAY_HEIGHT, this.boardOffsetX + MARGIN_X + PLAY_WIDTH / 2 + CORNER_SIZE, this.boardOffsetY + MARGIN_Y + PLAY_HEIGHT, 0, 0, 0, 0, 0}, {0, 0, this.boardOffsetX + MARGIN_X + PLAY_WIDTH / 2 + CORNER_SIZE, this.boardOffsetY + MARGIN_Y + PLAY_HEIGHT, this.boardOffsetX + MARGIN_X + PLAY_WIDTH / 2 + cushionInset, this.boardOffsetY + MARGIN_Y * 2 + PLAY_HEIGHT - TOP_OFFSET + cushionInset, 0, 0, 0, 0, 0}, {0, 0, this.boardOffsetX + MARGIN_X + PLAY_WIDTH / 2 - cushionInset, this.boardOffsetY + MARGIN_Y * 2 + PLAY_HEIGHT - TOP_OFFSET + cushionInset, this.boardOffsetX + MARGIN_X + PLAY_WIDTH / 2 - CORNER_SIZE, this.boardOffsetY + MARGIN_Y + PLAY_HEIGHT, 0, 0, 0, 0, 0}, {0, 0, this.boardOffsetX + MARGIN_X + PLAY_WIDTH / 2 - CORNER_SIZE, this.boardOffsetY + MARGIN_Y + PLAY_HEIGHT, this.boardOffsetX + MARGIN_X + CORNER_SIZE, this.boardOffsetY + MARGIN_Y + PLAY_HEIGHT, 0, 0, 0, 0, 0}, {0, 0, this.boardOffsetX + MARGIN_X + CORNER_SIZE, this.boardOffsetY + MARGIN_Y + PLAY_HEIGHT, this.boardOffsetX + LEFT_OFFSET + cushionInset, this.boardOffsetY + MARGIN_Y * 2 + PLAY_HEIGHT - TOP_OFFSET + cushionInset, 0, 0, 0, 0, 0}, {0, 0, this.boardOffsetX + LEFT_OFFSET - cushionInset, this.boardOffsetY + MARGIN_Y * 2 + PLAY_HEIGHT - TOP_OFFSET - cushionInset, this.boardOffsetX + MARGIN_X, this.boardOffsetY + MARGIN_Y + PLAY_HEIGHT - CORNER_SIZE, 0, 0, 0, 0, 0}, {0, 0, this.boardOffsetX + MARGIN_X, this.boardOffsetY + MARGIN_Y + PLAY_HEIGHT - CORNER_SIZE, this.boardOffsetX + MARGIN_X, this.boardOffsetY + MARGIN_Y + CORNER_SIZE, 0, 0, 0, 0, 0}, {0, 0, this.boardOffsetX + MARGIN_X, this.boardOffsetY + MARGIN_Y + CORNER_SIZE, this.boardOffsetX + LEFT_OFFSET - cushionInset, this.boardOffsetY + TOP_OFFSET + cushionInset, 0, 0, 0, 0, 0}};

      // Each cushion stores its length, unit direction (7-8) and normal (9-10).
      for(int i = 0; i < this.cushionSprites.length; ++i) {
         // Worked example: the top-left rail runs from (8, 4) to (36, 4), giving length 28,
         // direction (1, 0) and normal (0, 1). Because the segments run clockwise, that normal
         // points down into the table, toward the side a ball arrives from.
         this.cushionSprites[i][6] = FixedMath.sqrt(FixedMath.multiply(this.cushionSprites[i][4] - this.cushionSprites[i][2], this.cushionSprites[i][4] - this.cushionSprites[i][2]) + FixedMath.multiply(this.cushionSprites[i][5] - this.cushionSprites[i][3], this.cushionSprites[i][5] - this.cushionSprites[i][3]));
         this.cushionSprites[i][7] = FixedMath.divide(this.cushionSprites[i][4] - this.cushionSprites[i][2], this.cushionSprites[i][6]);
         this.cushionSprites[i][8] = FixedMath.divide(this.cushionSprites[i][5] - this.cushionSprites[i][3], this.cushionSprites[i][6]);
         this.cushionSprites[i][9] = -this.cushionSprites[i][8];
         this.cushionSprites[i][10] = this.cushionSprites[i][7];
      }

      // Screen copies only need the two projected end points, so their rows have 6 fields.
      this.cushionSpritesCopy = new int[this.cushionSprites.length][6];

      for(int i = 0; i < this.cushionSpritesCopy.length; ++i) {
         this.cushionSpritesCopy[i][0] = this.cushionSprites[i][0];
         this.cushionSpritesCopy[i][1] = this.cushionSprites[i][1];
      }

   }

   /**
    * Sets up the coin toss that decides who breaks. resetTable reads coinImages and the
    * currentPlayer chosen by the toss afterwards, so this has to run first.
    */
   public void startGame(int side, int playerCount) {
      this.side = side;
      // Player 0 is a person. Player 1 is a computer unless two players were chosen. Type 3 is the
      // open table, and shots left start at 0.
      this.players = new int[][]{{0, 3, 0}, {playerCount == 2 ? 0 : 1, 3, 0}};

      try {
         this.coinImages = new Image[4];
         this.coinImages[0] = Image.createImage("/CoinHeads.png");
         this.coinImages[1] = Image.createImage("/CoinSide.png");
         this.coinImages[2] = Image.createImage("/CoinTails.png");
         this.coinImages[3] = this.coinImages[1];
      } catch (IOException e) {
      }

      // While coinToss is set, run animates coinFrame and ends the toss when fire is pressed.
      this.coinToss = true;
      this.coinFrame = 0;
      this.showMessage(super.texts[11], super.textStyles[11], 5);
      super.listener.commandAction(super.resumeCommand, this);
   }

   /**
    * Racks the balls, places the cue, loads images, fits the whole board on screen and gives the
    * first shot to currentPlayer.
    */
   public void resetTable(int mode, Gauge gauge) {
      // With autoSelect set, the second player is made the computer, replacing the choice made in
      // startGame.
      if (PoolChallenge.autoSelect) {
         this.players = new int[][]{{0, 3, 0}, {1, 3, 0}};
      }

      // The coin frames are dropped once the table is set up.
      for(int i = 0; i < this.coinImages.length; ++i) {
         this.coinImages[i] = null;
      }

      this.coinImages = null;
      // Rack spacing with a 2% gap. Rows are 1.02 diameters (3.06 units) apart, and columns are
      // sqrt(3.06² - 1.53²) ≈ 2.65 units apart, the distance at which a ball touches the two balls
      // in the next column half a row above and below it.
      int columnSpacing = FixedMath.sqrt(FixedMath.multiply(BALL_DIAMETER + BALL_DIAMETER / 50, BALL_DIAMETER + BALL_DIAMETER / 50) - FixedMath.multiply(BALL_RADIUS + BALL_RADIUS / 50, BALL_RADIUS + BALL_RADIUS / 50));
      int rowSpacing = BALL_DIAMETER + BALL_DIAMETER / 50;
      // Index 0 is the cue ball (color 3) at the cue start. Indexes 1 to 15 form five columns of 1
      // to 5 balls with the apex toward the head string. Index 5, at the foot spot in the middle
      // column, is the black (color 0).
      this.ballSprites = new int[][]{{6, 3, this.boardOffsetX + CUE_X, this.boardOffsetY + CUE_Y, BALL_DIAMETER, BALL_DIAMETER, 0, 360, 0, 0, 0, 0}, {6, 1, this.boardOffsetX + FOOT_SPOT_X - columnSpacing * 2, this.boardOffsetY + FOOT_SPOT_Y, BALL_DIAMETER, BALL_DIAMETER, 0, 360, 0, 0, 0, 0}, {6, 1, this.boardOffsetX + FOOT_SPOT_X - columnSpacing, this.boardOffsetY + FOOT_SPOT_Y - rowSpacing / 2, BALL_DIAMETER, BALL_DIAMETER, 0, 360, 0, 0, 0, 0}, {6, 2, this.boardOffsetX + FOOT_SPOT_X - columnSpacing, this.boardOffsetY + FOOT_SPOT_Y + rowSpacing / 2, BALL_DIAMETER, BALL_DIAMETER, 0, 360, 0, 0, 0, 0}, {6, 2, this.boardOffsetX + FOOT_SPOT_X, this.boardOffsetY + FOOT_SPOT_Y - rowSpacing, BALL_DIAMETER, BALL_DIAMETER, 0, 360, 0, 0, 0, 0}, {6, 0, this.boardOffsetX + FOOT_SPOT_X, this.boardOffsetY + FOOT_SPOT_Y, BALL_DIAMETER, BALL_DIAMETER, 0, 360, 0, 0, 0, 0}, {6, 1, this.boardOffsetX + FOOT_SPOT_X, this.boardOffsetY + FOOT_SPOT_Y + rowSpacing, BALL_DIAMETER, BALL_DIAMETER, 0, 360, 0, 0, 0, 0}, {6, 1, this.boardOffsetX + FOOT_SPOT_X + columnSpacing, this.boardOffsetY + FOOT_SPOT_Y - rowSpacing / 2 * 3, BALL_DIAMETER, BALL_DIAMETER, 0, 360, 0, 0, 0, 0}, {6, 2, this.boardOffsetX + FOOT_SPOT_X + columnSpacing, this.boardOffsetY + FOOT_SPOT_Y - rowSpacing / 2, BALL_DIAMETER, BALL_DIAMETER, 0, 360, 0, 0, 0, 0}, {6, 1, this.boardOffsetX + FOOT_SPOT_X + columnSpacing, this.boardOffsetY + FOOT_SPOT_Y + rowSpacing / 2, BALL_DIAMETER, BALL_DIAMETER, 0, 360, 0, 0, 0, 0}, {6, 2, this.boardOffsetX + FOOT_SPOT_X + columnSpacing, this.boardOffsetY + FOOT_SPOT_Y + rowSpacing / 2 * 3, BALL_DIAMETER, BALL_DIAMETER, 0, 360, 0, 0, 0, 0}, {6, 2, this.boardOffsetX + FOOT_SPOT_X + columnSpacing * 2, this.boardOffsetY + FOOT_SPOT_Y - rowSpacing * 2, BALL_DIAMETER, BALL_DIAMETER, 0, 360, 0, 0, 0, 0}, {6, 2, this.boardOffsetX + FOOT_SPOT_X + columnSpacing * 2, this.boardOffsetY + FOOT_SPOT_Y - rowSpacing, BALL_DIAMETER, BALL_DIAMETER, 0, 360, 0, 0, 0, 0}, {6, 1, this.boardOffsetX + FOOT_SPOT_X + columnSpacing * 2, this.boardOffsetY + FOOT_SPOT_Y, BALL_DIAMETER, BALL_DIAMETER, 0, 360, 0, 0, 0, 0}, {6, 2, this.boardOffsetX + FOOT_SPOT_X + columnSpacing * 2, this.boardOffsetY + FOOT_SPOT_Y + rowSpacing, BALL_DIAMETER, BALL_DIAMETER, 0, 360, 0, 0, 0, 0}, {6, 1, this.boardOffsetX + FOOT_SPOT_X + columnSpacing * 2, this.boardOffsetY + FOOT_SPOT_Y + rowSpacing * 2, BALL_DIAMETER, BALL_DIAMETER, 0, 360, 0, 0, 0, 0}};
      this.ballSpritesCopy = new int[this.ballSprites.length][];

      for(int i = 0; i < this.ballSpritesCopy.length; ++i) {
         this.ballSpritesCopy[i] = new int[this.ballSprites[i].length];
         this.ballSpritesCopy[i][0] = this.ballSprites[i][0];
         this.ballSpritesCopy[i][1] = this.ballSprites[i][1];
      }

      this.cueAngle = 0;
      // The aiming line runs HALF_TABLE (40 units) from the cue ball in the direction of cueAngle.
      this.cueSprites = new int[][]{{0, 0, this.ballSprites[0][2], this.ballSprites[0][3], this.ballSprites[0][2] + FixedMath.multiply(HALF_TABLE, FixedMath.cos(this.cueAngle)), this.ballSprites[0][3] + FixedMath.multiply(HALF_TABLE, FixedMath.sin(this.cueAngle))}};
      this.cueSpritesCopy = new int[this.cueSprites.length][];

      for(int i = 0; i < this.cueSpritesCopy.length; ++i) {
         this.cueSpritesCopy[i] = new int[this.cueSprites[i].length];
         this.cueSpritesCopy[i][0] = this.cueSprites[i][0];
         this.cueSpritesCopy[i][1] = this.cueSprites[i][1];
      }

      // Images load before setZoom, so ball tiles exist down to the minZoom size. setZoom then
      // projects the table, cushions and cue.
      this.loadImages(gauge);
      this.setZoom(this.minZoom);
      // The camera starts at the board centre, where the clamp in render holds it while at
      // minZoom.
      this.camX = this.halfBoardWidth;
      this.camY = this.halfBoardHeight;
      // drawOffset is the pixel shift that puts the camera point at the screen centre; render adds
      // it to every projected coordinate.
      this.drawOffsetX = this.centerX - (FixedMath.multiply(this.camX, this.zoom) >> 16);
      this.drawOffsetY = this.centerY - (FixedMath.multiply(this.camY, this.zoom) >> 16);

      for(int i = 0; i < this.ballSprites.length; ++i) {
         if (this.ballSprites[i] != null) {
            this.projectSprite(this.ballSprites[i], this.ballSpritesCopy[i]);
         }
      }

      this.dirty = true;
      this.redraw = true;
      this.wonOnBlack = false;
      this.gameOver = false;
      this.coinToss = false;
      this.gameState = STATE_AIM;
      this.fpsLast = System.currentTimeMillis();
      // The breaking player gets a single shot.
      this.players[this.currentPlayer][2] = 1;
      if (this.players[this.currentPlayer][0] == 1) {
         this.aiShot = this.computeAiShot();
      } else {
         this.aiShot = null;
      }

      super.listener.commandAction(super.resumeCommand, this);
   }

   /**
    * Starts a message box. The text is wrapped to the screen width minus 5 pixels, and run clears
    * it after 30 frames; the game does not advance while it shows.
    */
   private void showMessage(String text, byte style, int y) {
      this.messageStyle = style;
      this.messageFont = this.createFont(style);
      this.messageLines = this.wrapText(text, this.messageFont, this.screenWidth - 5);
      this.messageY = y;
      this.messageTicks = 0;
   }

   /**
    * Clamps zoom, stopping any zoom animation at either limit, then reprojects the table, cushions
    * and cue. Balls and drawOffset follow at the end of the next render tick.
    */
   private void setZoom(int zoom) {
      this.zoom = zoom;
      if (this.zoom < this.minZoom) {
         this.zoom = this.minZoom;
         this.zoomVelocity = 0;
      } else if (this.zoom > this.maxZoom) {
         this.zoom = this.maxZoom;
         this.zoomVelocity = 0;
      }

      this.dirty = true;
      this.updateBallViews();
      this.updateCueViews();
   }

   /**
    * Reprojects the table decor and cushions, whose board positions never change. It must run
    * after every zoom or rotation change.
    */
   private void updateBallViews() {
      for(int i = 0; i < this.tableSprites.length; ++i) {
         this.projectSprite(this.tableSprites[i], this.tableSpritesCopy[i]);
      }

      for(int i = 0; i < this.cushionSprites.length; ++i) {
         this.projectSprite(this.cushionSprites[i], this.cushionSpritesCopy[i]);
      }

   }

   /**
    * Reprojects the cue line. It runs whenever the cue's end points or the view change.
    */
   private void updateCueViews() {
      for(int i = 0; i < this.cueSprites.length; ++i) {
         this.projectSprite(this.cueSprites[i], this.cueSpritesCopy[i]);
      }

   }

   /**
    * Lines and rectangles get both corners projected. Arcs (shapes 5 and 6) get a projected
    * centre, a size scaled by zoom, and a start angle turned back 90 degrees per view rotation.
    * Shifting the 16.16 results right by 16 gives whole pixels.
    */
   private void projectSprite(int[] sprite, int[] view) {
      if (sprite[0] != 5 && sprite[0] != 6) {
         view[2] = this.projectX(sprite[2], sprite[3]) >> 16;
         view[3] = this.projectY(sprite[2], sprite[3]) >> 16;
         view[4] = this.projectX(sprite[4], sprite[5]) >> 16;
         view[5] = this.projectY(sprite[4], sprite[5]) >> 16;
         if (sprite[0] == 3 || sprite[0] == 4) {
            // Rounded rectangles also scale their corner arc size by zoom.
            view[6] = FixedMath.multiply(sprite[6], this.zoom) >> 16;
            view[7] = FixedMath.multiply(sprite[7], this.zoom) >> 16;
         }
      } else {
         view[2] = this.projectX(sprite[2], sprite[3]) >> 16;
         view[3] = this.projectY(sprite[2], sprite[3]) >> 16;
         view[4] = FixedMath.multiply(sprite[4], this.zoom) >> 16;
         view[5] = FixedMath.multiply(sprite[5], this.zoom) >> 16;
         // For example, the head-string arc starting at 90 degrees starts at 0 in rotation 1.
         view[6] = sprite[6] - this.rotation * 90;
         view[7] = sprite[7];
      }

   }

   /**
    * Turns board x, y about the board centre and scales by zoom, giving the view x in 16.16.
    * Rotation 1 is a quarter turn clockwise on screen, 2 a half turn, and 3 a quarter turn the
    * other way. With half sizes of 40, the corner (0, 0) lands at (80, 0) in rotation 1 and at (0,
    * 80) in rotation 3.
    */
   private int projectX(int x, int y) {
      if (this.rotation == 1) {
         return FixedMath.multiply(-(y - this.halfBoardHeight) + this.halfBoardWidth, this.zoom);
      } else if (this.rotation == 2) {
         return FixedMath.multiply(-(x - this.halfBoardWidth) + this.halfBoardWidth, this.zoom);
      } else {
         return this.rotation == 3 ? FixedMath.multiply(y - this.halfBoardHeight + this.halfBoardWidth, this.zoom) : FixedMath.multiply(x, this.zoom);
      }
   }

   /**
    * Companion of projectX for the view y. Render divides either result by zoom to place the
    * camera on a ball.
    */
   private int projectY(int x, int y) {
      if (this.rotation == 1) {
         return FixedMath.multiply(x - this.halfBoardWidth + this.halfBoardHeight, this.zoom);
      } else if (this.rotation == 2) {
         return FixedMath.multiply(-(y - this.halfBoardHeight) + this.halfBoardHeight, this.zoom);
      } else {
         return this.rotation == 3 ? FixedMath.multiply(-(x - this.halfBoardWidth) + this.halfBoardHeight, this.zoom) : FixedMath.multiply(y, this.zoom);
      }
   }

   /**
    * Turns the view a quarter turn back and moves the camera so it stays on the same board point.
    * It maps from prevCamX/Y, the camera at the start of this tick, so a pan made earlier in the
    * same tick is replaced.
    */
   private void rotateLeft() {
      --this.rotation;
      if (this.rotation < 0) {
         this.rotation = 3;
      }

      // For example, a camera at (60, 40) in rotation 1 becomes (40, 20) in rotation 0.
      this.camX = this.prevCamY - this.halfBoardHeight + this.halfBoardWidth;
      this.camY = -(this.prevCamX - this.halfBoardWidth) + this.halfBoardHeight;
      this.dirty = true;
      this.updateBallViews();
      this.updateCueViews();
   }

   /**
    * Inverse of rotateLeft: the view turns a quarter turn forward and the camera follows the same
    * board point. Balls are reprojected at the end of render.
    */
   private void rotateRight() {
      ++this.rotation;
      if (this.rotation > 3) {
         this.rotation = 0;
      }

      this.camX = -(this.prevCamY - this.halfBoardHeight) + this.halfBoardWidth;
      this.camY = this.prevCamX - this.halfBoardWidth + this.halfBoardHeight;
      this.dirty = true;
      this.updateBallViews();
      this.updateCueViews();
   }

   /**
    * Nothing is prepared before loading.
    */
   public void onLoadStart(Gauge gauge) {
   }

   /**
    * Writes the game into a byte array in a fixed order that restoreState reads back field by
    * field, so any change to one must be mirrored in the other. Table, pocket and cushion rows are
    * left out because the constructor rebuilds them. Returns null if writing fails.
    */
   public byte[] saveState(Gauge gauge) {
      try {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream output = new DataOutputStream(bytes);
         output.writeInt(this.camX);
         output.writeInt(this.camY);
         output.writeInt(this.zoom);
         output.writeInt(this.zoomVelocity);
         output.writeInt(this.rotation);
         output.writeInt(this.gameState);
         output.writeInt(this.cueAngle);
         output.writeInt(this.holdTicks);
         output.writeInt(this.powerLevel);
         output.writeInt(this.powerDir);
         output.writeInt(this.currentPlayer);
         output.writeInt(this.shotType);
         // A boolean flag comes before aiShot and before each ball row, so null entries survive
         // the round trip. Array lengths are written as single bytes.
         if (this.aiShot != null) {
            output.writeBoolean(true);
            output.writeByte(this.aiShot.length);

            for(int i = 0; i < this.aiShot.length; ++i) {
               output.writeInt(this.aiShot[i]);
            }
         } else {
            output.writeBoolean(false);
         }

         output.writeByte(this.ballSprites.length);

         for(int i = 0; i < this.ballSprites.length; ++i) {
            if (this.ballSprites[i] != null) {
               output.writeBoolean(true);
               output.writeByte(this.ballSprites[i].length);

               for(int j = 0; j < this.ballSprites[i].length; ++j) {
                  output.writeInt(this.ballSprites[i][j]);
               }
            } else {
               output.writeBoolean(false);
            }
         }

         output.writeByte(this.cueSprites.length);

         for(int i = 0; i < this.cueSprites.length; ++i) {
            output.writeByte(this.cueSprites[i].length);

            for(int j = 0; j < this.cueSprites[i].length; ++j) {
               output.writeInt(this.cueSprites[i][j]);
            }
         }

         output.writeByte(this.players.length);

         for(int i = 0; i < this.players.length; ++i) {
            output.writeByte(this.players[i].length);

            for(int j = 0; j < this.players[i].length; ++j) {
               output.writeInt(this.players[i][j]);
            }
         }

         // Message lines are joined without separators and rewrapped on restore. The style,
         // position and elapsed frames are written with them.
         if (this.messageLines != null) {
            output.writeBoolean(true);
            String text = "";

            for(int i = 0; i < this.messageLines.length; ++i) {
               text = new StringBuffer().append(text).append(this.messageLines[i]).toString();
            }

            output.writeUTF(text);
            output.writeByte(this.messageStyle);
            output.writeInt(this.messageY);
            output.writeInt(this.messageTicks);
         } else {
            output.writeBoolean(false);
         }

         return bytes.toByteArray();
      } catch (Exception e) {
         return null;
      }
   }

   /**
    * Reads the bytes from saveState in the same order, rebuilds the screen-space copies, reloads
    * images and reprojects everything. The game-over, coin-toss and black-win flags are reset
    * rather than restored.
    */
   public void restoreState(byte[] data, Gauge gauge) {
      try {
         DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
         this.camX = input.readInt();
         this.camY = input.readInt();
         this.zoom = input.readInt();
         this.zoomVelocity = input.readInt();
         this.rotation = input.readInt();
         this.gameState = input.readInt();
         this.cueAngle = input.readInt();
         this.holdTicks = input.readInt();
         this.powerLevel = input.readInt();
         this.powerDir = input.readInt();
         this.currentPlayer = input.readInt();
         this.shotType = input.readInt();
         if (input.readBoolean()) {
            this.aiShot = new int[input.readByte()];

            for(int i = 0; i < this.aiShot.length; ++i) {
               this.aiShot[i] = input.readInt();
            }
         } else {
            this.aiShot = null;
         }

         this.ballSprites = new int[input.readByte()][];

         for(int i = 0; i < this.ballSprites.length; ++i) {
            if (input.readBoolean()) {
               this.ballSprites[i] = new int[input.readByte()];

               for(int j = 0; j < this.ballSprites[i].length; ++j) {
                  this.ballSprites[i][j] = input.readInt();
               }
            }
         }

         this.ballSpritesCopy = new int[this.ballSprites.length][];

         for(int i = 0; i < this.ballSpritesCopy.length; ++i) {
            if (this.ballSprites[i] == null) {
               this.ballSpritesCopy[i] = null;
            } else {
               this.ballSpritesCopy[i] = new int[this.ballSprites[i].length];
               this.ballSpritesCopy[i][0] = this.ballSprites[i][0];
               this.ballSpritesCopy[i][1] = this.ballSprites[i][1];
            }
         }

         this.cueSprites = new int[input.readByte()][];

         for(int i = 0; i < this.cueSprites.length; ++i) {
            this.cueSprites[i] = new int[input.readByte()];

            for(int j = 0; j < this.cueSprites[i].length; ++j) {
               this.cueSprites[i][j] = input.readInt();
            }
         }

         this.cueSpritesCopy = new int[this.cueSprites.length][];

         for(int i = 0; i < this.cueSpritesCopy.length; ++i) {
            this.cueSpritesCopy[i] = new int[this.cueSprites[i].length];
            this.cueSpritesCopy[i][0] = this.cueSprites[i][0];
            this.cueSpritesCopy[i][1] = this.cueSprites[i][1];
         }

         this.players = new int[input.readByte()][];

         for(int i = 0; i < this.players.length; ++i) {
            this.players[i] = new int[input.readByte()];

            for(int j = 0; j < this.players[i].length; ++j) {
               this.players[i][j] = input.readInt();
            }
         }

         if (input.readBoolean()) {
            // showMessage sets messageTicks to 0, so the saved count is reapplied after it and the
            // message keeps only its remaining time.
            this.showMessage(input.readUTF(), input.readByte(), input.readInt());
            this.messageTicks = input.readInt();
         } else {
            // Paint uses messageFont for the paused text, so a font is needed even when no message
            // is showing.
            this.messageFont = this.createFont(super.textStyles[18]);
         }

         this.loadImages(gauge);
         // setZoom clamps the zoom just read and reprojects the table, cushions and cue.
         this.setZoom(this.zoom);
         this.drawOffsetX = this.centerX - (FixedMath.multiply(this.camX, this.zoom) >> 16);
         this.drawOffsetY = this.centerY - (FixedMath.multiply(this.camY, this.zoom) >> 16);

         for(int i = 0; i < this.ballSprites.length; ++i) {
            if (this.ballSprites[i] != null) {
               this.projectSprite(this.ballSprites[i], this.ballSpritesCopy[i]);
            }
         }

         this.dirty = true;
         this.redraw = true;
         this.wonOnBlack = false;
         this.gameOver = false;
         this.coinToss = false;
         this.fpsLast = System.currentTimeMillis();
      } catch (Exception e) {
      }

   }

   /**
    * Starts a new game thread when there is none, or when the old one has finished and the game is
    * neither running nor paused. If the old thread is still alive, its loop is simply allowed to
    * continue.
    */
   public void showNotify() {
      if (this.thread == null || !this.running && !super.paused && !this.thread.isAlive()) {
         this.thread = new Thread(this);
         this.running = true;
         this.thread.start();
      } else if (this.thread.isAlive()) {
         this.running = true;
      }

   }

   /**
    * The run loop ends after its current frame.
    */
   public void hideNotify() {
      this.running = false;
   }

   // Picks {angle, power} for the computer player: a clear pot if one exists, else a direct hit on an own ball, else a random one.
   private int[] computeAiShot() {
      // Candidates are {ball, pocket, angle, power level}. The method uses the balls' fields 8 to
      // 11 as scratch and sets them back to 0, so it must only run while every ball is at rest.
      Vector candidates = new Vector(15);

      for(int i = 1; i < this.ballSprites.length; ++i) {
         // A ball qualifies if it is the player's type, or on an open table (type 3) if it is any
         // ball but the black.
         if (this.ballSprites[i] != null && (this.ballSprites[i][1] == this.players[this.currentPlayer][1] || this.players[this.currentPlayer][1] == 3 && this.ballSprites[i][1] != 0)) {
            for(int pocket = 0; pocket < this.pocketZones.length; ++pocket) {
               // Gives the ball a pending move straight to the pocket, then runs the collision
               // tests with resolve off to see whether a ball or cushion is in the way.
               this.ballSprites[i][10] = this.pocketZones[pocket][2] - this.ballSprites[i][2];
               this.ballSprites[i][11] = this.pocketZones[pocket][3] - this.ballSprites[i][3];
               boolean ballBlocked = false;

               for(int j = 0; j < this.ballSprites.length; ++j) {
                  if (this.ballSprites[j] != null && i != j && this.collideBalls(this.ballSprites[i], this.ballSprites[j], false, false)) {
                     ballBlocked = true;
                     j = this.ballSprites.length;
                  }
               }

               boolean cushionBlocked = false;
               // Cushions are tested only when that move would leave the playing rectangle, the
               // same test the roll step uses.
               if (this.ballSprites[i][2] - BALL_RADIUS + this.ballSprites[i][10] < this.boardOffsetX + MARGIN_X || this.ballSprites[i][2] + BALL_RADIUS + this.ballSprites[i][10] > this.boardOffsetX + MARGIN_X + PLAY_WIDTH || this.ballSprites[i][3] - BALL_RADIUS + this.ballSprites[i][11] < this.boardOffsetY + MARGIN_Y || this.ballSprites[i][3] + BALL_RADIUS + this.ballSprites[i][11] > this.boardOffsetY + MARGIN_Y + PLAY_HEIGHT) {
                  for(int j = 0; j < this.cushionSprites.length; ++j) {
                     if (this.collideCushion(this.ballSprites[i], this.cushionSprites[j], false, false)) {
                        cushionBlocked = true;
                        j = this.cushionSprites.length;
                     }
                  }
               }

               if (!ballBlocked && !cushionBlocked) {
                  candidates.addElement(new int[]{i, pocket, 0, 0});
               }

               this.ballSprites[i][10] = 0;
               this.ballSprites[i][11] = 0;
            }
         }
      }

      for(int i = 0; i < candidates.size(); ++i) {
         int[] shot = (int[])candidates.elementAt(i);
         // Fields 8 and 9 of the object ball hold its vector to the pocket; pocketDistance is that
         // vector's length.
         this.ballSprites[shot[0]][8] = this.pocketZones[shot[1]][2] - this.ballSprites[shot[0]][2];
         this.ballSprites[shot[0]][9] = this.pocketZones[shot[1]][3] - this.ballSprites[shot[0]][3];
         int pocketDistance = FixedMath.sqrt(FixedMath.multiply(this.ballSprites[shot[0]][8], this.ballSprites[shot[0]][8]) + FixedMath.multiply(this.ballSprites[shot[0]][9], this.ballSprites[shot[0]][9]));
         // The cue ball has to reach the point one diameter behind the object ball on the pocket
         // line. The cue ball's fields 10 and 11 hold the move to that point.
         this.ballSprites[0][10] = this.ballSprites[shot[0]][2] - FixedMath.multiply(FixedMath.divide(this.ballSprites[shot[0]][8], pocketDistance), BALL_DIAMETER) - this.ballSprites[0][2];
         this.ballSprites[0][11] = this.ballSprites[shot[0]][3] - FixedMath.multiply(FixedMath.divide(this.ballSprites[shot[0]][9], pocketDistance), BALL_DIAMETER) - this.ballSprites[0][3];
         int cueDistance = FixedMath.sqrt(FixedMath.multiply(this.ballSprites[0][10], this.ballSprites[0][10]) + FixedMath.multiply(this.ballSprites[0][11], this.ballSprites[0][11]));
         // A positive cosine between the pocket line and the cue's path means the cut is under 90
         // degrees. Any other shot is dropped.
         if (FixedMath.divide(FixedMath.multiply(this.ballSprites[shot[0]][8], this.ballSprites[0][10]) + FixedMath.multiply(this.ballSprites[shot[0]][9], this.ballSprites[0][11]), FixedMath.multiply(pocketDistance, cueDistance)) > 0) {
            boolean blocked = false;

            // The cue's path is checked against every ball except the target, starting at 1 to
            // skip the cue ball itself.
            for(int j = 1; j < this.ballSprites.length; ++j) {
               if (this.ballSprites[j] != null && shot[0] != j && this.collideBalls(this.ballSprites[0], this.ballSprites[j], false, false)) {
                  blocked = true;
                  j = this.ballSprites.length;
               }
            }

            if (!blocked) {
               // acos of the x component gives 0 to PI; a negative y moves the angle into the
               // other half of the turn.
               shot[2] = FixedMath.acos(FixedMath.divide(this.ballSprites[0][10], cueDistance));
               if (this.ballSprites[0][11] < 0) {
                  shot[2] = 411774 - shot[2];
               }

               // Speed the object ball needs to reach the pocket, from v² = MIN_SPEED² +
               // 2·FRICTION·d·15 (131072 is 2.0). The factor 15 matches the roll step's friction
               // of FRICTION / 15 per frame.
               int targetSpeed = FixedMath.sqrt(FixedMath.multiply(MIN_SPEED, MIN_SPEED) + FixedMath.multiply(131072, FixedMath.multiply(FRICTION, pocketDistance * 15)));
               // At contact the centres are one diameter apart. normal is the unit line from the
               // object ball to the cue ball at that moment.
               int contactDistance = (this.ballSprites[0][4] + this.ballSprites[shot[0]][4]) / 2;
               int[] normal = new int[]{FixedMath.divide(this.ballSprites[0][2] + this.ballSprites[0][10] - this.ballSprites[shot[0]][2], contactDistance), FixedMath.divide(this.ballSprites[0][3] + this.ballSprites[0][11] - this.ballSprites[shot[0]][3], contactDistance)};
               // Only the part of the cue ball's speed along that line passes to the object ball.
               // So the cue ball needs targetSpeed / cosine at contact, plus enough to cover its
               // own distance to contact.
               int cosine = FixedMath.multiply(FixedMath.divide(this.ballSprites[0][10], cueDistance), normal[0]) + FixedMath.multiply(FixedMath.divide(this.ballSprites[0][11], cueDistance), normal[1]);
               // Power is that speed as a fraction of TABLE_WIDTH. For example, 0.5 gives level
               // (0.5 × 15 → 7) + 1 = 8. Shots needing full power or more, or coming out negative,
               // are dropped.
               int power = FixedMath.divide(FixedMath.sqrt(FixedMath.multiply(FixedMath.divide(targetSpeed, cosine), FixedMath.divide(targetSpeed, cosine)) + FixedMath.multiply(131072, FixedMath.multiply(FRICTION, cueDistance * 15))), TABLE_WIDTH);
               if (power < MAX_POWER && power >= 0) {
                  shot[3] = (power * 15 >> 16) + 1;
               } else {
                  candidates.removeElementAt(i);
                  --i;
               }
            } else {
               candidates.removeElementAt(i);
               --i;
            }
         } else {
            candidates.removeElementAt(i);
            --i;
         }

         this.ballSprites[shot[0]][8] = 0;
         this.ballSprites[shot[0]][9] = 0;
         this.ballSprites[0][10] = 0;
         this.ballSprites[0][11] = 0;
      }

      // If no pot was found, aim straight at the centre of any own ball with a clear path. The
      // power is what is needed to get there plus a random extra of up to half of MAX_POWER,
      // capped at MAX_POWER.
      if (candidates.size() == 0) {
         for(int i = 1; i < this.ballSprites.length; ++i) {
            if (this.ballSprites[i] != null && (this.ballSprites[i][1] == this.players[this.currentPlayer][1] || this.players[this.currentPlayer][1] == 3 && this.ballSprites[i][1] != 0)) {
               this.ballSprites[0][10] = this.ballSprites[i][2] - this.ballSprites[0][2];
               this.ballSprites[0][11] = this.ballSprites[i][3] - this.ballSprites[0][3];
               boolean blocked = false;

               for(int j = 0; j < this.ballSprites.length; ++j) {
                  if (this.ballSprites[j] != null && i != j && this.collideBalls(this.ballSprites[0], this.ballSprites[j], false, false)) {
                     blocked = true;
                     j = this.ballSprites.length;
                  }
               }

               if (!blocked) {
                  int distance = FixedMath.sqrt(FixedMath.multiply(this.ballSprites[0][10], this.ballSprites[0][10]) + FixedMath.multiply(this.ballSprites[0][11], this.ballSprites[0][11]));
                  int angle = FixedMath.acos(FixedMath.divide(this.ballSprites[0][10], distance));
                  if (this.ballSprites[0][11] < 0) {
                     angle = 411774 - angle;
                  }

                  int power = FixedMath.divide(FixedMath.sqrt(FixedMath.multiply(MIN_SPEED, MIN_SPEED) + FixedMath.multiply(131072, FixedMath.multiply(FRICTION, distance * 15))), TABLE_WIDTH) + this.random(MAX_POWER / 2);
                  if (power > MAX_POWER) {
                     power = MAX_POWER;
                  }

                  candidates.addElement(new int[]{i, 0, angle, (power * 15 >> 16) + 1});
               }

               this.ballSprites[0][10] = 0;
               this.ballSprites[0][11] = 0;
            }
         }

         // If still nothing, qualifying balls are drawn at random until one is found, and the cue
         // aims at it without checking the path.
         if (candidates.size() == 0) {
            int target = this.random(this.ballSprites.length - 1) + 1;

            while(this.ballSprites[target] == null || this.players[this.currentPlayer][1] != 3 && this.ballSprites[target][1] != this.players[this.currentPlayer][1] || this.players[this.currentPlayer][1] == 3 && this.ballSprites[target][1] == 0) {
               target = this.random(this.ballSprites.length - 1) + 1;
            }

            this.ballSprites[0][8] = this.ballSprites[target][2] - this.ballSprites[0][2];
            this.ballSprites[0][9] = this.ballSprites[target][3] - this.ballSprites[0][3];
            int distance = FixedMath.sqrt(FixedMath.multiply(this.ballSprites[0][8], this.ballSprites[0][8]) + FixedMath.multiply(this.ballSprites[0][9], this.ballSprites[0][9]));
            int angle = FixedMath.acos(FixedMath.divide(this.ballSprites[0][8], distance));
            if (this.ballSprites[0][9] < 0) {
               angle = 411774 - angle;
            }

            int power = FixedMath.divide(FixedMath.sqrt(FixedMath.multiply(MIN_SPEED, MIN_SPEED) + FixedMath.multiply(131072, FixedMath.multiply(FRICTION, distance * 15))), TABLE_WIDTH) + this.random(MAX_POWER / 2);
            if (power > MAX_POWER) {
               power = MAX_POWER;
            }

            this.ballSprites[0][8] = 0;
            this.ballSprites[0][9] = 0;
            return new int[]{angle, (power * 15 >> 16) + 1};
         }

         // One candidate is picked at random.
         int[] chosen = (int[])candidates.elementAt(this.random(candidates.size()));
         return new int[]{chosen[2], chosen[3]};
      } else {
         int[] chosen = (int[])candidates.elementAt(this.random(candidates.size()));
         return new int[]{chosen[2], chosen[3]};
      }
   }

   // With a null graphics this advances the game by one frame, otherwise it paints.
   private synchronized void render(Graphics g) {
      if (g == null) {
         try {
            // prevCam lets the end of the tick tell whether the camera moved, and is the point
            // rotateLeft and rotateRight map from.
            this.prevCamX = this.camX;
            this.prevCamY = this.camY;
            // State 4: the arrow keys move the cue ball one diameter per frame in screen
            // directions, and the camera follows it. Fire returns to aiming, with the aiming line
            // rebuilt from the new spot.
            if (this.gameState == 4) {
               if (this.keyDown[0]) {
                  // KEY_MOVES gives, for each arrow key and rotation, which coordinate (2=x, 3=y)
                  // to change and its sign. This keeps ball-in-hand moves matching the screen
                  // direction after the view is rotated.
                  this.ballSprites[0][KEY_MOVES[0][this.rotation * 2]] += KEY_MOVES[0][this.rotation * 2 + 1] * BALL_DIAMETER;
               }

               if (this.keyDown[1]) {
                  this.ballSprites[0][KEY_MOVES[1][this.rotation * 2]] += KEY_MOVES[1][this.rotation * 2 + 1] * BALL_DIAMETER;
               }

               if (this.keyDown[2]) {
                  this.ballSprites[0][KEY_MOVES[2][this.rotation * 2]] += KEY_MOVES[2][this.rotation * 2 + 1] * BALL_DIAMETER;
               }

               if (this.keyDown[3]) {
                  this.ballSprites[0][KEY_MOVES[3][this.rotation * 2]] += KEY_MOVES[3][this.rotation * 2 + 1] * BALL_DIAMETER;
               }

               // Ball in hand is limited to the area behind the head string, inside the
               // cushions.
               if (this.ballSprites[0][2] < this.boardOffsetX + MARGIN_X + BALL_RADIUS) {
                  this.ballSprites[0][2] = this.boardOffsetX + MARGIN_X + BALL_RADIUS;
               } else if (this.ballSprites[0][2] > this.boardOffsetX + HEAD_STRING_X) {
                  this.ballSprites[0][2] = this.boardOffsetX + HEAD_STRING_X;
               }

               if (this.ballSprites[0][3] < this.boardOffsetY + MARGIN_Y + BALL_RADIUS) {
                  this.ballSprites[0][3] = this.boardOffsetY + MARGIN_Y + BALL_RADIUS;
               } else if (this.ballSprites[0][3] > this.boardOffsetY + MARGIN_Y + PLAY_HEIGHT - BALL_RADIUS) {
                  this.ballSprites[0][3] = this.boardOffsetY + MARGIN_Y + PLAY_HEIGHT - BALL_RADIUS;
               }

               // The camera is kept in view coordinates, so the ball's rotated and zoomed position
               // is divided back by zoom.
               this.camX = FixedMath.divide(this.projectX(this.ballSprites[0][2], this.ballSprites[0][3]), this.zoom);
               this.camY = FixedMath.divide(this.projectY(this.ballSprites[0][2], this.ballSprites[0][3]), this.zoom);
               if (this.keyDown[4]) {
                  this.gameState = STATE_AIM;
                  this.cueSprites[0][2] = this.ballSprites[0][2];
                  this.cueSprites[0][3] = this.ballSprites[0][3];
                  this.cueSprites[0][4] = this.ballSprites[0][2] + FixedMath.multiply(HALF_TABLE, FixedMath.cos(this.cueAngle));
                  this.cueSprites[0][5] = this.ballSprites[0][3] + FixedMath.multiply(HALF_TABLE, FixedMath.sin(this.cueAngle));
                  this.updateCueViews();
                  this.keyDown[4] = false;
               }
            } else if (this.gameState == 5) {
               if (this.keyDown[2]) {
                  this.players[this.currentPlayer][1] = 1;
               } else if (this.keyDown[3]) {
                  this.players[this.currentPlayer][1] = 2;
               }

               if (this.keyDown[4]) {
                  this.gameState = STATE_AIM;
                  int next = this.currentPlayer + 1;
                  if (next == this.players.length) {
                     next = 0;
                  }

                  if (this.players[this.currentPlayer][1] == 2) {
                     this.players[next][1] = 1;
                  } else if (this.players[this.currentPlayer][1] == 1) {
                     this.players[next][1] = 2;
                  }

                  this.keyDown[4] = false;
                  this.redraw = true;
               }
            } else {
               // In the other states the arrow keys pan the camera one ball diameter per frame;
               // the clamp at the end of the tick keeps it on the board.
               if (this.keyDown[0]) {
                  this.camY -= BALL_DIAMETER;
               }

               if (this.keyDown[1]) {
                  this.camY += BALL_DIAMETER;
               }

               if (this.keyDown[2]) {
                  this.camX -= BALL_DIAMETER;
               }

               if (this.keyDown[3]) {
                  this.camX += BALL_DIAMETER;
               }
            }

            // View turns happen once per press, because the flag is cleared here even while the
            // key is held.
            if (this.keyDown[7]) {
               this.rotateLeft();
               this.keyDown[7] = false;
            }

            if (this.keyDown[8]) {
               this.rotateRight();
               this.keyDown[8] = false;
            }

            // The zoom keys act every frame they are held, changing zoom by 0.1 per frame.
            if (this.keyDown[9]) {
               this.zoom += ZOOM_STEP;
               this.setZoom(this.zoom);
            } else if (this.keyDown[10]) {
               this.zoom -= ZOOM_STEP;
               this.setZoom(this.zoom);
            }

            if (this.zoomVelocity != 0) {
               this.setZoom(this.zoom + this.zoomVelocity);
            }

            // Aiming. A person turns the cue with keys 5 and 6, at a speed that rises every seven
            // held frames. The computer turns toward aiShot[0] the same way and moves to the power
            // bar once the angles are equal.
            if (this.gameState == STATE_AIM) {
               int previousAngle = this.cueAngle;
               if (this.aiShot == null) {
                  if (this.keyDown[5]) {
                     ++this.holdTicks;
                     this.cueAngle -= (this.holdTicks / 7 + 1) * SPIN_STEP;
                  } else if (this.keyDown[6]) {
                     ++this.holdTicks;
                     this.cueAngle += (this.holdTicks / 7 + 1) * SPIN_STEP;
                  } else {
                     this.holdTicks = 0;
                  }

                  if (this.keyDown[4]) {
                     this.gameState = STATE_SHOOT;
                     this.powerLevel = 0;
                     this.powerDir = 1;
                     this.keyDown[4] = false;
                  }
               } else if (this.cueAngle > this.aiShot[0]) {
                  ++this.holdTicks;
                  int step = (this.holdTicks / 7 + 1) * SPIN_STEP;
                  // PI is half a turn. If the target is more than half a turn away in the
                  // current direction, the cue turns the other way, taking the shorter path.
                  if (this.cueAngle - this.aiShot[0] < FixedMath.PI) {
                     step = -step;
                  }

                  // Snaps to the target once it is closer than one step. The next tick then finds
                  // the angles equal and starts the power bar.
                  if (Math.abs(this.cueAngle + 411774 - (this.aiShot[0] + 411774)) < Math.abs(step)) {
                     this.cueAngle = this.aiShot[0];
                  } else {
                     this.cueAngle += step;
                  }
               } else if (this.cueAngle < this.aiShot[0]) {
                  ++this.holdTicks;
                  int step = (this.holdTicks / 7 + 1) * SPIN_STEP;
                  // The mirror case: if the target is more than half a turn above, turning down
                  // through zero is shorter.
                  if (this.aiShot[0] - this.cueAngle > FixedMath.PI) {
                     step = -(this.holdTicks / 7 + 1) * SPIN_STEP;
                  }

                  if (Math.abs(this.cueAngle + 411774 - (this.aiShot[0] + 411774)) < Math.abs(step)) {
                     this.cueAngle = this.aiShot[0];
                  } else {
                     this.cueAngle += step;
                  }
               } else {
                  this.holdTicks = 0;
                  this.gameState = STATE_SHOOT;
                  this.powerLevel = 0;
                  this.powerDir = 1;
               }

               // Keeps the angle between 0 and just under one full turn.
               if (this.cueAngle < 0) {
                  this.cueAngle += 411774;
               }

               if (this.cueAngle >= 411774) {
                  this.cueAngle -= 411774;
               }

               // The aiming line is rebuilt only when the angle changed.
               if (this.cueAngle != previousAngle) {
                  this.cueSprites[0][4] = this.ballSprites[0][2] + FixedMath.multiply(HALF_TABLE, FixedMath.cos(this.cueAngle));
                  this.cueSprites[0][5] = this.ballSprites[0][3] + FixedMath.multiply(HALF_TABLE, FixedMath.sin(this.cueAngle));
                  this.updateCueViews();
               }
            } else if (this.gameState == STATE_SHOOT) {
               // The bar bounces between the ends: 0, 1, up to 15, back down to 0, then up again.
               this.powerLevel += this.powerDir;
               if (this.powerLevel == 15 || this.powerLevel == 0) {
                  this.powerDir = -this.powerDir;
               }

               // The cue is drawn behind the ball, pulled back powerLevel units, and HALF_TABLE
               // long.
               this.cueSprites[0][2] = this.ballSprites[0][2] - FixedMath.multiply(this.powerLevel << 16, FixedMath.cos(this.cueAngle));
               this.cueSprites[0][3] = this.ballSprites[0][3] - FixedMath.multiply(this.powerLevel << 16, FixedMath.sin(this.cueAngle));
               this.cueSprites[0][4] = this.ballSprites[0][2] - FixedMath.multiply(HALF_TABLE, FixedMath.cos(this.cueAngle)) - FixedMath.multiply(this.powerLevel << 16, FixedMath.cos(this.cueAngle));
               this.cueSprites[0][5] = this.ballSprites[0][3] - FixedMath.multiply(HALF_TABLE, FixedMath.sin(this.cueAngle)) - FixedMath.multiply(this.powerLevel << 16, FixedMath.sin(this.cueAngle));
               this.updateCueViews();
               if (this.aiShot == null) {
                  if (this.keyDown[4]) {
                     this.gameState = STATE_ROLL;
                     // 983040 is 15.0, so speed = TABLE_WIDTH × level / 15. It is then divided by
                     // 15 again to give a per-frame velocity; level 15 gives 80 / 15 ≈ 5.3 units
                     // per frame.
                     int speed = FixedMath.multiply(TABLE_WIDTH, FixedMath.divide(this.powerLevel << 16, 983040));
                     this.ballSprites[0][8] = FixedMath.multiply(speed, FixedMath.cos(this.cueAngle)) / 15;
                     this.ballSprites[0][9] = FixedMath.multiply(speed, FixedMath.sin(this.cueAngle)) / 15;
                     this.keyDown[4] = false;
                     // The shot uses up one of the player's shots, and shotType waits for the
                     // first contact.
                     this.players[this.currentPlayer][2]--;
                     this.shotType = 3;
                     this.redraw = true;
                     if (this.zoom != this.minZoom) {
                        this.zoomVelocity = -ZOOM_STEP;
                     }

                     this.playSound(this.sounds[4]);
                     this.vibrate(50, 100);
                  }
               } else if (this.powerLevel == this.aiShot[1]) {
                  this.gameState = STATE_ROLL;
                  this.cueAngle = this.aiShot[0];
                  int speed = FixedMath.multiply(TABLE_WIDTH, FixedMath.divide(this.aiShot[1] << 16, 983040));
                  this.ballSprites[0][8] = FixedMath.multiply(speed, FixedMath.cos(this.cueAngle)) / 15;
                  this.ballSprites[0][9] = FixedMath.multiply(speed, FixedMath.sin(this.cueAngle)) / 15;
                  this.players[this.currentPlayer][2]--;
                  this.shotType = 3;
                  this.redraw = true;
                  if (this.zoom != this.minZoom) {
                     this.zoomVelocity = -ZOOM_STEP;
                  }

                  this.playSound(this.sounds[4]);
                  this.vibrate(50, 100);
               }
            } else if (this.gameState == STATE_ROLL) {
               // Roll step. Friction is applied once to each ball's velocity, and the velocity is
               // copied into fields 10 and 11 as this frame's move. A ball slower than MIN_SPEED /
               // 15 per frame is stopped.
               boolean stopped = true;

               for(int i = 0; i < this.ballSprites.length; ++i) {
                  if (this.ballSprites[i] != null) {
                     int speed = FixedMath.sqrt(FixedMath.multiply(this.ballSprites[i][8], this.ballSprites[i][8]) + FixedMath.multiply(this.ballSprites[i][9], this.ballSprites[i][9]));
                     if (speed != 0 && speed >= MIN_SPEED / 15) {
                        stopped = false;
                        // Rescales the velocity to speed - FRICTION / 15 while keeping its
                        // direction; for example, a speed of 1.0 becomes about 0.967.
                        this.ballSprites[i][8] = FixedMath.multiply(FixedMath.divide(this.ballSprites[i][8], speed), speed - FRICTION / 15);
                        this.ballSprites[i][9] = FixedMath.multiply(FixedMath.divide(this.ballSprites[i][9], speed), speed - FRICTION / 15);
                        this.ballSprites[i][10] = this.ballSprites[i][8];
                        this.ballSprites[i][11] = this.ballSprites[i][9];
                     } else {
                        this.ballSprites[i][8] = 0;
                        this.ballSprites[i][9] = 0;
                     }
                  }
               }

               // All balls have stopped: the rules for this shot are applied, then the table is
               // handed over.
               if (stopped) {
                  boolean foul = false;
                  // Cue ball potted. It comes back at the cue start, the player's shots drop to 0,
                  // and state 4 lets the next player place it. If the black also went down on this
                  // shot, the game ends.
                  if (this.ballSprites[0] == null) {
                     this.ballSprites[0] = new int[]{6, 3, this.boardOffsetX + CUE_X, this.boardOffsetY + CUE_Y, BALL_DIAMETER, BALL_DIAMETER, 0, 360, 0, 0, 0, 0};
                     this.gameState = 4;
                     this.players[this.currentPlayer][2] = 0;
                     foul = true;
                     this.showMessage(new StringBuffer().append(super.texts[6]).append(" ").append(this.formatMessage(super.texts[9], new String[]{new StringBuffer().append("").append(this.currentPlayer + 1).toString()})).toString(), super.textStyles[6], 5);
                     this.playSound(this.sounds[1]);
                     this.vibrate(50, 100);

                     for(int i = 0; i < this.pocketedBalls.size(); ++i) {
                        int[] ball = (int[])this.pocketedBalls.elementAt(i);
                        if (ball[1] == 0) {
                           this.showMessage(new StringBuffer().append(super.texts[6]).append(" ").append(this.formatMessage(super.texts[19], new String[]{new StringBuffer().append("").append(this.currentPlayer + 1).toString()})).toString(), super.textStyles[6], 5);
                           this.gameOver = true;
                           this.playSound(this.sounds[1]);
                           this.vibrate(50, 100);
                        }
                     }
                  } else {
                     this.gameState = STATE_AIM;
                     // It is a foul if no ball was touched, or if the first ball touched was not
                     // the player's type, unless the table is open.
                     if (this.shotType == 3) {
                        foul = true;
                        this.showMessage(new StringBuffer().append(super.texts[6]).append(" ").append(this.formatMessage(super.texts[17], new String[]{new StringBuffer().append("").append(this.currentPlayer + 1).toString()})).toString(), super.textStyles[6], 5);
                        this.playSound(this.sounds[1]);
                        this.vibrate(50, 100);
                     } else if (this.players[this.currentPlayer][1] != 3 && this.players[this.currentPlayer][1] != this.shotType) {
                        foul = true;
                        this.showMessage(new StringBuffer().append(super.texts[6]).append(" ").append(this.formatMessage(super.texts[7], new String[]{new StringBuffer().append("").append(this.currentPlayer + 1).toString()})).toString(), super.textStyles[6], 5);
                        this.playSound(this.sounds[1]);
                        this.vibrate(50, 100);
                     }

                     // Checks each potted ball. The black while not on it ends the game; the black
                     // while on it wins unless more balls dropped. Any other ball while on the
                     // black, or a ball of the opponent's type, is a foul. On an open table the
                     // types potted are noted.
                     if (this.pocketedBalls.size() > 0) {
                        boolean pottedSolid = false;
                        boolean pottedStripe = false;

                        for(int i = 0; i < this.pocketedBalls.size(); ++i) {
                           int[] ball = (int[])this.pocketedBalls.elementAt(i);
                           if (ball[1] == 0 && this.players[this.currentPlayer][1] != 0) {
                              this.showMessage(new StringBuffer().append(super.texts[6]).append(" ").append(this.formatMessage(super.texts[16], new String[]{new StringBuffer().append("").append(this.currentPlayer + 1).toString()})).toString(), super.textStyles[6], 5);
                              this.gameOver = true;
                              this.playSound(this.sounds[1]);
                              this.vibrate(50, 100);
                           } else if (ball[1] == 0 && this.players[this.currentPlayer][1] == 0) {
                              this.gameOver = true;
                              this.wonOnBlack = true;
                           } else if (ball[1] != 0 && this.players[this.currentPlayer][1] == 0) {
                              foul = true;
                              this.showMessage(new StringBuffer().append(super.texts[6]).append(" ").append(this.formatMessage(super.texts[8], new String[]{new StringBuffer().append("").append(this.currentPlayer + 1).toString()})).toString(), super.textStyles[6], 5);
                              this.playSound(this.sounds[1]);
                              this.vibrate(50, 100);
                           } else if (ball[1] == 2 && this.players[this.currentPlayer][1] == 1) {
                              foul = true;
                              this.showMessage(new StringBuffer().append(super.texts[6]).append(" ").append(this.formatMessage(super.texts[8], new String[]{new StringBuffer().append("").append(this.currentPlayer + 1).toString()})).toString(), super.textStyles[6], 5);
                              this.playSound(this.sounds[1]);
                              this.vibrate(50, 100);
                           } else if (ball[1] == 1 && this.players[this.currentPlayer][1] == 2) {
                              foul = true;
                              this.showMessage(new StringBuffer().append(super.texts[6]).append(" ").append(this.formatMessage(super.texts[8], new String[]{new StringBuffer().append("").append(this.currentPlayer + 1).toString()})).toString(), super.textStyles[6], 5);
                              this.playSound(this.sounds[1]);
                              this.vibrate(50, 100);
                           } else if (this.players[this.currentPlayer][1] == 3) {
                              if (ball[1] == 1) {
                                 pottedSolid = true;
                              } else if (ball[1] == 2) {
                                 pottedStripe = true;
                              }
                           }
                        }

                        if (this.wonOnBlack && this.pocketedBalls.size() > 1) {
                           this.wonOnBlack = false;
                        }

                        // A clean shot that potted a ball earns another shot.
                        if (!this.gameOver) {
                           if (!foul) {
                              this.players[this.currentPlayer][2]++;
                           }

                           // On an open table a clean pot assigns types: potting one type takes
                           // that type, and potting both asks the player to choose in state 5. If
                           // the next player is the computer, the type is drawn at random instead.
                           // The other player gets the opposite type.
                           if (!foul && this.players[this.currentPlayer][1] == 3) {
                              if (pottedSolid && pottedStripe) {
                                 this.gameState = 5;
                                 this.players[this.currentPlayer][1] = 1;
                                 this.showMessage(super.texts[10], super.textStyles[10], 5);
                              } else if (pottedSolid) {
                                 this.players[this.currentPlayer][1] = 1;
                              } else if (pottedStripe) {
                                 this.players[this.currentPlayer][1] = 2;
                              }

                              int next = this.currentPlayer + 1;
                              if (next == this.players.length) {
                                 next = 0;
                              }

                              if (this.gameState == 5 && this.players[next][0] == 1) {
                                 this.players[this.currentPlayer][1] = this.random(2) + 1;
                                 this.gameState = STATE_AIM;
                              }

                              if (this.players[this.currentPlayer][1] == 2) {
                                 this.players[next][1] = 1;
                              } else if (this.players[this.currentPlayer][1] == 1) {
                                 this.players[next][1] = 2;
                              }
                           }
                        }
                     }
                  }

                  this.pocketedBalls.removeAllElements();

                  // A player with no balls of their type left on the table moves to type 0 and
                  // must pot the black next.
                  for(int i = 0; i < this.players.length; ++i) {
                     if (this.players[i][1] != 3) {
                        boolean hasBalls = false;

                        for(int j = 0; j < this.ballSprites.length; ++j) {
                           if (this.ballSprites[j] != null && this.ballSprites[j][1] == this.players[i][1]) {
                              hasBalls = true;
                              j = this.ballSprites.length;
                           }
                        }

                        if (!hasBalls) {
                           this.players[i][1] = 0;
                        }
                     }
                  }

                  // The turn passes when shots run out or after a foul. After a foul the new
                  // player gets two shots unless they are on the black; otherwise they get one.
                  if (!this.gameOver) {
                     if (this.players[this.currentPlayer][2] == 0 || foul) {
                        ++this.currentPlayer;
                        if (this.currentPlayer == this.players.length) {
                           this.currentPlayer = 0;
                        }

                        if (foul && this.players[this.currentPlayer][1] != 0) {
                           this.players[this.currentPlayer][2] = 2;
                        } else {
                           this.players[this.currentPlayer][2] = 1;
                        }
                     }

                     // The computer plays from where the cue ball lies: its shot is planned now,
                     // and state 4 is skipped.
                     if (this.players[this.currentPlayer][0] == 1) {
                        this.aiShot = this.computeAiShot();
                        if (this.gameState == 4) {
                           this.gameState = STATE_AIM;
                        }
                     } else {
                        this.aiShot = null;
                     }

                     // The aiming line is rebuilt at the cue ball's resting place.
                     this.cueSprites[0][2] = this.ballSprites[0][2];
                     this.cueSprites[0][3] = this.ballSprites[0][3];
                     this.cueSprites[0][4] = this.ballSprites[0][2] + FixedMath.multiply(HALF_TABLE, FixedMath.cos(this.cueAngle));
                     this.cueSprites[0][5] = this.ballSprites[0][3] + FixedMath.multiply(HALF_TABLE, FixedMath.sin(this.cueAngle));
                     this.updateCueViews();
                     // In state 5 the status strip is only refreshed once the choice is confirmed.
                     if (this.gameState != 5) {
                        this.redraw = true;
                     }
                  } else if (this.wonOnBlack && foul) {
                     this.wonOnBlack = false;
                  }
               } else {
                  // Moves the balls in pieces. A collision moves a ball only to the contact point
                  // and leaves the rest of the frame's move, bent by the bounce, in fields 10 and
                  // 11. The loop repeats until no ball has any move left, and a struck ball gets a
                  // pending move too, so it starts rolling in the same frame.
                  boolean moving = true;

                  while(moving) {
                     for(int i = 0; i < this.ballSprites.length; ++i) {
                        if (this.ballSprites[i] != null && (this.ballSprites[i][10] != 0 || this.ballSprites[i][11] != 0)) {
                           boolean hitBall = false;

                           for(int j = 0; j < this.ballSprites.length; ++j) {
                              if (this.ballSprites[j] != null && i != j && this.collideBalls(this.ballSprites[i], this.ballSprites[j], true, true)) {
                                 // The first contact of the shot fixes shotType, whichever moving
                                 // ball makes it.
                                 if (this.shotType == 3) {
                                    this.shotType = this.ballSprites[j][1];
                                 }

                                 hitBall = true;
                                 j = this.ballSprites.length;
                              }
                           }

                           boolean hitCushion = false;
                           // Cushions and pockets lie outside the playing rectangle, so they are
                           // tested only when this move would cross its edge.
                           if (this.ballSprites[i][2] - BALL_RADIUS + this.ballSprites[i][10] < this.boardOffsetX + MARGIN_X || this.ballSprites[i][2] + BALL_RADIUS + this.ballSprites[i][10] > this.boardOffsetX + MARGIN_X + PLAY_WIDTH || this.ballSprites[i][3] - BALL_RADIUS + this.ballSprites[i][11] < this.boardOffsetY + MARGIN_Y || this.ballSprites[i][3] + BALL_RADIUS + this.ballSprites[i][11] > this.boardOffsetY + MARGIN_Y + PLAY_HEIGHT) {
                              for(int j = 0; j < this.cushionSprites.length; ++j) {
                                 if (this.collideCushion(this.ballSprites[i], this.cushionSprites[j], true, true)) {
                                    hitCushion = true;
                                    j = this.cushionSprites.length;
                                 }
                              }
                           }

                           boolean pocketed = false;
                           if (this.ballSprites[i][2] - BALL_RADIUS + this.ballSprites[i][10] < this.boardOffsetX + MARGIN_X || this.ballSprites[i][2] + BALL_RADIUS + this.ballSprites[i][10] > this.boardOffsetX + MARGIN_X + PLAY_WIDTH || this.ballSprites[i][3] - BALL_RADIUS + this.ballSprites[i][11] < this.boardOffsetY + MARGIN_Y || this.ballSprites[i][3] + BALL_RADIUS + this.ballSprites[i][11] > this.boardOffsetY + MARGIN_Y + PLAY_HEIGHT) {
                              for(int j = 0; j < this.pocketZones.length; ++j) {
                                 // The pocket needs only the hit test, not a bounce. The ball
                                 // leaves the table and is kept in pocketedBalls for the rules.
                                 if (this.collideBalls(this.ballSprites[i], this.pocketZones[j], true, false)) {
                                    this.pocketedBalls.addElement(this.ballSprites[i]);
                                    this.playSound(this.sounds[2]);
                                    this.vibrate(50, 100);
                                    this.ballSprites[i] = null;
                                    pocketed = true;
                                    j = this.pocketZones.length;
                                 }
                              }
                           }

                           // With no contact, the whole pending move is applied and cleared.
                           if (!hitBall && !hitCushion && !pocketed) {
                              this.ballSprites[i][2] += this.ballSprites[i][10];
                              this.ballSprites[i][3] += this.ballSprites[i][11];
                              this.ballSprites[i][10] = 0;
                              this.ballSprites[i][11] = 0;
                           }
                        }
                     }

                     moving = false;

                     for(int i = 0; i < this.ballSprites.length; ++i) {
                        if (this.ballSprites[i] != null && (this.ballSprites[i][10] != 0 || this.ballSprites[i][11] != 0)) {
                           moving = true;
                        }
                     }
                  }
               }
            }

            // Clamps the camera so the screen never shows past the board: its centre stays at
            // least half a screen, in board units, from each edge. At minZoom the board just
            // covers the screen, so the camera stays in the middle.
            if (this.camX < FixedMath.divide(this.centerX << 16, this.zoom)) {
               this.camX = FixedMath.divide(this.centerX << 16, this.zoom);
            } else if (this.camX > this.boardWidth - FixedMath.divide(this.centerX << 16, this.zoom)) {
               this.camX = this.boardWidth - FixedMath.divide(this.centerX << 16, this.zoom);
            }

            if (this.camY < FixedMath.divide(this.centerY << 16, this.zoom)) {
               this.camY = FixedMath.divide(this.centerY << 16, this.zoom);
            } else if (this.camY > this.boardHeight - FixedMath.divide(this.centerY << 16, this.zoom)) {
               this.camY = this.boardHeight - FixedMath.divide(this.centerY << 16, this.zoom);
            }

            this.drawOffsetX = this.centerX - (FixedMath.multiply(this.camX, this.zoom) >> 16);
            this.drawOffsetY = this.centerY - (FixedMath.multiply(this.camY, this.zoom) >> 16);

            // Balls move every tick, so they are reprojected every tick, after drawOffset is
            // final.
            for(int i = 0; i < this.ballSprites.length; ++i) {
               if (this.ballSprites[i] != null) {
                  this.projectSprite(this.ballSprites[i], this.ballSpritesCopy[i]);
               }
            }

            // The cached board is drawn with the old drawOffset, so a camera move means it has to
            // be redrawn.
            if (this.prevCamX != this.camX || this.prevCamY != this.camY) {
               this.dirty = true;
            }

            return;
         } catch (Exception e) {
            // An error during a tick is shown as a message, and the loop carries on.
            this.showMessage(new StringBuffer().append("render ").append(e.toString()).toString(), super.textStyles[0], 5);
         }
      } else {
         try {
            // Painting. The status strip and the board go into their buffers only when flagged.
            // Balls, cue, power bar and the state 5 chooser are drawn straight to the screen over
            // the board on every paint.
            if (!this.coinToss) {
               if (this.redraw) {
                  this.hudGraphics.setColor(0);
                  this.hudGraphics.fillRect(0, 0, this.screenWidth, this.optionsHeight);
                  int x = 0;
                  // With the soft key on the left, the status items are pushed to the right so the
                  // options image fits at x = 0.
                  if (super.softKeyPosition == super.softKeyLeft) {
                     x = this.screenWidth - this.statusLeft.getWidth() - this.statusIcons[this.currentPlayer + 1].getWidth() - this.optionsHeight * 2 - (this.statusMid.getWidth() + 1) - (this.statusIcons[this.players[this.currentPlayer][2]].getWidth() + 1);
                  }

                  this.hudGraphics.drawImage(this.statusLeft, x, 0, Graphics.TOP | Graphics.LEFT);
                  int playerX = x + this.statusLeft.getWidth();
                  this.hudGraphics.drawImage(this.statusIcons[this.currentPlayer + 1], playerX, 0, Graphics.TOP | Graphics.LEFT);
                  int typeX = playerX + this.statusIcons[this.currentPlayer + 1].getWidth();
                  int secondTypeX;
                  if (this.players[this.currentPlayer][1] == 3) {
                     // Ball icons use the tile with pixel diameter optionsHeight - 2, shifted by
                     // (20 - optionsHeight) / 2 so the ball sits inside the strip. An open table
                     // shows both types.
                     this.hudGraphics.drawImage(this.ballImages[1][this.optionsHeight - 3], typeX - (20 - this.optionsHeight) / 2, -(20 - this.optionsHeight) / 2, Graphics.TOP | Graphics.LEFT);
                     secondTypeX = typeX + this.optionsHeight;
                     this.hudGraphics.drawImage(this.ballImages[2][this.optionsHeight - 3], secondTypeX - (20 - this.optionsHeight) / 2, -(20 - this.optionsHeight) / 2, Graphics.TOP | Graphics.LEFT);
                  } else {
                     this.hudGraphics.drawImage(this.ballImages[this.players[this.currentPlayer][1]][this.optionsHeight - 3], typeX - (20 - this.optionsHeight) / 2, -(20 - this.optionsHeight) / 2, Graphics.TOP | Graphics.LEFT);
                     secondTypeX = typeX + this.optionsHeight;
                  }

                  int shotsLabelX = secondTypeX + this.optionsHeight;
                  this.hudGraphics.drawImage(this.statusMid, shotsLabelX, 0, Graphics.TOP | Graphics.LEFT);
                  int shotsX = shotsLabelX + (this.statusMid.getWidth() + 1);
                  this.hudGraphics.drawImage(this.statusIcons[this.players[this.currentPlayer][2]], shotsX, 0, Graphics.TOP | Graphics.LEFT);
                  if (super.softKeyPosition == super.softKeyRight) {
                     this.hudGraphics.drawImage(this.optionsImage, this.screenWidth - this.optionsImage.getWidth(), 0, Graphics.TOP | Graphics.LEFT);
                  }

                  if (super.softKeyPosition == super.softKeyLeft) {
                     this.hudGraphics.drawImage(this.optionsImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                  }

                  this.redraw = false;
               }

               if (this.dirty) {
                  this.boardGraphics.setColor(16777215);
                  this.boardGraphics.fillRect(0, 0, this.screenWidth, this.screenHeight);

                  // Shape codes: 0 line, 1 rectangle, 2 filled rectangle, 3 and 4 rounded
                  // rectangle outline and filled, 5 arc, 6 filled arc. Arcs use fields 2 and 3 as
                  // the centre and 4 and 5 as the size.
                  for(int i = 0; i < this.tableSpritesCopy.length; ++i) {
                     this.boardGraphics.setColor(this.tableSpritesCopy[i][1]);
                     switch(this.tableSpritesCopy[i][0]) {
                     case 0:
                        this.boardGraphics.drawLine(this.drawOffsetX + this.tableSpritesCopy[i][2], this.drawOffsetY + this.tableSpritesCopy[i][3], this.drawOffsetX + this.tableSpritesCopy[i][4], this.drawOffsetY + this.tableSpritesCopy[i][5]);
                        break;
                     case 1:
                        this.boardGraphics.drawRect(this.drawOffsetX + Math.min(this.tableSpritesCopy[i][2], this.tableSpritesCopy[i][4]), this.drawOffsetY + Math.min(this.tableSpritesCopy[i][3], this.tableSpritesCopy[i][5]), Math.abs(this.tableSpritesCopy[i][4] - this.tableSpritesCopy[i][2]), Math.abs(this.tableSpritesCopy[i][5] - this.tableSpritesCopy[i][3]));
                        break;
                     case 2:
                        this.boardGraphics.fillRect(this.drawOffsetX + Math.min(this.tableSpritesCopy[i][2], this.tableSpritesCopy[i][4]), this.drawOffsetY + Math.min(this.tableSpritesCopy[i][3], this.tableSpritesCopy[i][5]), Math.abs(this.tableSpritesCopy[i][4] - this.tableSpritesCopy[i][2]), Math.abs(this.tableSpritesCopy[i][5] - this.tableSpritesCopy[i][3]));
                        break;
                     case 3:
                        this.boardGraphics.drawRoundRect(this.drawOffsetX + Math.min(this.tableSpritesCopy[i][2], this.tableSpritesCopy[i][4]), this.drawOffsetY + Math.min(this.tableSpritesCopy[i][3], this.tableSpritesCopy[i][5]), Math.abs(this.tableSpritesCopy[i][4] - this.tableSpritesCopy[i][2]), Math.abs(this.tableSpritesCopy[i][5] - this.tableSpritesCopy[i][3]), this.tableSpritesCopy[i][6], this.tableSpritesCopy[i][7]);
                        break;
                     case 4:
                        this.boardGraphics.fillRoundRect(this.drawOffsetX + Math.min(this.tableSpritesCopy[i][2], this.tableSpritesCopy[i][4]), this.drawOffsetY + Math.min(this.tableSpritesCopy[i][3], this.tableSpritesCopy[i][5]), Math.abs(this.tableSpritesCopy[i][4] - this.tableSpritesCopy[i][2]), Math.abs(this.tableSpritesCopy[i][5] - this.tableSpritesCopy[i][3]), this.tableSpritesCopy[i][6], this.tableSpritesCopy[i][7]);
                        break;
                     case 5:
                        this.boardGraphics.drawArc(this.drawOffsetX + this.tableSpritesCopy[i][2] - this.tableSpritesCopy[i][4] / 2, this.drawOffsetY + this.tableSpritesCopy[i][3] - this.tableSpritesCopy[i][5] / 2, this.tableSpritesCopy[i][4], this.tableSpritesCopy[i][5], this.tableSpritesCopy[i][6], this.tableSpritesCopy[i][7]);
                        break;
                     case 6:
                        this.boardGraphics.fillArc(this.drawOffsetX + this.tableSpritesCopy[i][2] - this.tableSpritesCopy[i][4] / 2, this.drawOffsetY + this.tableSpritesCopy[i][3] - this.tableSpritesCopy[i][5] / 2, this.tableSpritesCopy[i][4], this.tableSpritesCopy[i][5], this.tableSpritesCopy[i][6], this.tableSpritesCopy[i][7]);
                     }
                  }

                  for(int i = 0; i < this.cushionSpritesCopy.length; ++i) {
                     this.boardGraphics.setColor(this.cushionSpritesCopy[i][1]);
                     this.boardGraphics.drawLine(this.drawOffsetX + this.cushionSpritesCopy[i][2], this.drawOffsetY + this.cushionSpritesCopy[i][3], this.drawOffsetX + this.cushionSpritesCopy[i][4], this.drawOffsetY + this.cushionSpritesCopy[i][5]);
                  }

                  this.dirty = false;
               }

               g.drawImage(this.boardBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

               for(int i = 0; i < this.ballSpritesCopy.length; ++i) {
                  if (this.ballSprites[i] != null) {
                     // The tile for the ball's projected pixel diameter is drawn with its top-left
                     // corner 10 pixels up and left of the centre.
                     g.drawImage(this.ballImages[this.ballSpritesCopy[i][1]][this.ballSpritesCopy[i][4] - 1], this.drawOffsetX + this.ballSpritesCopy[i][2] - 10, this.drawOffsetY + this.ballSpritesCopy[i][3] - 10, Graphics.TOP | Graphics.LEFT);
                  }
               }

               // The cue is hidden while balls roll and while the cue ball is being placed.
               if (this.gameState != STATE_ROLL && this.gameState != 4) {
                  for(int i = 0; i < this.cueSpritesCopy.length; ++i) {
                     g.setColor(this.cueSpritesCopy[i][1]);
                     g.drawLine(this.drawOffsetX + this.cueSpritesCopy[i][2], this.drawOffsetY + this.cueSpritesCopy[i][3], this.drawOffsetX + this.cueSpritesCopy[i][4], this.drawOffsetY + this.cueSpritesCopy[i][5]);
                  }
               }

               // For example, with a bar 150 pixels high the step is 10, and level 5 fills from
               // 100 pixels below the top down to the bottom, 50 pixels in all.
               if (this.gameState == STATE_SHOOT) {
                  g.setColor(16777215);
                  g.fillRect(this.powerBarX, this.powerBarY, this.powerBarWidth, this.powerBarHeight);
                  g.setColor(0);
                  g.drawRect(this.powerBarX, this.powerBarY, this.powerBarWidth, this.powerBarHeight);
                  // The filled bar grows from the bottom by one powerBarStep per power level.
                  g.fillRect(this.powerBarX, this.powerBarY + (15 - this.powerLevel) * this.powerBarStep, this.powerBarWidth, this.powerBarY + this.powerBarHeight - (this.powerBarY + (15 - this.powerLevel) * this.powerBarStep));
               }

               // State 5 chooser: the two type icons side by side, with a frame around the type
               // currently picked.
               if (this.gameState == 5) {
                  g.setColor(0);
                  g.fillRect(this.centerX - this.optionsHeight, this.centerY - this.optionsHeight / 2, this.optionsHeight * 2, this.optionsHeight);
                  g.drawImage(this.ballImages[1][this.optionsHeight - 3], this.centerX - 20 + (20 - this.optionsHeight) / 2, this.centerY - 10, Graphics.TOP | Graphics.LEFT);
                  g.drawImage(this.ballImages[2][this.optionsHeight - 3], this.centerX - (20 - this.optionsHeight) / 2, this.centerY - 10, Graphics.TOP | Graphics.LEFT);
                  g.setColor(8355839);
                  if (this.players[this.currentPlayer][1] == 1) {
                     g.drawRect(this.centerX - this.optionsHeight, this.centerY - this.optionsHeight / 2, this.optionsHeight - 1, this.optionsHeight - 1);
                  } else if (this.players[this.currentPlayer][1] == 2) {
                     g.drawRect(this.centerX, this.centerY - this.optionsHeight / 2, this.optionsHeight - 1, this.optionsHeight - 1);
                  }
               }

               g.drawImage(this.hudBuffer, 0, this.screenHeight, Graphics.TOP | Graphics.LEFT);
            } else if (this.coinImages != null && this.coinImages[this.coinFrame] != null) {
               g.setColor(16777215);
               g.fillRect(0, 0, this.getWidth(), this.getHeight());
               g.drawImage(this.coinImages[this.coinFrame], this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

            if (this.messageLines != null) {
               this.drawMessage(g, this.messageLines, this.messageFont, true, this.messageY);
            }

            // The paused text uses messageFont, so that font must be set even when no message is
            // showing.
            if (super.paused) {
               this.drawMessage(g, new String[]{super.texts[18]}, this.messageFont, true, this.centerY - this.messageFont.getHeight() / 2);
            }

            // fpsAccum counts painted frames in 16.16; run turns the count into frames per second.
            if (this.showFps) {
               g.setColor(0);
               g.drawString(new StringBuffer().append("").append(this.fpsValue).toString(), 0, 0, Graphics.TOP | Graphics.LEFT);
               this.fpsAccum += FixedMath.ONE;
            }
         } catch (Exception e) {
            this.showMessage(new StringBuffer().append("paint ").append(e.toString()).toString(), super.textStyles[0], 5);
         }

      }
   }

   /**
    * Loads ball tiles, status tiles and the two off-screen buffers once. A null boardBuffer marks
    * that loading is needed, as after releaseResources. Progress goes to the gauge from 10 to 90.
    */
   private void loadImages(Gauge gauge) {
      if (this.boardBuffer == null) {
         this.ballImages = new Image[4][20];
         String[] files = new String[]{"/BlackBalls.bsi", "/RedBalls.bsi", "/YellowBalls.bsi", "/WhiteBalls.bsi"};
         // Only tiles from the smallest on-screen size upward are loaded. For example, minZoom
         // 2.21 gives a 6-pixel ball, so tiles 5 to 19 are loaded. Smaller sizes stay null, and
         // setZoom keeps zoom from going below minZoom.
         int firstSize = (FixedMath.multiply(BALL_DIAMETER, this.minZoom) >> 16) - 1;

         for(int color = 0; color < this.ballImages.length; ++color) {
            byte[] data = ImageUtil.readBytes(this.getClass().getResourceAsStream(files[color]));

            for(int size = firstSize; size < this.ballImages[color].length; ++size) {
               // Each sheet is a strip of 20x20 tiles, and tile number size sits at x = 20 × size.
               this.ballImages[color][size] = ImageUtil.toImage(ImageUtil.crop(data, 20 * size, 0, 20, 20));
               // 5242880 is 80.0, so the gauge rises from 10 to 90 as (1 + color × 20 + size) / 80
               // of the tiles are done.
               gauge.setValue(10 + (FixedMath.multiply(FixedMath.divide(1 + color * this.ballImages[color].length + size << 16, this.ballImages[0].length * this.ballImages.length << 16), 5242880) >> 16));
            }

            data = null;
         }

         // The status strip holds an 8x12 left piece, a 6x12 middle piece and three 8x12 icons
         // starting at x = 14.
         byte[] statusData = ImageUtil.readBytes(this.getClass().getResourceAsStream("/Status.bsi"));
         this.statusLeft = ImageUtil.toImage(ImageUtil.crop(statusData, 0, 0, 8, 12));
         this.statusMid = ImageUtil.toImage(ImageUtil.crop(statusData, 8, 0, 6, 12));
         this.statusIcons = new Image[3];

         for(int i = 0; i < 3; ++i) {
            this.statusIcons[i] = ImageUtil.toImage(ImageUtil.crop(statusData, 14 + 8 * i, 0, 8, 12));
         }

         statusData = null;
         this.boardBuffer = Image.createImage(this.screenWidth, this.screenHeight);
         this.boardGraphics = this.boardBuffer.getGraphics();
         this.hudBuffer = Image.createImage(this.screenWidth, this.optionsHeight);
         this.hudGraphics = this.hudBuffer.getGraphics();
      }

   }

   /**
    * Game loop on its own thread. Each pass does one of four things, in priority order, then
    * repaints and sleeps to fill a 66 ms frame. A visible message only counts down its 30 frames,
    * which holds the game still; otherwise the coin spins, a finished game is announced, or
    * render(null) advances one tick.
    */
   public void run() {
      while(this.running) {
         this.frameStart = System.currentTimeMillis();
         if (this.showFps) {
            ++this.fpsFrames;
            // Every 15 passes, frames painted are divided by seconds passed; 65536000 is 1000.0,
            // which turns milliseconds into seconds. For example, 15 paints in 990 ms give 15 /
            // 0.99 ≈ 15.
            if (this.fpsFrames >= 15) {
               this.fpsFrames = 0;
               this.fpsNow = System.currentTimeMillis();
               this.fpsValue = FixedMath.divide(this.fpsAccum, FixedMath.divide((int)(this.fpsNow - this.fpsLast) << 16, 65536000)) >> 16;
               this.fpsAccum = 0;
               this.fpsLast = this.fpsNow;
            }
         }

         if (this.messageTicks < 30) {
            ++this.messageTicks;
            if (this.messageTicks == 30) {
               // render is synchronized on this object, so clearing under the same lock cannot
               // happen in the middle of a paint.
               synchronized(this) {
                  this.messageLines = null;
               }
            }
         } else if (this.coinToss) {
            // Each frame shows the next picture: 0, 1, 2, 3, then back to 0.
            ++this.coinFrame;
            if (this.coinFrame >= this.coinImages.length) {
               this.coinFrame = 0;
            }

            if (this.keyDown[4]) {
               // Stopping the coin rounds the frame down to an even (face) frame. Frame/2 is 0 for
               // heads and 1 for tails, and this is compared with side to pick who starts.
               this.coinFrame = this.coinFrame / 2 * 2;
               if (this.coinFrame / 2 == this.side) {
                  this.currentPlayer = 0;
               } else {
                  this.currentPlayer = 1;
               }

               // The result stays on screen for 2 seconds and the starting player's message for 3
               // more. Then the loop stops and the listener gets exitCommand.
               this.keyDown[4] = false;
               this.repaint();

               try {
                  Thread.sleep(2000L);
               } catch (InterruptedException e) {
               }

               this.showMessage(this.formatMessage(super.texts[12], new String[]{new StringBuffer().append("").append(this.currentPlayer + 1).toString()}), super.textStyles[12], 5);
               this.repaint();

               try {
                  Thread.sleep(3000L);
               } catch (InterruptedException e) {
               }

               synchronized(this) {
                  this.messageLines = null;
               }
               this.running = false;
               super.listener.commandAction(exitCommand, this);
            }
         } else if (this.gameOver) {
            if (this.wonOnBlack) {
               if (this.players[this.currentPlayer][0] == 1) {
                  this.showMessage(super.texts[14], super.textStyles[14], 5);
                  this.playSound(this.sounds[1]);
                  this.vibrate(50, 100);
               } else if (this.players[1][0] == 1) {
                  this.showMessage(super.texts[13], super.textStyles[13], 5);
                  this.playSound(this.sounds[0]);
                  this.vibrate(50, 100);
               } else {
                  this.showMessage(this.formatMessage(super.texts[15], new String[]{new StringBuffer().append("").append(this.currentPlayer + 1).toString()}), super.textStyles[15], 5);
                  this.playSound(this.sounds[0]);
                  this.vibrate(50, 100);
               }
            } else if (this.players[this.currentPlayer][0] == 1) {
               this.showMessage(super.texts[13], super.textStyles[13], 5);
               this.playSound(this.sounds[0]);
               this.vibrate(50, 100);
            } else if (this.players[1][0] == 1) {
               this.showMessage(super.texts[14], super.textStyles[14], 5);
               this.playSound(this.sounds[1]);
               this.vibrate(50, 100);
            } else {
               this.showMessage(this.formatMessage(super.texts[15], new String[]{new StringBuffer().append("").append(this.currentPlayer == 0 ? 2 : 1).toString()}), super.textStyles[15], 5);
               this.playSound(this.sounds[0]);
               this.vibrate(50, 100);
            }

            // The message stays for 5 seconds, then the loop ends and endCommand goes to the
            // listener.
            this.repaint();

            try {
               Thread.sleep(5000L);
            } catch (InterruptedException e) {
            }

            this.running = false;
            super.listener.commandAction(super.endCommand, this);
         } else {
            this.render(null);
         }

         this.repaint();
         // frameStart is reused for the time left in the 66 ms frame, at least 1 ms so the thread
         // always sleeps.
         this.frameStart = 66L - (System.currentTimeMillis() - this.frameStart);
         if (this.frameStart < 1L) {
            this.frameStart = 1L;
         }

         try {
            Thread.sleep(this.frameStart);
         } catch (InterruptedException e) {
         }
      }

   }

   // Tests whether ball hits other during its pending movement; optionally moves both to the contact point and exchanges momentum.
   private boolean collideBalls(int[] ball, int[] other, boolean resolve, boolean bounce) {
      // Field 4 is a diameter, so contactDistance is the centre distance at touch, for example (3
      // + 3) / 2 = 3 for two balls. The moves come from fields 10 and 11 of both rows.
      int contactDistance = (ball[4] + other[4]) / 2;
      // A cheap box test around the two positions comes before any square roots.
      if (other[2] + contactDistance >= ball[2] - (Math.abs(ball[10]) - Math.abs(other[10])) && other[2] - contactDistance <= ball[2] + (Math.abs(ball[10]) - Math.abs(other[10])) && other[3] + contactDistance >= ball[3] - (Math.abs(ball[11]) - Math.abs(other[11])) && other[3] - contactDistance <= ball[3] + (Math.abs(ball[11]) - Math.abs(other[11]))) {
         // Works in the frame of the other ball: relativeMove holds the relative pending move and
         // its length.
         this.relativeMove[0] = ball[10] - other[10];
         this.relativeMove[1] = ball[11] - other[11];
         this.relativeMove[2] = FixedMath.sqrt(FixedMath.multiply(this.relativeMove[0], this.relativeMove[0]) + FixedMath.multiply(this.relativeMove[1], this.relativeMove[1]));
         if (this.relativeMove[2] == 0) {
            return false;
         } else {
            this.centerOffset[0] = other[2] - ball[2];
            this.centerOffset[1] = other[3] - ball[3];
            this.centerOffset[2] = FixedMath.sqrt(FixedMath.multiply(this.centerOffset[0], this.centerOffset[0]) + FixedMath.multiply(this.centerOffset[1], this.centerOffset[1]));
            // The gap between the balls is longer than their relative move, so they cannot meet
            // this frame.
            if (this.relativeMove[2] < this.centerOffset[2] - contactDistance) {
               return false;
            } else {
               this.direction[0] = FixedMath.divide(this.relativeMove[0], this.relativeMove[2]);
               this.direction[1] = FixedMath.divide(this.relativeMove[1], this.relativeMove[2]);
               int projection = FixedMath.multiply(this.direction[0], this.centerOffset[0]) + FixedMath.multiply(this.direction[1], this.centerOffset[1]);
               // The other ball lies behind the direction of travel.
               if (projection <= 0) {
                  return false;
               } else {
                  // missSquared is the squared distance by which the centres pass each other on
                  // this path. At or beyond the contact distance they miss.
                  int missSquared = FixedMath.multiply(this.centerOffset[2], this.centerOffset[2]) - FixedMath.multiply(projection, projection);
                  int contactSquared = FixedMath.multiply(contactDistance, contactDistance);
                  if (missSquared >= contactSquared) {
                     return false;
                  } else {
                     // travel is how far along the path the balls first touch. For example,
                     // centres 5 apart head-on with contact 3 give a travel of 2.
                     int travel = projection - FixedMath.sqrt(contactSquared - missSquared);
                     if (this.relativeMove[2] < travel) {
                        return false;
                     } else if (!resolve) {
                        return true;
                     } else {
                        // fraction is the share of this frame's move used to reach contact; both
                        // balls advance by that share of their own moves.
                        int fraction = FixedMath.divide(travel, this.relativeMove[2]);
                        ball[2] += FixedMath.multiply(ball[10], fraction);
                        ball[3] += FixedMath.multiply(ball[11], fraction);
                        other[2] += FixedMath.multiply(other[10], fraction);
                        other[3] += FixedMath.multiply(other[11], fraction);
                        if (bounce) {
                           // Unit line from the other ball to this one at contact.
                           this.direction[0] = FixedMath.divide(ball[2] - other[2], contactDistance);
                           this.direction[1] = FixedMath.divide(ball[3] - other[3], contactDistance);
                           int remaining = FixedMath.ONE - fraction;
                           if (remaining > FixedMath.ONE) {
                              remaining = FixedMath.ONE;
                           }

                           // A row with diameter 0 is a point, such as a cushion end sent from
                           // collideCushion. The ball leaves straight away from it, with the
                           // length of the relative move as its speed.
                           if (other[4] == 0) {
                              ball[8] = FixedMath.multiply(this.relativeMove[2], this.direction[0]);
                              ball[9] = FixedMath.multiply(this.relativeMove[2], this.direction[1]);
                           } else {
                              // Equal masses: the two velocities swap their parts along the
                              // contact line. For example, a ball moving at (1, 0) that hits a
                              // resting ball head-on stops, and the other leaves at (1, 0).
                              int impulse = FixedMath.multiply(ball[8], this.direction[0]) + FixedMath.multiply(ball[9], this.direction[1]) - (FixedMath.multiply(other[8], this.direction[0]) + FixedMath.multiply(other[9], this.direction[1]));
                              ball[8] -= FixedMath.multiply(impulse, this.direction[0]);
                              ball[9] -= FixedMath.multiply(impulse, this.direction[1]);
                              other[8] += FixedMath.multiply(impulse, this.direction[0]);
                              other[9] += FixedMath.multiply(impulse, this.direction[1]);
                              other[10] = FixedMath.multiply(remaining, other[8]);
                              other[11] = FixedMath.multiply(remaining, other[9]);
                           }

                           // The rest of the frame, 1 - fraction, is given back as a new pending
                           // move along the new velocity.
                           ball[10] = FixedMath.multiply(remaining, ball[8]);
                           ball[11] = FixedMath.multiply(remaining, ball[9]);
                           return true;
                        } else {
                           return true;
                        }
                     }
                  }
               }
            }
         }
      } else {
         return false;
      }
   }

   // Tests the pending movement of a ball against a cushion line, falling back to its end points; optionally reflects the ball.
   private boolean collideCushion(int[] ball, int[] cushion, boolean resolve, boolean bounce) {
      // Signed distances of the ball centre from the cushion line along its normal, now and after
      // the pending move; positive is the normal's side.
      int distance = FixedMath.multiply(ball[2] - cushion[2], cushion[9]) + FixedMath.multiply(ball[3] - cushion[3], cushion[10]);
      int nextDistance = FixedMath.multiply(ball[2] + ball[10] - cushion[2], cushion[9]) + FixedMath.multiply(ball[3] + ball[11] - cushion[3], cushion[10]);
      // The move crosses to within one radius of the line.
      if (distance >= BALL_RADIUS && nextDistance < BALL_RADIUS) {
         // fraction of the move at which the centre is exactly one radius from the line. For
         // example, distance 3, next distance 0 and radius 1.5 give 0.5.
         int fraction = FixedMath.divide(distance - BALL_RADIUS, distance - nextDistance);
         int hitX = ball[2] + FixedMath.multiply(ball[10], fraction);
         int hitY = ball[3] + FixedMath.multiply(ball[11], fraction);
         // A positive beforeStart means the hit point lies before the segment's start, and a
         // positive beyondEnd means it lies past the end. Both at or below 0 means the hit is on
         // the segment.
         int beforeStart = FixedMath.multiply(hitX - cushion[2], -cushion[7]) + FixedMath.multiply(hitY - cushion[3], -cushion[8]);
         int beyondEnd = FixedMath.multiply(hitX - cushion[4], cushion[7]) + FixedMath.multiply(hitY - cushion[5], cushion[8]);
         if (beforeStart <= 0 && beyondEnd <= 0) {
            if (resolve) {
               ball[2] = hitX;
               ball[3] = hitY;
               // The reflection is built as a rotation: twice the angle between the velocity and
               // the cushion direction, minus half a turn (PI), applied to the reversed
               // velocity.
               int angle = FixedMath.acos(FixedMath.divide(FixedMath.multiply(ball[8], cushion[7]) + FixedMath.multiply(ball[9], cushion[8]), FixedMath.sqrt(FixedMath.multiply(ball[8], ball[8]) + FixedMath.multiply(ball[9], ball[9])))) * 2 - FixedMath.PI;
               // For example, a ball moving at (1, -1) into the top rail with direction (1, 0)
               // gets angle 2 × PI/4 - PI = -PI/2. Turning the reversed velocity (-1, 1) by that
               // angle gives (1, 1).
               if (bounce) {
                  int cos = FixedMath.cos(angle);
                  int sin = FixedMath.sin(angle);
                  int reversedX = -ball[8];
                  int reversedY = -ball[9];
                  ball[8] = FixedMath.multiply(reversedX, cos) + FixedMath.multiply(reversedY, -sin);
                  // The rest of the frame's move continues along the reflected velocity.
                  ball[10] = FixedMath.multiply(FixedMath.ONE - fraction, ball[8]);
                  ball[9] = FixedMath.multiply(reversedX, sin) + FixedMath.multiply(reversedY, cos);
                  ball[11] = FixedMath.multiply(FixedMath.ONE - fraction, ball[9]);
                  return true;
               }

               return true;
            }

            return true;
         }

         // If the hit misses the segment but lies within half a diameter of an end, that end point
         // is tested as a zero-size ball.
         if (beforeStart <= ball[4] / 2 && this.collideBalls(ball, new int[]{6, 0, cushion[2], cushion[3], 0, 0, 0, 360, 0, 0, 0, 0}, resolve, bounce)) {
            return true;
         }

         if (beyondEnd <= ball[4] / 2 && this.collideBalls(ball, new int[]{6, 0, cushion[4], cushion[5], 0, 0, 0, 360, 0, 0, 0, 0}, resolve, bounce)) {
            return true;
         }
      } else if (distance < BALL_RADIUS && FixedMath.multiply(ball[2] - cushion[2], -cushion[7]) + FixedMath.multiply(ball[3] - cushion[3], -cushion[8]) <= 0 && FixedMath.multiply(ball[2] - cushion[4], cushion[7]) + FixedMath.multiply(ball[3] - cushion[5], cushion[8]) <= 0) {
         int fraction = FixedMath.divide(distance - BALL_RADIUS, distance - nextDistance);
         ball[2] += FixedMath.multiply(ball[10], fraction);
         ball[3] += FixedMath.multiply(ball[11], fraction);
         int angle = FixedMath.acos(FixedMath.divide(FixedMath.multiply(ball[8], cushion[7]) + FixedMath.multiply(ball[9], cushion[8]), FixedMath.sqrt(FixedMath.multiply(ball[8], ball[8]) + FixedMath.multiply(ball[9], ball[9])))) * 2 - FixedMath.PI;
         int cos = FixedMath.cos(angle);
         int sin = FixedMath.sin(angle);
         int reversedX = -ball[8];
         int reversedY = -ball[9];
         ball[8] = FixedMath.multiply(reversedX, cos) + FixedMath.multiply(reversedY, -sin);
         ball[10] = FixedMath.multiply(FixedMath.ONE - fraction, ball[8]);
         ball[9] = FixedMath.multiply(reversedX, sin) + FixedMath.multiply(reversedY, cos);
         ball[11] = FixedMath.multiply(FixedMath.ONE - fraction, ball[9]);
         return true;
      }

      return false;
   }

   /**
    * render is synchronized, so a paint waits for a running tick to finish.
    */
   public void paint(Graphics g) {
      this.render(g);
   }

   /**
    * Drops the images and graphics so they can be collected. The next loadImages call finds
    * boardBuffer null and loads them again.
    */
   public void releaseResources() {
      for(int i = 0; i < this.ballImages.length; ++i) {
         for(int j = 0; j < this.ballImages[i].length; ++j) {
            this.ballImages[i][j] = null;
         }

         this.ballImages[i] = null;
      }

      this.ballImages = null;
      this.statusIcons = null;
      this.boardBuffer = null;
      this.statusLeft = null;
      this.statusMid = null;
      this.boardGraphics = null;
      this.hudGraphics = null;
      System.gc();
   }

   /**
    * True while no game end and no coin toss is under way.
    */
   public boolean isIdle() {
      return !this.wonOnBlack && !this.gameOver && !this.coinToss;
   }

   /**
    * Game actions are mapped first. Keys with no game action use the keypad: # fires, * is right,
    * 1, 2 and 3 are up, left and down, 4 and 7 turn the cue, 5 and 6 turn the view, and 0 and 8
    * zoom. During the coin toss 5 fires instead.
    */
   public void keyPressed(int keyCode) {
      super.keyPressed(keyCode);
      switch(this.getGameAction(keyCode)) {
      case UP:
         this.keyDown[0] = true;
         break;
      case LEFT:
         this.keyDown[2] = true;
         break;
      case RIGHT:
         this.keyDown[3] = true;
         break;
      case DOWN:
         this.keyDown[1] = true;
         break;
      case FIRE:
         this.keyDown[4] = true;
         break;
      default:
         switch(keyCode) {
         case KEY_POUND:
            this.keyDown[4] = true;
            break;
         case KEY_STAR:
            this.keyDown[3] = true;
            break;
         case KEY_NUM0:
            this.keyDown[9] = true;
            break;
         case KEY_NUM1:
            this.keyDown[0] = true;
            break;
         case KEY_NUM2:
            this.keyDown[2] = true;
            break;
         case KEY_NUM3:
            this.keyDown[1] = true;
            break;
         case KEY_NUM4:
            this.keyDown[5] = true;
            break;
         case KEY_NUM5:
            if (this.coinToss) {
               this.keyDown[4] = true;
            } else {
               this.keyDown[7] = true;
            }
            break;
         case KEY_NUM6:
            this.keyDown[8] = true;
            break;
         case KEY_NUM7:
            this.keyDown[6] = true;
            break;
         case KEY_NUM8:
            this.keyDown[10] = true;
         }
      }

   }

   /**
    * Clears the same flags. The view-turn keys need no release, since render clears their flags
    * after one use.
    */
   public void keyReleased(int keyCode) {
      switch(this.getGameAction(keyCode)) {
      case UP:
         this.keyDown[0] = false;
         break;
      case LEFT:
         this.keyDown[2] = false;
         break;
      case RIGHT:
         this.keyDown[3] = false;
         break;
      case DOWN:
         this.keyDown[1] = false;
         break;
      case FIRE:
         this.keyDown[4] = false;
         break;
      default:
         switch(keyCode) {
         case KEY_POUND:
            this.keyDown[4] = false;
            break;
         case KEY_STAR:
            this.keyDown[3] = false;
            break;
         case KEY_NUM0:
            this.keyDown[9] = false;
            break;
         case KEY_NUM1:
            this.keyDown[0] = false;
            break;
         case KEY_NUM2:
            this.keyDown[2] = false;
            break;
         case KEY_NUM3:
            this.keyDown[1] = false;
            break;
         case KEY_NUM4:
            this.keyDown[5] = false;
            break;
         case KEY_NUM5:
            if (this.coinToss) {
               this.keyDown[4] = false;
            }
            break;
         case KEY_NUM7:
            this.keyDown[6] = false;
            break;
         case KEY_NUM8:
            this.keyDown[10] = false;
         }
      }

   }

   // Replaces each "#n" in the text with args[n].
   private String formatMessage(String text, String[] args) {
      // The index is the single digit after '#'. For example, 'Player #0 fouls' with {'2'} gives
      // 'Player 2 fouls'. Each replacement is scanned again, so arguments must not contain '#'.
      while(text.indexOf('#') != -1) {
         text = new StringBuffer().append(text.substring(0, text.indexOf('#'))).append(args[Integer.parseInt(text.substring(text.indexOf('#') + 1, text.indexOf('#') + 2))]).append(text.substring(text.indexOf('#') + 2, text.length())).toString();
      }

      return text;
   }

   /**
    * Draws the lines centred across the screen in a white box sized to the widest line, with black
    * text and a black frame when border is set. y is the top of the first line.
    */
   public void drawMessage(Graphics g, String[] lines, Font font, boolean border, int y) {
      int width = 0;

      for(int i = 0; i < lines.length; ++i) {
         width = Math.max(font.stringWidth(lines[i]), width);
      }

      g.setColor(16777215);
      g.fillRect(this.centerX - width / 2 - 2, y - 2, width + 2, font.getHeight() * lines.length + 2);
      g.setColor(0);

      for(int i = 0; i < lines.length; ++i) {
         g.setFont(font);
         g.drawString(lines[i], this.centerX, y + font.getHeight() * i, Graphics.HCENTER | Graphics.TOP);
      }

      if (border) {
         g.drawRect(this.centerX - width / 2 - 2, y - 2, width + 2, font.getHeight() * lines.length + 2);
      }

   }

   static {
      // Table measures in board units: 80 by 44 overall, a 2-unit border and a 4-unit margin to
      // the cushions, leaving a 72 by 36 playing area. The foot spot is at (58, 22), three
      // quarters along. The head string and cue start are at x = 18.4, one fifth along, with the
      // cue start at mid height.
      TABLE_WIDTH = FixedMath.toFixed(80);
      TABLE_HEIGHT = FixedMath.toFixed(44);
      BORDER_X = FixedMath.toFixed(2);
      BORDER_Y = FixedMath.toFixed(2);
      INNER_WIDTH = TABLE_WIDTH - BORDER_X * 2;
      INNER_HEIGHT = TABLE_HEIGHT - BORDER_Y * 2;
      MARGIN_X = FixedMath.toFixed(4);
      MARGIN_Y = FixedMath.toFixed(4);
      PLAY_WIDTH = TABLE_WIDTH - MARGIN_X * 2;
      PLAY_HEIGHT = TABLE_HEIGHT - MARGIN_Y * 2;
      FOOT_SPOT_X = MARGIN_X + PLAY_WIDTH - PLAY_WIDTH / 4;
      FOOT_SPOT_Y = MARGIN_Y + PLAY_HEIGHT / 2;
      HEAD_STRING_X = MARGIN_X + PLAY_WIDTH / 5;
      HEAD_STRING_Y = MARGIN_Y;
      CUE_X = MARGIN_X + PLAY_WIDTH / 5;
      CUE_Y = MARGIN_Y + PLAY_HEIGHT / 2;
      HALF_TABLE = TABLE_WIDTH / 2;
      ZOOM_STEP = FixedMath.parse("0.1");
      FRICTION = FixedMath.parse("0.5");
      MIN_SPEED = FixedMath.parse("2.5");
      // For example, in rotation 1 the up key uses the pair (2, -1): it lowers the ball's x, which
      // projectY shows as a move up the screen.
      KEY_MOVES = new int[][]{{3, -1, 2, -1, 3, 1, 2, 1}, {3, 1, 2, 1, 3, -1, 2, -1}, {2, -1, 3, 1, 2, 1, 3, -1}, {2, 1, 3, -1, 2, -1, 3, 1}};
   }
}
