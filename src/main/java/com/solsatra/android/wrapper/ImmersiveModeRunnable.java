/*
 * Runnable that applies the immersive system UI flags again to the stored activity when a Handler
 * runs it later.
 */
package com.solsatra.android.wrapper;

import android.app.Activity;

final class ImmersiveModeRunnable implements Runnable {
	private Activity activity = null;
	
	ImmersiveModeRunnable(Activity act) {
		this.activity = act;
	}
	
	public final void run() {
		SystemUiHelper.setImmersiveMode(activity);
	}
}
