/*
 * Click handler that closes its dialog and then starts billing, by billing request or by SMS
 * depending on profile field 19.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.app.Dialog;
import android.view.View;

final class DismissAndContinueListener implements View.OnClickListener {

	private Dialog dialog;

	DismissAndContinueListener(Dialog dialog) {
		this.dialog = dialog;
	}

	public final void onClick(View v) {
		dialog.dismiss();
		// Clears the forced SMS type before choosing the route, so the chosen route starts without
		// it.
		Start.forceSmsType = false;
		String sms = SmsModel
				.getProfileField(19);

		// Only a real value counts: "" or "null" in any case goes to sendSmsMessage; a value such
		// as "123" goes to startBillingRequest.
		if (sms != null
				&& (sms != null
						&& !sms.equalsIgnoreCase("") && !sms
						.equalsIgnoreCase("null")))
		{
			Start.activity.startBillingRequest();
		} else {
			Start.activity.sendSmsMessage();
		}
	}
}
