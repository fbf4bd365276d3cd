/*
 * Starts fresh MIDlets through Phone.start with record stores kept in files under a temporary
 * user.home, so one test can exit a MIDlet and start another that reads what the first one wrote.
 * Before each test, clear deletes the emulator folder under that home, so every test begins with
 * no stores. The tests check the loading gauge and the splash sequence, the main menu items, the
 * sound toggle and its persistence, a JAD property that moves the options soft key, and the
 * Settings record written on Exit.
 */
import static org.junit.Assert.*;

import com.jalderia.bsmenu2lite.nokiaseries60.BSCanvas;
import com.jalderia.bsmenu2lite.nokiaseries60.BSMenu;
import com.jalderia.bsmenu2lite.nokiaseries60.Phone;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The start, the sound setting, Exit and a JAD's options layout, with the record stores kept in
 * files so that a second start reads what the first one wrote.
 */
public class StartTest
{
    static File home;

    @BeforeClass
    public static void home() throws Exception
    {
        home = Files.createTempDirectory("phone").toFile();
        // Set before any MIDlet starts, so the file stores go into the temporary folder from the
        // very first start.
        System.setProperty("user.home", home.getPath());
    }

    /** Each test starts on a phone with no record stores. */
    @Before
    public void clear()
    {
        delete(new File(home, ".microemulator"));
    }

    static void delete(File f)
    {
        // listFiles returns null for a plain file or a missing path, which ends the recursion
        // there; f.delete on a missing path just returns false.
        File files[] = f.listFiles();
        for(int i = 0; files != null && i < files.length; i++)
        {
            delete(files[i]);
        }
        f.delete();
    }

    static BSMenu start()
    {
        // "--rms file" keeps the record stores as files under user.home.
        return Phone.start("--rms", "file");
    }

