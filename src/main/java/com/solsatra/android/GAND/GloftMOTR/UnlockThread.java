package com.solsatra.android.GAND.GloftMOTR;

final class UnlockThread extends Thread
{
	UnlockThread(BillingRequestThread requestThread)
	{

	}

	@Override
	public final void run()
	{
		// save game unlocked status
		AppUtils.savePref("PREFERENCES_GAME_UNLOCKED", true);

		// display unlocked screen
		Start.smsModel.setLayout(R.layout.layout_unlocked_silent);

		UnlockScreen.onUnlocked();
	}
}
