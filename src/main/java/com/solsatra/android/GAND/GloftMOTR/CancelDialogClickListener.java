package com.solsatra.android.GAND.GloftMOTR;

import android.content.DialogInterface;

final class CancelDialogClickListener implements DialogInterface.OnClickListener
{
	CancelDialogClickListener(Start start)
	{

	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		dialog.cancel();
		// Clears the flag so the demo-ended dialog can be shown again.
		SmsModel.isDemoEndedShown = false;
	}
}
