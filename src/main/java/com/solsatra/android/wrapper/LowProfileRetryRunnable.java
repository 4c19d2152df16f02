/*
 * Restores low-profile mode on the window of the listener's activity by clearing the flags first
 * and then setting LOW_PROFILE.
 */
package com.solsatra.android.wrapper;

import android.view.View;

final class LowProfileRetryRunnable implements Runnable {
	private LowProfileListener listener = null;
	
	LowProfileRetryRunnable(LowProfileListener lst) {
		this.listener = lst;
	}

	public final void run() {
		listener.activity.getWindow().getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
		listener.activity.getWindow().getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
	}
}
