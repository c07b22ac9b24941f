/*
 * Keeps a table of 63 images that are decoded on demand from packed resource files. It also runs a
 * stack of screen ids once per frame, shows a paged text panel, handles multi-tap text entry, and
 * saves and loads a single record-store record. Images arrive by this path: setResources fixes the
 * load set and frees everything outside it; loadStep then calls decodeImage for one id per call.
 * decodeImage reads the /res.inf index and pulls palette and pixel blocks through loadBlock. It
 * then assembles PNG bytes with setOutput, writeInt, writeByte and crc32 in the shared
 * outBuffer/outPos, and hands them to Image.createImage. The screen stack is filled by push and
 * consumed by update, and draw renders its top entry.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

public final class ImageBank {

	/**
	 * Fixed PNG start of 29 bytes; decodeImage copies it to the front of its buffer, then
	 * overwrites the bytes at offsets 16 and 20 with the width and height and puts a CRC over
	 * bytes 12..28 at offset 29.
	 */
	private static byte pngHeader[] = {
			-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82,
			0, 0, 0, 0, 0, 0, 0, 0, 8, 3, 0, 0, 0
	};
	/**
	 * Appended unchanged as the last 12 bytes of every built PNG.
	 */
	private static byte pngTrailer[] = {
			0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126
	};
	/**
	 * Lookup table for the reflected CRC-32 polynomial 0xEDB88320, filled by the static block
	 * below and used by crc32 for every PNG chunk checksum.
	 */
	public static int crcTable[] = new int[256];
	private static int resourceIndex[];
	private GameCanvas game;
	/**
	 * Slot 0 is never released by releaseUnused or purged by decodeImage; the other slots hold
	 * decoded images by resource id.
	 */
	public static Image images[] = new Image[63];
	/**
	 * Raw pixel block per resource id, as read by loadBlock; paletteData below holds the matching
	 * palette block.
	 */
	public static byte imageData[][] = new byte[images.length][];
	public static byte paletteData[][] = new byte[images.length][];
	/**
	 * Screen ids; the entry at stackTop runs first, and push inserts new ids at index 0 so they
	 * run after everything already queued; 16 entries at most.
	 */
	public static int screenStack[] = new int[16];
	/**
	 * -1 means the stack is empty.
	 */
	public static int stackTop = -1;
	public static short loadedIds[];
	/**
	 * Id for which GameCanvas.enterScreen was last called, so it runs once per entry; -1 forces
	 * the next top entry to be entered again.
	 */
	public static int lastShownId = -1;
	public static int totalFrames;
	/**
	 * Frame counter shared across the whole stack run, passed to drawScreen together with
	 * totalFrames; update resets it to -1 and then increments it to 0 when the stack empties.
	 */
	public static int animFrame;
	/**
	 * Target buffer and write position for writeInt and writeByte; setOutput must be called before
	 * either.
	 */
	private static byte outBuffer[];
	private static int outPos;
	/**
	 * Position in loadedIds for the next loadStep call.
	 */
	public static int loadIndex;
	/**
	 * Key slot of the last multi-tap press; -1 makes the next press start a new character instead
	 * of cycling the last one.
	 */
	public static int lastKeyCode = -1;
	public static int charIndex = -1;
	public static int keyRepeatTimer = -1;
	public static boolean cursorBlink = false;
	private static int frameCounter = 0;
	private static int pageOffsets[];
	private static int scrollOffset;
	private static int linesPerPage;
	private static int pageIndex;
	public static int textId;
	public static int atEnd;
	public static int x;
	public static int y;
	public static int width;
	public static int height;
	/**
	 * Twice the height of the arrow image (images[1]), used as the top and bottom margin of the
	 * text panel.
	 */
	public static int arrowHeight;
	public static boolean visible;

	static {
		for (int i = 0; i < 256; i++) {
			int curVal = i;
			for (int j = 8; --j >= 0;)
				if ((curVal & 1) != 0)
					curVal = 0xedb88320 ^ curVal >>> 1;
				else
					curVal >>>= 1;

			crcTable[i] = curVal;
		}

		StringBuffer stringbuffer = new StringBuffer();
		char keyChars[] = {
			'_', 'A', 'B', 'C', 'D', 'E', 'F', 'G', 'H', 'I', 
			'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S', 
			'T', 'U', 'V', 'W', 'X', 'Y', 'Z', '0', '1', '2', 
			'3', '4', '5', '6', '7', '8', '9'
		};
	}

	public final void draw(Graphics g) {
		// Draws only the screen at the top of the stack, so stackTop must be at least 0 when this
		// is called.
		GameCanvas.drawScreen(g, screenStack[stackTop], animFrame, totalFrames);
	}

	/**
	 * Example: with the stack [5] (top 5), push(7, n) gives [7, 5]; screen 5 still runs first and
	 * 7 runs after it pops; n is added to the running frame total.
	 */
	public static void push(int screenId, int frames) {
		totalFrames += frames;
		stackTop++;
		for (int i = stackTop - 1; i >= 0; i--)
			screenStack[i + 1] = screenStack[i];

		screenStack[0] = screenId;
	}

	public ImageBank(GameCanvas game) {
		this.game = game;
	}

	/**
	 * Sets the buffer and position that the following writeInt and writeByte calls fill.
	 */
	private static void setOutput(byte buffer[], int pos) {
		outBuffer = buffer;
		outPos = pos;
	}

	/**
	 * Writes the value big-endian, as PNG lengths, chunk types and CRCs require, and advances
	 * outPos by 4.
	 */
	private static void writeInt(int value) {
		outBuffer[outPos++] = (byte) (value >>> 24);
		outBuffer[outPos++] = (byte) (value >>> 16);
		outBuffer[outPos++] = (byte) (value >>> 8);
		outBuffer[outPos++] = (byte) value;
	}

	private static void writeByte(int value) {
		outBuffer[outPos++] = (byte) value;
	}

	// pageOffsets[0] holds the page count, each page's start offset is at 1 + page * 2
	public static void movePage(int dir) {
		// Example with 3 pages: moving forward from page 0 to page 1 leaves atEnd 0 because 3 > 2;
		// moving on to page 2 sets atEnd 1 because 3 > 3 is false; any step back clears atEnd.
		if (GameCanvas.textRenderer != null) {
			ScreenState.visibleLines = linesPerPage;
			if (dir == 1 && atEnd != 1) {
				GameCanvas.repaintNeeded = true;
				pageIndex++;
				scrollOffset = pageOffsets[1 + pageIndex * 2];
				if (pageOffsets[0] > pageIndex + 1)
					atEnd = 0;
				else
					atEnd = 1;
			} else if (dir == -1 && pageIndex > 0) {
				GameCanvas.repaintNeeded = true;
				pageIndex--;
				atEnd = 0;
				scrollOffset = pageOffsets[1 + pageIndex * 2];
			}
		}
	}

	/**
	 * Requires GameCanvas.textRenderer to be set, because it is dereferenced below without a
	 * check.
	 */
	public static void open(boolean show, int panelX, int panelY, int panelWidth, int panelHeight, int panelTextId) {
		visible = show;
		textId = panelTextId;
		scrollOffset = 0;
		pageIndex = 0;
		width = panelWidth;
		x = panelX;
		height = panelHeight;
		arrowHeight = 0;
		// Example: panelHeight 100 and a 5-pixel arrow image give arrowHeight 10 and a text area
		// of 80; with lineHeight 16 that is 5 lines per page.
		if (images[1] != null) {
			arrowHeight = images[1].getHeight() << 1;
			height -= arrowHeight << 1;
		}
		linesPerPage = height / GameCanvas.textRenderer.lineHeight;
		y = panelY;
		ScreenState.visibleLines = linesPerPage;
		pageOffsets = null;
		// Returns the page table that movePage reads: the page count at [0] and each page's start
		// offset at 1 + page * 2.
		pageOffsets = GameCanvas.textRenderer.paginate(true, textId, width, linesPerPage, 0);
		if (pageOffsets[0] > 1)
			atEnd = 0;
		else
			atEnd = 1;
		GameCanvas.repaintNeeded = true;
	}

	/**
	 * Draws a width x height part of the image, taken from (srcX, srcY), at (x, y), cut to the
	 * current clip. Returns false when nothing is visible, and restores the clip afterwards.
	 */
	public static boolean drawClipped(Graphics g, Image image, int x, int y, int width, int height, int srcX, int srcY) {
		int savedClipX = g.getClipX();
		int savedClipY = g.getClipY();
		int clipRight = savedClipX + g.getClipWidth();
		int clipBottom = savedClipY + g.getClipHeight();
		// Trims the right and bottom to the clip first; the left and top are trimmed below, once
		// the box is known to overlap the clip.
		int drawWidth = (x + width <= clipRight) ? width : (clipRight - x);
		int drawHeight = (y + height <= clipBottom) ? height : (clipBottom - y);
		if ((x + width < savedClipX) || (x > clipRight) || (y + height < savedClipY) || (y > clipBottom))
			return false;
		// Example: clip starting at x 0, x -10, width 30, srcX 0 gives srcX 10, drawWidth 20, x 0;
		// the image is then drawn at x - srcX = -10, so source column 10 lands on screen column 0.
		if (x < savedClipX) {
			srcX += savedClipX - x;
			drawWidth -= savedClipX - x;
			x = savedClipX;
		}
		if (y < savedClipY) {
			srcY += savedClipY - y;
			drawHeight -= savedClipY - y;
			y = savedClipY;
		}
		g.setClip(x, y, drawWidth, drawHeight);
		g.drawImage(image, x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
		// Restores the saved clip so the caller's clip is unchanged after a successful draw.
		g.setClip(savedClipX, savedClipY, clipRight - savedClipX, clipBottom - savedClipY);
		return true;
	}

	public static void drawScrollPanel(Graphics g) {
		if (GameCanvas.textRenderer != null && (textId >= 0 || visible)) {
			ScreenState.visibleLines = linesPerPage;
			// Widens the clip to the full screen, so the panel and its arrows draw whatever clip
			// was left by earlier drawing.
			g.setClip(0, 0, GameCanvas.screenWidth, GameCanvas.screenHeight);
			GameCanvas.textRenderer.setStyle(1);
			GameCanvas.textRenderer.drawText(g, x + (width >> 1), y + arrowHeight, width, textId, scrollOffset);
			GameCanvas.textRenderer.resetStyle();
			// The down arrow is drawn only while more pages follow; it is centred horizontally and
			// placed below the last text line, inside the bottom margin.
			if (atEnd != 1 && images[1] != null)
				g.drawImage(images[1], GameCanvas.screenWidth - images[1].getWidth() >> 1, y + GameCanvas.textRenderer.lineHeight * linesPerPage + arrowHeight + (arrowHeight >> 1), Graphics.TOP | Graphics.LEFT);
			// The up arrow is drawn only after the first page, near the panel top.
			if (pageIndex > 0 && images[2] != null)
				g.drawImage(images[2], GameCanvas.screenWidth - images[2].getWidth() >> 1, y + 2, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Drops the decoded image and the pixel data of every id above 0 that is not in loadSet;
	 * palette data is kept, so a later reload reads only the pixel block again.
	 */
	public static void releaseUnused(short loadSet[]) {
		for (int j = images.length - 1; j >= 0; j--) {
			boolean keep = false;
			if (j == 0)
				continue;
			for (int i = 0; i < loadSet.length; i++)
				if (loadSet[i] == j)
					keep = true;

			if (!keep && (imageData[j] != null || images[j] != null)) {
				imageData[j] = null;
				images[j] = null;
			}
		}

		System.gc();
	}

	/**
	 * Returns 0 on success, -3 when the store is full, and -1 or -2 for other failures; record 1
	 * is overwritten when it exists.
	 */
	public static int saveRecord(String storeName, ByteArrayOutputStream data) {
		int result = 0;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			store.setRecord(1, data.toByteArray(), 0, data.size());
		} catch (InvalidRecordIDException ide) {
			try {
				int recordId = store.addRecord(data.toByteArray(), 0, data.size());
				if (recordId != 1) {
					result = -1;
				}
			} catch (RecordStoreFullException rse) {
				result = -3;
			} catch (Exception e) {
				result = -2;
			}
		} catch (RecordStoreFullException rse) {
			result = -3;
		} catch (Exception e) {
			result = -1;
		}
		// The store is closed whatever the outcome.
		try {
			if (store != null) {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Returns a stream over record 1, or null when the store cannot be opened or the record cannot
	 * be read; opening creates the store if it is missing.
	 */
	public static ByteArrayInputStream loadRecord(String storeName) {

		ByteArrayInputStream bais = null;
		RecordStore store = null;
		boolean result = false;
		try {

			store = RecordStore.openRecordStore(storeName, true);
			bais = new ByteArrayInputStream(store.getRecord(1));

		} catch (RecordStoreException rsx) {
		} catch (Exception e) {
			bais = null;
		}
		try {
			if (store != null) {
				store.closeRecordStore();
			}
			if (bais != null) {
				result = true;
			}
		} catch (Exception e) {
		}
		if (result)
			return bais;
		return null;
	}

	/**
	 * Table-driven CRC-32 over len bytes starting at base_ofs: the register starts at all ones and
	 * is inverted at the end, matching the checksum PNG requires.
	 */
	private static int crc32(byte bytes[], int base_ofs, int len) {
		int register = -1;
		while (--len >= 0)
			register = crcTable[(register ^ bytes[base_ofs++]) & 0xff] ^ register >>> 8;

		return register ^ ~0;
	}

	/**
	 * Frees resources outside the new set, then keeps the caller's array itself, so sorting
	 * changes that array in place; loadIndex is reset so loadStep starts again from the first
	 * entry.
	 */
	public static void setResources(short loadSet[], boolean sort) {
		releaseUnused(loadSet);
		loadedIds = loadSet;
		if (sort) {
			// Exchange sort into ascending id order.
			for (int i = 0; i < loadedIds.length; i++) {
				for (int j = i + 1; j < loadedIds.length; j++)
					if (loadedIds[i] > loadedIds[j]) {
						short tmp = loadedIds[i];
						loadedIds[i] = loadedIds[j];
						loadedIds[j] = tmp;
					}

			}

		}
		loadIndex = 0;
	}

	/**
	 * Runs the top screen each frame; when updateScreen returns true the entry is popped and
	 * lastShownId is cleared, so the next entry gets enterScreen even if its id is the same.
	 */
	public final void update() {
		if (stackTop >= 0) {
			int i = screenStack[stackTop];
			if (i != lastShownId) {
				GameCanvas.enterScreen(i);
				lastShownId = i;
			}
			if (game.updateScreen(i)) {
				stackTop--;
				lastShownId = -1;
				if (stackTop < 0) {
					// When the last entry is popped, pending soft-key items are applied once and
					// the frame counters are reset.
					if (GameCanvas.pendingSoftKeyLeft != -1 || GameCanvas.pendingSoftKeyRight != -1) {
						KeyStateCanvas.setSoftKeyItem(GameCanvas.pendingSoftKeyLeft, 0);
						KeyStateCanvas.setSoftKeyItem(GameCanvas.pendingSoftKeyRight, 1);
						GameCanvas.pendingSoftKeyLeft = -1;
						GameCanvas.pendingSoftKeyRight = -1;
					}
					stackTop = -1;
					animFrame = -1;
					totalFrames = 0;
				}
			} else if (i == 22)
				animFrame--;
			animFrame++;
		}
	}

	// Multi-tap text entry: repeated presses of the same key cycle through its characters
	public static boolean handleTextInput(StringBuffer textbox, int mode, int maxLength) {
		// cursorBlink flips every 6 calls, so this is expected to be called once per frame.
		frameCounter++;
		if (frameCounter == 6) {
			frameCounter = 0;
			cursorBlink = !cursorBlink;
		}
		// After 20 calls without a press, the multi-tap sequence ends, so the next press of the
		// same key appends a new character.
		if (keyRepeatTimer >= 0) {
			keyRepeatTimer--;
			if (keyRepeatTimer == 0) {
				lastKeyCode = -1;
				charIndex = 0;
			}
		}
		// This key deletes the last character and ends any multi-tap sequence.
		if (KeyStateCanvas.isJustPressed(0x400000)) {
			if (textbox.length() >= 1)
				textbox.setLength(textbox.length() - 1);
			lastKeyCode = -1;
			GameCanvas.repaintNeeded = true;
		}
		if (KeyStateCanvas.isJustPressed(0x800000)) {
			lastKeyCode = -1;
		}
		int key = KeyStateCanvas.getPressedSlot();
		if (key >= 0) {
			GameCanvas.repaintNeeded = true;
			boolean sameKey = false;
			// In mode 1 there is no cycling: lastKeyCode is left as it is, sameKey stays false,
			// and each press appends the last character of the key's string.
			if (mode != 1) {
				if (key == lastKeyCode) {
					sameKey = true;
				}
				keyRepeatTimer = 20;
				lastKeyCode = key;
			}
			String chars;
			if (mode == 2) {
				// Each key slot maps to a string of candidate characters, from id 182 + slot in
				// mode 2 and from id 172 + slot otherwise.
				chars = GameCanvas.textRenderer.getString(182 + key);
			}
			else {
				chars = GameCanvas.textRenderer.getString(172 + key);
			}
			if (mode != 1) {
				// Example: if the key's string were "abc", three quick presses of that key would
				// write a, then replace it with b, then with c; a fourth would wrap back to a.
				if (sameKey) {
					charIndex++;
					if (charIndex >= chars.length()) {
						charIndex = 0;
					}
				}
				else {
					charIndex = 0;
				}
			}
			else {
				charIndex = chars.length() - 1;
			}
			char selectedChar = chars.charAt(charIndex);

			if (sameKey) {
				if (textbox.length() >= 1) {
					textbox.setCharAt(textbox.length() - 1, selectedChar);

					return true;
				}
			}
			if (textbox.length() < maxLength) {
				textbox.append(selectedChar);
				return true;
			} else {
				// When the box is full, the press is consumed without appending and the multi-tap
				// sequence ends.
				lastKeyCode = -1;
				return true;
			}
		}
		return false;
	}

	/**
	 * Decodes byte pairs little-endian, so the bytes 0x34, 0x12 become 0x1234; an odd trailing
	 * byte is ignored.
	 */
	public static short[] loadShortArray(String filename, int entry) {
		byte inBytes[] = readResource(filename, entry);
		short outBytes[] = new short[inBytes.length >> 1];
		for (int i = 0; i < outBytes.length; i++)
			outBytes[i] = (short) ((short) inBytes[i << 1] & 0xff | ((short) inBytes[(i << 1) + 1] & 0xff) << 8);

		return outBytes;
	}

	/**
	 * Reads four bytes big-endian.
	 */
	private static int readInt(InputStream inputstream) throws IOException {
		int i = 0;
		byte byte0 = 24;
		try {
			for (; byte0 >= 0; byte0 -= 8) {
				int j = inputstream.read();
				i |= (j & 0xff) << byte0;
			}

		} catch (Exception e) {
			throw e;
		}
		return i;
	}

	/**
	 * Decodes at most one image per call, skipping negative ids and ids already decoded; returns
	 * false while entries remain and true when done, when no load set exists, or on an exception.
	 */
	public static boolean loadStep() {
		if (loadedIds == null)
			return true;
		try {
			if (loadIndex < loadedIds.length && loadedIds[loadIndex] >= 0 && images[loadedIds[loadIndex]] == null) {
				decodeImage(loadedIds[loadIndex]);
			}
			loadIndex++;
			if (loadedIds != null && loadIndex < loadedIds.length) {
				return false;
			}
		} catch (Exception e) {
			return true;
		}
		return true;
	}

	public static void ensureLoaded(int i) {
		if (i >= 0 && i < images.length && images[i] == null) {
			decodeImage(i);
		}
	}

	public static boolean hasItems() {
		if (stackTop < 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns the bytes of one entry, or null on failure; the stream is closed in every case.
	 */
	public static byte[] readResource(String filename, int entry) {
		InputStream in = null;
		byte copyBuf[] = new byte[0x1000];
		byte copy[] = null;
		try {
			in = GameCanvas.instance.getClass().getResourceAsStream(filename);
			// skip the header up to the requested entry, then the number of bytes it gives
			int i = 4 + (entry << 2);
			for (; i > 0; i -= in.read(copyBuf, 0, i < copyBuf.length ? i : copyBuf.length));
			int j = readInt(in);
			for (; j > 0; j -= in.read(copyBuf, 0, j < copyBuf.length ? j : copyBuf.length));
			i = 0;
			j = 1;
			copy = new byte[readInt(in)];
			// read may return fewer bytes than asked for, so it loops until the array is full or
			// no more bytes arrive.
			for (; i < copy.length && j > 0; i += j)
				j = in.read(copy, i, copy.length - i);
		} catch (Exception e) {
			copy = null;
			try {
				if (in != null) {
					in.close();
					in = null;
					System.gc();
				}
			} catch (IOException ioe) {
			}
		} finally {
			try {
				if (in != null) {
					in.close();
					in = null;
					System.gc();
				}
			} catch (IOException ioe) {
			}
		}
		return copy;
	}

	/**
	 * Block layout: entry count, id of the first entry, one int per entry that is read past, then
	 * each entry as a length and its bytes; entries get consecutive ids starting at the first id.
	 */
	private static void loadBlock(String filename, int requestedId, boolean imageBlock) {
		InputStream is = null;
		try {
			is = GameCanvas.instance.getClass().getResourceAsStream(filename);
			int count = readInt(is);
			int version[] = new int[count];
			int counter = readInt(is);
			for (int i = 0; i < count; i++)
				version[i] = readInt(is);

			for (int i = 0; i < count; i++) {
				int offset = 0;
				int size = 1;
				byte bytes[] = new byte[readInt(is)];
				// Each entry is read in full even when it is discarded below, so the stream stays
				// aligned on the next entry.
				while (offset < bytes.length && size > 0)
					offset += size = is.read(bytes, offset, bytes.length - offset);
				if (imageBlock) {

					// Data already held is not replaced.
					if (imageData[counter + i] != null)
						continue;
					// Pixel data is kept only for the requested entry or for entries in loadedIds;
					// the others are read and discarded.
					if (counter + i != requestedId) {
						int id = counter + i;
						boolean wanted = false;
						if (loadedIds != null) {
							for (int j = 0; j < loadedIds.length; j++)
								if (loadedIds[j] == id) {
									wanted = true;
									break;
								}

						}
						if (!wanted)
							continue;
					}
					imageData[counter + i] = new byte[bytes.length];
					for (int j = 0; j < bytes.length; j++)
						imageData[counter + i][j] = bytes[j];

				} else if (paletteData[counter + i] == null) {
					paletteData[counter + i] = new byte[bytes.length];
					for (int j = 0; j < bytes.length; j++)
						paletteData[counter + i][j] = bytes[j];

				}
			}

		} catch (Exception e) {
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (IOException ex) {
			}
			System.gc();
		}
	}

	// Builds an indexed-colour PNG in memory from the palette and pixel data and decodes it
	private static void decodeImage(int resource) {
		DataInputStream in = null;
		try {
			// /res.inf is read once: an unsigned short count of resources, then two ints per
			// resource.
			if (resourceIndex == null)
				try {
					int count;
					in = new DataInputStream(GameCanvas.instance.getClass().getResourceAsStream("/res.inf"));
					count = in.readUnsignedShort() * 2;
					resourceIndex = new int[count];
					for (int i = 0; i < count; i++)
						resourceIndex[i] = in.readInt();

				} catch (IOException ioe1) {
					System.gc();
				} finally {
					try {
						if (in != null)
							in.close();
					} catch (IOException ioe2) {
					}
				}
			// In the first int, bits 4..7 equal to 1 mean the pixel block is already zlib data,
			// and bits 8..11 equal to 1 mean two 4-bit pixels per byte; the second int packs width
			// in its high 16 bits and height in its low 16, so 0x00100020 is 16 x 32.
			int p1 = resourceIndex[resource << 1];
			int elementTypeCode = p1 >> 4 & 0xf;
			int pixelFormatCode = 0xf & p1 >> 8;
			int dim = resourceIndex[(resource << 1) + 1];
			int width = dim >> 16 & 0xffff;
			int height = 0xffff & dim;
			if (paletteData[resource] == null)
				loadBlock(ResourceTable.fileNames[1 + (ResourceTable.groupIndex[resource] << 1)], resource, false);
			if (imageData[resource] == null) {
				// when memory is low, drop images that are not in the current load set
				purge:
				if (Runtime.getRuntime().freeMemory() < 51200L) {
					int purgeCount = 0;
					long totalFreeed = 0L;
					int purgeList[] = new int[images.length - loadedIds.length];
					for (int i = 0; i < images.length; i++) {
						if (i == 0)
							continue;
						if (images[i] == null && imageData[i] == null)
							continue;
						boolean keep = false;
						for (int j = 0; j < loadedIds.length; j++)
							if (i == loadedIds[j]) {
								keep = true;
								break;
							}

						if (!keep) {
							if (images[i] != null) {
								totalFreeed += paletteData[i].length + imageData[i].length;
								images[i] = null;
							}
							purgeList[purgeCount++] = i;
						}
						if (totalFreeed >= 51200L)
							break purge;
					}

					for (int i = 0; i < purgeCount; i++) {
						if (imageData[purgeList[i]] != null) {
							totalFreeed += imageData[purgeList[i]].length;
							imageData[purgeList[i]] = null;
						}
						if (totalFreeed >= 51200L)
							break;
					}

				}
				loadBlock(ResourceTable.fileNames[ResourceTable.groupIndex[resource] << 1], resource, true);
			}
			byte rawDecoded[] = imageData[resource];
			byte palette[] = paletteData[resource];
			boolean zlibData = elementTypeCode == 1;
			boolean fourBitPixels = pixelFormatCode == 1;
			// For stored data this is exactly the size written: 93 fixed bytes plus the palette
			// plus one filter byte per row; for example, a 16 x 2 image with a 48-byte palette
			// needs 93 + 48 + 34 = 175 bytes.
			byte output[] = new byte[80 + 13 + palette.length + ((width + 1) * height)];
			for (int i = 0; i < pngHeader.length; i++)
				output[i] = pngHeader[i];

			setOutput(output, 16);
			writeInt(width);
			setOutput(output, 20);
			writeInt(height);
			setOutput(output, 29);
			// The IHDR CRC covers the chunk type and its 13 data bytes, which are bytes 12..28.
			writeInt(crc32(output, 12, 17));
			writeInt(palette.length);
			int crcStart = outPos;
			// PLTE chunk; its CRC covers the chunk type and the palette bytes.
			writeInt(0x504c5445);
			for (int i = 0; i < palette.length; i++) {
				writeByte(palette[i]);
			}
			int dataLength = (width + 1) * height;
			writeInt(crc32(output, crcStart, outPos - crcStart));
			// tRNS chunk with a single 0 byte, which makes palette index 0 fully transparent.
			writeInt(1);
			crcStart = outPos;
			writeInt(0x74524e53);
			writeByte(0);
			writeInt(crc32(output, crcStart, outPos - crcStart));
			if (zlibData) {
				dataLength = rawDecoded.length;
				writeInt(dataLength);
			} else {
				// Stored IDAT length is the 2-byte zlib header, 5 bytes of block header, the rows
				// and the 4-byte Adler-32, so 11 + dataLength.
				writeInt(11 + dataLength);
			}
			crcStart = outPos;
			writeInt(0x49444154);
			if (!zlibData) {
				// zlib header and a single stored (uncompressed) deflate block
				writeByte(0x78);
				writeByte(-38);
				writeByte(1);
				writeByte((byte) (dataLength & 0xff));
				writeByte((byte) (dataLength >>> 8 & 0xff));
				// NLEN is the inverse of LEN: the first write inverts the low length byte two
				// back, and the second then finds the high byte two back.
				writeByte((byte) ~output[outPos - 2]);
				writeByte((byte) ~output[outPos - 2]);
			}
			int crcStart2 = outPos;
			int adler1 = 1;
			int adler2 = 0;
			if (!zlibData) {
				int src = 0;
				int nibble_i = 1;
				// src counts pixels across rows without resetting, so with 4-bit pixels rows are
				// packed back to back, high nibble first; each pixel is written as one whole byte.
				int nibble_y = 0;
				while (nibble_y < height) {
					int nibble_x = 0;
					// Every row starts with filter type 0 (none).
					writeByte((byte) nibble_x);
					while (nibble_x < width) {
						int v3;
						if (fourBitPixels) {
							int q;
							if (nibble_i != 0)
								q = rawDecoded[src >> 1] >> 4;
							else
								q = rawDecoded[src >> 1];
							v3 = q & 0xf;
							if (nibble_i == 0)
								nibble_i = 1;
							else
								nibble_i = 0;
						} else {
							v3 = rawDecoded[src];
						}
						writeByte((byte) v3);
						nibble_x++;
						src++;
					}
					nibble_y++;
				}
				// Adler-32 checksum of the stored data
				for (int i = 0; i < dataLength; i++) {
					int newAdler1 = adler1 + (output[crcStart2 + i] & 0xff);
					adler1 = newAdler1 % 0xfff1;
					adler2 = (newAdler1 + adler2) % 0xfff1;
				}
				writeInt((adler2 << 16) | adler1);
			} else {
				for (int i = 0; i < rawDecoded.length; i++) {
					writeByte(rawDecoded[i]);
				}
			}

			// The IDAT CRC covers the chunk type, the zlib wrapper and the data.
			writeInt(crc32(output, crcStart, outPos - crcStart));
			for (int i = 0; i < pngTrailer.length; i++)
				writeByte(pngTrailer[i]);

			// Releases the shared output state so the buffer is not kept alive by the static
			// field.
			outBuffer = null;
			outPos = 0;
			Image result = null;
			try {
				result = Image.createImage(output, 0, output.length);
			} catch (Throwable t) {
			}
			System.gc();
			images[resource] = result;
			if (images[resource] == null) {
				// A failed decode is routed to the handler below, which clears the loaded data.
				throw new Exception();
			}
		} catch (Exception e) {
			imageData[resource] = null;
			paletteData[resource] = null;
		}
	}
}
