package com.solsatra.android.GAND.GloftMOTR;

import android.content.DialogInterface;

final class SmsFailedRetryListener implements DialogInterface.OnClickListener
{
	SmsFailedRetryListener(Start start)
	{

	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		// Unlike the other failure listeners, this one does not check smsModel for null.
		Start.smsModel.setLayout(R.layout.layout_sms_sent_failed);
	}
}
