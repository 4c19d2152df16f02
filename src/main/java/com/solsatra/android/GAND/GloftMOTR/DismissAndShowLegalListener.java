/*
 * Click handler that closes its dialog, sets the legal-back flag and shows the legal layout.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.app.Dialog;
import android.view.View;

final class DismissAndShowLegalListener implements View.OnClickListener {

	private Dialog dialog;

	DismissAndShowLegalListener(Dialog dialog) {
		this.dialog = dialog;
	}

	public final void onClick(View v) {
		dialog.dismiss();
		// The flag is set before setLayout, so it is already true when the legal layout is shown.
		SmsModel.setLegalBack(true);
		Start.smsModel.setLayout(R.layout.layout_legal);
	}
}
