/*
 * Handles the back key for a dialog: the first back press either dismisses the dialog or, while
 * SmsModel.isBuyDialogShown is set, only clears that flag.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class BackKeyDismissListener implements DialogInterface.OnKeyListener {

	public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// onKey runs for both key down and key up, and each has a repeat count of 0. With the flag
		// set, key down clears it and key up then dismisses.
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (!SmsModel.isBuyDialogShown) {
				dialog.dismiss();
			} else {
				SmsModel.isBuyDialogShown = false;
			}
		}
		// Returning false leaves the key event unconsumed, so default back handling still runs.
		return false;
	}
}
