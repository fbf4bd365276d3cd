/*
 * Converts and edits images kept in a compact palette format: a header whose length comes from its
 * first two bytes, width and height as big-endian shorts at bytes 2–5, a flag byte at 6, a palette
 * count at 7, RGB palette triples from byte 8, then one palette index per pixel. crop and scale
 * return new arrays, while adjustBrightness and transform change the given array and return it.
 * toImage wraps the palette data in a minimal PNG built by hand, using the lazily built CRC table
 * shared through crc32.
 */
package com.jalderia.image;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public abstract class ImageUtil {
	/**
	 * Filled once by the first crc32 call and reused by every later call.
	 */
	private static long[] crcTable = null;
	
	public final static int FLIP_HORIZONTAL = 1, FLIP_VERTICAL = 2, ROTATE_CW = 4, CHAIN_INPLACE = 8, ROTATE_CCW = 16, NONE = 0;
	
	public final static int WRITE_BACK = 32;
	
	public static byte[] crop(byte[] bytes, int x, int y, int w, int h) {
		// Only the header is copied, so the palette carries over unchanged; the source region
		// x..x+w, y..y+h must lie inside the old width and height.
		int headerLength = ((bytes[0] & 0xFF) << 8 | (bytes[1] & 0xFF) + 2);
		byte[] data = new byte[headerLength + w * h];
		System.arraycopy(bytes, 0, data, 0, headerLength);
		data[2] = (byte)((w >> 8) & 0xFF);
		data[3] = (byte)(w & 0xFF);
		data[4] = (byte)((h >> 8) & 0xFF);
		data[5] = (byte)(h & 0xFF);
		int oldw = ((bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF));
		for(int i = 0; i < h; i++) {
			for(int j = 0; j < w; j++) {
				data[headerLength + (i * w) + j] = bytes[headerLength + ((y + i) * oldw) + (x + j)];
			}
		}
		return data;
	}
	
	/* Brightens or darkens the palette colours by the given percentage */
	public static byte[] adjustBrightness(byte[] bytes, int percent) {
		// The count byte is read as unsigned, so a stored -1 means 255 colours.
		int colors = bytes[7];
		if(colors < 0)
			colors += 256;
		if(percent < 0) {
			for(int i = 0; i < (colors * 3); i++) {
				int c = bytes[8 + i];
				if(c < 0) {
					c += 256;
				}
				// The percentage becomes a 16.16 factor: for -50, (50<<16)/100 is 32768, so c=100
				// loses 50 and becomes 50; results below 0 clamp to 0.
				int x = (c - (((-percent << 16) / 100 * c) >> 16));
				if(x < 0)
					x = 0;
				bytes[8 + i] = (byte)(x);
			}
		} else { /* percent >= 0 */
			for(int i = 0; i < (colors * 3); i++) {
				int c = bytes[8 + i];
				if(c < 0) {
					c += 256;
				}
				// For 50 the factor is 32768, so c=100 becomes 150 and c=200 would clamp to 255.
				int x = (c + (((percent << 16) / 100 * c) >> 16));
				if(x > 255)
					x = 255;
				bytes[8 + i] = (byte)(x);
			}
		}
		return bytes;
	}
	
	public static byte[] scale(byte[] bytes, int neww, int newh) {
		int headerLength = ((bytes[0] & 0xFF) << 8 | (bytes[1] & 0xFF) + 2), oldw = ((bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF)), oldh = ((bytes[4] & 0xFF) << 8 | (bytes[5] & 0xFF));
		byte[] data = new byte[headerLength + (neww * newh)];
		System.arraycopy(bytes, 0, data, 0, headerLength);
		data[2] = (byte)((neww >> 8) & 0xFF);
		data[3] = (byte)(neww & 0xFF);
		data[4] = (byte)((newh >> 8) & 0xFF);
		data[5] = (byte)(newh & 0xFF);
		
		/* Nearest-neighbour scaling with 16.16 fixed point step sizes */
		int x_ratio_fixed = (oldw << 16) / neww;
		int y_ratio_fixed = (oldh << 16) / newh;
		int x2 = 0;
		int y2 = 0;
		int i = headerLength;
		int j = headerLength;
		for(int row = 0; row < newh; row++) {
			for(int col = 0; col < neww; col++) {
				// Each source column is x2>>16: for oldw 4 and neww 2 the step is 2<<16, so
				// columns 0 and 2 are picked; rows are chosen the same way through y2.
				data[j] = bytes[i + (x2 >> 16)];
				x2 += x_ratio_fixed;
				j++;
			}
			x2 = 0;
			y2 += y_ratio_fixed;
			i = headerLength + (y2 >> 16) * oldw;
		}
		
		return data;
	}
	
	public static byte[] transform(byte[] bytes, int[] axes) {
		int headerLength = ((bytes[0] & 0xFF) << 8 | ((bytes[1] & 0xFF) + 2));
		int w = ((bytes[2] & 0xFF) << 8 | (bytes[3] & 0xFF));
		int h = ((bytes[4] & 0xFF) << 8 | (bytes[5] & 0xFF));
		
		if(axes != null) {
			// Each step writes its result into data; bytes stays the source for that step.
			byte[] data = new byte[w * h];
			
			for(int i = 0; i < axes.length; i++) {
				int lastw = w - 1;
				int lasth = h - 1;
				// Only the first matching flag of the four acts in each entry, in this order:
				// horizontal, vertical, clockwise, counter-clockwise.
				if((axes[i] & FLIP_HORIZONTAL) == FLIP_HORIZONTAL) {
					for(int y = 0; y < h; y++) {
						for(int x = 0; x < w; x++) {
							data[(y * w) + x] = bytes[headerLength + (y * w) + (lastw - x)];
						}
					}
				} else if((axes[i] & FLIP_VERTICAL) == FLIP_VERTICAL) {
					for(int y = 0; y < h; y++) {
						for(int x = 0; x < w; x++) {
							data[(y * w) + x] = bytes[headerLength + ((lasth - y) * w) + x];
						}
					}
				} else if((axes[i] & ROTATE_CW) == ROTATE_CW) {
					for(int y = 0; y < h; y++) {
						for(int x = 0; x < w; x++) {
							data[(y * w) + x] = bytes[headerLength + ((lasth - (((y * w) + x) % h)) * w) + (((y * w) + x) / h)];
						}
					}
				} else if((axes[i] & ROTATE_CCW) == ROTATE_CCW) {
					for(int y = 0; y < h; y++) {
						for(int x = 0; x < w; x++) {
							data[(y * w) + x] = bytes[headerLength + ((((y * w) + x) % h) * w) + (lastw - (((y * w) + x) / h))];
						}
					}
				}
				
				// With WRITE_BACK the step result is copied into bytes first, so the pixel
				// reversal applies to it; with CHAIN_INPLACE alone the reversal reads bytes, which
				// still hold the pixels from before this step.
				if((axes[i] & CHAIN_INPLACE) == CHAIN_INPLACE || (axes[i] & WRITE_BACK) == WRITE_BACK) {
					if((axes[i] & WRITE_BACK) == WRITE_BACK) {
						System.arraycopy(data, 0, bytes, headerLength, data.length);
					}
					/* Reverse the pixel order */
					for(int y = 0; y < h; y++) {
						for(int x = 0; x < w; x++) {
							data[(y * w) + x] = bytes[headerLength + (data.length - (1 + ((y * w) + x)))];
						}
					}
				}
				
				if(i < (axes.length - 1)) {
					// Copying back between entries makes each entry work on the previous entry's
					// output.
					System.arraycopy(data, 0, bytes, headerLength, data.length);
				}
				
				// Rotations turn the picture a quarter, so later steps and the header use swapped
				// width and height.
				if((axes[i] & ROTATE_CW) == ROTATE_CW || ((axes[i] & ROTATE_CCW) == ROTATE_CCW)) {
					int temp = w;
					w = h;
					h = temp;
				}
			}
			System.arraycopy(data, 0, bytes, headerLength, data.length);
		}
		bytes[2] = (byte)((w >> 8) & 0xFF);
		bytes[3] = (byte)(w & 0xFF);
		bytes[4] = (byte)((h >> 8) & 0xFF);
		bytes[5] = (byte)(h & 0xFF);
		
		return bytes;
	}
	
	public static byte[] readBytes(InputStream stream) {
		byte[] data = null;
		try {
			DataInputStream in = new DataInputStream(stream);
			// The stream starts with a four-byte big-endian length, then that many image bytes; an
			// IOException is swallowed, and data stays null if the length could not be read.
			data = new byte[in.readInt()];
			in.readFully(data);
			in.close();
		} catch (IOException e) {}
		return data;
	}
	
	public static Image loadImage(InputStream stream) {
		return toImage(readBytes(stream));
	}
	
	public static Image toImage(byte[] image) {
		Image result = null;
		try {
			int width = ((image[2] & 0xFF) << 8 | (image[3] & 0xFF)), height = ((image[4] & 0xFF) << 8 | (image[5] & 0xFF));
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.write(new byte[] { (byte)137, (byte)80, (byte)78, (byte)71, (byte)13, (byte)10, (byte)26, (byte)10, (byte)0, (byte)0, (byte)0, (byte)13, (byte)73, (byte)72, (byte)68, (byte)82 }); /* 137   P    N    G    CR   LF   SUB  LF   NUL  NUL  NUL  CR   I    H    D    R */
			out.writeInt(width);
			out.writeInt(height);
			// Flag bits 3–6 become the IHDR bit depth and the low three bits the colour type;
			// compression, filter and interlace are zero.
			out.write(new byte[] { (byte)(image[6] >> 3 & 0xF), (byte)(image[6] & 7), 0, 0, 0 });
			// pos marks where the current chunk's type field starts, because a PNG CRC covers type
			// and data: 8 signature bytes plus a 4-byte length give 12, and the IHDR type, data,
			// CRC and next length add 25.
			int pos = 12;
			out.writeInt(crc32(bytes.toByteArray(), pos));
			pos += 25;
			int colors = image[7];
			if(colors < 0) {
				colors += 256;
			}
			out.writeInt(colors * 3);
			out.write(new byte[] { (byte)80, (byte)76, (byte)84, (byte)69 }); /* P    L    T    E */
			out.write(image, 8, colors * 3);
			out.writeInt(crc32(bytes.toByteArray(), pos));
			pos += (12 + colors * 3);
			int offset = 8 + colors * 3;
			// Bit 7 of the flag byte adds a one-entry tRNS chunk with alpha 0, making palette
			// index 0 fully transparent.
			if((image[6] & (1 << 7)) > 0) {
				out.writeInt(1);
				out.write(new byte[] { (byte)116, (byte)82, (byte)78, (byte)83 }); /* t    R    N    S */
				out.writeByte(0);
				out.writeInt(crc32(bytes.toByteArray(), pos));
				pos += 13;
			}
			int pixels = width * height;
			// For a 2×3 image, stored is 6+3=9 and the zlib buffer is 20 bytes: 2 zlib header
			// bytes, a 5-byte stored-block header, the data and a 4-byte Adler-32.
			int stored = pixels + pixels / width; /* Pixel data plus one filter byte per row */
			byte[] idatcmf = new byte[11 + stored];
			idatcmf[0] = (byte)(0x78); /* CMF 120 */
			idatcmf[1] = (byte)(0xDA); /* FLG 218 (BEST COMPRESSION) */
			/* Single stored (uncompressed) deflate block */
			idatcmf[2] = (byte)1;
			idatcmf[3] = (byte)(stored & 0xFF);
			idatcmf[4] = (byte)((stored >> 8) & 0xFF);
			idatcmf[5] = (byte)(stored ^ 0xFF & 0xFF);
			idatcmf[6] = (byte)(((stored >> 8) ^ 0xFF) & 0xFF);
			for(int i = 0; i < height; i++) {
				// Row i lands at 8+i*(width+1), leaving byte 7+i*(width+1) at zero as the PNG "no
				// filter" byte; pixel data is read from 8+colors*3, so the header is expected to
				// end there.
				System.arraycopy(image, offset + (i * width), idatcmf, 8 + i * (width + 1), width);
			}
			/* Adler-32 checksum of the uncompressed data */
			int s1 = 1;
			int s2 = 0;
			// The checksum runs over the stored bytes only, from index 7 up to the four trailing
			// checksum bytes.
			for(int i = 7; i < idatcmf.length - 4; i++) {
				s1 = (s1 + (idatcmf[i] & 0xFF)) % 65521;
				s2 = (s2 + s1) % 65521;
			}
			int adler32 = (s2 << 16) + s1;
			idatcmf[idatcmf.length - 4] = (byte)((adler32 >> 24) & 0xFF);
			idatcmf[idatcmf.length - 3] = (byte)((adler32 >> 16) & 0xFF);
			idatcmf[idatcmf.length - 2] = (byte)((adler32 >> 8) & 0xFF);
			idatcmf[idatcmf.length - 1] = (byte)(adler32 & 0xFF);
			out.writeInt(idatcmf.length);
			out.write(new byte[] { (byte)73, (byte)68, (byte)65, (byte)84 }); /* I    D    A    T */
			out.write(idatcmf);
			out.writeInt(crc32(bytes.toByteArray(), pos));
			// An empty IEND chunk whose CRC is constant, so it is written as fixed bytes.
			out.write(new byte[] { (byte)0, (byte)0, (byte)0, (byte)0, (byte)73, (byte)69, (byte)78, (byte)68, (byte)174, (byte)66, (byte)96, (byte)130 }); /* NUL  NUL  NUL  NUL  I    E    N    D    174  B    `    130 */
			
			byte[] imageBytes = bytes.toByteArray();
			out.close();
			result = Image.createImage(imageBytes, 0, imageBytes.length);
		} catch (IOException e) {}
		return result;
	}
	
	private static int crc32(byte[] bytes, int n) {
		if(crcTable == null) { /* CRC-32 lookup table as used by PNG */
			crcTable = new long[256];
			for(int a = 0; a < 256; a++) {
				long b = a;
				for (int i = 0; i < 8; i++) {
					if((b & 1) == 1) {
						// Standard reflected CRC-32 polynomial as used by PNG and zlib.
						b = 0xEDB88320L ^ (b >> 1);
					} else {
						b >>= 1;
					}
				}
				crcTable[a] = b;
			}
		}
		long c = 0xffffffffL; /* c is initialized */
		for(int i = n; i < bytes.length; i++) {
        	// Masking with 0xFF lets signed Java bytes index the table correctly; the sum covers
        	// bytes from n to the end of the array.
        	c = crcTable[(int)((c ^ bytes[i]) & 0xFF)] ^ (c >> 8);
        }
        return (int)(c ^ 0xffffffffL); /* c is finalized */
	}
}
