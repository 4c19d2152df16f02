package javax.microedition.lcdui;

import android.os.Vibrator;

import com.solsatra.android.wrapper.DeviceInfo;
import javax.microedition.midlet.MidletActivity;

public final class Display2 {
	public static boolean running = false;
	static Displayable current = null;
	private static Display2 instance = null;
	public static Runnable pendingRunnable = null;
	public static boolean active = true;

	MidletActivity activity;

	public static void setPendingRunnable(Runnable runnable) {
		pendingRunnable = runnable;
	}

	/**
	 * One shared instance; each call rebinds it to the activity passed, so the latest caller's
	 * activity is used for UI posts.
	 */
	public static Display2 getInstance(MidletActivity activity) {
		if (instance == null) {
			instance = new Display2();
		}
		instance.activity = activity;
		return instance;
	}

	private static Vibrator vibrator;

	/**
	 * The vibrator service is looked up once and cached; the result is always true.
	 */
	public static boolean vibrate(int duration) {
		if (vibrator == null) {
			vibrator = (Vibrator) DeviceInfo.getContext().getSystemService("vibrator");
		}
		vibrator.vibrate(duration);
		return true;
	}

	public static Displayable getCurrent() {
		return current;
	}

	/**
	 * A null argument leaves the current screen unchanged, and the options menu closes whenever a
	 * screen was already shown.
	 */
	public final void setCurrent(Displayable c) {
		Displayable old = current;

		if (c != null) {
			current = c;
			// Showing the view must happen on the UI thread, so it is posted rather than done
			// here.
			activity.runOnUiThread(new ShowCurrentRunnable(this));
		}

		if (old != null) {
			((MidletActivity) DeviceInfo.getContext()).closeOptionsMenu();
		}
	}
}
