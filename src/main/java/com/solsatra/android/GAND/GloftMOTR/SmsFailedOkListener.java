package com.solsatra.android.GAND.GloftMOTR;

import android.content.DialogInterface;

/**
 * Shows the SMS failed layout when the dialog button is pressed.
 */
final class SmsFailedOkListener implements DialogInterface.OnClickListener
{
	SmsFailedOkListener(Start start)
	{

	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		// The null check guards against the model not existing yet.
		if (Start.smsModel != null)
			Start.smsModel.setLayout(R.layout.layout_sms_sent_failed);
	}
}
