/*
 * A loop thread wakes every 50 ms, reads the keys and gives each frame to one handler: the screen
 * queue while ImageBank has items, else the open help panel, else the menu. It repaints only when
 * a handler set repaintNeeded. start reads any saved name, loads the tables and queues loading
 * screen 0, plus name screen 22 when no name is saved. The menu's soft keys stay pending until
 * then. enterScreen, updateScreen and drawScreen give screens 0 and 22 their entry, per-frame and
 * drawing steps. Menu slot 1 opens help, slot 2 queues the name screen again and slot 0 quits.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.ixtatec.supermahjongq.SupermahjongQ;

/**
 * The game's canvas: runs ImageBank's screen queue (0 loading, 22 name entry), then the menu and
 * the help panel, in a loop thread.
 */
public class GameCanvas extends KeyStateCanvas implements Runnable
{
	public static GameCanvas instance;
	public static int screenWidth, screenHeight;
	public static TextRenderer textRenderer, softKeyBar;
	public static boolean repaintNeeded;
	/**
	 * Left 1 is Help and right 0 is Exit, the menu's keys; -1 means none are pending.
	 */
	public static int pendingSoftKeyLeft = -1, pendingSoftKeyRight = -1;
	public static StringBuffer playerName = new StringBuffer();
	// 0 capitals, 2 small letters, 1 digits
	public static int inputMode;
	private static final String nameStore = "name";
	private static final int maxNameLength = 8;
	// Menu slots in the order they are listed; each slot is also the id of its label string.
	private static final int menuSlots[] = { 1, 2, 0 };
	/**
	 * Volatile because release, showNotify and hideNotify write these from threads other than the
	 * loop's.
	 */
	private static volatile boolean running, paused;
	private SupermahjongQ midlet;
	private ImageBank imageBank;

	public GameCanvas(SupermahjongQ midlet)
	{
		instance = this;
		this.midlet = midlet;
		screenWidth = getWidth();
		screenHeight = getHeight();
		// One renderer serves both the panel text and the soft key bar.
		textRenderer = softKeyBar = new TextRenderer();
		imageBank = new ImageBank(this);
		// The panel is closed until help opens it.
		ImageBank.textId = -1;
	}

	public void start()
	{
		// A failed read leaves playerName empty but still counts as saved, so the name screen is
		// not queued.
		ByteArrayInputStream saved = ImageBank.loadRecord(nameStore);
		if (saved != null)
		{
			try
			{
				playerName.append(new DataInputStream(saved).readUTF());
			}
			catch (IOException e)
			{
			}
		}
		ImageBank.setResources(ImageBank.loadShortArray("/tables.bin", 0), true);
		// Screens run in push order, so loading comes first and the name screen follows only on a
		// first start.
		ImageBank.push(0, ImageBank.loadedIds.length);
		if (saved == null)
			ImageBank.push(22, 0);
		// The Exit slot is drawn with its icon, image 4.
		putSlotValue(0, 4);
		pendingSoftKeyLeft = 1;
		pendingSoftKeyRight = 0;
		// running must be set before the thread starts, or run would exit at once.
		running = true;
		new Thread(this).start();
	}

	public static void release()
	{
		running = false;
		for (int i = 0; i < ImageBank.images.length; i++)
			ImageBank.images[i] = null;
	}

	public void showNotify()
	{
		paused = false;
		repaint();
	}

	public void hideNotify()
	{
		paused = true;
		// Without this, a key held when the canvas was hidden would still read as held after it
		// returns.
		clearKeyState();
	}

