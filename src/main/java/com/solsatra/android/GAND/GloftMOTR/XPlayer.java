package com.solsatra.android.GAND.GloftMOTR;

import java.net.URLEncoder;

/**
 * Profile request client (also known to callers as SmsXPlayer / ProfileLoader): sends one GET
 * through HttpRequestTask and keeps its result. Callers poll isBusy(), then read getStatus() and
 * getResponseText().
 */
public final class XPlayer
{
	static long requestStartTime = 0L;
	static String responseFormat = "TextPlain";
	/**
	 * Static: each new XPlayer replaces the profile that all instances share.
	 */
	private static SimInfo deviceProfile;
	/**
	 * Static and shared by all instances; each requestUrl clears it.
	 */
	private static int errorCode = 0;

	private HttpRequestTask http;

	public XPlayer(SimInfo simInfo)
	{
		deviceProfile = simInfo;
		http = new HttpRequestTask();
	}

	static SimInfo getDeviceProfile()
	{
		if (deviceProfile == null)
			deviceProfile = new SimInfo();
		return deviceProfile;
	}

	static void beforeConnect()
	{
		requestStartTime = System.currentTimeMillis();
	}

	static void setErrorCode(int code)
	{
		errorCode = code;
	}

	private static String param(String value)
	{
		try
		{
			// A null value and an encoding failure both give an empty parameter.
			return value == null ? "" : URLEncoder.encode(value, "UTF-8");
		}
		catch (Exception e)
		{
			return "";
		}
	}

	public final void requestUrl(String url)
	{
		requestUrl(url, false);
	}

	/**
	 * Asks the profile server for the profiles of the SIM's carrier; digp asks for the DIGP
	 * profile instead.
	 */
	public final void requestUrl(String url, boolean digp)
	{
		errorCode = 0;
		String params = "game=" + param(SmsModel.getIgpCode())
				+ "&mcc=" + param(SmsModel.MCC)
				+ "&mnc=" + param(SmsModel.MNC)
				+ "&lang=" + param(SmsModel.languageCode);
		if (digp)
			params += "&digp=1";
		AppUtils.log("XPlayer: request " + url + "?" + params);
		http.sendByGet(url, params);
	}

	/**
	 * Synchronized so a caller spinning on it sees the worker thread's update.
	 */
	public final synchronized boolean isBusy()
	{
		return http.isInProgress();
	}

	public final boolean isInProgress()
	{
		return http.isInProgress();
	}

	public final void cancel()
	{
		http.cancel();
	}

	/**
	 * The client is its own status object: callers ask it isError().
	 */
	public final XPlayer getStatus()
	{
		return this;
	}

	public final boolean isError()
	{
		// A missing body counts as an error even when the request reported no failure.
		return http.hasFailed() || errorCode != 0 || http.responseBody == null;
	}

	public final String getResponseText()
	{
		return http.responseBody;
	}
}
