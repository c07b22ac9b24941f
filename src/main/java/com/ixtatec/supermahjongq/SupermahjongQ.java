package com.ixtatec.supermahjongq;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;

public class SupermahjongQ extends MIDlet
{
	public static boolean started = false;
	public static GameCanvas gameCanvas;
	public Display display = null;

	public SupermahjongQ()
	{
		this(false);
		gameCanvas = new GameCanvas(this);
	}

	public SupermahjongQ(boolean flag)
	{
	}
	
	public final void quit()
	{
		destroyApp(true);
	}
	
	@Override
	public void pauseApp()
	{
		gameCanvas.hideNotify();
	}

	@Override
	public void startApp()
	{
		// The static started flag makes the canvas start and show only once; a later startApp, a
		// resume after a pause, resumes its loop.
		if(!started)
		{
			started = true;
			gameCanvas.start();
			gameCanvas.showNotify();
			if(display == null)
			{
				display = Display.getDisplay(this);
				display.setCurrent(gameCanvas);
			}
		}
		else
			gameCanvas.showNotify();
	}

	@Override
	public void destroyApp(boolean arg0) {
		// The null check makes a repeated destroy skip the release, while notifyDestroyed still
		// runs every time.
		if (gameCanvas != null) {
			GameCanvas.release();
			gameCanvas = null;
			
		}
		notifyDestroyed();
	}

}
