package unnamed;

public final class ScreenState {

	// Lines that TextRenderer.drawText draws; ImageBank sets it before each drawText.
	public static int visibleLines;
}
