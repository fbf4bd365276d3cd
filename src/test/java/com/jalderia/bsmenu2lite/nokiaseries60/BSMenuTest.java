/*
 * Starts the MIDlet once through Phone.startToMenu and shares that BSMenu across every test. The
 * tests check its helpers against known answers: the item-array helpers, saving and loading
 * records, wrapping text against a font's measured widths, and unpacking a font from one byte.
 */
package com.jalderia.bsmenu2lite.nokiaseries60;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The framework's item lists, record stores, text wrapping and fonts, on the running MIDlet.
 */
public class BSMenuTest
{
    static BSMenu m;

    @BeforeClass
    public static void start()
    {
        m = Phone.startToMenu();
    }

    @Test
    public void itemsAreInsertedRemovedAndReplaced()
    {
        String items[] = { "a", "b" };
        // insertItem and removeItem return new arrays and leave items as { a, b }, which the later
        // removeAt and replaceItem checks rely on.
        assertArrayEquals(new String[] { "x", "a", "b" }, m.insertItem(items, "x", 0));
        assertArrayEquals(new String[] { "a", "x", "b" }, m.insertItem(items, "x", 1));
        assertArrayEquals(new String[] { "a", "b", "x" }, m.insertItem(items, "x", 2));
        assertArrayEquals(new String[] { "a" }, m.removeItem(items, "b"));
        // Removing an absent item gives back the very same array, not a copy.
        assertSame(items, m.removeItem(items, "z"));
        assertArrayEquals(new String[] { "b" }, m.removeAt(items, 0));
        // replaceItem changes the given array in place.
        m.replaceItem(items, "b", "c");
        assertArrayEquals(new String[] { "a", "c" }, items);
    }

    @Test
    public void aSavedRecordLoadsBackAndAMissingStoreLoadsNull()
    {
        assertTrue(m.saveRecord("Test", new byte[] { 1, 2 }));
        // The second save replaces the first record rather than adding another, so the store loads
        // back { 3 }.
        assertTrue(m.saveRecord("Test", new byte[] { 3 }));
        assertArrayEquals(new byte[] { 3 }, m.loadRecord("Test"));
        assertNull(m.loadRecord("Missing"));
    }

    @Test
    public void wrapTextBreaksAtSpacesWithinTheWidth()
    {
        Font font = Font.getDefaultFont();
        String text = "Pot all the balls of your group, then the black.";
        // A width that fits only the first four words forces the sentence onto at least three
        // lines.
        int width = font.stringWidth("Pot all the balls");
        String lines[] = m.canvas.wrapText(text, font, width);
        assertTrue(lines.length > 2);
        String joined = "";
        for(int i = 0; i < lines.length; i++)
        {
            assertTrue(lines[i], font.stringWidth(lines[i]) <= width);
            joined += lines[i];
        }
        // Joining the lines with no separator rebuilds the text only because each line keeps its
        // trailing space.
        assertEquals(text, joined);
        // A word wider than the limit is not split but gets a line of its own, so here a line may
        // exceed the width.
        assertArrayEquals(new String[] { "a ", "unbreakable ", "b" }, m.canvas.wrapText("a unbreakable b", font, font.stringWidth("a b")));
    }

    @Test
    public void createFontUnpacksFaceStyleAndSize()
    {
        // The MIDP face, style and size constants use separate bits, and their union here, 64 | 1
        // | 2 | 16 = 83, fits in a byte without a sign change.
        Font font = m.canvas.createFont((byte)(Font.FACE_PROPORTIONAL | Font.STYLE_BOLD | Font.STYLE_ITALIC | Font.SIZE_LARGE));
        assertEquals(Font.FACE_PROPORTIONAL, font.getFace());
        assertEquals(Font.STYLE_BOLD | Font.STYLE_ITALIC, font.getStyle());
        assertEquals(Font.SIZE_LARGE, font.getSize());
        font = m.canvas.createFont((byte)(Font.FACE_MONOSPACE | Font.SIZE_SMALL));
        assertEquals(Font.FACE_MONOSPACE, font.getFace());
        assertEquals(Font.STYLE_PLAIN, font.getStyle());
        assertEquals(Font.SIZE_SMALL, font.getSize());
    }
}
