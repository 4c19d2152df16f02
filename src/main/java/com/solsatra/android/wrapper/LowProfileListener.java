/*
 * Watches system UI visibility and, when the bars become fully visible, schedules
 * LowProfileRetryRunnable one second later to dim them again.
 */
package com.solsatra.android.wrapper;

import android.app.Activity;
import android.os.Handler;
import android.view.View;

final class LowProfileListener implements View.OnSystemUiVisibilityChangeListener {
	/**
	 * Package-visible so the retry runnable can reach the window it restores.
	 */
	final Activity activity;
	
	LowProfileListener(Activity activity) {
		this.activity = activity;
	}
	
	public final void onSystemUiVisibilityChange(int visibility) {
		
		if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
			/*
			 * Delay before restoring the low profile mode.
			 */
			LowProfileRetryRunnable retryRunnable = new LowProfileRetryRunnable(this);
			new Handler().postDelayed(retryRunnable, 1000);
		} 
	}
}
