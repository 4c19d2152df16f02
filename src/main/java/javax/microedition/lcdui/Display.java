/*
 * Holds process-wide display state for a MIDP-style API on Android: the current Displayable,
 * running and active flags, a pending task, and screen scaling values written through static
 * setters. One shared Display instance is rebound to whichever activity last asked for it, and
 * setCurrent stores the new screen and posts a ShowCurrentRunnable onto that activity's UI thread.
 */
package javax.microedition.lcdui;

import android.content.Context;
import android.os.Vibrator;

import com.solsatra.android.wrapper.DeviceInfo;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MidletActivity;

public final class Display {
	public static boolean running = false;
	static Displayable current = null;
	private static Display instance = null;
	public static Runnable pendingRunnable = null;
	public static boolean active = true;

	MidletActivity activity;

	// screen scaling, set by the wrapper's ScreenAdapter and applied by DisplayView
	public static float scaleX = 1.0F;
	public static float scaleY = 1.0F;
	public static int translateX;
	public static int translateY;
	public static int viewportWidth;
	public static int viewportHeight;
	public static int canvasWidth;
	public static int canvasHeight;
	public static boolean filterBitmap;

	public static void setScale(float sx, float sy) {
		scaleX = sx;
		scaleY = sy;
	}

	public static void setViewport(int tx, int ty, int width, int height) {
		translateX = tx;
		translateY = ty;
		viewportWidth = width;
		viewportHeight = height;
	}

	public static void setCanvasSize(int width, int height) {
		canvasWidth = width;
		canvasHeight = height;
	}

	public static void setFilterBitmap(boolean filter) {
		filterBitmap = filter;
	}

	public static void setPendingRunnable(Runnable runnable) {
		pendingRunnable = runnable;
	}

	/**
	 * Lazily creates the one shared instance, and every call replaces its activity, so setCurrent
	 * posts to the activity passed most recently.
	 */
	public static Display getInstance(MidletActivity activity) {
		if (instance == null) {
			instance = new Display();
		}
		instance.activity = activity;
		return instance;
	}

	public static Display getDisplay(MIDlet midlet) {
		return getInstance(midlet);
	}

	private static Vibrator vibrator;

	/**
	 * The system vibrator is looked up once from DeviceInfo's context and then reused, and the
	 * method returns true whatever happens.
	 */
	public static boolean vibrate(int duration) {
		if (vibrator == null) {
			vibrator = (Vibrator) DeviceInfo.getContext().getSystemService(Context.VIBRATOR_SERVICE);
		}
		vibrator.vibrate(duration);
		return true;
	}

	public static Displayable getCurrent() {
		return current;
	}

	public final void setCurrent(Displayable c) {
		Displayable old = current;

		// A null argument leaves current unchanged, yet the options menu is still closed when a
		// screen was already shown.
		if (c != null) {
			current = c;
			activity.runOnUiThread(new ShowCurrentRunnable(this));
		}

		if (old != null) {
			((MidletActivity) DeviceInfo.getContext()).closeOptionsMenu();
		}
	}
}
