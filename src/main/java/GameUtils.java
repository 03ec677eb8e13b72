/*
 * Static helpers for a MIDP game: image loading and caching, palette recoloring of PNG resources,
 * gradients, integer trigonometry, text wrapping, random numbers, array utilities, packed resource
 * files and MIDI playback. Image getters pick one of two Hashtable caches through setCacheMode and
 * then share the imageCache field, so a lookup always goes to whichever cache was selected last.
 * Recolored images are built by reading the raw PNG bytes, finding the palette chunk with
 * findPaletteOffset (which leaves its length in paletteLength), rewriting the palette, recomputing
 * the chunk CRC and decoding the patched bytes. Music state lives in soundId, soundLoop,
 * soundVolume and the single musicPlayer, which playSoundInternal, setVolume and stopSound all
 * read and replace.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Control;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

public class GameUtils {
	public static boolean debugMode = false;
	/**
	 * Evaluated once when the class loads, so GameMIDlet.instance must already be set by then.
	 */
	public static final boolean supported = 1 == PlatformInfo.detect(GameMIDlet.instance);
	private static Hashtable gradientCache = new Hashtable();
	/**
	 * Stays null until setCacheMode is called with 1 or 2, so every public getter selects a mode
	 * before it touches this field.
	 */
	public static Hashtable imageCache;
	public static Hashtable sceneImageCache = new Hashtable();
	public static Hashtable uiImageCache = new Hashtable();
	public static int cacheMode;
	/**
	 * Holds only one earlier mode, so nested setCacheMode calls cannot be unwound more than one
	 * level.
	 */
	public static int previousCacheMode;
	/**
	 * Written by findPaletteOffset and read by replaceColors, applyFilter and the CRC step; a
	 * patch must run right after its own findPaletteOffset call.
	 */
	public static int paletteLength = 0;
	/**
	 * First quarter of a sine wave in 19 samples scaled so the peak is 256; sin mirrors it to
	 * cover 72 steps per full cycle.
	 */
	public static final int[] sineTable = { 0, 22, 44, 66, 87, 108, 127, 146, 164, 181, 196, 209, 221, 232, 240, 247, 252, 255, 256 };
	private static Random random = new Random(System.currentTimeMillis());
	/**
	 * Shared scratch list for splitText and wrapText; each call clears it and copies it into a
	 * fresh array, so a returned array is not changed by later calls.
	 */
	public static Vector lineBuffer = new Vector();
	/**
	 * Read during static initialization, so Game.sceneMusic must be populated before this class
	 * loads.
	 */
	private static int soundId = Game.sceneMusic[1][0];
	private static int soundVolume = 0;
	private static boolean soundLoop = true;
	private static Player musicPlayer = null;
	public static int baseValue = 55;
	public static String channelId;

	public GameUtils() {
	}

	/**
	 * Linear per-channel blend of two ARGB colors; step is clamped to 0..steps by the early
	 * returns. Example: step 1 of 4 from 0xFF000000 to 0xFFFFFFFF gives each RGB channel 255*1/4 =
	 * 63, so 0xFF3F3F3F.
	 */
	public static int interpolateColor(int step, int steps, int fromColor, int toColor) {
		if (step <= 0) {
			return fromColor;
		}
		if (step >= steps) {
			return toColor;
		}
		int fromA = fromColor >> 24 & 0xFF;
		int fromR = fromColor >> 16 & 0xFF;
		int fromG = fromColor >> 8 & 0xFF;
		int fromB = fromColor & 0xFF;
		int toA = toColor >> 24 & 0xFF;
		int toR = toColor >> 16 & 0xFF;
		int toG = toColor >> 8 & 0xFF;
		int toB = toColor & 0xFF;
		// Each channel stays within 0..255, so adding the shifted parts never carries into a
		// neighbour and acts like OR; an alpha of 255 shifted by 24 turns negative but still lands
		// in the correct bits.
		return (fromA + (toA - fromA) * step / steps << 24) + (fromR + (toR - fromR) * step / steps << 16) +
				(fromG + (toG - fromG) * step / steps << 8) + (fromB + (toB - fromB) * step / steps);
	}

	/**
	 * Index runs 0..length-1, so the first entry is fromColor and the last stops one step short of
	 * toColor; length 4 from black to white gives red values 0, 63, 127 and 191.
	 */
	public static int[] buildGradient(int length, int fromColor, int toColor) {
		int[] result = new int[length];
		for (int index = 0; index < length; ++index) {
			result[index] = interpolateColor(index, length, fromColor, toColor);
		}

		return result;
	}

	/**
	 * Returns the array held in the cache, so a caller that writes into the result also changes
	 * what later callers with the same key receive.
	 */
	public static int[] getGradient(int length, int fromColor, int toColor, boolean mirrored) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(fromColor);
		buffer.append(toColor);
		buffer.append(length);
		buffer.append(mirrored);
		// Key is the four values concatenated as decimal text with no separators.
		String key = buffer.toString();
		if (gradientCache.containsKey(key)) {
			return (int[])gradientCache.get(key);
		} else {
			int[] gradient;
			if (mirrored) {
				// With an odd length the middle slot is never filled by the loop and is set to
				// toColor below; an even length has no middle slot.
				int[] half = buildGradient(length / 2, fromColor, toColor);
				gradient = new int[length];

				// Mirrored example with length 5: half has two entries [h0, h1], which fill slots
				// 0,1 and 4,3, and slot 2 gets toColor.
				for (int index = 0; index < half.length; ++index) {
					gradient[index] = half[index];
					gradient[length - index - 1] = half[index];
				}

				if (length % 2 == 1) {
					gradient[length / 2] = toColor;
				}
			} else {
				gradient = buildGradient(length, fromColor, toColor);
			}

			gradientCache.put(key, gradient);
			return gradient;
		}
	}

	public static int[] getLinearGradient(int length, int fromColor, int toColor) {
		return getGradient(length, fromColor, toColor, false);
	}

	public static void showError(String message) {
		showError(message, null);
	}

	/**
	 * Blocks the calling thread in its own input and draw loop until key code 4096 is pressed; the
	 * error text is appended straight after the message without a separator.
	 */
	public static void showError(String message, Throwable error) {
		String fullMessage = message;
		if (error != null) {
			fullMessage = fullMessage + error.toString();
			error.printStackTrace();
		}

		// '|' in the message starts a new line and lines are also wrapped at 230 pixels of the
		// small font.
		String[] lines = splitByChar(fullMessage, '|', 230);
		boolean finished = false;
		Graphics graphics = Game.gfx;

		while (!finished) {
			Input.updateKeys();
			if (Input.isKeyPressed(4096)) {
				finished = true;
			}

			Input.clearReleasedKeys();
			drawMessageLines(graphics, lines);
			Game.input.flushScreen();
			// Redraws every 60 ms; the screen is not cleared between frames, so the text is
			// painted over whatever was shown.
			Game.sleep(60L);
		}
	}

	private static void drawMessageLines(Graphics graphics, String[] lines) {
		// 0x00FFFF, cyan; lines are spaced 20 pixels apart starting at y = 10, with a fixed back
		// label anchored at y = 315.
		graphics.setColor(65535);

		for (int index = 0; index < lines.length; ++index) {
			graphics.drawString(lines[index], 5, 10 + index * 20, Input.anchorTopLeft);
		}

		graphics.drawString("返回", 5, 315, Input.anchorBottomLeft);
	}

	/**
	 * Mode 1 selects the scene cache and mode 2 the UI cache; any other mode is still recorded but
	 * leaves imageCache pointing at the previous map.
	 */
	public static void setCacheMode(int mode) {
		previousCacheMode = cacheMode;
		cacheMode = mode;
		switch (mode) {
		case 1:
			imageCache = sceneImageCache;
			break;
		case 2:
			imageCache = uiImageCache;
			break;
		}

	}

	/**
	 * Clears the chosen cache, forces a GC with a 200 ms pause, then selects the mode that was
	 * active before this call; previousCacheMode ends up equal to mode.
	 */
	public static void switchAndClearCache(int mode) {
		setCacheMode(mode);
		imageCache.clear();
		gcAndSleep(200);
		restorePreviousMode();
	}

	public static void restorePreviousMode() {
		setCacheMode(previousCacheMode);
	}

	/**
	 * Scene and UI getters switch the mode and do not restore it, so the mode stays changed after
	 * they return.
	 */
	public static Image getSceneImage(String path) {
		setCacheMode(1);
		return getCachedImage(path);
	}

	public static Image getSceneTypedImage(String path, int type) {
		setCacheMode(1);
		return getTypedCachedImage(path, type);
	}

	public static Image getSceneRecoloredImage(String path, int filter, int amount, int[] fromColors, int[] toColors) {
		setCacheMode(1);
		return buildRecoloredImage(path, filter, amount, fromColors, toColors);
	}

	/**
	 * Cache key is the path followed by filter, amount and every from and to color as decimal
	 * text; removeRecoloredImage must build the identical string to evict it.
	 */
	private static Image buildRecoloredImage(String path, int filter, int amount, int[] fromColors, int[] toColors) {
		StringBuffer buffer = new StringBuffer(path);
		buffer.append(filter);
		buffer.append(amount);

		int i;
		for (i = 0; i < fromColors.length; ++i) {
			buffer.append(fromColors[i]);
		}

		for (i = 0; i < toColors.length; ++i) {
			buffer.append(toColors[i]);
		}

		String key = buffer.toString();
		if (imageCache.containsKey(key)) {
			return (Image)imageCache.get(key);
		} else {
			Image image = null;

			try {
				// A non-negative filter goes to the palette filters with divisor 10 and amount
				// also used as the target color; a negative filter does plain color replacement
				// with the two arrays.
				if (filter >= 0) {
					image = loadFilteredImage(path, filter, amount, 10, amount);
				} else {
					image = loadRecoloredImage(path, fromColors, toColors);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// A failed load stores null under the key, so later calls return null without
			// retrying.
			imageCache.put(key, image);
			return image;
		}
	}

	public static Image getUiImage(String path) {
		setCacheMode(2);
		return getCachedImage(path);
	}

	public static Image getUiTypedImage(String path, int type) {
		setCacheMode(2);
		return getTypedCachedImage(path, type);
	}

	public static Image getUiAlphaImage(int color, int width, int height) {
		setCacheMode(2);
		return getAlphaColorImage(color, width, height);
	}

	/**
	 * Percent outside 0..99 returns the same image object; otherwise a new image is built.
	 * Example: 50 gives alpha 255*50/100 = 127 on every pixel that was not fully transparent.
	 */
	public static Image applyAlpha(Image image, int percent) {
		if (percent < 0 || percent >= 100) {
			return image;
		}
		int alpha = 255 * percent / 100;
		int[] pixels = new int[image.getWidth() * image.getHeight()];
		image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		int alphaBits = alpha << 24;
		for (int i = 0; i < pixels.length; ++i) {
			// Shifting right by 24 leaves 0 only when the alpha byte is 0, so fully transparent
			// pixels stay transparent and every other pixel gets the new alpha.
			if (pixels[i] >> 24 == 0) {
				continue;
			}
			pixels[i] = (pixels[i] & 16777215) | alphaBits;
		}
		return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
	}

	/**
	 * Returns null on failure after showing an error screen, which waits for a key press before
	 * returning.
	 */
	public static Image loadImage(String path) {
		Image image = null;

		try {
			image = Image.createImage(path);
		} catch (IOException e) {
			showError("CreatImage error!|path = " + path, e);
			return image;
		} finally {
			if (image == null) {
				showError("CreatImage error!|path = " + path);
			}

		}

		return image;
	}

	/**
	 * Plain images are keyed by the bare path, so getTypedCachedImage appends the type to keep its
	 * entries separate.
	 */
	private static Image getCachedImage(String path) {
		Image image;
		if (imageCache.containsKey(path)) {
			image = (Image)imageCache.get(path);
			return image;
		} else {
			image = loadImage(path);
			imageCache.put(path, image);
			return image;
		}
	}

	private static Image getTypedCachedImage(String path, int type) {
		String key = path + type;
		if (imageCache.containsKey(key)) {
			return (Image)imageCache.get(key);
		} else {
			Image image = null;

			try {
				image = loadImageByType(type, path);
			} catch (Exception e) {
				e.printStackTrace();
			}

			imageCache.put(key, image);
			return image;
		}
	}

	/**
	 * Returns null without caching when the device lacks alpha support.
	 */
	private static Image getAlphaColorImage(int color, int width, int height) {
		if (!Input.alphaSupported) {
			return null;
		}
		String key = "alpha" + color + "," + width + "," + height;
		if (imageCache.containsKey(key)) {
			return (Image)imageCache.get(key);
		} else {
			Image image = null;

			try {
				image = createColorImage(color, width, height);
			} catch (Exception e) {
				e.printStackTrace();
			}

			imageCache.put(key, image);
			return image;
		}
	}

	public static void removeImage(String key) {
		removeImage(key, true);
	}

	/**
	 * Always removes from the scene cache, whatever mode is active, then puts the earlier mode
	 * back; the boolean argument is not read.
	 */
	public static void removeImage(String key, boolean flag) {
		if (key != null) {
			setCacheMode(1);
			System.out.println("remove image " + key);
			imageCache.remove(key);
			restorePreviousMode();
		}

	}

	/**
	 * Builds the same path-plus-number key that getTypedCachedImage uses, so it evicts a typed
	 * image from the scene cache.
	 */
	public static void removeImageWithId(String path, int id) {
		removeImage(path + id);
	}

	public static void removeRecoloredImage(String path, int filter, int amount, int[] fromColors, int[] toColors) {
		StringBuffer buffer = new StringBuffer(path);
		buffer.append(filter);
		buffer.append(amount);
		for (int index = 0; index < fromColors.length; ++index) {
			buffer.append(fromColors[index]);
		}

		for (int index = 0; index < toColors.length; ++index) {
			buffer.append(toColors[index]);
		}

		removeImage(buffer.toString());
	}

	/**
	 * Adds offset to every non-zero pixel value as a plain integer, so the addition can carry or
	 * wrap into the alpha byte; zero pixels stay 0. Returns null when alpha is not supported.
	 */
	public static Image addToPixels(int offset, Image image) {
		if (!Input.alphaSupported) {
			return null;
		}
		int width = image.getWidth();
		int height = image.getHeight();
		int count = width * height;
		int[] source = new int[count];
		int[] target = new int[count];
		try {
			image.getRGB(source, 0, width, 0, 0, width, height);
		} catch (Exception e) {
			e.printStackTrace();
		}

		for (int index = 0; index < count; ++index) {
			// Reads into a separate target array, leaving the source pixels unchanged.
			target[index] = source[index] + (source[index] == 0 ? 0 : offset);
		}

		return Image.createRGBImage(target, width, height, true);
	}

	/**
	 * Example: argb 0x80FF0000 fills opaque red 0xFFFF0000, and adding 0x80000000 wraps to
	 * 0x7FFF0000, alpha 0x7F; an alpha of 0 adds nothing and the image stays opaque.
	 */
	public static Image createColorImage(int argb, int width, int height) {
		Image image = Image.createImage(width, height);
		Graphics graphics = image.getGraphics();
		int rgb = argb & 16777215;
		// The alpha bits are added to every non-zero pixel by addToPixels; an image drawn this
		// way has alpha 0xFF, so the result depends on that wraparound.
		int alpha = argb & -16777216;
		graphics.setColor(rgb);
		graphics.fillRect(0, 0, width, height);
		return addToPixels(alpha, image);
	}

	// Walks the PNG chunks for the PLTE chunk, stores its length and returns the offset of its data.
	private static int findPaletteOffset(byte[] data) {
		int offset;
		// Scanning starts at 33, past the 8-byte PNG signature and the 25-byte IHDR chunk; each
		// chunk occupies 4 length + 4 type + data + 4 CRC bytes, hence the step of 12 plus the
		// length. Returns 0 and leaves paletteLength unchanged when no palette is found.
		for (offset = 33; offset < data.length; offset = (int)((long)offset + 12L + readInt32BE(data[offset], data[offset + 1], data[offset + 2], data[offset + 3]))) {
			// readInt32BE sign-extends when the top byte is 0x80 or more, so the result is masked
			// to its unsigned 32-bit value before comparing.
			long chunkType = readInt32BE(data[offset + 4], data[offset + 5], data[offset + 6], data[offset + 7]) & 4294967295L;
			if (chunkType == 1347179589L) {
				paletteLength = (int)readInt32BE(data[offset], data[offset + 1], data[offset + 2], data[offset + 3]);
				// Skips the length and type fields, so the returned offset is the first palette
				// byte and offset - 4 is the chunk type that the CRC covers.
				return offset + 8;
			}
		}

		return 0;
	}

	/**
	 * Computed in int arithmetic before widening, so a first byte of 0x80 or more gives a negative
	 * long.
	 */
	public static long readInt32BE(byte b0, byte b1, byte b2, byte b3) {
		return ((b0 & 255) << 24) + ((b1 & 255) << 16) + ((b2 & 255) << 8) + (b3 & 255);
	}

	public static long readRgb24(byte r, byte g, byte b) {
		return ((long)(r & 255) << 16) + ((long)(g & 255) << 8) + (long)(b & 255);
	}

	/**
	 * Copies the resource one byte at a time into memory; the class of the String is used for the
	 * lookup, so paths are resolved from the root of the JAR when they start with '/'.
	 */
	public static byte[] readResourceBytes(String path) {
		byte[] bytes = null;

		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			InputStream inputStream = path.getClass().getResourceAsStream(path);

			int bytesRead;
			while ((bytesRead = inputStream.read()) > -1) {
				outputStream.write(bytesRead);
			}

			bytes = outputStream.toByteArray();
			inputStream.close();
			inputStream = null;
			outputStream.close();
			outputStream = null;
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bytes;
	}

	/**
	 * The data is patched in place and decoded from memory; the resource file itself is not
	 * changed.
	 */
	public static Image loadRecoloredImage(String path, int[] fromColors, int[] toColors) {
		byte[] imageData = readResourceBytes(path);
		int dataOffset = findPaletteOffset(imageData);
		replaceColors(imageData, dataOffset, fromColors, toColors);
		// PNG chunk CRCs cover the 4 type bytes plus the data, hence start dataOffset - 4 and
		// length paletteLength + 4.
		long crc = computeCrc32(imageData, dataOffset - 4, paletteLength + 4);
		// The CRC field sits directly after the chunk data, at dataOffset + paletteLength.
		writeInt32BE(imageData, dataOffset + paletteLength, crc);
		return Image.createImage(imageData, 0, imageData.length);
	}

	private static Image loadFilteredImage(String path, int filter, int amount, int divisor, int color) {
		byte[] imageData = readResourceBytes(path);
		int dataOffset = findPaletteOffset(imageData);
		applyFilter(imageData, dataOffset, filter, amount, divisor, color);
		long crc = computeCrc32(imageData, dataOffset - 4, paletteLength + 4);
		writeInt32BE(imageData, dataOffset + paletteLength, crc);
		return Image.createImage(imageData, 0, imageData.length);
	}

	/**
	 * Builds the standard 256-entry CRC-32 lookup table with the reflected polynomial; the table
	 * is rebuilt on every computeCrc32 call.
	 */
	private static long[] buildCrcTable() {
		long[] table = new long[256];

		for (int i = 0; i < 256; ++i) {
			int crc = i;

			for (int bit = 0; bit < 8; ++bit) {
				if ((crc & 1) == 1) {
					crc = -306674912 ^ crc >>> 1;
				} else {
					crc >>>= 1;
				}
			}

			// The shifts work on a signed int, so the value is masked to its unsigned 32-bit range
			// when stored.
			table[i] = 4294967295L & (long)crc;
		}

		return table;
	}

	// CRC-32 over a PNG chunk's type and data.
	private static long computeCrc32(byte[] data, int start, int length) {
		long crc = 4294967295L;
		long[] table = buildCrcTable();

		for (int i = start; i < start + length; ++i) {
			// The table index uses the low byte of crc XOR the data byte, and data[i] sign-extends
			// harmlessly because only the low 8 bits survive the mask.
			crc = table[(int)(255L & (crc ^ (long)data[i]))] ^ crc >> 8;
		}

		return crc ^ 4294967295L;
	}

	private static void replaceColors(byte[] data, int offset, int[] fromColors, int[] toColors) {
		// paletteLength comes from the last findPaletteOffset call, so this must run right
		// after that call on the same data; palette entries are RGB triplets, hence the step of 3.
		for (int i = 0; i < paletteLength; i += 3) {
			// The color is read once before the inner loop, so when one entry matches several
			// pairs each match is tested against the original value. Example: from {A, B} to {B,
			// C} turns A into B, not C.
			int color = (int)readRgb24(data[offset + i], data[offset + i + 1], data[offset + i + 2]);

			for (int j = 0; j < fromColors.length; ++j) {
				if (color == fromColors[j]) {
					data[offset + i] = (byte)(toColors[j] >> 16 & 255);
					data[offset + i + 1] = (byte)(toColors[j] >> 8 & 255);
					data[offset + i + 2] = (byte)(toColors[j] & 255);
				}
			}
		}

	}

	/**
	 * Type 0 loads unchanged, 1 averages to gray, 2 to 4 blend toward white by 1/3, 2/3 and 3/3, 5
	 * to 7 blend toward black the same way, 8 inverts and 9 applies the weighted mix of filter 12;
	 * any other type returns null.
	 */
	public static Image loadImageByType(int type, String path) {
		switch (type) {
		case 0:
			return loadImage(path);
		case 1:
			return loadFilteredImage(path, 4, 0, 0, 0);
		case 2:
			return loadFilteredImage(path, 1, 1, 3, 0xFFFFFF);
		case 3:
			return loadFilteredImage(path, 1, 2, 3, 0xFFFFFF);
		case 4:
			return loadFilteredImage(path, 1, 3, 3, 0xFFFFFF);
		case 5:
			return loadFilteredImage(path, 1, 1, 3, 0);
		case 6:
			return loadFilteredImage(path, 1, 2, 3, 0);
		case 7:
			return loadFilteredImage(path, 1, 3, 3, 0);
		case 8:
			return loadFilteredImage(path, 3, 0, 0, 0);
		case 9:
			return loadFilteredImage(path, 12, 0, 0, 0);
		}

		return null;
	}

	// Applies a color filter to the RGB triplets of the palette data.
	private static void applyFilter(byte[] data, int offset, int filter, int amount, int divisor, int color) {
		int index;
		int gray;
		int red;
		int green;
		int blue;
		int mixRed;
		int mixGreen;
		int mixBlue;
		switch (filter) {
		case 0:
			// Tints toward the RGB packed in amount: a gray of 0 gives exactly that color and a
			// gray of 255 gives white.
			for (index = 0; index < paletteLength; index += 3) {
				gray = ((data[offset + index] & 255) + (data[offset + index + 1] & 255) + (data[offset + index + 2] & 255)) / 3;
				red = amount >> 16 & 255;
				green = amount >> 8 & 255;
				blue = amount & 255;
				mixRed = red + (255 - red) * gray / 255;
				mixGreen = green + (255 - green) * gray / 255;
				mixBlue = blue + (255 - blue) * gray / 255;
				data[offset + index] = (byte)mixRed;
				data[offset + index + 1] = (byte)mixGreen;
				data[offset + index + 2] = (byte)mixBlue;
			}
			break;
		case 1:
			red = color >> 16 & 255;
			green = color >> 8 & 255;
			blue = color & 255;

			// Moves each channel amount/divisor of the way toward color. Example: a red of 90
			// toward 255 with 1 of 3 gives 90 + 165/3 = 145; amount equal to divisor replaces the
			// channel entirely.
			for (index = 0; index < paletteLength; index += 3) {
				gray = data[offset + index] & 255;
				int srcGreen = data[offset + index + 1] & 255;
				int srcBlue = data[offset + index + 2] & 255;
				mixRed = gray + (red - gray) * amount / divisor;
				mixGreen = srcGreen + (green - srcGreen) * amount / divisor;
				mixBlue = srcBlue + (blue - srcBlue) * amount / divisor;
				data[offset + index] = (byte)mixRed;
				data[offset + index + 1] = (byte)mixGreen;
				data[offset + index + 2] = (byte)mixBlue;
			}
			break;
		case 2:
			for (index = 0; index < paletteLength; index += 3) {
				gray = data[offset + index] & 255;
				red = data[offset + index + 1] & 255;
				green = data[offset + index + 2] & 255;
				// Contrast around 128 with factor (256 + amount)^2 / 65536. Example: amount 64
				// gives 102400, and a channel of 200 becomes (72*102400 >> 16) + 128 = 112 + 128 =
				// 240; amount 0 leaves channels unchanged.
				blue = 256 + amount;
				mixRed = (blue * blue * (gray - 128) >> 16) + 128;
				mixGreen = (blue * blue * (red - 128) >> 16) + 128;
				mixBlue = (blue * blue * (green - 128) >> 16) + 128;
				mixRed = clamp(mixRed, 0, 255);
				mixGreen = clamp(mixGreen, 0, 255);
				mixBlue = clamp(mixBlue, 0, 255);
				data[offset + index] = (byte)mixRed;
				data[offset + index + 1] = (byte)mixGreen;
				data[offset + index + 2] = (byte)mixBlue;
			}
			break;
		case 3:
			for (index = 0; index < paletteLength; index += 3) {
				// XOR with 255 inverts the low 8 bits; the sign-extended upper bits are dropped by
				// the byte cast.
				gray = data[offset + index] ^ 255;
				red = data[offset + index + 1] ^ 255;
				green = data[offset + index + 2] ^ 255;
				data[offset + index] = (byte)gray;
				data[offset + index + 1] = (byte)red;
				data[offset + index + 2] = (byte)green;
			}
			break;
		case 4:
			for (index = 0; index < paletteLength; index += 3) {
				gray = ((data[offset + index] & 255) + (data[offset + index + 1] & 255) + (data[offset + index + 2] & 255)) / 3;
				data[offset + index] = (byte)gray;
				data[offset + index + 1] = (byte)gray;
				data[offset + index + 2] = (byte)gray;
			}
			break;
		case 5:
			for (index = 0; index < paletteLength; index += 3) {
				// Threshold on the sum of the three channels (0..765): at or below amount becomes
				// black, above becomes white, since -1 is the byte 0xFF.
				if ((data[offset + index] & 255) + (data[offset + index + 1] & 255) + (data[offset + index + 2] & 255) <= amount) {
					data[offset + index] = 0;
					data[offset + index + 1] = 0;
					data[offset + index + 2] = 0;
				} else {
					data[offset + index] = -1;
					data[offset + index + 1] = -1;
					data[offset + index + 2] = -1;
				}
			}
			break;
		case 6:
			for (index = 0; index < paletteLength; index += 3) {
				gray = data[offset + index] & 255;
				red = data[offset + index + 1] & 255;
				green = data[offset + index + 2] & 255;
				// Only entries brighter than amount turn gray; darker ones keep their color.
				if (gray + red + green > amount) {
					blue = (gray + red + green) / 3;
					data[offset + index] = (byte)blue;
					data[offset + index + 1] = (byte)blue;
					data[offset + index + 2] = (byte)blue;
				}
			}
			break;
		case 7:
			for (index = 0; index < paletteLength; index += 3) {
				gray = data[offset + index] & 255;
				red = data[offset + index + 1] & 255;
				green = data[offset + index + 2] & 255;
				// Adds the R, G and B packed in amount to each channel, clamping at 255; filter 11
				// subtracts the same way, clamping at 0.
				blue = amount >> 16 & 255;
				mixRed = amount >> 8 & 255;
				mixGreen = amount & 255;
				data[offset + index] = (byte)clamp(gray + blue, 0, 255);
				data[offset + index + 1] = (byte)clamp(red + mixRed, 0, 255);
				data[offset + index + 2] = (byte)clamp(green + mixGreen, 0, 255);
			}
			break;
		case 8:
			for (index = 0; index < paletteLength; index += 3) {
				// Every entry except the one equal to the RGB value amount is replaced by color,
				// so a single palette color survives.
				if (readRgb24(data[offset + index], data[offset + index + 1], data[offset + index + 2]) != amount) {
					data[offset + index] = (byte)(color >> 16 & 255);
					data[offset + index + 1] = (byte)(color >> 8 & 255);
					data[offset + index + 2] = (byte)(color & 255);
				}
			}
			break;
		case 9:
			for (index = 0; index < paletteLength; index += 3) {
				if (readRgb24(data[offset + index], data[offset + index + 1], data[offset + index + 2]) != amount) {
					gray = ((data[offset + index] & 255) + (data[offset + index + 1] & 255) + (data[offset + index + 2] & 255)) / 3;
					data[offset + index] = (byte)gray;
					data[offset + index + 1] = (byte)gray;
					data[offset + index + 2] = (byte)gray;
				}
			}
			break;
		case 10:
			for (index = 0; index < paletteLength; index += 3) {
				if (readRgb24(data[offset + index], data[offset + index + 1], data[offset + index + 2]) != amount) {
					gray = data[offset + index] & 255;
					red = data[offset + index + 1] & 255;
					green = data[offset + index + 2] & 255;
					// Clears the low amount bits of each channel. Example: amount 4 turns 183
					// (0xB7) into 176 (0xB0); the entry equal to amount as an RGB value is
					// skipped, so amount is both shift count and excluded color.
					data[offset + index] = (byte)(gray >> amount << amount);
					data[offset + index + 1] = (byte)(red >> amount << amount);
					data[offset + index + 2] = (byte)(green >> amount << amount);
				}
			}
			break;
		case 11:
			for (index = 0; index < paletteLength; index += 3) {
				gray = data[offset + index] & 255;
				red = data[offset + index + 1] & 255;
				green = data[offset + index + 2] & 255;
				blue = amount >> 16 & 255;
				mixRed = amount >> 8 & 255;
				mixGreen = amount & 255;
				data[offset + index] = (byte)clamp(gray - blue, 0, 255);
				data[offset + index + 1] = (byte)clamp(red - mixRed, 0, 255);
				data[offset + index + 2] = (byte)clamp(green - mixGreen, 0, 255);
			}
			break;
		case 12:
			for (index = 0; index < paletteLength; index += 3) {
				gray = data[offset + index] & 255;
				red = data[offset + index + 1] & 255;
				green = data[offset + index + 2] & 255;
				// Each output channel is a weighted sum of all three inputs with weights scaled by
				// 65536, shifted down and clamped.
				data[offset + index] = (byte)(clamp(25756 * gray + 50397 * red + 12386 * green >> 16, 0, 255));
				data[offset + index + 1] = (byte)(clamp(22872 * gray + 44958 * red + 11010 * green >> 16, 0, 255));
				data[offset + index + 2] = (byte)(clamp(17826 * gray + 34996 * red + 8585 * green >> 16, 0, 255));
			}
			break;
		case 13:
			for (index = 0; index < paletteLength; index += 3) {
				gray = data[offset + index] & 255;
				red = data[offset + index + 1] & 255;
				green = data[offset + index + 2] & 255;
				// Squaring over 256 darkens midtones: 128 becomes 64 while 255 stays at 254.
				data[offset + index] = (byte)(gray * gray / 256);
				data[offset + index + 1] = (byte)(red * red / 256);
				data[offset + index + 2] = (byte)(green * green / 256);
			}
			break;
		case 14:
			for (index = 0; index < paletteLength; index += 3) {
				gray = ((data[offset + index] & 255) + (data[offset + index + 1] & 255) + (data[offset + index + 2] & 255)) / 3;
				// Red and green both become the average and blue is forced to 255.
				data[offset + index] = (byte)clamp(255 * gray / 255 + 0, 0, 255);
				data[offset + index + 1] = (byte)clamp(255 * gray / 255 + 0, 0, 255);
				data[offset + index + 2] = (byte)clamp(0 * gray / 255 + 255, 0, 255);
			}
			break;
		case 15:
			for (index = 0; index < paletteLength; index += 3) {
				gray = data[offset + index] & 255;
				red = data[offset + index + 1] & 255;
				green = data[offset + index + 2] & 255;
				// Each channel becomes the product of the other two over 256.
				data[offset + index] = (byte)clamp(red * green / 256, 0, 255);
				data[offset + index + 1] = (byte)clamp(gray * green / 256, 0, 255);
				data[offset + index + 2] = (byte)clamp(gray * red / 256, 0, 255);
			}
			break;
		case 16:
			for (index = 0; index < paletteLength; index += 3) {
				gray = data[offset + index] & 255;
				red = data[offset + index + 1] & 255;
				green = data[offset + index + 2] & 255;
				// Signed square of the difference over 128, so a negative difference clamps to 0.
				// Example: green 200 and blue 100 give red 10000/128 = 78.
				data[offset + index] = (byte)clamp(Math.abs(red - green) * (red - green) / 128, 0, 255);
				data[offset + index + 1] = (byte)clamp(Math.abs(gray - green) * (gray - green) / 128, 0, 255);
				data[offset + index + 2] = (byte)clamp(Math.abs(gray - red) * (gray - red) / 128, 0, 255);
			}
		}

	}

	/**
	 * Writes the low 32 bits of value big-endian, most significant byte first, as PNG stores its
	 * CRC.
	 */
	private static void writeInt32BE(byte[] data, int offset, long value) {
		for (int index = 0; index < 4; ++index) {
			data[offset + index] = (byte)((int)(value >> 24 - 8 * index & 255L));
		}

	}

	/**
	 * One cycle is 72 steps with a peak of 256. Example: step 30 falls in 19..36 and returns
	 * sineTable[6] = 127; step 50 returns -sineTable[14] = -240. A negative step gives a negative
	 * remainder and reads the table directly.
	 */
	public static int sin(int step) {
		int angle = step % 72;
		if (angle <= 18) {
			return sineTable[angle];
		} else if (angle <= 36) {
			return sineTable[36 - angle];
		} else {
			return angle <= 54 ? -sineTable[angle - 36] : -sineTable[72 - angle];
		}
	}

	public static int cos(int step) {
		// A quarter cycle is 18 steps, so shifting by 18 turns sine into cosine.
		return sin(step + 18);
	}

	/**
	 * Floor square root for value >= 0, found digit by digit in base 100 by recursing on
	 * value/100. Example: 2025 gives sqrt(20) = 4, remainder 2025 - 1600 = 425, trial digit 425/80
	 * = 5 with 5*85 = 425 not above 425, so 45.
	 */
	public static int sqrt(int value) {
		int result;
		if (value < 100) {
			// Counts down from 9 to the largest digit whose square does not exceed value.
			for (result = 9; value < result * result; --result) {
				;
			}
		} else {
			result = sqrt(value / 100);
			int remainder = value - result * result * 100;

			int offset;
			// Starts from the estimate remainder / (20*result) and lowers it until
			// digit*(20*result + digit) fits in the remainder.
			for (offset = remainder / (result * 20); offset * (result * 20 + offset) > remainder; --offset) {
				;
			}

			result = result * 10 + offset;
		}

		return result;
	}

	/**
	 * Angles grow linearly with deltaX/distance rather than by a true arctangent: 0 points toward
	 * -x, 90 toward +y, 180 toward +x and 270 toward -y. Example: (0,0) to (3,4) gives 3*90/5 + 90
	 * = 144; equal points give 90.
	 */
	public static int angleBetween(int x1, int y1, int x2, int y2) {
		int angle = 0;
		int deltaX = x2 - x1;
		int deltaY = y2 - y1;
		int distance = sqrt(deltaX * deltaX + deltaY * deltaY);
		if (deltaX == 0 && deltaY == 0) {
			angle = 90;
		} else if (deltaX == 0) {
			if (deltaY > 0) {
				angle = 90;
			} else {
				angle = 270;
			}
		} else if (deltaY == 0) {
			if (deltaX < 0) {
				angle = 0;
			} else {
				angle = 180;
			}
		} else if (deltaY > 0) {
			angle = deltaX * 90 / distance + 90;
		} else {
			angle = -deltaX * 90 / distance + 270;
		}

		return angle;
	}

	/**
	 * Splits the circle into eight 45-degree sectors centred on multiples of 45. Example: 144
	 * gives 166/45 = 3 and 350 wraps to 12/45 = 0.
	 */
	public static int directionFromAngle(int angle) {
		return (angle + 22) % 360 / 45;
	}

	/**
	 * Bounds are inclusive and may be given in either order.
	 */
	public static boolean isInRange(int value, int min, int max) {
		if (min > max) {
			int tmp = max;
			max = min;
			min = tmp;
		}

		return value >= min && value <= max;
	}

	public static int clamp(int value, int min, int max) {
		if (min > max) {
			int tmp = max;
			max = min;
			min = tmp;
		}

		if (value > max) {
			return max;
		} else {
			return value < min ? min : value;
		}
	}

	public static int clampToMax(int value, int max) {
		return clamp(value, 0, max);
	}

	/**
	 * Shifts an out-of-range value by one span of max - min + 1 only. Example: with 0..7, 9 gives
	 * 1 and -1 gives 7, but 20 gives 12, still outside.
	 */
	public static int wrapValue(int value, int min, int max) {
		if (min > max) {
			int tmp = min;
			min = max;
			max = tmp;
		}

		if (value > max) {
			return value - (max - min + 1);
		} else {
			return value < min ? value + (max - min + 1) : value;
		}
	}

	public static int randomUpTo(int max) {
		return randomBetween(0, max);
	}

	/**
	 * Both ends are inclusive and may be swapped. Example: 3..5 takes a non-negative random value
	 * mod 3 and adds 3.
	 */
	public static int randomBetween(int min, int max) {
		if (max < min) {
			int tmp = min;
			min = max;
			max = tmp;
		}

		return Math.abs(random.nextInt()) % (max - min + 1) + min;
	}

	/**
	 * Example: total 100, 4 parts, 20 percent gives reserve 20, base 20 and reserveBase 5; the
	 * first three parts get 20 plus 0..5 each, since randomBetween swaps its bounds, and the last
	 * takes the rest (25..40), so the parts always add up to total.
	 */
	public static int[] splitValue(int total, int parts, int variancePercent) {
		if (parts <= 0) {
			return null;
		} else if (parts == 1) {
			return new int[] { total };
		} else {
			int[] result = new int[parts];
			int reserve = total * variancePercent / 100;
			int base = (total - reserve) / parts;
			int reserveBase = reserve / parts;
			int sum = 0;

			for (int index = 0; index < parts - 1; ++index) {
				result[index] = base + randomBetween(reserveBase, 0);
				sum += result[index];
			}

			result[parts - 1] = total - sum;
			return result;
		}
	}

	/**
	 * Edges are inclusive on all four sides.
	 */
	public static boolean isPointInRect(int x, int y, int left, int top, int right, int bottom) {
		return x <= right && x >= left && y <= bottom && y >= top;
	}

	public static boolean isRectOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
		return left1 <= right2 && right1 >= left2 && top1 <= bottom2 && bottom1 >= top2;
	}

	public static int maxStringWidth(String[] lines) {
		int max = 0;

		for (int index = 0; index < lines.length; ++index) {
			int width = stringPixelWidth(lines[index]);
			if (width > max) {
				max = width;
			}
		}

		return max;
	}

	/**
	 * Measures with the small font, stopping at the first '|'; a '#' and the six characters after
	 * it take no width and '@' takes none either, matching how wrapText treats them.
	 */
	public static int stringPixelWidth(String text) {
		int width = 0;
		Font font = Input.smallFont;

		for (int index = 0; index < text.length(); ++index) {
			char ch = text.charAt(index);
			if (ch == '|') {
				break;
			}

			if (ch == '#') {
				index += 6;
			} else if (ch != '@') {
				width += font.charWidth(ch);
			}
		}

		return width;
	}

	/**
	 * Breaks lines by character count rather than pixel width; a maxChars of 0 or less disables
	 * the limit.
	 */
	public static String[] splitText(String text, char separator, int maxChars) {
		lineBuffer.removeAllElements();
		int lineWidth = 0;
		StringBuffer buffer = new StringBuffer();

		for (int index = 0; index < text.length(); ++index) {
			char ch = text.charAt(index);
			if (ch == separator || ch == '\n') {
				lineBuffer.addElement(buffer.toString());
				buffer.delete(0, buffer.length());
				lineWidth = 0;
			} else if (maxChars > 0 && lineWidth >= maxChars) {
				lineBuffer.addElement(buffer.toString());
				buffer.delete(0, buffer.length());
				lineWidth = 0;
				// The character that would overflow is not consumed; stepping back makes it the
				// first character of the next line.
				--index;
			} else {
				++lineWidth;
				buffer.append(ch);
			}
		}

		// A trailing separator yields no empty final line, but consecutive separators do yield
		// empty lines.
		if (buffer.length() > 0) {
			lineBuffer.addElement(buffer.toString());
		}

		String[] result = new String[lineBuffer.size()];
		lineBuffer.copyInto(result);
		return result;
	}

	/**
	 * Wraps by pixel width of the small font, also breaking at separator and '\n'. A '#' consumes
	 * itself and the next six characters as one zero-width unit and '@' is zero-width; both are
	 * copied only when keepMarkup is true.
	 */
	public static String[] wrapText(String text, char separator, int maxWidth, boolean keepMarkup) {
		if (text == null) {
			return null;
		} else {
			lineBuffer.removeAllElements();
			Font font = Input.smallFont;
			int lineWidth = 0;
			StringBuffer buffer = new StringBuffer();

			for (int index = 0; index < text.length(); ++index) {
				char ch = text.charAt(index);
				if (ch == separator || ch == '\n') {
					lineBuffer.addElement(buffer.toString());
					buffer.delete(0, buffer.length());
					lineWidth = 0;
				} else if (ch == '#') {
					if (keepMarkup) {
						// Expects six characters after every '#'; fewer make substring throw.
						buffer.append(new String(text.substring(index, index + 7)));
					}

					index += 6;
				} else if (ch == '@') {
					if (keepMarkup) {
						buffer.append(ch);
					}
				} else if (maxWidth > 0 && lineWidth + font.charWidth(ch) > maxWidth) {
					lineBuffer.addElement(buffer.toString());
					buffer.delete(0, buffer.length());
					lineWidth = 0;
					// Re-reads the overflowing character so it starts the next line with a width
					// of 0.
					--index;
				} else {
					lineWidth += font.charWidth(ch);
					buffer.append(ch);
				}
			}

			if (buffer.length() > 0) {
				lineBuffer.addElement(buffer.toString());
			}

			String[] result = new String[lineBuffer.size()];
			lineBuffer.copyInto(result);
			return result;
		}
	}

	public static String[] splitByBar(String text) {
		return splitByBar(text, 0);
	}

	public static String[] splitByBar(String text, int maxWidth) {
		return splitByChar(text, '|', maxWidth);
	}

	public static String[] splitByChar(String text, char separator, int maxWidth) {
		return wrapText(text, separator, maxWidth, false);
	}

	public static int[] parseIntArray(String text) {
		// A negative width turns wrapping off; an empty field between two commas is an empty
		// string, which makes parseInt throw NumberFormatException.
		String[] parts = splitByChar(text, ',', -1);
		int[] result = new int[parts.length];

		for (int index = 0; index < result.length; ++index) {
			result[index] = Integer.parseInt(parts[index]);
		}

		return result;
	}

	public static void gcAndSleep(int millis) {
		try {
			System.gc();
			Thread.sleep((long)millis);
		} catch (InterruptedException e) {
			;
		}

	}

	public static void copyArray(Object source, int sourcePos, Object dest, int destPos, int length) {
		System.arraycopy(source, sourcePos, dest, destPos, length);
	}

	/**
	 * Null and empty input both return a new zero-length array, never the argument itself.
	 */
	public static short[] copyShortArray(short[] source) {
		if (source != null && source.length != 0) {
			short[] copy = new short[source.length];
			copyArray(source, 0, copy, 0, source.length);
			return copy;
		} else {
			return new short[0];
		}
	}

	public static int[] copyIntArray(int[] source) {
		if (source == null) {
			return new int[0];
		} else {
			int[] copy = new int[source.length];
			copyArray(source, 0, copy, 0, source.length);
			return copy;
		}
	}

	public static void clearArray(Object[] array) {
		if (array != null) {
			for (int index = 0; index < array.length; ++index) {
				array[index] = null;
			}
		}

	}

	/**
	 * Any index at or past the end returns defaultValue, so shorter arrays can leave trailing
	 * fields out.
	 */
	public static int getShortOrDefault(int defaultValue, short[] values, int index) {
		return index < values.length ? values[index] : defaultValue;
	}

	/**
	 * Both buffers are row-major; the copy stops at the right and bottom edges of dest, and with
	 * transparent set, source pixels equal to 0 are skipped.
	 */
	public static void blitIntArray(int[] dest, int destWidth, int[] source, int sourceWidth, int destX, int destY, boolean transparent) {
		// Rounds up, so a partial final row still counts as a row.
		int destHeight = dest.length / destWidth + (dest.length % destWidth == 0 ? 0 : 1);
		int sourceHeight = source.length / sourceWidth + (source.length % sourceWidth == 0 ? 0 : 1);

		for (int y = destY; y < Math.min(destHeight, destY + sourceHeight); ++y) {
			for (int x = destX; x < Math.min(destWidth, destX + sourceWidth); ++x) {
				int destIndex = x + y * destWidth;
				int sourceIndex = x - destX + (y - destY) * sourceWidth;
				if (transparent) {
					if (source[sourceIndex] != 0) {
						dest[destIndex] = source[sourceIndex];
					}
				} else {
					dest[destIndex] = source[sourceIndex];
				}
			}
		}

	}

	public static int indexOfInt(int value, int[] values) {
		for (int index = 0; index < values.length; ++index) {
			if (value == values[index]) {
				return index;
			}
		}

		return -1;
	}

	public static int indexOfShort(int value, short[] values) {
		for (int index = 0; index < values.length; ++index) {
			if (value == values[index]) {
				return index;
			}
		}

		return -1;
	}

	public static boolean containsShort(int value, short[] values) {
		return indexOfShort(value, values) >= 0;
	}

	public static boolean containsInt(int value, int[] values) {
		return indexOfInt(value, values) >= 0;
	}

	/**
	 * Works on a copy, so the argument is not reordered; distinct also drops duplicates. Null
	 * returns an empty array.
	 */
	public static short[] sortShorts(short[] values, boolean distinct) {
		if (values == null) {
			return new short[0];
		} else {
			short[] sorted = new short[values.length];
			System.arraycopy(values, 0, sorted, 0, values.length);

			int i;
			int j;
			// Exchange sort, O(n^2), comparing each slot with every later one.
			for (i = 0; i < sorted.length - 1; ++i) {
				for (j = i + 1; j < sorted.length; ++j) {
					if (sorted[i] > sorted[j]) {
						short tmp = sorted[i];
						sorted[i] = sorted[j];
						sorted[j] = tmp;
					}
				}
			}

			if (distinct) {
				short[] uniqueValues = new short[values.length];
				int count = 0;

				for (i = 0; i < sorted.length; ++i) {
					boolean unique = true;

					for (j = 0; j < count; ++j) {
						if (sorted[i] == uniqueValues[j]) {
							unique = false;
							break;
						}
					}

					if (unique) {
						uniqueValues[count++] = sorted[i];
					}
				}

				sorted = new short[count];
				System.arraycopy(uniqueValues, 0, sorted, 0, count);
			}

			return sorted;
		}
	}

	/**
	 * Expects the characters of sorted in ascending order; returns the index of a match or -1.
	 */
	public static int binarySearchChar(String sorted, char target) {
		int low = 0;
		int high = sorted.length() - 1;

		while (low <= high) {
			int mid = (low + high) / 2;
			if (target == sorted.charAt(mid)) {
				return mid;
			}

			if (target < sorted.charAt(mid)) {
				high = mid - 1;
			} else {
				low = mid + 1;
			}
		}

		return -1;
	}

	/**
	 * Builds "M/DD HH:MM" with calendar fields MONTH (0-based, hence + 1), DAY_OF_MONTH,
	 * HOUR_OF_DAY and MINUTE; only the month is not zero-padded. Example: March 5 at 9:07 gives
	 * "3/05 09:07".
	 */
	public static String getCurrentTimeString() {
		Date date = new Date();
		StringBuffer buffer = new StringBuffer();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		buffer.append(calendar.get(2) + 1);
		buffer.append("/");
		if (calendar.get(5) <= 9) {
			buffer.append("0");
		}

		buffer.append(calendar.get(5));
		buffer.append(" ");
		if (calendar.get(11) <= 9) {
			buffer.append("0");
		}

		buffer.append(calendar.get(11));
		buffer.append(":");
		if (calendar.get(12) <= 9) {
			buffer.append("0");
		}

		buffer.append(calendar.get(12));
		return buffer.toString();
	}

	public static void vibrate(int duration) {
		// Setting 1 set to zero turns vibration off.
		if (GameMenus.getSetting(1) != 0) {
			System.out.println("震动");
			Display.getDisplay(GameMIDlet.instance).vibrate(duration);
		}
	}

	/**
	 * Scene 0 plays the field track, 1 to 3 pick a random track from that scene's list, and any
	 * other scene leaves the music as it is; both loop.
	 */
	public static void playBgmByScene(int scene) {
		switch (scene) {
		case 0:
			playSound(Game.fieldMusic, true);
			break;
		case 1:
		case 2:
		case 3:
			playSound(randomElement(Game.sceneMusic[scene]), true);
		}

	}

	public static int randomElement(int[] values) {
		return values[randomUpTo(values.length - 1)];
	}

	/**
	 * soundVolume keeps the raw value while the player gets it clamped to 0..99; with several
	 * VolumeControls the last one found is used.
	 */
	public static void setVolume(int volume) {
		soundVolume = volume;
		int level = clamp(volume, 0, 99);
		if (musicPlayer != null) {
			VolumeControl control = null;
			Control[] controls = ((Controllable)musicPlayer).getControls();

			for (int index = 0; controls != null && index < controls.length; ++index) {
				if (controls[index] instanceof VolumeControl) {
					control = (VolumeControl)controls[index];
				}
			}

			if (control != null) {
				control.setLevel(level);
			}
		}

	}

	/**
	 * Restarts the remembered id, loop flag and volume, for example after the volume is raised
	 * from 0.
	 */
	public static void replayCurrentSound() {
		playSoundInternal(soundId, soundLoop, soundVolume);
	}

	public static void playSound(int id, boolean loop) {
		playSoundInternal(id, loop, soundVolume);
	}

	/**
	 * Does nothing at all while paused, not even recording the id.
	 */
	private static void playSoundInternal(int id, boolean loop, int volume) {
		if (!Input.paused) {
			System.out.println("////PlaySound  soundId " + id + " soundLevel " + volume + " " + soundVolume);
			// A negative id or a volume of 0 only records the id and loop flag so
			// replayCurrentSound can start it later; a playing player is not stopped here.
			if (id < 0 || volume <= 0) {
				soundId = id;
				soundLoop = loop;
			} else if (soundId == id && musicPlayer != null && musicPlayer.getState() == 400) {
				setVolume(volume);
			} else {
				try {
					if (soundId != id) {
						stopSound();
					}

					soundId = id;
					soundLoop = loop;
					if (musicPlayer == null) {
						loadMusicPlayer(soundId);
						// No player when the pack lacks the sound or it cannot be played
						if (musicPlayer == null) {
							return;
						}
					}

					setVolume(volume);
					if (musicPlayer.getState() == 400) {
						musicPlayer.stop();
					}

					if (loop) {
						// A loop count of -1 repeats indefinitely.
						musicPlayer.setLoopCount(-1);
					} else {
						musicPlayer.setLoopCount(1);
					}

					musicPlayer.start();
				} catch (MediaException e) {
					;
				}
			}
		}
	}

	/**
	 * Stops a started player, deallocates it when it is in Player.PREFETCHED (300), then closes
	 * it; the next playSound has to load a new player.
	 */
	public static void stopSound() {
		if (musicPlayer != null) {
			if (musicPlayer.getState() == 400) {
				try {
					musicPlayer.stop();
				} catch (MediaException e) {
					;
				}
			}

			if (musicPlayer.getState() == 300) {
				musicPlayer.deallocate();
			}

			musicPlayer.close();
			musicPlayer = null;
		}
	}

	/**
	 * Returns the requested block at index 0 of the result.
	 */
	public static byte[] readSingleBlock(String path, int index) {
		return readBlocks(path, new int[] { index })[0];
	}

	/**
	 * Pack layout: an int block count, then count + 1 int offsets, then the blocks in order.
	 * Selected blocks fill the result in file order, not in the order of indices, and slots not
	 * filled stay null; a null indices array reads every block.
	 */
	public static byte[][] readBlocks(String path, int[] indices) {
		System.out.println("读取文件包 " + path);
		byte[][] blocks = null;

		try {
			DataInputStream inputStream = new DataInputStream(path.getClass().getResourceAsStream(path));
			int blockCount = inputStream.readInt();
			blocks = new byte[blockCount + 1][];
			int[] offsets = new int[blocks.length];

			for (int index = 0; index < offsets.length; ++index) {
				offsets[index] = inputStream.readInt();
			}

			int targetIndex = 0;

			for (int index = 0; index < offsets.length - 1; ++index) {
				int blockSize = offsets[index + 1] - offsets[index];
				// Uses the index within the pack, so a duplicate in indices still reads the block
				// only once.
				if (indices == null || containsInt(index, indices)) {
					byte[] block = new byte[blockSize];
					inputStream.readFully(block);
					blocks[targetIndex] = block;
					++targetIndex;
				} else {
					inputStream.skip((long)blockSize);
				}
			}
			inputStream.close();
		} catch (IOException e) {
			showError("loadblock " + e);
		}

		return blocks;
	}

	/**
	 * Reads the same pack layout from "/s.bin", skips every block before soundIndex and builds a
	 * MIDI player from that block; with soundIndex at or past the block count no player is made.
	 */
	private static void loadMusicPlayer(int soundIndex) {
		try {
			DataInputStream inputStream = new DataInputStream("/s.bin".getClass().getResourceAsStream("/s.bin"));
			int blockCount = inputStream.readInt();
			int[] offsets = new int[blockCount + 1];

			int index;
			for (index = 0; index < offsets.length; ++index) {
				offsets[index] = inputStream.readInt();
			}

			for (index = 0; index < offsets.length - 1; ++index) {
				int blockSize = offsets[index + 1] - offsets[index];
				if (index < soundIndex) {
					inputStream.skip((long)blockSize);
				} else {
					byte[] data = new byte[blockSize];
					inputStream.readFully(data);
					ByteArrayInputStream stream = new ByteArrayInputStream(data);
					musicPlayer = Manager.createPlayer(stream, "audio/midi");
					stream.close();

					// Realizing and prefetching here lets the later start call begin without
					// loading the data first.
					musicPlayer.realize();
					musicPlayer.prefetch();
					inputStream.close();
					inputStream = null;
					return;
				}
			}
		} catch (MediaException e) {
			;
		} catch (IOException e) {
			;
		}

	}

	/**
	 * Returns the value platformRequest gives, or false if the request throws; the boolean
	 * argument is not read.
	 */
	public static boolean openUrl(String url, boolean flag) {
		boolean success = false;

		try {
			System.out.println("gotoWebsite " + url);
			success = ((MIDlet)GameMIDlet.instance).platformRequest(url);
			return success;
		} catch (Exception e) {
			return success;
		}
	}

	/**
	 * Returns a fixed text for each known id and "ERROR" for any other; ids 5, 10 and 20 read
	 * application properties and are null when the property is absent. Texts use '|' as their line
	 * break for splitByBar.
	 */
	public static String getInfoText(byte id) {
		String info = "ERROR";
		switch (id) {
		case 0:
			info = "【操作说明】||方向键（上、下、左、右）或数字键（2、4、6、8）：控制菜单指令或角色移动||方向键（中）或数字（5）键：确定/对话/开启宝箱||7键：剧情提示|9键：御剑飞行||左软键：确定/游戏中调出系统菜单|右软键：返回/游戏中调出角色属性菜单";
			break;
		case 1:
			// Embeds the text of id 120 inside this one.
			info = "《" + getInfoText((byte)120) + "》|版本：" + "1.0.0" + "|示例工作室|客服电话：|000-00000000-000|客服邮箱：|kefu@studio.example";
			break;
		case 3:
			info = "Nokia";
			break;
		case 4:
			info = "Nokia/N73,Nokia/N7370,Motorola/V8,Motorola/E2,Sony-Ericsson/K790,Motorola/E6,Motorola/E680,Sony-Ericsson/W958C,Nokia/E62,Nokia/N7610,Nokia/X800,Sony-Ericsson/K700C,Sony-Ericsson/S700,Samsung/D608,Nokia/N5800";
			break;
		case 5:
			info = ((MIDlet)GameMIDlet.instance).getAppProperty("Channel-ID");
			break;
		case 7:
			info = "需花费8000银。";
			break;
		case 10:
			info = ((MIDlet)GameMIDlet.instance).getAppProperty("MIDlet-Version");
			break;
		case 20:
			info = ((MIDlet)GameMIDlet.instance).getAppProperty("QQGameUrl");
			break;
		case 21:
			info = "http://wap.studio.example";
			break;
		case 22:
			info = "请在手机上运行";
			break;
		case 23:
			info = "http://down.d.cn/cp/pvd-dtl-402/";
			break;
		case 24:
			info = "http://g.uc.cn/ucgame/wap/provider?id=studio&ch=studio";
			break;
		case 25:
			info = "http://155.cn/com.php?id=17";
			break;
		case 26:
			info = "http://wap.sjxyx.com/changshang/studio.asp";
			break;
		case 27:
			info = "http://wap3.cn/?cid=1827";
			break;
		case 28:
			info = "wap.yicha.cn";
			break;
		case 100:
			info = new String(new byte[] { 106, 97, 118, 97, 46, 97, 112, 112, 108, 101, 116, 46, 65, 112, 112, 108, 101, 116 });
			break;
		case 101:
			info = new String(new byte[] { 101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108, 97, 116, 111, 114 });
			break;
		case 102:
			info = new String(new byte[] { 88, 67, 111, 110, 110, 101, 99, 116, 105, 111, 110 });
			break;
		case 103:
			info = new String(new byte[] { 88, 77, 101, 115, 115, 97, 103, 101 });
			break;
		case 120:
			info = "七界传说2鬼域之旅";
		}

		return info;
	}

	// Splits text at each delimiter string, into at most max parts
	public static String[] splitBy(String text, String delim, int max) {
		// Empty text returns an empty array; with a max of 1 or less the whole text comes back as
		// one element. Example: "a,b,c" split on "," with max 2 gives ["a", "b,c"].
		if (text.length() == 0) {
			return new String[0];
		}
		Vector parts = new Vector();
		int start = 0;
		for (int at; parts.size() < max - 1 && (at = text.indexOf(delim, start)) >= 0; start = at + delim.length()) {
			parts.addElement(text.substring(start, at));
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	// How many of the desktop and PC-emulator classes (getInfoText 100 to 103) this runtime has
	public static int noticeCount() {
		int count = 0;
		for (byte id = 100; id <= 103; id++) {
			try {
				// Any Throwable, not just a missing class, counts as the class being absent.
				Class.forName(getInfoText(id));
				count++;
			} catch (Throwable e) {
			}
		}
		return count;
	}

	public static int getPlayerValue() {
		return Game.playerValue;
	}

	public static void reserved(int value) {
	}

	static {
		// Runs when the class loads; the value is null if the application descriptor has no such
		// property.
		channelId = ((MIDlet)GameMIDlet.instance).getAppProperty("Channel-ID");
	}
}
