/*
 * Builds promotion URLs by replacing #NAME# placeholders in URL templates with device, locale and
 * game values. initialize must run before buildUrl: it picks the templates according to
 * GameSettings.deviceIdMode and fills the static fields that buildUrl substitutes, and a field
 * left null makes String.replace throw. buildUrl recognises the loading and redirect templates by
 * exact string match and treats any other string as a generic template. All state is static and
 * shared by every caller.
 */
package com.solsatra.android.wrapper;

import android.os.Build;

public final class IgpUrlBuilder {

	/**
	 * Package-visible copy of the SIM operator name, which initialize also stores in
	 * GameSettings.carrierName.
	 */
	static String carrier;

	private static String deviceId;

	private static String lineNumber;

	private static String hdIdFv;

	private static String androidId;

	private static String language;

	private static String country;

	private static String deviceModel;

	private static String firmwareVersion;

	private static String gameName = "";

	private static String gameVersion = "";

	/**
	 * Default, used when the app property IGP-VERSION is absent.
	 */
	private static String igpVersion = "2.3";

	public static int loadingDelay = 1500;

	public static String loadingUrl = "http://promo.example/redir/hdloading.php?game=#GAME#&country=#COUNTRY#&lg=#LANG#&ver=#IGP_VERSION#&device=#DEVICE#&f=#FIRMWARE#&udid=#ID#&androidid=#ANDROIDID#&g_ver=#VERSION#&line_number=#LINE_NUMBER#";

	private static String redirectUrl = "https://promo.example/redir/?from=#GAME#&op=#CARRIER#&game=#GAME#&ver=#VERSION#&lg=#LANG#&country=#COUNTRY#&d=#DEVICE#&f=#FIRMWARE#&udid=#ID#";
	
	private static String googleAdId;
	private static String googleOptOut;

	public static void initialize(javax.microedition.midlet.MIDlet activity) {

		// Any non-zero mode switches both templates to versions with extra identifier
		// placeholders, so buildUrl recognises them only if callers pass the updated field values.
		if (GameSettings.deviceIdMode != 0) {
			loadingUrl = "http://promo.example/redir/hdloading.php?game=#GAME#&country=#COUNTRY#&lg=#LANG#&ver=#IGP_VERSION#&device=#DEVICE#&f=#FIRMWARE#&udid=#ID#&hdidfv=#HDIDFV#&androidid=#ANDROIDID#&g_ver=#VERSION#&line_number=#LINE_NUMBER#&google_adid=#GOOGLE_ADID#&google_optout=#GOOGLE_OPTOUT#";
			redirectUrl = "https://promo.example/redir/?from=#GAME#&op=#CARRIER#&game=#GAME#&ver=#VERSION#&lg=#LANG#&country=#COUNTRY#&d=#DEVICE#&f=#FIRMWARE#&udid=#ID#&hdidfv=#HDIDFV#&androidid=#ANDROIDID#";
		}

		// Mode 2 takes the serial; mode 0 and every other value take DeviceInfo.getDeviceId.
		if (GameSettings.deviceIdMode == 2)
			deviceId = DeviceInfo.getSerial();
		else
			deviceId = DeviceInfo.getDeviceId();
		
		if (GameSettings.deviceIdMode != 0){
			hdIdFv = DeviceInfo.getHdidfv();
			DeviceInfo.getHdidfv();
		}

		androidId = DeviceInfo.getAndroidId();
		language = DeviceInfo.getLanguage();
		country = DeviceInfo.getCountry();
		// Joined with an underscore; spaces are later stripped, so manufacturer X and model A 1
		// end up as X_A1 in the URL.
		deviceModel = android.os.Build.MANUFACTURER + "_"
				+ android.os.Build.MODEL;
		firmwareVersion = android.os.Build.VERSION.RELEASE;
		GameSettings.carrierName = DeviceInfo.getSimOperatorName();
		carrier = GameSettings.carrierName;

		gameName = javax.microedition.midlet.MIDlet.appName;
		gameVersion = javax.microedition.midlet.MIDlet.appVersion;
		if (activity.getAppProperty("IGP-VERSION") != null) {
			igpVersion = activity.getAppProperty("IGP-VERSION");
		}
		lineNumber = DeviceInfo.getLineNumber();
	}

