package com.solsatra.android.GAND.GloftMOTR;

import android.content.DialogInterface;

final class ConfirmDialogClickListener implements DialogInterface.OnClickListener
{
	private Start activity;

	/**
	 * Initialize with the reference to the starting activity.
	 */
	ConfirmDialogClickListener(Start start)
	{
		activity = start;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		// The confirm button sends with the forced SMS type. The deny and decline buttons send
		// with it cleared.
		Start.forceSmsType = true;
		activity.sendSmsMessage();
	}
}
