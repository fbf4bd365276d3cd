package com.jalderia.bsmenu2lite.nokiaseries60;

import static org.junit.Assert.fail;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet the way the host does, in MicroEmulator's headless mode with the ordinary
 * class loader, and acts on its screens as the phone would.
 */
public final class Phone
{

    /** Starts the emulator on the MIDlet, with any extra emulator options, and returns the new MIDlet. */
    public static BSMenu start(String... options)
    {
        // Clears any earlier MIDlet so that the wait below only sees the new one.
        MIDletBridge.setCurrentMIDlet(null);
        final String args[] = new String[options.length + 2];
        System.arraycopy(options, 0, args, 0, options.length);
        args[options.length] = "--usesystemclassloader";
        // The MIDlet's class name goes last, after every emulator option.
        args[options.length + 1] = "PoolChallenge";
        // Headless.main runs on its own thread so that this method can poll for the MIDlet.
        new Thread(() -> Headless.main(args)).start();
        until("the MIDlet starts", () -> MIDletBridge.getCurrentMIDlet() instanceof BSMenu);
        return (BSMenu)MIDletBridge.getCurrentMIDlet();
    }

    /** Starts the MIDlet and waits for its main menu. */
    public static BSMenu startToMenu()
    {
        BSMenu m = start();
        untilMenu(m);
        return m;
    }

    public static void untilMenu(BSMenu m)
    {
        // Both checks are needed, because while mainList and the current screen are both null they
        // would compare equal.
        until("the main menu", () -> m.mainList != null && current(m) == m.mainList);
    }

    public static Displayable current(BSMenu m)
    {
        return Display.getDisplay(m).getCurrent();
    }

    public static void until(String what, BooleanSupplier condition)
    {
        // Polls every 10 ms for up to 30 seconds; fail throws, which ends the wait.
        long end = System.currentTimeMillis() + 30000;
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
            {
                fail("timed out waiting for " + what);
            }
            try
            {
                Thread.sleep(10);
            }
            catch(InterruptedException e)
            {
                fail("interrupted");
            }
        }
    }

    public static String[] items(Displayable d)
    {
        // Throws ClassCastException if the screen is not a List.
        List list = (List)d;
        String items[] = new String[list.size()];
        for(int i = 0; i < items.length; i++)
        {
            items[i] = list.getString(i);
        }
        return items;
    }

    /** Runs an action on the phone's event thread, where its keys and commands arrive, and waits for it. */
    public static void run(BSMenu m, Runnable action)
    {
        AtomicBoolean done = new AtomicBoolean();
        // done is set in finally, so a throwing action still ends the wait, but its exception
        // never reaches the caller.
        Display.getDisplay(m).callSerially(() -> {
            try
            {
                action.run();
            }
            finally
            {
                done.set(true);
            }
        });
        until("the phone to act", done::get);
    }

    /** Selects the item with this label in the current list, as the phone's select key does. */
    public static void select(BSMenu m, String label)
    {
        List list = (List)current(m);
        // With duplicate labels, the first match is selected.
        int i = java.util.Arrays.asList(items(list)).indexOf(label);
        if(i < 0)
        {
            fail(label + " is not in " + java.util.Arrays.asList(items(list)));
        }
        run(m, () -> {
            list.setSelectedIndex(i, true);
            m.commandAction(List.SELECT_COMMAND, list);
        });
    }

    /** Sends a screen's command to the MIDlet, as the phone's soft key does. */
    public static void press(BSMenu m, Command c)
    {
        // The screen is taken now, so the command goes to the screen that was current when press
        // was called.
        Displayable d = current(m);
        run(m, () -> m.commandAction(c, d));
    }
}
