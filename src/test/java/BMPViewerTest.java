/*
 * Drives BMPViewer end to end through Phone, which starts it headless in MicroEmulator with new c/
 * and e/ roots in a temporary home for each test. Each test presses commands and keys as a user
 * would, then reads whatever Displayable is current to check the start form, folder browsing, the
 * header information list, exit and resume. Files written in one test do not reach another, since
 * every test builds its own Phone.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

public class BMPViewerTest {

	@Test
	public void startShowsVersionThenRoots() throws Exception {
		// The version given here goes into the JAD's MIDlet-Version, and the start form's first
		// item must show it after "v ".
		new Phone("2.3.4");
		Form start = (Form) Phone.current();
		assertEquals("v 2.3.4", ((StringItem) start.get(0)).getText());
		Phone.command("Boshlash");
		// The root list holds one entry per folder that Phone made under the emulator's filesystem
		// directory; a set is compared because the order of roots is not checked.
		assertEquals(new HashSet<>(Arrays.asList("c/", "e/")), new HashSet<>(Phone.entries()));
	}

	@Test
	public void browseListsFoldersAndBmpFilesAndGoesUp() throws Exception {
		Phone phone = new Phone("1.0");
		phone.write("a.bmp", new byte[1]);
		phone.write("B.BMP", new byte[1]);
		// Only notes.txt lacks the .bmp ending, so it must stay out of the list, while B.BMP
		// checks that the ending is matched whatever its case.
		phone.write("notes.txt", new byte[1]);
		phone.write("pics/in.bmp", new byte[1]);
		Phone.command("Boshlash");

		Phone.open("c/");
		assertEquals("/c/", Phone.current().getTitle());
		// The parent entry is expected first; the remaining entries are compared as a set.
		assertEquals("../", Phone.entries().get(0));
		assertEquals(new HashSet<>(Arrays.asList("../", "a.bmp", "B.BMP", "pics/")), new HashSet<>(Phone.entries()));

		Phone.open("pics/");
		assertEquals(Arrays.asList("../", "in.bmp"), Phone.entries());
		Phone.open("../");
		assertEquals("/c/", Phone.current().getTitle());
		// Going up from /c/ leads back to the root list.
		Phone.open("../");
		assertEquals(new HashSet<>(Arrays.asList("c/", "e/")), new HashSet<>(Phone.entries()));

		// a folder gone since it was listed: an error, and "../" still leads back
		Phone.open("c/");
		new File(phone.c, "pics/in.bmp").delete();
		new File(phone.c, "pics").delete();
		Phone.open("pics/");
		Phone.dismissError();
		assertEquals(Arrays.asList("../"), Phone.entries());
		Phone.open("../");
		assertEquals("/c/", Phone.current().getTitle());
	}

	@Test
	public void infoShowsHeaderNumbersAndZeroForNoBmp() throws Exception {
		Phone phone = new Phone("1.0");
		// A 7 x 3 picture at 24 bits has rows of (7*24+31)/32*4 = 24 bytes, so the file is 54 +
		// 3*24 = 126 bytes, the size the list must show.
		byte[] picture = Phone.bmp(7, 3, 24, null, (x, y) -> 0x123456);
		phone.write("p.bmp", picture);
		byte[] badSignature = picture.clone();
		badSignature[0] = 'X';
		phone.write("bad.bmp", badSignature);
		phone.write("short.bmp", Arrays.copyOf(picture, picture.length - 1));
		Phone.command("Boshlash");
		Phone.open("c/");
		List files = (List) Phone.current();

		Phone.choose("p.bmp", "Ma'lumot");
		assertEquals("Ma'lumot", Phone.current().getTitle());
		// The last entry is expected as height times bits, here 3*24 = 72.
		assertEquals(Arrays.asList("Ism: p.bmp", "Hajm: " + picture.length, "Eni: 7", "Bo'yi: 3", "Peksel: 24",
				"Jamlangan: " + 3 * 24), Phone.entries());
		Phone.command("Orqaga");
		// Orqaga must bring back the very List left, not a new one.
		assertSame(files, Phone.current());

		// A file whose first byte is not 'B', and one cut a byte short of its pixel data, must
		// both show 0 for the size and for every header number.
		for (String name : new String[] {"bad.bmp", "short.bmp"}) {
			Phone.choose(name, "Ma'lumot");
			assertEquals(Arrays.asList("Ism: " + name, "Hajm: 0", "Eni: 0", "Bo'yi: 0", "Peksel: 0", "Jamlangan: 0"),
					Phone.entries());
			Phone.command("Orqaga");
		}
	}

	@Test
	public void exitEndsTheMidlet() throws Exception {
		new Phone("1.0");
		Phone.command("Boshlash");
		Object viewer = MIDletBridge.getCurrentMIDlet();
		Phone.command("Chiqish");
		assertNotSame(viewer, MIDletBridge.getCurrentMIDlet());
		// After Chiqish, the emulator's current MIDlet is its launcher, so the viewer is no longer
		// running.
		assertTrue(MIDletBridge.getCurrentMIDlet() instanceof Launcher);
	}

	@Test
	public void resumeShowsTheScreenOfThePause() throws Exception {
		new Phone("1.0");
		Phone.command("Boshlash");
		Displayable roots = Phone.current();
		MIDletAccess viewer = MIDletBridge.getMIDletAccess();
		viewer.pauseApp();
		// A pause followed by a start must restore the screen current at the pause rather than the
		// start form; settle lets the display apply any screen change that startApp queued.
		viewer.startApp();
		Phone.settle();
		assertSame(roots, Phone.current());
	}
}
