/*
 * Maps MIDP-style font descriptors onto Android Paint settings. A static block prepares eight
 * typefaces, indexed by the bold and italic bits plus a monospace bit, and applyTo copies the
 * chosen typeface, the text size and any faked bold or italic onto a Paint. Each Font measures its
 * height once, at construction, on a shared Paint.
 */
package javax.microedition.lcdui;

import android.graphics.Paint;
import android.graphics.Typeface;

public final class Font {
	private static float[] sizes = new float[] { 14.0F, 11.0F, 18.0F };
	private static Font defaultFont = null;
	private static Typeface[] typefaces = new Typeface[8];
	private static byte[] fakeFlags = new byte[8];
	private static Paint paint;

	private byte face;
	private byte style;
	private byte sizeIndex;
	private byte height;

	static {
		// bits 0-1 select bold/italic, bit 2 selects monospace; fakeFlags keeps the style bits the typeface lacks
		for (int i = 0; i < 8; i++) {
			String family = null;

			if ((i & 4) != 0) {
				family = "monospace";
			}

			typefaces[i] = Typeface.create(family, i & 3);
			fakeFlags[i] = (byte) ((i & 3) & ~(typefaces[i].getStyle()));
		}
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	private Font(int face, int style, int size) {
		this.face = (byte) face;
		this.style = (byte) style;
		this.sizeIndex = (byte) size;

		// applyTo changes the shared Paint, so measuring is locked to keep concurrent constructors
		// from reading each other's settings.
		synchronized (paint) {
			Paint paint = this.applyTo(Font.paint);
			int ascent = Math.round(paint.ascent());

			this.height = (byte) (Math.round(paint.descent()) - ascent);
		}
	}

	public static Font getDefault() {
		if (defaultFont == null) {
			defaultFont = new Font(0, 0, 0);
		}
		return defaultFont;
	}

	public static Font create(int face, int style, int size) {
		return new Font(0, 0, 8);
	}

	public final Paint applyTo(Paint target) {
		// style bits plus the monospace flag (0x20 moved to bit 2) pick one of the eight typefaces
		int index = this.style & 3 | (this.face & 32) >> 3;
		byte fake = fakeFlags[index];

		target.setTypeface(typefaces[index]);
		// sizeIndex is shifted right by three: 0 gives sizes[0] = 14.0, 8 gives sizes[1] = 11.0,
		// 16 gives sizes[2] = 18.0.
		target.setTextSize(sizes[this.sizeIndex >> 3]);
		target.setFakeBoldText((fake & 1) != 0);
		target.setTextSkewX((fake & 2) == 0 ? 0.0F : 0.25F);
		return target;
	}

	public final int getHeight() {
		return this.height;
	}
}
