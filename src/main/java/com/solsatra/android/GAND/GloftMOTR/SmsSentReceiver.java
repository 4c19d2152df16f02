package com.solsatra.android.GAND.GloftMOTR;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsManager;

/**
 * Receives the sent-status broadcast for the outgoing SMS and closes the owning SMSSender once a
 * result is known.
 */
final class SmsSentReceiver extends BroadcastReceiver
{
	private SMSSender sender;

	SmsSentReceiver(SMSSender smsSender)
	{
		sender = smsSender;
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		AppUtils.log("SMSSender TYPE_SENT: onReceive()");
		// Result code the sender of the broadcast attached to it, read here for the sent SMS.
		int resultCode = getResultCode();
		// 1 when the message was sent, 2 otherwise
		int result = 2;
		String toastMessage = "Missing result!";

		// Any result code not listed here keeps result 2 and the "Missing result!" text.
		switch (resultCode)
		{
			case Activity.RESULT_OK:
				// The profile's country field picks the success text for the Russian Federation,
				// matched without regard to case.
				if (SmsModel.getProfileField(2).equalsIgnoreCase("Russian Federation"))
					toastMessage = context.getString(R.string.MAINTEXT_SMS_SUCCESS_RU);
				else
					toastMessage = context.getString(R.string.MAINTEXT_SMS_SUCCESS);

				result = 1;

				break;

			case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
				toastMessage = "Error: Generic Failure!";
				result = 2;
				break;

			case SmsManager.RESULT_ERROR_RADIO_OFF:
				toastMessage = "Error: Radio Off!";
				result = 2;
				break;

			case SmsManager.RESULT_ERROR_NULL_PDU:
				toastMessage = "Error: Missing PDU!";
				result = 2;
				break;

			case SmsManager.RESULT_ERROR_NO_SERVICE:
				toastMessage = "Error: No Service!";
				result = 2;
				break;

			default:
				break;
		}
		AppUtils.showToast(sender.getBaseContext(), "TYPE_SENT: " + toastMessage);
		AppUtils.log("***** TYPE_SENT: resultCode: " + resultCode);
		AppUtils.log("***** TYPE_SENT: toastMessage: " + toastMessage);
		try
		{
			// The sent flag is saved only on success, and only when no billing attempt is already
			// recorded.
			if (result == 1)
			{
				if (!Start.isBillingAttempted)
				{
					// save state
					AppUtils.savePref("PREFERENCES_SMS_WAS_SENT", true);
				}
			}
			// The order matters: the result is set before finish() so it is delivered.
			// Unregistering and stopping the countdown keep a later timeout from finishing the
			// sender a second time.
			sender.activity.setResult(result);
			sender.unregisterReceiver(this);
			sender.cancelTimer();
			sender.finish();
		}
		catch (Throwable t)
		{
			// Any failure during cleanup is only logged, so the receiver never throws back into
			// the broadcast dispatch.
			AppUtils.log(t);
		}
	}
}
