/*
 * Drives help through real key codes and reads the result back from painted pixels. The up and
 * down arrows' presence on the screen shows where paging stands. One test opens the panel, pages
 * to the end and back, then closes it. The other checks that paginate's offsets let drawText
 * continue page after page without dropping or repeating words.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** Help: menu slot 1 opens the help text in ImageBank's panel, paged with up and down. */
public class HelpTest {

	@BeforeClass
	public static void start() {
		Phone.toMenu();
	}

	// Whether column 87 (the centred 9-wide arrows' middle) has white in rows from to to
	private static boolean arrow(Image screen, int from, int to) {
		for (int y = from; y < to; y++)
			if (Phone.pixel(screen, 87, y) == 0xffffffff)
				return true;
		return false;
	}

	private static boolean upArrow() {
		// The top rows hold the up arrow when an earlier page exists.
		return arrow(Phone.screen(), 0, 8);
	}

	private static boolean downArrow() {
		return arrow(Phone.screen(), 190, 208);
	}

	@Test
	public void helpOpensPagesToTheEndAndBackAndCloses() {
		// The menu's left soft key carries slot 1, so it opens help.
		Phone.press(-6);
		Phone.waitFor(() -> ImageBank.visible);
		assertEquals(4, KeyStateCanvas.getSoftKeyItem(1));
		assertTrue(downArrow());
		assertFalse(upArrow());
		// Key code -2 pages forward, and -1 pages back.
		Phone.press(-2);
		Phone.waitFor(HelpTest::upArrow);
		assertTrue(downArrow());
		Phone.press(-2);
		// The second forward press reaches the last page, where the down arrow goes and atEnd is
		// 1; a further press stays there.
		Phone.waitFor(() -> !downArrow());
		assertEquals(1, ImageBank.atEnd);
		Phone.press(-2);
		assertEquals(1, ImageBank.atEnd);
		assertTrue(upArrow());
		Phone.press(-1);
		Phone.waitFor(HelpTest::downArrow);
		Phone.press(-1);
		Phone.waitFor(() -> !upArrow());
		// On the first page, paging back changes no pixel.
		int before[] = pixels(Phone.screen());
		Phone.press(-1);
		assertArrayEquals(before, pixels(Phone.screen()));
		Phone.press(-7);
		Phone.waitFor(() -> !ImageBank.visible);
		assertEquals(1, KeyStateCanvas.getSoftKeyItem(0));
		assertEquals(0, KeyStateCanvas.getSoftKeyItem(1));
	}

	@Test
	public void pagesStartWhereDrawTextContinuesWithNoWordLostOrRepeated() {
		TextRenderer renderer = GameCanvas.textRenderer;
		String text = renderer.getString(5);
		int lines = 4;
		int pages[] = renderer.paginate(true, 5, 120, lines, 0);
		// With pages[0] = 3 the layout is start0 at 1 and end0 at 2 through end2 at 6. Each later
		// start is the previous end plus one, skipping the space.
		assertTrue(pages[0] >= 3);
		assertEquals(0, pages[1]);
		assertEquals(text.length(), pages[pages[0] * 2]);
		for (int p = 1; p < pages[0]; p++)
			assertEquals(pages[p * 2] + 1, pages[1 + p * 2]);
		// Two pages drawn one after the other match the same lines drawn in one go.
		Image once = Image.createImage(120, 100);
		// One eight-line draw from page 1's start must match page 1 and page 2 drawn four lines
		// apiece.
		ScreenState.visibleLines = lines * 2;
		renderer.drawText(once.getGraphics(), 0, 0, 120, 5, pages[3]);
		Image paged = Image.createImage(120, 100);
		Graphics g = paged.getGraphics();
		ScreenState.visibleLines = lines;
		renderer.drawText(g, 0, 0, 120, 5, pages[3]);
		renderer.drawText(g, 0, lines * renderer.lineHeight, 120, 5, pages[5]);
		assertArrayEquals(pixels(once), pixels(paged));
		// A short string is one page.
		assertArrayEquals(new int[] { 1, 0, 4 }, renderer.paginate(true, 1, 120, lines, 0));
	}

	private static int[] pixels(Image image) {
		int rgb[] = new int[image.getWidth() * image.getHeight()];
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}
}
