package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;
import org.junit.runner.RunWith;
import javax.microedition.J2meTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(J2meTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CanvasGraphicsTest {

	@Test
	public void drawsFillLineTextImageAndClipIntoABitmap() {
		BitmapImage image = BitmapImage.createBlank(60, 60);
		CanvasGraphics g = image.getGraphics();
		Bitmap b = image.bitmap;

		// setColor takes 0xRRGGBB. The pixel reads back opaque, so 0xFF0000 becomes 0xFFFF0000.
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 10, 10);
		assertEquals(0xFFFF0000, b.getPixel(5, 5));

		g.setColor(0x00FF00);
		g.drawLine(0, 20, 59, 20);
		assertEquals(0xFF00FF00, b.getPixel(30, 20));

		BitmapImage blue = BitmapImage.fromPixels(new int[] {0xFF0000FF, 0xFF0000FF, 0xFF0000FF, 0xFF0000FF}, 2, 2, true);
		g.drawImage(blue, 50, 50, 0);
		assertEquals(0xFF0000FF, b.getPixel(51, 51));

		g.setColor(0xFFFFFF);
		// Glyph shapes depend on the font. Only some lit pixel below y 30 is required, not exact
		// pixels.
		g.drawString("WWW", 0, 30, 0);
		int lit = 0;
		for (int x = 0; x < 30; x++)
			for (int y = 30; y < 45; y++)
				if (b.getPixel(x, y) != 0)
					lit++;
		assertNotEquals(0, lit);

		// The 5x5 clip confines the 60x60 fill. (2,2) turns navy and the green line at (30,20) is
		// kept.
		g.setClip(0, 0, 5, 5);
		g.setColor(0x000080);
		g.fillRect(0, 0, 60, 60);
		assertEquals(0xFF000080, b.getPixel(2, 2));
		assertEquals(0xFF00FF00, b.getPixel(30, 20));
		assertEquals(5, g.getClipWidth());
	}

	@Test
	public void fillsArcAndRoundRectAndDrawsAnImageWithoutAlphaOpaque() {
		BitmapImage image = BitmapImage.createBlank(60, 20);
		CanvasGraphics g = image.getGraphics();
		Bitmap b = image.bitmap;

		// start 90 and sweep 90, counter-clockwise from 3 o'clock: the top left quarter
		g.setColor(0xFF0000);
		g.fillArc(0, 0, 20, 20, 90, 90);
		assertEquals(0xFFFF0000, b.getPixel(5, 5));
		// (15,15) lies in the bottom right quarter, outside the arc, so it stays 0.
		assertEquals(0, b.getPixel(15, 15));

		g.fillRoundRect(20, 0, 20, 20, 4, 4);
		assertEquals(0xFFFF0000, b.getPixel(30, 10));

		// With false the zero alpha bytes are ignored, and the image draws as opaque 0xFF00FF00.
		BitmapImage green = BitmapImage.fromPixels(new int[] {0x00FF00, 0x00FF00, 0x00FF00, 0x00FF00}, 2, 2, false);
		g.drawImage(green, 50, 10, 0);
		assertEquals(0xFF00FF00, b.getPixel(51, 11));
	}

	@Test
	public void setClipOnAnotherCanvasLeavesThisCanvasStateAlone() {
		// a screen canvas already holds a saved translation, the offscreen one none
		Bitmap screen = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		canvas.save();
		canvas.translate(10, 10);
		CanvasGraphics g = new CanvasGraphics(canvas);
		CanvasGraphics offscreen = new CanvasGraphics(new Canvas(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)));

		g.setClip(0, 0, 10, 10);
		offscreen.setClip(0, 0, 5, 5);
		g.setClip(0, 0, 10, 10);
		g.setColor(0xFF0000);
		g.fillRect(0, 0, 1, 1);
		// Canvas point (0,0) lands at screen (10,10) through the translation. Paint at screen
		// (0,0) would mean a setClip undid that translation.
		assertEquals(0xFFFF0000, screen.getPixel(10, 10));
		assertEquals(0, screen.getPixel(0, 0));
	}
}