	public static String buildUrl(String url) {

		// compareTo returning 0 means exact equality, so a template that was changed, or read
		// before initialize replaced it, falls through to the generic branch.
		if (url.compareTo(loadingUrl) == 0) {

			// Only the loading URL gets the encoded device id and line number; the other branches
			// insert them raw.
			String encodedDeviceId = IdEncoder.encode(deviceId);
			String encodedLineNumber = IdEncoder
					.encode(lineNumber);
			// Language and country are read again on each loading build, so a locale change made
			// after initialize shows up here.
			language = DeviceInfo.getLanguage();
        	country = DeviceInfo.getCountry();

			if (GameSettings.deviceIdMode != 0){
				
				googleAdId = DeviceInfo.getGoogleAdId();
				int optOut = DeviceInfo.getGoogleOptOut();
				// Any non-zero opt-out value becomes "1" and zero stays "0"; for example 5 gives
				// "1" and -1 also gives "1".
				googleOptOut = Integer.toString(optOut != 0 ? 1 : optOut);

				url = url.replace("#GAME#", gameName)
						.replace("#COUNTRY#", country)
						.replace("#LANG#", language)
						.replace("#VERSION#", gameVersion)
						.replace("#DEVICE#", deviceModel)
						.replace("#FIRMWARE#", firmwareVersion)
						.replace("#ID#", encodedDeviceId)
						.replace("#HDIDFV#", hdIdFv)
						.replace("#ANDROIDID#", androidId)
						.replace("#IGP_VERSION#", igpVersion)
						.replace("#LINE_NUMBER#", encodedLineNumber)
						.replace("#GOOGLE_ADID#", googleAdId)
						.replace("#GOOGLE_OPTOUT#", googleOptOut)
						.replace(" ", "");

				// Only the two loading variants append this after substitution; the redirect and
				// generic branches never add it.
				url += "&enc=1";

				return url;
			}

			url = url.replace("#GAME#", gameName)
					.replace("#COUNTRY#", country).replace("#LANG#", language)
					.replace("#VERSION#", gameVersion)
					.replace("#DEVICE#", deviceModel)
					.replace("#FIRMWARE#", firmwareVersion)
					.replace("#ID#", encodedDeviceId)
					.replace("#ANDROIDID#", androidId)
					.replace("#IGP_VERSION#", igpVersion)
					.replace("#LINE_NUMBER#", encodedLineNumber).replace(" ", "");

			url += "&enc=1";

			return url;

		} else if (url.compareTo(redirectUrl) == 0) {

			if (GameSettings.deviceIdMode != 0) {

				url = url.replace("#GAME#", gameName)
						.replace("#COUNTRY#", country)
						.replace("#LANG#", language)
						.replace("#VERSION#", gameVersion)
						.replace("#DEVICE#", deviceModel)
						.replace("#FIRMWARE#", firmwareVersion)
						.replace("#ID#", deviceId)
						.replace("#HDIDFV#", hdIdFv)
						.replace("#ANDROIDID#", androidId)
						.replace("#CARRIER#", carrier).replace(" ", "");

				return url;
			}

			url = url.replace("#GAME#", gameName)
					.replace("#COUNTRY#", country).replace("#LANG#", language)
					.replace("#VERSION#", gameVersion)
					.replace("#DEVICE#", deviceModel)
					.replace("#FIRMWARE#", firmwareVersion).replace("#ID#", deviceId)
					.replace("#CARRIER#", carrier).replace(" ", "");

			return url;
		}

		// Generic templates get every known placeholder; any the template lacks are left alone
		// because replace finds nothing to change.
		if (GameSettings.deviceIdMode != 0) {
			url = url.replace("#GAME#", gameName)
					.replace("#COUNTRY#", country)
					.replace("#LANG#", language)
					.replace("#VERSION#", gameVersion)
					.replace("#DEVICE#", deviceModel)
					.replace("#FIRMWARE#", firmwareVersion)
					.replace("#ID#", deviceId)
					.replace("#HDIDFV#", hdIdFv)
					.replace("#ANDROIDID#", androidId)
					.replace("#IGP_VERSION#", igpVersion)
					.replace("#LINE_NUMBER#", lineNumber)
					.replace("#CARRIER#", carrier)
					.replace(" ", "");

			return url;
		}

		url = url.replace("#GAME#", gameName).replace("#COUNTRY#", country)
				.replace("#LANG#", language).replace("#VERSION#", gameVersion)
				.replace("#DEVICE#", deviceModel)
				.replace("#FIRMWARE#", firmwareVersion).replace("#ID#", deviceId)
				.replace("#ANDROIDID#", androidId)
				.replace("#IGP_VERSION#", igpVersion)
				.replace("#LINE_NUMBER#", lineNumber)
				.replace("#CARRIER#", carrier).replace(" ", "");

		return url;
	}

	/**
	 * Each call starts a new thread with a new BackgroundLoader; nothing limits how many run at
	 * once.
	 */
	public static void startBackgroundLoad() {
		new Thread(new BackgroundLoader()).start();
	}
}
