/*
 * Holds SMS purchase and unlock state as static fields, so every part of the process reads and
 * writes one shared copy. Two helpers report whether SMS can be used and whether the SFR flow
 * applies.
 */
package com.solsatra.android.GAND.GloftMOTR;

public class SMS {
	
	public static String smsServerNumber;

	public static boolean smsReady;
		
	public static String smsKeyword = "";

	public static String smsReplyText = "";

	public static boolean smsSentFlag = false;

	public static boolean smsFailedFlag = false;

	public static int retryCount = 0;

	public static String smsPendingText = "";
	
	public static String smsOperator = "";
	
	public static String smsCountry = "";
	
	public static String smsLanguage = "";
	
	public static int sfrProfileCount = 0;
	
	static boolean smsInProgress = false;
	
	public static boolean smsDelivered = false;
	
	public static boolean smsCancelled = false;
	
	public static boolean smsAllowed = false;
	
	public static String smsLastMessage = null;

	public static String priceLabel;

	public static String priceText;

	public static String resultUrl;

	public static boolean isSfrFlow = false;

	public static boolean isFullGameMode = false;

	public static boolean isDemoActive = false;

	public static boolean isStarted = false;

	public static int demoCounter = 0;
	
	public static boolean isAvailable() {
		// Delegates to SmsModel; none of the fields here is consulted.
		return SmsModel.isSmsAvailable();
	}
	
	public static boolean useSfrFlow() {
		// Reads the flag kept on Start, not the isSfrFlow field of this class.
		return Start.useSfrFlow;
	}
}
