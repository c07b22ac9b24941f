package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Name entry: screen 22 takes a name by multi-tap and keeps it in the record store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NameTest {

	@BeforeClass
	public static void start() {
		Phone.start();
	}

	private static void typed(String name) {
		Phone.waitFor(() -> name.equals(GameCanvas.playerName.toString()));
	}

	@Test
	public void a_firstStartAsksForTheNameAndSavesIt() throws IOException {
		Phone.waitFor(() -> ImageBank.lastShownId == 22);
		Phone.press('2');
		typed("A");
		Phone.press('2');
		typed("B");
		Phone.press('3');
		typed("BD");
		// # ends the letter: the same key starts a new one in the new mode.
		Phone.press('#');
		Phone.press('3');
		typed("BDd");
		Phone.press(-3);
		typed("BD");
		Phone.press('5');
		typed("BDj");
		Phone.press(-6);
		Phone.waitFor(() -> !ImageBank.hasItems());
		assertEquals("BDj", new DataInputStream(ImageBank.loadRecord("name")).readUTF());
		// Menu slot 2 opens the screen again on the saved name.
		Phone.press('2');
		Phone.waitFor(() -> ImageBank.lastShownId == 22);
		assertEquals(3, KeyStateCanvas.getSoftKeyItem(0));
		Phone.press(-6);
		Phone.waitFor(() -> !ImageBank.hasItems());
		assertEquals("BDj", GameCanvas.playerName.toString());
	}

	// One frame of the name screen's input, with the key pressed in it (0 for none)
	private static void frame(StringBuffer name, int mode, int key) {
		if (key != 0) {
			Phone.canvas.keyPressed(key);
			Phone.canvas.keyReleased(key);
		}
		KeyStateCanvas.updateKeyState();
		ImageBank.handleTextInput(name, mode, 3);
	}

	@Test
	public void b_multiTapRules() {
		Phone.canvas.hideNotify();
		try {
			StringBuffer name = new StringBuffer();
			// Left on an empty name changes nothing.
			frame(name, 0, -3);
			assertEquals("", name.toString());
			// The key's letters, then its digit, then round again
			for (int i = 0; i < 5; i++)
				frame(name, 0, '2');
			assertEquals("A", name.toString());
			// 20 frames with no key end the letter.
			for (int i = 0; i < 20; i++)
				frame(name, 0, 0);
			frame(name, 0, '2');
			assertEquals("AA", name.toString());
			// Mode 1 takes the last character and does not cycle.
			frame(name, 1, '7');
			assertEquals("AA7", name.toString());
			// A full name drops the letter, and the next press is no repeat.
			frame(name, 0, '9');
			frame(name, 0, '9');
			assertEquals("AA7", name.toString());
		} finally {
			Phone.canvas.showNotify();
		}
	}

	@Test
	public void c_recordStoreKeepsOneRecord() throws Exception {
		assertNull(ImageBank.loadRecord("empty"));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write('a');
		assertEquals(0, ImageBank.saveRecord("store", out));
		out.reset();
		out.write('b');
		assertEquals(0, ImageBank.saveRecord("store", out));
		RecordStore store = RecordStore.openRecordStore("store", false);
		assertEquals(1, store.getNumRecords());
		assertEquals("b", new String(store.getRecord(1)));
		store.closeRecordStore();
	}
}
