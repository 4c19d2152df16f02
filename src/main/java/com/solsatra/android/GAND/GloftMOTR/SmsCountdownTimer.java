package com.solsatra.android.GAND.GloftMOTR;

import android.os.CountDownTimer;

/**
 * Timeout for the SMS send: if no sent status arrives in time, it reports failure and closes the
 * sender.
 */
final class SmsCountdownTimer extends CountDownTimer
{
	private SMSSender sender;

	SmsCountdownTimer(SMSSender smsSender, long millisInFuture, long countDownInterval)
	{
		super(millisInFuture, countDownInterval);
		sender = smsSender;
	}

	@Override
	public final void onFinish()
	{
		// A timeout reports result 2, the same code the receiver uses for a failed send.
		sender.activity.setResult(2);
		sender.finish();
	}

	@Override
	public final void onTick(long millisUntilFinished)
	{
		AppUtils.log("SMS - millisUntilFinished: " + millisUntilFinished);
		// Tracks the remaining time on the sender. With a 40000 ms timeout and 1000 ms interval,
		// it drops by 1000 on each tick.
		sender.timeoutMs -= sender.intervalMs;
	}
}
