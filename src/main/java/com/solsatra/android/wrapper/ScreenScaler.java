/*
 * Holds one layout's content size and computes the scale and centring offsets that fit it onto a
 * screen. fitToScreen reads contentWidth and contentHeight, which neither constructor sets, and
 * writes scaleX, scaleY, translateX and translateY.
 */
package com.solsatra.android.wrapper;

final class ScreenScaler {

	public String name;

	public int width;

	public int height;

	public float scaleX = 0.0F;

	public float scaleY = 0.0F;

	public int contentWidth;

	public int contentHeight;

	public int translateX = 0;

	public int translateY = 0;

	public ScreenScaler() {
	}

	public ScreenScaler(String n, int w, int h) {
		this.name = n;
		this.width = w;
		this.height = h;
	}

	public final void fitToScreen(int screenWidth, int screenHeight,
			boolean scaleToScreen) {
		// handle portrait / landscape mismatch
		if (((screenWidth > screenHeight && this.contentWidth > this.contentHeight) == false)
				&& (screenWidth < screenHeight && this.contentWidth < this.contentHeight) == false) {
			// Swaps the screen sides unless screen and content are both landscape or both
			// portrait; a 720x1280 screen with 800x480 content is handled as 1280x720.
			int t = screenWidth;
			screenWidth = screenHeight;
			screenHeight = t;
		}

		if (scaleToScreen) {
			this.scaleX = screenWidth / (float) this.contentWidth;
			this.scaleY = screenHeight / (float) this.contentHeight;
		} else {
			this.scaleX = 1.0f;
			this.scaleY = 1.0f;
		}

		// If the two scales differ by more than the tolerance, both take the smaller one, so 1.6
		// and 1.5 become 1.5.
		if ((Math.abs(this.scaleX - this.scaleY) <= ScreenAdapter.scaleTolerance) == false) {
			if (this.scaleX > this.scaleY) {
				this.scaleX = this.scaleY;
			} else if (this.scaleX < this.scaleY) {
				this.scaleY = this.scaleX;
			}
		}

		// Centres the scaled content: (1280 - 800*1.5) / 2 gives an offset of 40 pixels.
		this.translateX = (int) ((screenWidth - this.contentWidth * this.scaleX) / 2.0f);
		this.translateY = (int) ((screenHeight - this.contentHeight * this.scaleY) / 2.0f);
	}

}
