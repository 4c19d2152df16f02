package com.solsatra.android.GAND.GloftMOTR;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * Background loader for the TnB profiles: it uses cached or embedded profiles offline, otherwise
 * the server.
 */
final class TnBProfileLoader implements Runnable {

	public final void run() {
		try {
			Thread.sleep(100);
			AppUtils.log("loadTnBProfile Creating device instance in initProfile");
			GameUtils.deviceInfo = new SimInfo();

			AppUtils.log("loadTnBProfile Creating xplayer instance in initProfile");
			GameUtils.tnbPlayer = new XPlayer(GameUtils.deviceInfo);

			ConnectivityManager mgr = (ConnectivityManager) Start.activity
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mNetworkInfo = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobileNet = mgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

			AppUtils.log("loadTnBProfile set s_loadProfilesSuccess false on initProfile ");
			// Reset first, so only a successful server load sets this to true.
			GameUtils.isTnbLoadSuccess = false;

			// These are the same offline conditions as the promo loader.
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
				if (GameUtils.hasTnbCache()) {
					// With a cache, the localized terms are loaded before the cached profiles;
					// with embedded profiles they are loaded after.
					if (GameUtils.useTnbLocalizedTnc) {
						GameUtils.isLocalizedTncOn = true;
						GameUtils.profileManager.loadProfileTnc();
					}

					GameUtils.profileManager.loadCachedProfiles();
				} else {
					GameUtils.profileManager.loadEmbeddedProfiles();

					if (GameUtils.useTnbLocalizedTnc) {
						GameUtils.isLocalizedTncOn = true;
						GameUtils.profileManager.loadProfileTnc();
					}
				}
			} else {
				GameUtils.isTnbLoadSuccess = GameUtils.profileManager.loadProfilesFromServer(GameUtils.tnbPlayer);
				AppUtils.log("loadTnBProfile set s_loadProfilesSuccess 2 "
						+ GameUtils.isTnbLoadSuccess);
			}

		} catch (Exception e) {
			AppUtils.log(" *********** loadTnBProfile() Exception: " + e);
		}
		// Cleared on every path, including after an exception.
		GameUtils.isTnbListLoaded = false;
	}
}
