/*
 * On a device shutdown broadcast, while the game is still locked and no promo notification has
 * been sent, advances the stored remaining-time clock by the time since the last save. It then
 * stores the new remaining time together with the current elapsed realtime.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class ShutdownReceiver extends BroadcastReceiver {
		
	public ShutdownReceiver() {
		super();
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Sets the AppUtils context only when none is held, so the preference reads below have
		// one.
		if (AppUtils.getContext() == null) {
			AppUtils.setContext(context);
		}
		
		boolean isGameUnlocked = AppUtils.getBooleanPreference("PREFERENCES_GAME_UNLOCKED");
		
		if (!isGameUnlocked && !AppUtils.getFlagPreference("PREFERENCES_WAS_SEND_PROMO_NOTIFICATION")) {
			
			if (intent.getAction() != null && intent.getAction().equals("android.intent.action.ACTION_SHUTDOWN")) {
				
				long lastSaveTime = AppUtils.getLongPreference("PREFERENCES_LAST_SAVE_CLOCK_TIME", -1L);
				// Fallback remaining time: the stored period times 1000, used when no current
				// clock time has been saved.
				long currentTime = AppUtils.getLongPreference("PREFERENCES_FULL_PRICE_PERIOD_IN_DAY", 2592000L) * 1000;	
				if (lastSaveTime >= 0) {
					long currentElapsedRealtime = SystemClock.elapsedRealtime();
					long remainTime = AppUtils.getLongPreference("PREFERENCES_CURRENT_CLOCK_TIME", currentTime);
					String message1 = "***************** ShutdownReceiver " +
							" lastSaved = " + lastSaveTime +
							" currentElapsedRealtime =  " + currentElapsedRealtime +
							" remainTime " + remainTime;
					
					// Example: saved at 5000, now 8000, remaining 100000 gives 97000. If the saved
					// mark is not below now, as after elapsed realtime restarts, the mark itself
					// is subtracted, so 9000 saved and 100000 remaining gives 91000.
					if (lastSaveTime < currentElapsedRealtime) {
						currentTime = remainTime - (currentElapsedRealtime - lastSaveTime);
					} else {
						// the saved clock time is from before a reboot
						currentTime = remainTime - lastSaveTime; 
					}
					
					String message2 = "***************** ShutdownReceiver " +
							" remainTime = " + currentTime;

					AppUtils.savePreference("PREFERENCES_CURRENT_CLOCK_TIME", Long.valueOf(currentTime));
					AppUtils.savePreference("PREFERENCES_LAST_SAVE_CLOCK_TIME", Long.valueOf(currentElapsedRealtime));
				}			
				
			}
		}
	}

}
