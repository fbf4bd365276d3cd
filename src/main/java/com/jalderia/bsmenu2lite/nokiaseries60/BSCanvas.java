package com.jalderia.bsmenu2lite.nokiaseries60;

import com.nokia.mid.sound.Sound;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The framework's canvas. The game extends it; BSMenu also makes plain instances of it as the
 * worker behind a progress form (run by Display.callSerially), the splash screen and the score
 * screen, each told apart by its mode.
 */
public class BSCanvas extends Canvas implements Runnable
{

    public static final int MODE_LOADING = 0;
    public static final int MODE_SPLASH = 1;
    public static final int MODE_SCORE = 2;
    public static final int MODE_NEW_GAME = 3;
    public static final int MODE_CONTINUE = 4;
    public static final int MODE_RETRY = 5;
    public static final int MODE_EXIT_GAME = 6;
    /**
     * The three commands share label, type and priority, so a listener can tell them apart only by
     * identity.
     */
    public static final Command resumeCommand = new Command("", 1, 1);
    public static final Command retryCommand = new Command("", 1, 1);
    public static final Command endCommand = new Command("", 1, 1);
    public BSMenu menu;
    public CommandListener listener;
    public String texts[];
    public byte textStyles[];
    public boolean optionOne;
    public boolean optionTwo;
    public boolean paused;
    public boolean active;
    public int score;
    /**
     * The options soft key defaults to the right one. keyPressed compares key codes with
     * softKeyPosition, so moving the options to the left means setting it to softKeyLeft.
     */
    public int softKeyLeft = -6;
    public int softKeyRight = -7;
    public int softKeyPosition = softKeyRight;
    public int mode;
    public Gauge gauge;
    public Image images[];
    public int backgrounds[];
    public int index;
    public int millis;
    public Random generator = new Random();

    /**
     * The game canvas: full screen, so the sizes that the game reads are the whole screen.
     */
    public BSCanvas()
    {
        setFullScreenMode(true);
    }

    /**
     * A worker or screen of the given mode. arg is the Gauge for the progress modes, and for
     * MODE_SPLASH { Image[] images, int[] backgrounds, Integer first, Integer millis }.
     */
    public BSCanvas(BSMenu bsMenu, int i, Object arg)
    {
        // The menu is also the listener, so commands sent from run reach BSMenu.
        menu = bsMenu;
        listener = bsMenu;
        mode = i;
        if(mode == MODE_SPLASH)
        {
            Object splash[] = (Object[])arg;
            images = (Image[])splash[0];
            backgrounds = (int[])splash[1];
            index = ((Integer)splash[2]).intValue();
            millis = ((Integer)splash[3]).intValue();
            setFullScreenMode(true);
            // The thread starts last, after every field that run and paint read has been set.
            new Thread(this).start();
        } else
        {
            // Every other mode takes arg as a Gauge, and anything else throws ClassCastException
            // here.
            gauge = (Gauge)arg;
        }
    }

    /**
     * The work behind a progress form, or the splash screen's timing in its own thread.
     */
    public void run()
    {
        if(mode == MODE_LOADING)
        {
            menu.loadResources(gauge);
        } else
        if(mode == MODE_NEW_GAME || mode == MODE_RETRY)
        {
            // The game shows its table itself by sending resumeCommand.
            menu.canvas.resetTable(mode, gauge);
        } else
        if(mode == MODE_CONTINUE)
        {
            // The state is restored before resumeCommand is sent, so the table shown is the saved
            // one.
            menu.canvas.restoreState(menu.loadRecord("Save"), gauge);
            listener.commandAction(resumeCommand, menu.canvas);
        } else
        if(mode == MODE_EXIT_GAME)
        {
            // The game is saved before the menu shows. The check keeps Continue from being
            // inserted twice when the game is left more than once.
            menu.saveRecord("Save", menu.canvas.saveState(gauge));
            if(menu.indexOf(menu.mainItems, menu.strings[1]) == -1)
            {
                menu.mainItems = menu.insertItem(menu.mainItems, menu.strings[1], 0);
            }
            menu.hideProgress();
            menu.showMainMenu();
        } else
        if(mode == MODE_SPLASH)
        {
            // This starts from the given first index, not zero, and each image stays up for
            // millis. An interrupt only cuts that wait short and the loop goes on. On leaving,
            // index equals images.length, which makes paint draw nothing.
            for(; index < images.length; index++)
            {
                repaint();
                try
                {
                    Thread.sleep(millis);
                }
                catch(InterruptedException ignored)
                {
                }
            }
            menu.hideSplash();
            menu.showMainMenu();
        }
    }

