package com.solsatra.android.GAND.GloftMOTR;

/**
 * Process-wide static flags. Their values last only as long as the process.
 */
public final class GameFlags
{
	static boolean debugMode = false;
	static String shortCodeOverride = null;
	static String simCountryOverride = null;
	static boolean silentBillingEnabled = true;
	static boolean adsEnabled = true;
	static boolean latamNoSimDemo = false;
	static boolean detectLanguageBySim = false;
	static boolean skipSmsSending = false;
}
