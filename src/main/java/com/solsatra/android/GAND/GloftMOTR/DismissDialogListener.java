/*
 * Click handler that only dismisses the dialog passed to its constructor.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.app.Dialog;
import android.view.View;

final class DismissDialogListener implements View.OnClickListener {

	private Dialog dialog;

	DismissDialogListener(Dialog dialog) {
		this.dialog = dialog;
	}

	public final void onClick(View v) {
		dialog.dismiss();
	}
}
