package com.solsatra.android.GAND.GloftMOTR;

/**
 * Static values shared across the app. A sharedState of -1 means it has not been set.
 */
public final class SharedState
{
	public static String sharedText;
	public static int sharedState = -1;
	public static boolean sharedFlag = false;
}
