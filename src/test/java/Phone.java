import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.IntBinaryOperator;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.DeviceFactory;
import org.microemu.device.ui.CommandUI;

/**
 * Test helper: BMPViewer started in MicroEmulator, headless in the test JVM, with the phone's
 * file roots c/ and e/ under a temporary user.home; it presses commands and keys as a user does
 * and writes .bmp files onto the phone.
 */
final class Phone {
	final File c;

	Phone(String version) throws Exception {
		File home = Files.createTempDirectory("bmpviewer").toFile();
		System.setProperty("user.home", home.getPath());
		c = new File(home, ".microemulator/filesystem/c");
		c.mkdirs();
		new File(c, "../e").mkdirs();
		File jad = new File(home, "BMPViewer.jad");
		Files.write(jad.toPath(), ("MIDlet-Version: " + version + "\n").getBytes("UTF-8"));
		Headless.main(new String[] {"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem",
				"BMPViewer", "--propertiesjad", jad.getPath()});
		settle();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	static Displayable current() {
		return display().getCurrent();
	}

	/** Waits until the display has handled every screen change and key queued before. */
	static void settle() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		display().getDisplay().callSerially(done::countDown);
		if (!done.await(10, TimeUnit.SECONDS))
			throw new AssertionError("the display did not answer");
	}

	static void command(String label) throws InterruptedException {
		for (Object ui : display().getCurrentUI().getCommandsUI()) {
			Command command = ((CommandUI) ui).getCommand();
			if (command.getLabel().equals(label)) {
				display().commandAction(command, current());
				settle();
				return;
			}
		}
		throw new AssertionError("no command " + label + " on " + current());
	}

	/** Waits for an error alert and dismisses it, as a user does. */
	static void dismissError() throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !(current() instanceof Alert); Thread.sleep(20))
			if (System.currentTimeMillis() > end)
				throw new AssertionError("no alert, but " + current());
		if (((Alert) current()).getType() != AlertType.ERROR)
			throw new AssertionError("not an error: " + ((Alert) current()).getString());
		command(Alert.DISMISS_COMMAND.getLabel());
	}

	/** Moves along the current list to the entry, as a user does. */
	static void select(String entry) throws InterruptedException {
		List list = (List) current();
		int target = entries().indexOf(entry);
		for (int i = 0; i < list.size() && target >= 0 && list.getSelectedIndex() != target; i++)
			gameKey(list.getSelectedIndex() < target ? Canvas.DOWN : Canvas.UP);
		if (target < 0 || list.getSelectedIndex() != target)
			throw new AssertionError("no entry " + entry + " in " + entries());
	}

	/** Selects the entry and runs the given command on it. */
	static void choose(String entry, String label) throws InterruptedException {
		select(entry);
		command(label);
	}

	/** Selects the entry and presses fire, the list's select command. */
	static void open(String entry) throws InterruptedException {
		select(entry);
		gameKey(Canvas.FIRE);
	}

	static void key(int keyCode) throws InterruptedException {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		// once for the key, once for the screen that the key's handler queued
		settle();
		settle();
	}

	static void gameKey(int gameAction) throws InterruptedException {
		key(DeviceFactory.getDevice().getInputMethod().getKeyCode(gameAction));
	}

	static java.util.List<String> entries() {
		List list = (List) current();
		java.util.List<String> entries = new java.util.ArrayList<>();
		for (int i = 0; i < list.size(); i++)
			entries.add(list.getString(i));
		return entries;
	}

	/**
	 * Writes a BMP as the format lays it out: file header, 40-byte info header, palette, then
	 * rows bottom-up, each padded to 4 bytes. pixel(x, y) gives a palette index, or 0xRRGGBB at
	 * 16 and 24 bits.
	 */
	static byte[] bmp(int width, int height, int bits, int[] palette, IntBinaryOperator pixel) {
		int rowBytes = (width * bits + 31) / 32 * 4;
		int paletteBytes = bits <= 8 ? 4 << bits : 0;
		byte[] b = new byte[54 + paletteBytes + rowBytes * height];
		b[0] = 'B';
		b[1] = 'M';
		put(b, 2, b.length);
		put(b, 10, 54 + paletteBytes);
		put(b, 14, 40);
		put(b, 18, width);
		put(b, 22, height);
		b[26] = 1;
		b[28] = (byte) bits;
		put(b, 34, rowBytes * height);
		for (int i = 0; i < paletteBytes / 4; i++)
			put(b, 54 + 4 * i, palette[i]);
		for (int y = 0; y < height; y++) {
			int row = 54 + paletteBytes + (height - 1 - y) * rowBytes;
			for (int x = 0; x < width; x++) {
				int v = pixel.applyAsInt(x, y);
				if (bits < 8)
					b[row + x * bits / 8] |= v << (8 - bits - x * bits % 8);
				else
					for (int i = 0; i < bits / 8; i++)
						b[row + x * bits / 8 + i] = (byte) (v >> (8 * i));
			}
		}
		return b;
	}

	private static void put(byte[] b, int at, int value) {
		for (int i = 0; i < 4; i++)
			b[at + i] = (byte) (value >> (8 * i));
	}

	void write(String path, byte[] content) throws IOException {
		File file = new File(c, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), content);
	}

	/**
	 * Whether image shows the w x h region at (x0, y0) of the picture whose colours color gives.
	 * MicroEmulator 2.0.4's Sprite places a TRANS_MIRROR sprite by width - refX where MIDP places
	 * it by width - 1 - refX, so under the emulator BmpDecoder's mirrored region lands one pixel
	 * to the left with its last column blank: a shift of 0 or 1 is taken, the last column left out.
	 */
	static boolean shows(Image image, int x0, int y0, int w, int h, IntBinaryOperator color) {
		int[] rgb = new int[w * h];
		image.getRGB(rgb, 0, w, 0, 0, w, h);
		for (int shift = 0; shift <= 1; shift++) {
			boolean same = true;
			for (int y = 0; y < h && same; y++)
				for (int x = 0; x < w - 1 && same; x++)
					same = (rgb[y * w + x] & 0xFFFFFF) == color.applyAsInt(x0 + x + shift, y0 + y);
			if (same)
				return true;
		}
		return false;
	}
}
