package com.solsatra.android.GAND.GloftMOTR;

import android.content.DialogInterface;

final class DenyDialogClickListener implements DialogInterface.OnClickListener
{
	private Start activity;

	/**
	 * Initialize with the reference to the starting activity.
	 */
	DenyDialogClickListener(Start start)
	{
		activity = start;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		// Sends with the forced SMS type cleared.
		Start.forceSmsType = false;
		activity.sendSmsMessage();
	}
}
