/*
 * Hides or dims the system bars, choosing by API level. Before KitKat it sets low-profile mode and
 * installs a LowProfileListener that dims the bars again after they reappear; from KitKat on it
 * applies sticky immersive flags now and again one second later. The listener is static and shared
 * by all callers, and clearLowProfileMode undoes the setup made before Lollipop.
 */
package com.solsatra.android.wrapper;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;

public final class SystemUiHelper {

	private static View.OnSystemUiVisibilityChangeListener visibilityListener = null;
	private static String lastActivityName = "";
	
	/**
	 * Volume keys run setLowProfileMode again, on ICS or later and only on devices without a
	 * hardware menu key.
	 */
	public static void hideUiOnVolumeKey(Activity activity, int keyCode) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& !ViewConfiguration.get(activity.getApplicationContext())
						.hasPermanentMenuKey()) {
			if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
					|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
				setLowProfileMode(activity);
			}
		}
	}

	static void setImmersiveMode(Activity activity) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
					| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
					| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}

	}

	public static void setLowProfileMode(Activity activity) {
		if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
				&& !ViewConfiguration.get(activity.getApplicationContext())
						.hasPermanentMenuKey()) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				// Clears the flags before setting LOW_PROFILE, the same two-step sequence the
				// retry runnable uses.
				activity.getWindow().getDecorView()
						.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				activity.getWindow().getDecorView()
						.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);

				// One listener is reused while the same activity calls; a new class, or the same
				// class created again, gets a new listener bound to it.
				if (visibilityListener == null
						|| lastActivityName.equals(activity.getClass()
								.getSimpleName()) == false
						|| ((LowProfileListener) visibilityListener).activity != activity) {
					lastActivityName = activity.getClass().getSimpleName();
					visibilityListener = new LowProfileListener(activity);
				}
				// Attached on every call, so a decor view that lost its listener gets the current
				// one back.
				activity.getWindow().getDecorView()
						.setOnSystemUiVisibilityChangeListener(visibilityListener);
			} else {
				setImmersiveMode(activity);
				ImmersiveModeRunnable immersiveRunnable = new ImmersiveModeRunnable(activity);
				// new Handler() binds to the calling thread's Looper, so this path must be called
				// from a thread that has one, such as the UI thread.
				new Handler().postDelayed(immersiveRunnable, 1000);
			}
		}
	}

	public static void clearLowProfileMode(Activity activity) {
		// From Lollipop on (above KITKAT_WATCH) nothing is undone, so immersive flags set there
		// stay in place.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) {
			return;
		}

		if (Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH
				|| !ViewConfiguration.get(activity.getApplicationContext())
						.hasPermanentMenuKey()) {
			// Removing the listener first keeps it from scheduling another dimming once the flags
			// are set to VISIBLE.
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				try {
					activity.getWindow().getDecorView()
							.setOnSystemUiVisibilityChangeListener(null);
					activity.getWindow().getDecorView()
							.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
				} catch (Exception e) {
					// Any failure while changing the decor view is ignored and the method just
					// returns.
					return;
				}
			}
		}
	}
}
