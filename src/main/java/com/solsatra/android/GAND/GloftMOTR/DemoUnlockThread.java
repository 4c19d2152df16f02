/*
 * Thread that re-applies SmsModel's current layout on the activity's SmsModel instance.
 */
package com.solsatra.android.GAND.GloftMOTR;

final class DemoUnlockThread extends Thread
{
	DemoUnlockThread(DemoUnlockReceiver receiver)
	{
	}					

	public final void run()
	{
		SmsModel model = Start.activity.smsModel;

		model.setLayout(SmsModel.currentLayoutId);
		
	}
}
