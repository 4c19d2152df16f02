package com.solsatra.android.GAND.GloftMOTR;

final class SmsFailedThread extends Thread
{
	SmsFailedThread(BillingRequestThread requestThread)
	{

	}

	@Override
	public final void run()
	{
		// Switches the shared model to the failure layout. This requires Start.smsModel to be
		// non-null.
		Start.smsModel.setLayout(R.layout.layout_sms_sent_failed);
	}
}
