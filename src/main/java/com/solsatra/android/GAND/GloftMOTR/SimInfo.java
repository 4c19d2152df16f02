package com.solsatra.android.GAND.GloftMOTR;

import android.content.Context;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;

/**
 * The device profile sent with profile and billing requests: SIM state, IMEI, MSISDN and the
 * browser user agent. Values the platform refuses (no permission, no SIM) come back as null.
 */
public final class SimInfo
{
	static WebView webView;
	/**
	 * Written on the UI thread and polled by other threads; volatile makes that write visible to
	 * the wait loop.
	 */
	static volatile String userAgent;

	private static TelephonyManager getTelephony()
	{
		return (TelephonyManager) AppUtils.getContext().getSystemService(Context.TELEPHONY_SERVICE);
	}

	public final int getSimState()
	{
		return getTelephony().getSimState();
	}

	public final int getState()
	{
		return getSimState();
	}

	public final String getImei()
	{
		try
		{
			// Without the phone permission the platform throws SecurityException, so this returns
			// null.
			return getTelephony().getDeviceId();
		}
		catch (Exception e)
		{
			AppUtils.log("SimInfo: no IMEI: " + e);
			return null;
		}
	}

	public final String getMsisdn()
	{
		try
		{
			return getTelephony().getLine1Number();
		}
		catch (Exception e)
		{
			AppUtils.log("SimInfo: no MSISDN: " + e);
			return null;
		}
	}

	/**
	 * Counts the promo checks that asked for it, kept in the preferences; DemoUnlockReceiver
	 * skips the promo on the first one.
	 */
	public final int getCycleCount()
	{
		// Every call increments and saves the count, so the first call returns 1.
		int count = AppUtils.getIntPref("PREFERENCES_PROMO_CYCLE_COUNT", 0) + 1;
		AppUtils.savePref("PREFERENCES_PROMO_CYCLE_COUNT", count);
		return count;
	}

	/**
	 * The WebView that reads the user agent must be made on the UI thread: from another thread
	 * UserAgentLoader is posted there and waited for up to 3 s, then the system's http.agent is
	 * used.
	 */
	public final String getUserAgent()
	{
		if (userAgent == null || userAgent.length() == 0)
		{
			try
			{
				UserAgentLoader loader = new UserAgentLoader(this);
				if (Looper.myLooper() == Looper.getMainLooper())
				{
					loader.run();
				}
				else
				{
					Start.activity.runOnUiThread(loader);
					// 60 waits of 50 ms give the 3 s. The loop also ends once any value is set,
					// and an empty one is then replaced by http.agent.
					for (int i = 0; i < 60 && userAgent == null; i++)
						Thread.sleep(50);
				}
			}
			catch (Exception e)
			{
				AppUtils.logException(e);
			}
			if (userAgent == null || userAgent.length() == 0)
				userAgent = System.getProperty("http.agent");
		}
		return userAgent;
	}
}
