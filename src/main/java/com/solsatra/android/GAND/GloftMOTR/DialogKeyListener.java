package com.solsatra.android.GAND.GloftMOTR;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class DialogKeyListener implements DialogInterface.OnKeyListener
{
	DialogKeyListener(Start start)
	{

	}

	@Override
	public final boolean onKey(final DialogInterface dialog, final int keyCode, final KeyEvent event)
	{

		// Back key was pressed
		if (keyCode == KeyEvent.KEYCODE_BACK && !Start.backPressed && Start.hasWindowFocus)
		{
			Start.handleBackPress(true);
		}
		else if (keyCode == KeyEvent.KEYCODE_BACK && (event.getRepeatCount() == 0))
		{
			// A pending demo-end request absorbs one back press: the flag is cleared instead of
			// the dialog being closed.
			if (SmsModel.isDemoEndRequested == false)
			{
				SmsModel.isDemoEndedShown = false;
				dialog.cancel();
			}
			else
			{
				SmsModel.isDemoEndRequested = false;
			}
		}

		// Returns false so the dialog's own key handling still runs.
		return false;
	}
}
