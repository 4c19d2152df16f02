package com.solsatra.android.GAND.GloftMOTR;

/**
 * Process-wide static flags. Their values last only as long as the process.
 */
public final class GameFlags
{
	static boolean debugMode = false;
	static String cachedToken = null;
	static String cachedKey = null;
	static boolean firstRun = true;
	static boolean adsEnabled = true;
	static boolean pendingFlag = false;
	static boolean pausedFlag = false;
	static boolean skipSmsSending = false;
}
