/*
 * Loads SMS profiles, then runs the follow-up flow check, off the calling thread.
 */
package com.solsatra.android.GAND.GloftMOTR;

final class ImmediateProfileInitTask implements Runnable {
	public final void run() {
		AppUtils.logDebug(" initprofile in setLanguageForWrapper ");
		SmsModel.initProfiles();
		
		SmsModel.checkIndiaAirtelFlow();
	}
}
