package com.solsatra.android.GAND.GloftMOTR;

import android.content.DialogInterface;

final class StartDialogClickListener implements DialogInterface.OnClickListener
{
	private Start activity;

	/**
	 * Initialize with the reference to the starting activity.
	 */
	StartDialogClickListener(Start startActivity)
	{
		activity = startActivity;
	}
	
	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		// Any button on this dialog exits the game.
		activity.exitGame();
	}
}
