package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.ixtatec.supermahjongq.SupermahjongQ;

/** The menu and its soft keys, the keys under them, pause, and quit (last: it ends the MIDlet). */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

	@BeforeClass
	public static void start() {
		Phone.toMenu();
	}

	@Test
	public void a_menuShowsImageZeroAndTheSoftKeysAsIconOrText() {
		Image screen = Phone.screen();
		// Image 0 centred at the top
		assertEquals(0xffe0b030, Phone.pixel(screen, 28, 8));
		// Right: the Exit slot's icon, image 4; left: the Help label, drawn as text
		assertEquals(0xffc02020, Phone.pixel(screen, 176 - 2 - 15 + 1, 220 - 13 + 1));
		int white = 0;
		for (int x = 2; x < 40; x++)
			for (int y = 200; y < 220; y++)
				if (Phone.pixel(screen, x, y) == 0xffffffff)
					white++;
		assertTrue(white > 10);
	}

	@Test
	public void b_pauseStopsTheLoopAndClearsTheKeysAndStartAppResumes() {
		GameCanvas canvas = Phone.canvas;
		canvas.keyPressed('3');
		Phone.waitFor(() -> KeyStateCanvas.isHeld(0x400));
		SupermahjongQ midlet = (SupermahjongQ) MIDletBridge.getCurrentMIDlet();
		midlet.pauseApp();
		assertFalse(KeyStateCanvas.isHeld(0x400));
		canvas.keyReleased('3');
		Phone.press('1');
		Phone.sleep(300);
		assertFalse(ImageBank.visible);
		// The host resumes the MIDlet with startApp.
		midlet.startApp();
		Phone.waitFor(() -> ImageBank.visible);
		Phone.press(-7);
		Phone.waitFor(() -> !ImageBank.visible);
	}

	@Test
	public void c_keyBits() {
		GameCanvas canvas = Phone.canvas;
		canvas.hideNotify();
		try {
			// Pressed and released within one frame: just pressed, not held
			canvas.keyPressed('5');
			canvas.keyReleased('5');
			KeyStateCanvas.updateKeyState();
			assertTrue(KeyStateCanvas.isJustPressed(0x1000));
			assertFalse(KeyStateCanvas.isHeld(0x1000));
			// Held until released, just pressed in one frame only
			canvas.keyPressed('5');
			KeyStateCanvas.updateKeyState();
			KeyStateCanvas.updateKeyState();
			assertFalse(KeyStateCanvas.isJustPressed(0x1000));
			assertTrue(KeyStateCanvas.isHeld(0x1000));
			canvas.keyReleased('5');
			KeyStateCanvas.updateKeyState();
			assertFalse(KeyStateCanvas.isHeld(0x1000));
			// 1 to 9 come before 0
			canvas.keyPressed('0');
			canvas.keyPressed('7');
			KeyStateCanvas.updateKeyState();
			assertEquals(7, KeyStateCanvas.getPressedSlot());
			KeyStateCanvas.updateKeyState();
			assertEquals(-1, KeyStateCanvas.getPressedSlot());
			// Soft keys: -6 left, -7 right
			canvas.keyPressed(-7);
			KeyStateCanvas.updateKeyState();
			assertTrue(KeyStateCanvas.isJustPressed(0x40000));
			assertFalse(KeyStateCanvas.isJustPressed(0x20000));
			canvas.keyPressed(-6);
			KeyStateCanvas.updateKeyState();
			assertTrue(KeyStateCanvas.isJustPressed(0x20000));
		} finally {
			canvas.hideNotify();
			canvas.showNotify();
		}
	}

	@Test
	public void z_zeroQuitsThroughTheMidlet() {
		Phone.press('0');
		Phone.waitFor(() -> SupermahjongQ.gameCanvas == null);
		assertNull(ImageBank.images[0]);
	}
}