    static void exit(BSMenu m)
    {
        Phone.select(m, m.strings[21]);
        // Ends once the emulator's current MIDlet is no longer m.
        Phone.until("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != m);
    }

    /** The colours at the centre and the corner of a screen as it paints. */
    static int[] colours(BSCanvas screen)
    {
        // paint is called directly on a mutable image's Graphics rather than on the screen. rgb[0]
        // takes the centre pixel and rgb[1] the top-left corner, and masking off the alpha lets
        // them compare with plain RGB values.
        Image image = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(image.getGraphics());
        int rgb[] = new int[2];
        image.getRGB(rgb, 0, 1, screen.getWidth() / 2, screen.getHeight() / 2, 1, 1);
        image.getRGB(rgb, 1, 1, 0, 0, 1, 1);
        return new int[] { rgb[0] & 0xffffff, rgb[1] & 0xffffff };
    }

    @Test
    public void loadingThenSplashThenTheMainMenu() throws Exception
    {
        // A numbered splash image beside the first one, as a jar may hold.
        File bsg = new File(StartTest.class.getResource("/bsg.png").toURI()), bsg1 = new File(bsg.getParentFile(), "bsg1.png");
        // A second splash image beside bsg.png on the class path; deleteOnExit removes it even if
        // the test fails before the explicit delete.
        Files.copy(bsg.toPath(), bsg1.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        bsg1.deleteOnExit();
        BSMenu m = start();
        Phone.until("the splash", () -> m.splashCanvas != null && Phone.current(m) == m.splashCanvas);
        // Removed once the splash shows, since the splash already holds its images; later starts
        // see only bsg.png.
        bsg1.delete();
        BSCanvas splash = m.splashCanvas;
        // The loading gauge must be full before the splash appears.
        assertEquals(100, m.gauge.getValue());
        // The splash images, each centred on its own background: the numbered one on the first
        // one's, and the title last.
        assertArrayEquals(new int[] { 0x283ca0, 0xffffff }, colours(splash));
        // The splash thread advances index once every millis; index 1 is the numbered copy, so it
        // must paint the same centre and corner as the first image.
        Phone.until("the second image", () -> splash.index == 1);
        assertArrayEquals(new int[] { 0x283ca0, 0xffffff }, colours(splash));
        Phone.until("the title", () -> splash.index == 2);
        assertArrayEquals(new int[] { 0x147828, 0 }, colours(splash));
        Phone.untilMenu(m);
        assertEquals(m.strings[10], m.mainList.getTitle());
        // Five items and no Continue entry, since no game has been saved.
        assertArrayEquals(new String[] { m.strings[15], m.strings[26], m.strings[6], m.strings[2], m.strings[21] }, Phone.items(m.mainList));
        // With a saved game, the next start offers Continue first.
        RecordStore save = RecordStore.openRecordStore("Save", true);
        // A one-byte record in "Save" is enough, per the assertion below, for the next start to
        // list strings[1] first.
        save.addRecord(new byte[1], 0, 1);
        save.closeRecordStore();
        // Exiting before the second start makes that start read the stores back from the files.
        exit(m);
        BSMenu next = start();
        Phone.untilMenu(next);
        assertEquals(next.strings[1], Phone.items(next.mainList)[0]);
        exit(next);
    }

    @Test
    public void theSoundSettingSwapsAndIsReadBackByTheNextStart()
    {
        BSMenu m = start();
        Phone.untilMenu(m);
        // optionOne is the flag playSound checks, and it starts out true.
        assertTrue(m.canvas.optionOne);
        // Selecting strings[26] clears it and shows a result form titled strings[11] with the text
        // strings[24]; the menu item then reads strings[27].
        Phone.select(m, m.strings[26]);
        Phone.until("the result", () -> Phone.current(m) == m.resultForm);
        assertEquals(m.strings[11], m.resultForm.getTitle());
        assertEquals(m.strings[24], ((StringItem)m.resultForm.get(0)).getText());
        assertFalse(m.canvas.optionOne);
        Phone.press(m, m.backCommand);
        Phone.untilMenu(m);
        assertEquals(m.strings[27], Phone.items(m.mainList)[1]);
        exit(m);
        BSMenu next = start();
        Phone.untilMenu(next);
        assertFalse(next.canvas.optionOne);
        assertEquals(next.strings[27], Phone.items(next.mainList)[1]);
        Phone.select(next, next.strings[27]);
        // The wait tests the form text, strings[25], because the second toggle turns optionOne
        // back on.
        Phone.until("the result", () -> Phone.current(next) instanceof Form && next.strings[25].equals(((StringItem)next.resultForm.get(0)).getText()));
        assertTrue(next.canvas.optionOne);
        Phone.press(next, next.backCommand);
        Phone.untilMenu(next);
        exit(next);
    }

    @Test
    public void theJadPropertyLeftPutsTheOptionsOnTheLeftSoftKey() throws Exception
    {
        File jad = new File(home, "left.jad");
        // A minimal JAD whose BSG_Options_Layout: Left property is the one under test.
        Files.write(jad.toPath(), ("MIDlet-Name: Pool\nMIDlet-Vendor: Test\nMIDlet-Version: 1.0\n"
                + "MIDlet-1: Pool,,PoolChallenge\nBSG_Options_Layout: Left\n").getBytes());
        BSMenu m = Phone.start("--rms", "file", "--propertiesjad", jad.getPath());
        Phone.untilMenu(m);
        // PoolChallengeTest's helpers act on this MIDlet.
        PoolChallengeTest.m = m;
        // Points PoolChallengeTest's static fields at this MIDlet so that its helpers act here.
        BallPoolCanvas game = PoolChallengeTest.game = (BallPoolCanvas)m.canvas;
        PoolChallengeTest.newGame(game.texts[1], game.texts[4]);
        // -7, softKeyRight in BSCanvas, must not open the options here: optionsList stays null and
        // the game stays current. -6 opens them instead.
        PoolChallengeTest.press(-7);
        PoolChallengeTest.release(-7);
        assertNull(m.optionsList);
        assertSame(game, Phone.current(m));
        PoolChallengeTest.press(-6);
        PoolChallengeTest.release(-6);
        Phone.until("the options", () -> m.optionsList != null && Phone.current(m) == m.optionsList);
        // Exit game saves the game and returns to the menu before the MIDlet itself is ended.
        Phone.select(m, m.strings[20]);
        Phone.untilMenu(m);
        exit(m);
    }

    @Test
    public void exitEndsTheMidletAfterWritingTheSettings() throws Exception
    {
        BSMenu m = start();
        Phone.untilMenu(m);
        exit(m);
        RecordStore settings = RecordStore.openRecordStore("Settings", false);
        // Record 1 of "Settings" is read in the order it was written: an int, a byte, then two
        // booleans.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(settings.getRecord(1)));
        settings.closeRecordStore();
        assertEquals(0, in.readInt());
        assertEquals(0, in.readByte());
        assertTrue(in.readBoolean());
        assertFalse(in.readBoolean());
    }
}