	public void run()
	{
		while (running)
		{
			// While paused the loop still sleeps each turn but reads no keys and draws nothing.
			if (!paused)
			{
				updateKeyState();
				if (ImageBank.hasItems())
					imageBank.update();
				else if (ImageBank.visible)
					updateHelp();
				else
					updateMenu();
				if (repaintNeeded)
				{
					repaintNeeded = false;
					repaint();
				}
			}
			try
			{
				Thread.sleep(50);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	public static void enterScreen(int screen)
	{
		if (screen == 0)
		{
			// The progress bar
			ImageBank.ensureLoaded(3);
		}
		else if (screen == 22)
		{
			// Each visit starts in capitals with no letter in progress; the left soft key shows OK
			// (item 3) and the right is blank.
			inputMode = 0;
			ImageBank.lastKeyCode = -1;
			setSoftKeyItem(3, 0);
			setSoftKeyItem(-1, 1);
		}
	}

	// Returns true when the screen is done.
	public boolean updateScreen(int screen)
	{
		// Both screens redraw every frame, for the growing bar and the blinking cursor.
		repaintNeeded = true;
		if (screen == 0)
			return ImageBank.loadStep();
		// The mode cycles 0, 2, 1: (0+2)%3 is 2, (2+2)%3 is 1, (1+2)%3 is 0.
		if (isJustPressed(0x80))
		{
			// A new mode ends the letter's run, so the same key starts a new letter.
			inputMode = (inputMode + 2) % 3;
			ImageBank.lastKeyCode = -1;
		}
		ImageBank.handleTextInput(playerName, inputMode, maxNameLength);
		// The name is stored as one UTF string, the format start reads back.
		if (isJustPressed(0x20000))
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try
			{
				new DataOutputStream(out).writeUTF(playerName.toString());
			}
			catch (IOException e)
			{
			}
			ImageBank.saveRecord(nameStore, out);
			return true;
		}
		return false;
	}

	private void updateMenu()
	{
		// Soft keys override a digit key with the slot their label shows, since menu items are
		// slot ids.
		int slot = getPressedSlot();
		if (isJustPressed(0x20000))
			slot = getSoftKeyItem(0);
		if (isJustPressed(0x40000))
			slot = getSoftKeyItem(1);
		if (slot == 0)
		{
			midlet.quit();
		}
		else if (slot == 1)
		{
			ImageBank.ensureLoaded(1);
			ImageBank.ensureLoaded(2);
			ImageBank.open(true, 4, 0, screenWidth - 8, screenHeight - softKeyBar.itemHeight, 5);
			// While help is open only the right soft key works, showing item 4; updateHelp closes
			// on it.
			setSoftKeyItem(-1, 0);
			setSoftKeyItem(4, 1);
		}
		else if (slot == 2)
		{
			pendingSoftKeyLeft = 1;
			pendingSoftKeyRight = 0;
			// The menu's keys are queued again so they return when the name screen ends.
			ImageBank.push(22, 0);
		}
	}

	private void updateHelp()
	{
		if (isJustPressed(0x2))
			ImageBank.movePage(1);
		if (isJustPressed(0x1))
			ImageBank.movePage(-1);
		if (isJustPressed(0x40000))
		{
			ImageBank.visible = false;
			// textId -1 marks the panel closed; the menu keys are set directly because no queue
			// will apply pending ones.
			ImageBank.textId = -1;
			setSoftKeyItem(1, 0);
			setSoftKeyItem(0, 1);
			repaintNeeded = true;
		}
	}

	public static void drawScreen(Graphics g, int screen, int frame, int total)
	{
		if (screen == 0)
		{
			Image bar = ImageBank.images[3];
			// The bar is cut to frame/total of its width: frame 1 of 4 on a 120-wide bar shows 30
			// pixels. A total of 0 draws nothing rather than divide by zero.
			if (bar != null && total > 0)
				ImageBank.drawClipped(g, bar, screenWidth - bar.getWidth() >> 1, screenHeight >> 1, bar.getWidth() * frame / total, bar.getHeight(), 0, 0);
		}
		else if (screen == 22)
		{
			int h = g.getFont().getHeight();
			g.drawString(textRenderer.getString(6), 8, 40, Graphics.TOP | Graphics.LEFT);
			// Mode label ids are 7 + inputMode, so 7, 8 and 9 for modes 0, 1 and 2.
			g.drawString(textRenderer.getString(7 + inputMode), screenWidth - 8, 40, Graphics.TOP | Graphics.RIGHT);
			g.drawRect(6, 44 + h, screenWidth - 13, h + 4);
			g.drawString(playerName.toString(), 9, 47 + h, Graphics.TOP | Graphics.LEFT);
			// The cursor sits one pixel past the name's drawn width.
			if (ImageBank.cursorBlink)
				g.fillRect(10 + g.getFont().stringWidth(playerName.toString()), 47 + h, 2, h);
		}
	}

	private void drawMenu(Graphics g)
	{
		int y = 8;
		if (ImageBank.images[0] != null)
		{
			g.drawImage(ImageBank.images[0], screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
			y += ImageBank.images[0].getHeight() + 8;
		}
		g.drawString(playerName.toString(), screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
		for (int i = 0; i < menuSlots.length; i++)
		{
			y += g.getFont().getHeight() + 6;
			// Each line shows the digit that picks the slot, then its label.
			g.drawString(menuSlots[i] + "  " + textRenderer.getString(menuSlots[i]), 40, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	public void paint(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0xffffff);
		// While help is open, only the panel is drawn over the black fill.
		if (ImageBank.hasItems())
			imageBank.draw(g);
		else if (!ImageBank.visible)
			drawMenu(g);
		ImageBank.drawScrollPanel(g);
		paintSoftKeys(g);
	}
}
