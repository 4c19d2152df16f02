package com.solsatra.android.wrapper;

import android.content.Context;

/**
 * Minimal form for the J2ME layer (getContext/setContext only); the wrapper's fuller DeviceInfo replaces this file.
 */
public final class DeviceInfo {

	private static Context context;

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context ctx) {
		context = ctx;
	}
}
