/*
 * Runs ImageUtil on small .bsi images that bsi builds in memory and pixels reads back, so each
 * expected result is a plain list of width, height and palette indexes. The emulator is started
 * first because toImage and loadImage produce lcdui Images. sample is a 3 by 2 image whose pixels
 * each hold a distinct index, so any crop, scale or transform shows where every pixel came from.
 */
package com.jalderia.image;

import static org.junit.Assert.*;

import com.jalderia.bsmenu2lite.nokiaseries60.Phone;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class ImageUtilTest
{
    @BeforeClass
    public static void start()
    {
        Phone.start();
    }

    /** A .bsi image without its length: w x h pixels of the given palette indexes; entry 0 transparent. */
    static byte[] bsi(int w, int h, int palette[], int pixels[])
    {
        // Eight fixed bytes plus three per palette entry: for the six-entry SIX palette the header
        // is 26 bytes and b[1] holds 24.
        int header = 8 + 3 * palette.length;
        byte b[] = new byte[header + pixels.length];
        // Only the low byte is set for each of these, so widths, heights and header sizes must
        // stay under 256.
        b[1] = (byte)(header - 2);
        b[3] = (byte)w;
        b[5] = (byte)h;
        b[6] = (byte)0xC3;
        b[7] = (byte)palette.length;
        for(int i = 0; i < palette.length; i++)
        {
            // Each palette entry is stored as red, green and blue, one byte each, so 0x112233
            // gives 0x11, 0x22, 0x33.
            b[8 + 3 * i] = (byte)(palette[i] >> 16);
            b[9 + 3 * i] = (byte)(palette[i] >> 8);
            b[10 + 3 * i] = (byte)palette[i];
        }
        for(int i = 0; i < pixels.length; i++)
        {
            b[header + i] = (byte)pixels[i];
        }
        return b;
    }

    /** Width, height and pixel indexes of a .bsi image. */
    static int[] pixels(byte b[])
    {
        // The header size comes back as b[1] + 2. Width, height and indexes are read as signed
        // bytes, which is exact for the small values used here.
        int header = (b[1] & 0xff) + 2, w = b[3], h = b[5];
        // The result holds width, then height, then the indexes row by row.
        int p[] = new int[2 + w * h];
        p[0] = w;
        p[1] = h;
        for(int i = 0; i < w * h; i++)
        {
            p[2 + i] = b[header + i];
        }
        return p;
    }

    static final int SIX[] = { 0, 0x112233, 0x445566, 0x778899, 0xaabbcc, 0xddeeff };
    // a b c
    // d e f
    static final int A = 0, B = 1, C = 2, D = 3, E = 4, G = 5;

    static byte[] sample()
    {
        return bsi(3, 2, SIX, new int[] { A, B, C, D, E, G });
    }

    @Test
    public void toImageGivesThePalettePixelsWithEntryZeroTransparent()
    {
        // Palette entry 0 is a non-zero colour, so a zero alpha on the first pixel shows that
        // transparency comes from the index, not the colour.
        Image image = ImageUtil.toImage(bsi(2, 2, new int[] { 0xff00ff, 0x102030, 0xc0d0e0 }, new int[] { 0, 1, 2, 1 }));
        assertEquals(2, image.getWidth());
        assertEquals(2, image.getHeight());
        int argb[] = new int[4];
        // Reads the whole 2 by 2 image into argb row by row, with a scan length of 2.
        image.getRGB(argb, 0, 2, 0, 0, 2, 2);
        assertEquals(0, argb[0] >>> 24);
        assertArrayEquals(new int[] { 0xff102030, 0xffc0d0e0, 0xff102030 }, new int[] { argb[1], argb[2], argb[3] });
    }

    @Test
    public void cropAndScaleKeepThePalettePixels()
    {
        // The arguments run x, y, width, height: starting at (1, 1), two pixels wide and one high,
        // the crop takes E and G from the bottom row.
        assertArrayEquals(new int[] { 2, 1, E, G }, pixels(ImageUtil.crop(sample(), 1, 1, 2, 1)));
        // Doubling the width repeats each pixel across; doubling the height repeats each row down.
        assertArrayEquals(new int[] { 6, 2, A, A, B, B, C, C, D, D, E, E, G, G }, pixels(ImageUtil.scale(sample(), 6, 2)));
        assertArrayEquals(new int[] { 3, 4, A, B, C, A, B, C, D, E, G, D, E, G }, pixels(ImageUtil.scale(sample(), 3, 4)));
    }

    static int[] transform(int axes[])
    {
        return pixels(ImageUtil.transform(sample(), axes));
    }

    @Test
    public void transformFlipsRotatesAndReverses()
    {
        assertArrayEquals(new int[] { 3, 2, C, B, A, G, E, D }, transform(new int[] { ImageUtil.FLIP_HORIZONTAL }));
        assertArrayEquals(new int[] { 3, 2, D, E, G, A, B, C }, transform(new int[] { ImageUtil.FLIP_VERTICAL }));
        // A clockwise turn makes each new row a source column read from bottom to top, so the
        // first row is D, A.
        assertArrayEquals(new int[] { 2, 3, D, A, E, B, G, C }, transform(new int[] { ImageUtil.ROTATE_CW }));
        assertArrayEquals(new int[] { 2, 3, C, G, B, E, A, D }, transform(new int[] { ImageUtil.ROTATE_CCW }));
        // The reversal is a half turn; chained after a clockwise turn it gives the other turn.
        assertArrayEquals(new int[] { 3, 2, G, E, D, C, B, A }, transform(new int[] { ImageUtil.CHAIN_INPLACE }));
        assertArrayEquals(new int[] { 2, 3, C, G, B, E, A, D }, transform(new int[] { ImageUtil.ROTATE_CW | ImageUtil.WRITE_BACK }));
        // Flipping both ways gives the same half turn that CHAIN_INPLACE gives alone.
        assertArrayEquals(new int[] { 3, 2, G, E, D, C, B, A }, transform(new int[] { ImageUtil.FLIP_HORIZONTAL, ImageUtil.FLIP_VERTICAL }));
        // A null list of axes returns the image unchanged.
        assertArrayEquals(new int[] { 3, 2, A, B, C, D, E, G }, transform(null));
    }

    @Test
    public void adjustBrightnessScalesThePaletteWithinItsRange()
    {
        // Channels scale by (100 + percent) / 100 and clip to 0..255. At +50, 100 becomes 150
        // while 200 and 250 clip at 255; at -50 they halve to 50, 100 and 125.
        byte b[] = ImageUtil.adjustBrightness(bsi(1, 1, new int[] { 0x64c8fa }, new int[] { 0 }), 50);
        assertArrayEquals(new int[] { 150, 255, 255 }, new int[] { b[8] & 0xff, b[9] & 0xff, b[10] & 0xff });
        b = ImageUtil.adjustBrightness(bsi(1, 1, new int[] { 0x64c8fa }, new int[] { 0 }), -50);
        assertArrayEquals(new int[] { 50, 100, 125 }, new int[] { b[8] & 0xff, b[9] & 0xff, b[10] & 0xff });
        // At -150 every channel ends at 0, the bottom of the range.
        b = ImageUtil.adjustBrightness(bsi(1, 1, new int[] { 0x64c8fa }, new int[] { 0 }), -150);
        assertArrayEquals(new int[] { 0, 0, 0 }, new int[] { b[8] & 0xff, b[9] & 0xff, b[10] & 0xff });
    }

    @Test
    public void readBytesReadsTheLengthThenTheBytes()
    {
        // The first four bytes are a big-endian length of 2, so the two bytes after it are
        // returned and the trailing 9 is left unread.
        assertArrayEquals(new byte[] { 7, 8 }, ImageUtil.readBytes(new ByteArrayInputStream(new byte[] { 0, 0, 0, 2, 7, 8, 9 })));
        // A stream too short to hold the four-byte length gives null.
        assertNull(ImageUtil.readBytes(new ByteArrayInputStream(new byte[] { 0, 0 })));
        // Loads an image from a class-path resource and checks its height of 20.
        assertEquals(20, ImageUtil.loadImage(getClass().getResourceAsStream("/RedBalls.bsi")).getHeight());
    }
}
