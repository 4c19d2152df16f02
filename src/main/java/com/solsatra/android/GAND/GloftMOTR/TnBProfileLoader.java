/*
 * Background loader of the standard profiles. It creates the SIM info and player, then loads from
 * the server when a network, a SIM and an operator code are present on a supported platform.
 * Otherwise it loads cached profiles for the SIM or the embedded ones, with localized terms when
 * enabled. profilesLoaded ends true only after a successful server load. isTnbListLoaded is
 * cleared at the end in every case.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

final class TnBProfileLoader implements Runnable {

	public final void run() {
		try {
			Thread.sleep(100);
			AppUtils.log("loadTnBProfile Creating device instance in initProfile");
			SmsModel.simInfo = new SimInfo();

			AppUtils.log("loadTnBProfile Creating xplayer instance in initProfile");
			SmsModel.tnbPlayer = new XPlayer(SmsModel.simInfo);

			ConnectivityManager mgr = (ConnectivityManager) Start.activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifiInfo = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileNet = mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			AppUtils.log("loadTnBProfile set s_loadProfilesSuccess false on initProfile ");
			// Reset before the branch, so the offline paths leave it false.
			SmsModel.profilesLoaded = false;

			// Same grouping as the promo loader: the first test needs both Wi-Fi and mobile data
			// unusable, and each later test forces the offline path by itself.
			if (!wifiInfo.isAvailable()
					&& (mobileNet == null || !mobileNet.isAvailable() || !mobileNet.isConnected())
					|| SmsModel.isAirplaneModeOn(Start.activity
							.getApplicationContext())
					|| SmsModel.simInfo.getSimState() == TelephonyManager.SIM_STATE_ABSENT
					|| SmsModel.simInfo.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN
					|| SmsModel.simOperatorCode == null
					|| SmsModel.simOperatorCode.equalsIgnoreCase("")
			|| !SmsModel.isSupportedPlatform())
			{
				if (SmsModel.hasCachedProfileForSim()) {
					// With a cache, localized terms load before the cached profiles; with embedded
					// profiles they load after. The order stays as written.
					if (SmsModel.useTnbLocalizedTnc) {
						SmsModel.isLocalizedTncOn = true;
						SmsModel.profileManager.loadProfileTnc();
					}

					SmsModel.profileManager.loadCachedProfiles();
				} else {
					SmsModel.profileManager.loadEmbeddedProfiles();

					if (SmsModel.useTnbLocalizedTnc) {
						SmsModel.isLocalizedTncOn = true;
						SmsModel.profileManager.loadProfileTnc();
					}
				}
			} else {
				SmsModel.profilesLoaded = SmsModel.profileManager.loadProfilesFromServer(SmsModel.tnbPlayer);
				AppUtils.log("loadTnBProfile set s_loadProfilesSuccess 2 "
						+ SmsModel.profilesLoaded);
			}

		} catch (Exception e) {
			AppUtils.log(" *********** loadTnBProfile() Exception: " + e);
		}
		// Outside the try, so it runs after success, after an offline load and after an exception.
		SmsModel.isTnbListLoaded = false;
	}
}
