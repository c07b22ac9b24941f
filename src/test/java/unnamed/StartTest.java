package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start: the loading screen, the screen queue behind it, and the images it decodes. */
public class StartTest {

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	@Test
	public void loadingRunsFirstThenTheNameScreenThenTheMenuSoftKeys() {
		Phone.waitFor(() -> ImageBank.lastShownId == 22);
		// Screen 0 decoded the load set, sorted, one image a frame; the arrows wait for the panel.
		assertArrayEquals(new short[] { 0, 3, 4 }, ImageBank.loadedIds);
		assertEquals(3, ImageBank.loadIndex);
		assertNotNull(ImageBank.images[0]);
		assertNotNull(ImageBank.images[3]);
		assertNotNull(ImageBank.images[4]);
		assertNull(ImageBank.images[1]);
		// No name is saved on a first start: the name screen, with OK, and the menu's keys pending
		assertEquals(3, KeyStateCanvas.getSoftKeyItem(0));
		assertEquals(1, GameCanvas.pendingSoftKeyLeft);
		Phone.press(-6);
		Phone.waitFor(() -> !ImageBank.hasItems());
		assertEquals(1, KeyStateCanvas.getSoftKeyItem(0));
		assertEquals(0, KeyStateCanvas.getSoftKeyItem(1));
		assertEquals(-1, GameCanvas.pendingSoftKeyLeft);
	}

	@Test
	public void loadingScreenDrawsTheBarCutToTheProgress() {
		Phone.waitFor(() -> ImageBank.images[3] != null);
		Image image = Image.createImage(176, 220);
		GameCanvas.drawScreen(image.getGraphics(), 0, 1, 4);
		// The 120-wide bar is centred at half height; a quarter of it shows.
		assertEquals(0xffff9020, Phone.pixel(image, 28 + 29, 113));
		assertEquals(0xffffffff, Phone.pixel(image, 28 + 30, 113));
	}

	@Test
	public void screensRunInPushOrderAndPendingSoftKeysComeWhenTheQueueEmpties() {
		Phone.toMenu();
		GameCanvas canvas = Phone.canvas;
		canvas.hideNotify();
		try {
			ImageBank bank = new ImageBank(canvas);
			GameCanvas.pendingSoftKeyLeft = 1;
			GameCanvas.pendingSoftKeyRight = 0;
			ImageBank.push(22, 0);
			ImageBank.push(0, 0);
			int frame = ImageBank.animFrame;
			bank.update();
			// Screen 22 is entered first and holds its frame.
			assertEquals(3, KeyStateCanvas.getSoftKeyItem(0));
			assertEquals(frame, ImageBank.animFrame);
			// It is entered once: a mode set after that stays.
			GameCanvas.inputMode = 1;
			bank.update();
			assertEquals(1, GameCanvas.inputMode);
			canvas.keyPressed(-6);
			canvas.keyReleased(-6);
			KeyStateCanvas.updateKeyState();
			bank.update();
			KeyStateCanvas.updateKeyState();
			assertEquals(0, Phone.frontScreen());
			bank.update();
			assertFalse(ImageBank.hasItems());
			assertEquals(1, KeyStateCanvas.getSoftKeyItem(0));
			assertEquals(0, KeyStateCanvas.getSoftKeyItem(1));
			assertEquals(-1, GameCanvas.pendingSoftKeyLeft);
		} finally {
			canvas.showNotify();
		}
	}

	@Test
	public void eachDecodePathGivesTheSizeAndColoursWithIndexZeroTransparent() {
		Phone.waitFor(() -> ImageBank.images[3] != null && ImageBank.images[0] != null);
		ImageBank.ensureLoaded(1);
		// The stored bytes as the whole IDAT payload
		Image menu = ImageBank.images[0];
		assertEquals(120, menu.getWidth());
		assertEquals(40, menu.getHeight());
		assertEquals(0xffe0b030, Phone.pixel(menu, 0, 0));
		assertEquals(0xff1f6b3a, Phone.pixel(menu, 60, 20));
		// One byte a pixel
		Image bar = ImageBank.images[3];
		assertEquals(120, bar.getWidth());
		assertEquals(8, bar.getHeight());
		assertEquals(0xff804000, Phone.pixel(bar, 0, 0));
		assertEquals(0xffff9020, Phone.pixel(bar, 5, 3));
		// Two pixels a byte, rows not padded: at width 9 row 1 starts in a low nibble.
		Image arrow = ImageBank.images[1];
		assertEquals(9, arrow.getWidth());
		assertEquals(5, arrow.getHeight());
		assertEquals(0xffffffff, Phone.pixel(arrow, 7, 1));
		assertEquals(0, Phone.pixel(arrow, 8, 1) >>> 24);
		assertEquals(0xffffffff, Phone.pixel(arrow, 4, 4));
		assertEquals(0, Phone.pixel(arrow, 3, 4) >>> 24);
	}

	@Test
	public void drawClippedCutsToTheClipAndRestoresIt() {
		Phone.waitFor(() -> ImageBank.images[3] != null);
		Image bar = ImageBank.images[3];
		Image image = Image.createImage(60, 20);
		Graphics g = image.getGraphics();
		g.setClip(10, 3, 20, 3);
		assertTrue(ImageBank.drawClipped(g, bar, 0, 0, 120, 8, 0, 0));
		assertEquals(10, g.getClipX());
		assertEquals(3, g.getClipY());
		assertEquals(20, g.getClipWidth());
		assertEquals(3, g.getClipHeight());
		assertEquals(0xffff9020, Phone.pixel(image, 10, 3));
		assertEquals(0xffff9020, Phone.pixel(image, 29, 5));
		assertEquals(0xffffffff, Phone.pixel(image, 9, 4));
		assertEquals(0xffffffff, Phone.pixel(image, 30, 4));
		assertEquals(0xffffffff, Phone.pixel(image, 15, 2));
		assertEquals(0xffffffff, Phone.pixel(image, 15, 6));
		assertFalse(ImageBank.drawClipped(g, bar, 40, 0, 10, 8, 0, 0));
	}
}
