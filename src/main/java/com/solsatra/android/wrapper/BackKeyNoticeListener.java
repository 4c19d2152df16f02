/*
 * Dialog key listener that shows one short toast per back press, because only the release event
 * triggers it.
 */
package com.solsatra.android.wrapper;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Toast;

final class BackKeyNoticeListener implements DialogInterface.OnKeyListener {
	private String message;
	private GamePermission activity;
	
	BackKeyNoticeListener(GamePermission activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode,
			KeyEvent event) {
		// Checking ACTION_UP keeps the down and up events of one press from each showing a toast.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
			Toast.makeText(activity.getApplicationContext(), this.message,
					Toast.LENGTH_SHORT).show();
		}

		// Every key is consumed, so back never closes the dialog.
		return true;
	}

}
