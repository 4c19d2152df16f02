package com.solsatra.android.GAND.GloftMOTR;

import android.content.DialogInterface;

final class DeclineDialogClickListener implements DialogInterface.OnClickListener
{
	private Start activity;

	DeclineDialogClickListener(Start start)
	{
		activity = start;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		// Sends with the forced SMS type cleared, the same as the deny button.
		Start.forceSmsType = false;
		activity.sendSmsMessage();
	}
}