    public void paint(Graphics g)
    {
        if(mode == MODE_SCORE)
        {
            menu.paintInfo(g);
        } else
        if(mode == MODE_SPLASH && images != null && index < images.length)
        {
            g.setColor(backgrounds[index]);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.drawImage(images[index], getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
        }
    }

    /**
     * Any key leaves the score screen. On the game canvas the options soft key opens the options
     * list while the game is idle.
     */
    public void keyPressed(int keyCode)
    {
        if(mode == MODE_SCORE)
        {
            menu.hideInfo();
            menu.showMainMenu();
        } else
        if(menu != null && this == menu.canvas && keyCode == softKeyPosition && isIdle())
        {
            menu.showOptions();
        }
    }

    public void load(Gauge progress)
    {
        onLoadStart(progress);
    }

    public void onLoadStart(Gauge progress)
    {
    }

    public void resetTable(int i, Gauge progress)
    {
    }

    public byte[] saveState(Gauge progress)
    {
        return null;
    }

    public void restoreState(byte data[], Gauge progress)
    {
    }

    public void releaseResources()
    {
    }

    public boolean isIdle()
    {
        return true;
    }

    public void configure(int i, int j, boolean flag)
    {
    }

    /**
     * Ends the game loop through hideNotify, which the game overrides.
     */
    public void stopGame()
    {
        hideNotify();
    }

    public void resetGame()
    {
        releaseResources();
    }

    /**
     * Sound and vibration happen only while the canvas is active.
     */
    public void setActive(boolean flag)
    {
        active = flag;
    }

    public void playSound(Object sound)
    {
        // sound must be a Sound, and play(1) plays it once.
        if(active && optionOne && sound != null)
        {
            ((Sound)sound).play(1);
        }
    }

    public void vibrate(int frequency, int duration)
    {
        // frequency is not used; only the duration is passed on.
        if(active && optionTwo)
        {
            menu.display.vibrate(duration);
        }
    }

    /**
     * Returns a random int from 0 to n - 1.
     */
    public int random(int n)
    {
        // n must be positive, since Random.nextInt throws IllegalArgumentException for zero or
        // less.
        return generator.nextInt(n);
    }

    /**
     * The byte packs a Font's face, style and size, whose constants share no bits.
     */
    public Font createFont(byte b)
    {
        // Absent bits give FACE_SYSTEM, STYLE_PLAIN and SIZE_MEDIUM, which are all zero. For
        // example, 81 is 64 | 16 | 1: proportional, large and bold. A byte with both face bits or
        // both size bits set asks for a face or size that getFont rejects.
        return Font.getFont(b & (Font.FACE_MONOSPACE | Font.FACE_PROPORTIONAL), b & (Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.STYLE_UNDERLINED), b & (Font.SIZE_SMALL | Font.SIZE_LARGE));
    }

    /**
     * Breaks the text at spaces into lines no wider than width; a longer word stands alone. Each
     * line keeps the space it broke at, so joining the lines gives the text back.
     */
    public String[] wrapText(String text, Font font, int width)
    {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while(start < text.length())
        {
            // Each word takes its trailing space with it, and the last word has none. Two spaces
            // in a row give a word that is one space.
            int end = text.indexOf(' ', start);
            end = end == -1 ? text.length() : end + 1;
            String word = text.substring(start, end);
            // Only a line that already holds a word is pushed, so no empty line is added here and
            // a word wider than width sits alone. The measured width includes the trailing space.
            if(line.length() > 0 && font.stringWidth(line + word) > width)
            {
                lines.addElement(line);
                line = "";
            }
            line = line + word;
            start = end;
        }
        // The last line is always added, so empty text gives one empty line.
        lines.addElement(line);
        String result[] = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    public void dispose()
    {
        // After dispose a splash canvas paints nothing.
        images = null;
        backgrounds = null;
        gauge = null;
    }
}
