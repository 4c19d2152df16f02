package com.solsatra.android.GAND.GloftMOTR;

import android.content.DialogInterface;

final class DialogCancelListener implements DialogInterface.OnCancelListener
{
	DialogCancelListener(Start start)
	{

	}

	@Override
	public final void onCancel(final DialogInterface dialog)
	{
		// Cancelling the dialog, including by the back key, allows the demo-ended dialog to appear
		// again.
		SmsModel.isDemoEndedShown = false;
	}
}
