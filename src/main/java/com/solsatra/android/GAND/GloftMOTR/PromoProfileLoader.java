package com.solsatra.android.GAND.GloftMOTR;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Background loader for the DIGP promo profile: it loads from cache or an offline feed when
 * offline, otherwise from the server.
 */
final class PromoProfileLoader implements Runnable {

	public final void run() {
		try {
			// A short delay before loading starts.
			Thread.sleep(100);
			if (GameUtils.useTnbPromo) {
				AppUtils.log("loadDIGPProfileInPromoBuild Creating device instance");
				GameUtils.deviceInfo = new SimInfo();

				AppUtils.log("loadDIGPProfileInPromoBuild Creating xplayer instance");
				GameUtils.digpPlayer = new XPlayer(GameUtils.deviceInfo);

				ConnectivityManager mgr = (ConnectivityManager) Start.activity
						.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo mNetworkInfo = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
				NetworkInfo mobileNet = mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

				// Reset before loading, so the flag stays false on every offline or failing path.
				GameUtils.isDigpLoadSuccess = false;

				// Any missing network, airplane mode, absent or unknown SIM, empty operator code
				// or unsupported SIM counts as offline.
				if (!mNetworkInfo.isAvailable()
						&& (!mobileNet.isAvailable() || !mobileNet.isConnected())
						|| GameUtils.isAirplaneModeOn(Start.activity
								.getApplicationContext())
						|| GameUtils.deviceInfo.getSimState() == TelephonyManager.SIM_STATE_ABSENT
						|| GameUtils.deviceInfo.getSimState() == TelephonyManager.SIM_STATE_UNKNOWN
						|| GameUtils.simOperatorCode == null
						|| GameUtils.simOperatorCode.equalsIgnoreCase("")
						|| !GameUtils.isSimSupported())
				{
					if (GameUtils.hasDigpCache()) // load from cache
					
					{
						GameUtils.profileManager.loadDigpFromCache();// Load
																		// cached
																		// DIGP
																		// profile
					} else
					
					{
						GameUtils.profileManager.loadDigpFromOfflineFeed();
					}
				} else // Load profile from server if we can
				
				{
					GameUtils.isDigpLoadSuccess = GameUtils.profileManager.loadDigpFromServer(GameUtils.digpPlayer);// load digp profile
					AppUtils
							.log("loadDIGPProfileInPromoBuild s_loadDIGPProfilesForPromoBuilSuccess "
									+ GameUtils.isDigpLoadSuccess);
				}
			}

		} catch (Exception e) {
			AppUtils.log(" *********** loadTnBProfile() Exception: " + e);
		}
		// Cleared on every path, including after an exception.
		GameUtils.isDigpListLoaded = false;
	}
}
