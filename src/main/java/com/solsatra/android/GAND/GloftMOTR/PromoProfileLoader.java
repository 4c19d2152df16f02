/*
 * Background loader of promo profiles, active only when SmsModel.useTnbPromo is set. It creates
 * the SIM info and player. It then loads from the server when a network, a SIM and an operator
 * code are present on a supported platform; otherwise it loads from the cache or the offline feed.
 * isDigpLoaded ends true only after a successful server load. Any exception is logged, and
 * isDigpListLoaded is cleared at the end in every case.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

final class PromoProfileLoader implements Runnable {

	public final void run() {
		try {
			Thread.sleep(100);
			if (SmsModel.useTnbPromo) {
				AppUtils.log("loadDIGPProfileInPromoBuild Creating device instance");
				SmsModel.simInfo = new SimInfo();

				AppUtils.log("loadDIGPProfileInPromoBuild Creating xplayer instance");
				SmsModel.digpPlayer = new XPlayer(SmsModel.simInfo);

				ConnectivityManager mgr = (ConnectivityManager) Start.activity
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo wifiInfo = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mobileNet = mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

				// Reset before the branch, so both offline paths leave the flag false.
				SmsModel.isDigpLoaded = false;

				// && binds tighter than ||: the first test holds only when Wi-Fi is unavailable
				// and mobile data is also unusable. Each later test forces the offline path by
				// itself; for example, Wi-Fi up with the SIM absent still goes offline.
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
					// Offline, a cached promo profile is preferred; without one, the offline feed
					// is loaded.
					if (SmsModel.hasCachedDigpForPromo()) // load from cache
					
					{
						SmsModel.profileManager.loadDigpFromCache();// Load
																		// cached
																		// DIGP
																		// profile
					} else
					
					{
						SmsModel.profileManager.loadDigpFromOfflineFeed();
					}
				} else // Load profile from server if we can
				
				{
					SmsModel.isDigpLoaded = SmsModel.profileManager.loadDigpFromServer(SmsModel.digpPlayer);// load digp profile
					AppUtils
							.log("loadDIGPProfileInPromoBuild s_loadDIGPProfilesForPromoBuilSuccess "
									+ SmsModel.isDigpLoaded);
				}
			}

		} catch (Exception e) {
			AppUtils.log(" *********** loadTnBProfile() Exception: " + e);
		}
		// This sits outside the try, so the flag is cleared after a success, after an offline load
		// and after an exception.
		SmsModel.isDigpListLoaded = false;
	}
}
