/*
 * Dialog key listener that shows a short toast with the stored message for every back key event,
 * so one press gives a toast on both down and up.
 */
package com.solsatra.android.wrapper;

import android.content.DialogInterface;
import android.view.KeyEvent;
import android.widget.Toast;

final class BackKeyHintListener implements DialogInterface.OnKeyListener {
	private String message;
	private GamePermission activity;

	BackKeyHintListener(GamePermission activity, String message) {
		this.activity = activity;
		this.message = message;
	}

	@Override
	public final boolean onKey(DialogInterface dialog, int keyCode,
			KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) { // Listen_For_Back_Key
			Toast.makeText(activity.getApplicationContext(), this.message,
					Toast.LENGTH_SHORT).show();
		}
		// Returning true consumes every key, so back never dismisses the dialog and other keys go
		// no further.
		return true;
	}
}
