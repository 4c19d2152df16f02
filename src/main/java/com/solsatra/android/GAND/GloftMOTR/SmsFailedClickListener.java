package com.solsatra.android.GAND.GloftMOTR;

import android.content.DialogInterface;

final class SmsFailedClickListener implements DialogInterface.OnClickListener
{
	SmsFailedClickListener(Start start)
	{

	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		// The null check avoids a crash when the model has not been created yet.
		if (Start.smsModel != null)
			Start.smsModel.setLayout(R.layout.layout_sms_sent_failed);

	}
}
