package com.solsatra.android.wrapper;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The wrapper's own small key/value store (the Federation's anonymous id lives here).
 */
public final class Prefs {

	/**
	 * Separate from the package-named file DeviceInfo uses.
	 */
	private static final String PREFERENCES_NAME = "WRAPPER_PREFS";
	private static Context context;

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context c) {
		context = c;
	}

	/** the stored text, or "" when none is stored */
	public static String getString(String key) {
		// setContext must come first, or this throws NullPointerException.
		return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void putString(String key, String value) {
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit();
		editor.putString(key, value);
		// commit writes at once, so the value is stored when this returns.
		editor.commit();
	}
}
