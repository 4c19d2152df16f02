package javax.microedition.lcdui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

/**
 * The View each Displayable owns: draws through the Displayable under Display's translation and scale, then runs
 * Display's pending runnable; hands the Displayable keys, touches (mapped back to canvas coordinates), size, scroll
 * and focus.
 */
public final class DisplayView extends View {

	/**
	 * Clears no flags and adds bitmap filtering, so scaled bitmaps are smoothed.
	 */
	private static final PaintFlagsDrawFilter FILTER = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);

	private Displayable displayable;

	public DisplayView(Context context, Displayable displayable) {
		super(context);
		this.displayable = displayable;
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	protected void onDraw(Canvas canvas) {
		// restoreToCount undoes the translate, scale and clip, so the next frame starts from a
		// plain canvas.
		int saveCount = canvas.save();
		canvas.translate(Display.translateX, Display.translateY);
		canvas.scale(Display.scaleX, Display.scaleY);
		if (Display.filterBitmap)
			canvas.setDrawFilter(FILTER);
		// The clip comes after the scale, so the viewport size is in canvas units.
		if (Display.viewportWidth > 0)
			canvas.clipRect(0, 0, Display.viewportWidth, Display.viewportHeight);
		displayable.onDraw(canvas);
		canvas.restoreToCount(saveCount);
		// a runnable handed to Display.setPendingRunnable runs once, after the next frame is drawn
		Runnable runnable = Display.pendingRunnable;
		if (runnable != null) {
			Display.pendingRunnable = null;
			runnable.run();
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Down and up both go to onKeyEvent, and the event's action tells them apart. Keys the
		// Displayable leaves go to the View.
		return displayable.onKeyEvent(event) || super.onKeyDown(keyCode, event);
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return displayable.onKeyEvent(event) || super.onKeyUp(keyCode, event);
	}

	public boolean onTouchEvent(MotionEvent event) {
		// This reverses onDraw's mapping. At scale 1.6 with translateY 16, view point (160, 176)
		// becomes canvas point (100, 100). The event is changed in place.
		event.setLocation((event.getX() - Display.translateX) / Display.scaleX, (event.getY() - Display.translateY) / Display.scaleY);
		return displayable.onTouchEvent(event);
	}

	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The game's canvas size wins over the view's size when it is set.
		if (Display.canvasWidth > 0)
			displayable.onSizeChanged(Display.canvasWidth, Display.canvasHeight);
		else
			displayable.onSizeChanged(w, h);
	}

	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		displayable.onScrolled(l, t);
	}

	protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
		displayable.onFocusChanged(gainFocus);
	}

	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
		displayable.onWindowFocusChanged(hasWindowFocus);
	}
}
