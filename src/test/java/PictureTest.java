/*
 * Checks the picture view: opening a 24-bit file larger than the screen, waiting until BmpCanvas
 * paints the expected screen-sized region, scrolling with arrow and number keys, and BmpDecoder's
 * reading at each bit depth. Pictures are built by Phone.bmp from a colour function, and
 * Phone.shows compares painted pixels against that same function, so a check needs only the
 * region's origin. The region appears some time after the key that asks for it, so assertDraws
 * polls the canvas instead of checking once.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Random;
import java.util.function.IntBinaryOperator;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class PictureTest {
	/** A 24-bit colour that differs from pixel to pixel, and from row to row. */
	static final IntBinaryOperator COLOR = (x, y) -> (x * 7 & 0xFF) << 16 | (y * 5 & 0xFF) << 8 | (x + y) & 0xFF;

	/**
	 * Both sides exceed the canvas, as the first test asserts, so the view can scroll both ways.
	 */
	static final int WIDTH = 301, HEIGHT = 403;

	/** Opens c/big.bmp, a 24-bit picture larger than the screen, from the file list. */
	static BmpCanvas openBigPicture(Phone phone) throws Exception {
		phone.write("big.bmp", Phone.bmp(WIDTH, HEIGHT, 24, null, COLOR));
		Phone.command("Boshlash");
		Phone.open("c/");
		Phone.open("big.bmp");
		assertTrue(Phone.current() instanceof BmpCanvas);
		return (BmpCanvas) Phone.current();
	}

	/** Waits for the canvas to draw the screen-sized region of the big picture at (x, y). */
	static void assertDraws(BmpCanvas canvas, int x, int y) throws Exception {
		int w = canvas.getWidth(), h = canvas.getHeight();
		Image screen = Image.createImage(w, h);
		// Each pass repaints into an off-screen image the size of the canvas and compares it; 20
		// seconds bounds the wait for a slow load.
		for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(20)) {
			canvas.paint(screen.getGraphics());
			if (Phone.shows(screen, x, y, w, h, COLOR)) {
				// the region is drawn just before the loading flag drops; keys wait for the flag
				Thread.sleep(100);
				return;
			}
		}
		throw new AssertionError("the region at " + x + "," + y + " was not drawn");
	}

	@Test
	public void viewDrawsTheTopLeftScreen() throws Exception {
		Phone phone = new Phone("1.0");
		BmpCanvas canvas = openBigPicture(phone);
		assertTrue(canvas.getWidth() < WIDTH && canvas.getHeight() < HEIGHT);
		assertDraws(canvas, 0, 0);

		// a picture gone since it was listed: an error over the file list
		Phone.key(Canvas.KEY_NUM5);
		new File(phone.c, "big.bmp").delete();
		Phone.open("big.bmp");
		Phone.dismissError();
		assertEquals("/c/", Phone.current().getTitle());
	}

	@Test
	public void scrollMovesHalfAScreenUpToTheEdgeAndOtherKeysGoBack() throws Exception {
		BmpCanvas canvas = openBigPicture(new Phone("1.0"));
		int w = canvas.getWidth(), h = canvas.getHeight();
		int maxX = WIDTH - w, maxY = HEIGHT - h;
		// With both limits below a full screen, a second half-screen step in one direction runs
		// past the edge and is cut to maxX or maxY.
		assertTrue(maxX < w && maxY < h);
		assertDraws(canvas, 0, 0);
		Phone.key(canvas.getKeyCode(Canvas.RIGHT));
		assertDraws(canvas, w / 2, 0);
		Phone.key(canvas.getKeyCode(Canvas.DOWN));
		assertDraws(canvas, w / 2, h / 2);
		Phone.key(canvas.getKeyCode(Canvas.RIGHT));
		// w/2 + w/2 = w exceeds maxX, so x stops at maxX.
		assertDraws(canvas, maxX, h / 2);
		Phone.key(Canvas.KEY_NUM9);
		// Key 9 moves right and down at once; x is already at maxX, and h/2 + h/2 = h exceeds
		// maxY, so both coordinates end at the edge.
		assertDraws(canvas, maxX, maxY);
		Phone.key(Canvas.KEY_NUM1);
		// Key 1 moves half a screen up and left from (maxX, maxY).
		assertDraws(canvas, maxX - w / 2, maxY - h / 2);
		Phone.key(Canvas.KEY_NUM7);
		// Key 7 moves left and down: maxX - w/2 - w/2 = maxX - w is below 0, so x stops at 0,
		// while y returns to maxY.
		assertDraws(canvas, 0, maxY);
		Phone.key(Canvas.KEY_NUM3);
		// Key 3 moves right and up, from (0, maxY) to (w/2, maxY - h/2).
		assertDraws(canvas, w / 2, maxY - h / 2);
		Phone.key(canvas.getKeyCode(Canvas.UP));
		// maxY - h/2 - h/2 is below 0, so y stops at 0.
		assertDraws(canvas, w / 2, 0);
		Phone.key(canvas.getKeyCode(Canvas.LEFT));
		assertDraws(canvas, 0, 0);

		Phone.key(Canvas.KEY_NUM5);
		assertEquals("/c/", Phone.current().getTitle());
		assertTrue(Phone.entries().contains("big.bmp"));
	}

	@Test
	public void decoderReadsEachDepthWithPaletteRowPaddingAndBottomUpRows() throws Exception {
		Phone phone = new Phone("1.0");
		int w = 13, h = 7; // odd width: every depth pads its rows
		// A fixed seed gives the same palette and pixels on every run.
		Random random = new Random(1);
		int[] palette = new int[256];
		for (int i = 0; i < palette.length; i++)
			palette[i] = random.nextInt(1 << 24);
		int[] pixels = new int[w * h];
		IntBinaryOperator pixel = (x, y) -> pixels[y * w + x];
		// p16 and p1 are written with all-zero pixels before the folder is listed, so p1 can be
		// opened to obtain a canvas; the loop later rewrites p1 with random pixels, and p16 stays
		// as written here.
		phone.write("p16.bmp", Phone.bmp(w, h, 16, null, pixel));
		phone.write("p1.bmp", Phone.bmp(w, h, 1, palette, pixel));
		Phone.command("Boshlash");
		Phone.open("c/");
		Phone.open("p1.bmp");
		BmpCanvas canvas = (BmpCanvas) Phone.current();

		for (int bits : new int[] {1, 4, 8, 24}) {
			for (int i = 0; i < pixels.length; i++)
				pixels[i] = random.nextInt(1 << Math.min(bits, 24));
			phone.write("p" + bits + ".bmp", Phone.bmp(w, h, bits, palette, pixel));
			// At indexed depths the expected colour is the palette entry at the pixel's index.
			IntBinaryOperator color = bits == 24 ? pixel : (x, y) -> palette[pixel.applyAsInt(x, y)];
			BmpDecoder decoder = new BmpDecoder(canvas, "/c/p" + bits + ".bmp");
			assertTrue(bits + " bits", Phone.shows(decoder.loadRegion(0, 0, w, h), 0, 0, w, h, color));
			// A second region, starting at (3, 2) rather than the origin, must also match the
			// picture there.
			assertTrue(bits + " bits, inner region", Phone.shows(decoder.loadRegion(3, 2, 8, 4), 3, 2, 8, 4, color));
		}
		// A 16-bit picture is expected to give null instead of an image.
		assertNull(new BmpDecoder(canvas, "/c/p16.bmp").loadRegion(0, 0, w, h));
	}
}
