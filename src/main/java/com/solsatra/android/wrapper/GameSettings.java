package com.solsatra.android.wrapper;

/**
 * Settings shared by the wrapper and the game. The values below are the plain defaults; SmsModel.onCreate
 * copies its configuration into the hep and hdidfv fields.
 */
public final class GameSettings {

	// 0 plain ids, 1 adds the hdidfv and Android id to the promo URLs, 2 also uses the hardware serial.
	public static int deviceIdMode = 0;
	// The SIM's operator name (the promo URLs' #CARRIER#), set by IgpUrlBuilder.initialize.
	public static String carrierName = "";

	public static boolean useRealScreenSize = false;
	// "sensorLandscape" or "portrait"; ScreenAdapter compares it, so it is never null.
	public static String screenOrientation = "sensorLandscape";
	public static boolean useSingleAxisAutoAlign = true;
	public static boolean useTwoAxisAutoAlign = false;

	public static boolean pendingSetup = false;
	public static boolean wrapperActive = false;
	/**
	 * DeviceInfo.isNeededGameInstalled looks this package up.
	 */
	public static String hepPackageName = "";
	public static String hepGameName = "";
	public static boolean checkNeededGame = false;
	public static int hdidfvUpdate = 0;
	public static int runningInstances = 0;
}
