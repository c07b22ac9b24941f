package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/** Starts the real MIDlet once per test JVM in MicroEmulator's Headless and drives its canvas. */
final class Phone {

	static GameCanvas canvas;

	static void start() {
		if (canvas != null)
			return;
		Headless.main(new String[] { "--appclassloader", "system", "com.ixtatec.supermahjongq.SupermahjongQ" });
		canvas = GameCanvas.instance;
	}

	// Starts the MIDlet and, on its first start, ends the name screen with OK so the menu shows.
	static void toMenu() {
		start();
		waitFor(() -> frontScreen() == -1 || frontScreen() == 22);
		if (ImageBank.hasItems())
			press(-6);
		waitFor(() -> !ImageBank.hasItems() && KeyStateCanvas.getSoftKeyItem(1) == 0);
	}

	// The screen that ImageBank runs now, or -1 when the queue is empty
	static int frontScreen() {
		int top = ImageBank.stackTop;
		return top < 0 ? -1 : ImageBank.screenStack[top];
	}

	// A press and a release within one frame, then time for the loop to take it.
	static void press(int keyCode) {
		canvas.keyPressed(keyCode);
		canvas.keyReleased(keyCode);
		sleep(150);
	}

	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			sleep(10);
		assertTrue("timed out", condition.getAsBoolean());
	}

	static Image screen() {
		Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
		canvas.paint(image.getGraphics());
		return image;
	}

	// The pixel as 0xAARRGGBB
	static int pixel(Image image, int x, int y) {
		int rgb[] = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}

	static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}
}
