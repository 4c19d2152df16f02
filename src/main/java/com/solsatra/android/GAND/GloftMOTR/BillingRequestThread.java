package com.solsatra.android.GAND.GloftMOTR;

import java.net.URLEncoder;

/**
 * HTTP billing: one GET to the profile's billing URL. The purchase counts only when the server
 * answers with the unlock code of this install (the same check as the unlock SMS); then
 * UnlockThread runs on the UI thread, otherwise SmsFailedThread.
 */
final class BillingRequestThread extends Thread
{
	private Start start;
	private String url;
	private String params;

	BillingRequestThread(Start start, String url, String gameCode, String profileId, String securityCode,
			String priceMode, String offlineProfile, String downloadCode)
	{
		this.start = start;
		this.url = url;
		params = "game_code=" + param(gameCode)
				+ "&profile_id=" + param(profileId)
				+ "&unique_code=" + param(securityCode)
				+ "&price_mode=" + param(priceMode)
				+ "&offline_profile=" + param(offlineProfile)
				+ "&download_code=" + param(downloadCode);
	}

	private static String param(String value)
	{
		try
		{
			return value == null ? "" : URLEncoder.encode(value.trim(), "UTF-8");
		}
		catch (Exception e)
		{
			return "";
		}
	}

	@Override
	public final void run()
	{
		boolean unlocked = false;
		try
		{
			HttpRequestTask http = new HttpRequestTask();
			http.sendByGet(url, params);
			while (http.isInProgress())
				Thread.sleep(50);
			unlocked = !http.hasFailed() && http.responseBody != null
					&& Start.isValidUnlockCode(http.responseBody);
		}
		catch (Exception e)
		{
			AppUtils.logException(e);
		}
		AppUtils.log("BillingRequestThread: unlocked = " + unlocked);
		if (unlocked)
			start.runOnUiThread(new UnlockThread(this));
		else
			start.runOnUiThread(new SmsFailedThread(this));
	}
}
