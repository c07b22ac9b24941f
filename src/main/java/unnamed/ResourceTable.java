package unnamed;

public final class ResourceTable {

	// Group g keeps its pixel block at 2g and its palette block at 2g + 1.
	public static String fileNames[] = {
			"/img0.bin", "/pal0.bin", "/img1.bin", "/pal1.bin"
	};
	// Image id to group: 0 menu, 1 and 2 the panel's arrows, 3 the loading bar, 4 the Exit icon.
	public static int groupIndex[] = {
			0, 0, 0, 1, 1
	};
}
