/*
 * Reacts to incoming SMS broadcasts. Once the game is stored as unlocked and Start flags no
 * billing attempt, it unregisters Start's receiver from Start's activity. Otherwise it tests each
 * message body with Start.isValidUnlockCode. On a match it saves the unlock, switches the SMS
 * layout and calls UnlockScreen.onUnlocked. Every body, matched or not, goes to
 * AppUtils.deleteSms.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

public class SMSReceiver extends BroadcastReceiver {
	
	/**
	 * Keeps only the result for the last message checked.
	 */
	private boolean unlockMatched = false;

	@Override
	public void onReceive(Context context, Intent intent) {

		AppUtils.log("********* SMSReceiver: onReceive() *********");
		
		if (AppUtils.getBooleanPreference("PREFERENCES_GAME_UNLOCKED") && ! Start.isBillingAttempted) {
			AppUtils.log("********* SMSReceiver: Game was unlocked *********");
			try {
				if (Start.activity != null) {
					Start.activity.unregisterReceiver(Start.smsReceiver);
					Start.isSmsReceiverRegistered = false;
				}
			} catch (Exception e) {
				AppUtils.log("********* SMSReceiver: Cannot unregisterReceiver: " + "Exception: " + e);
			}
		} else {
			try {
				// Get sms data from intent
				Object[] smsExtras = (Object[]) intent.getExtras().get("pdus");

				// One PDU gives one message; a missing pdus extra throws here and is caught below,
				// so nothing gets unlocked.
				SmsMessage[] messages = new SmsMessage[smsExtras.length];

				for (int i = 0; i < messages.length; i++) {
					
					messages[i] = SmsMessage
							.createFromPdu((byte[]) smsExtras[i]);
	
					String Unlock_Msg = messages[i].getMessageBody().toString();
	
					AppUtils.log("********* SMSReceiver: Unlock_Msg" + Unlock_Msg);
					
					// matching info - is sms for unlocking the game ?
					
					unlockMatched = Start.isValidUnlockCode(Unlock_Msg);
	
					if (unlockMatched) {
						
						AppUtils.log(" ************************** SMSReceiver: Game now is unlocked ! ");
						
						// set the game as unlocked
						
						AppUtils.savePreference("PREFERENCES_GAME_UNLOCKED", Boolean.valueOf(true));
						
						
						Start.smsModel.setLayout(R.layout.layout_unlocked_silent);

						UnlockScreen.onUnlocked();
					
					}
					
					// delete received sms
					
					AppUtils.deleteSms(Unlock_Msg);
				} // for
				
			} catch (Exception e) {
				// Any failure, such as a malformed PDU, ends the loop, so later messages in the
				// same broadcast go unchecked.
				AppUtils.log("********* SMSReceiver: Exception: " + e);
			}
		}
	} //onReceive
}
