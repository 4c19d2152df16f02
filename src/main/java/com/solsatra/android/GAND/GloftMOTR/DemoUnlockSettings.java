/*
 * Static state and helpers for the demo-unlock and promo flow, shared with SmsModel, DeviceInfo
 * and Start. setLanguage maps game language codes to the SMS wrapper's codes, saves the choice and
 * reloads profiles on a background thread or in place. Permission checks and requests, scheduling
 * the promo alarm to DemoUnlockReceiver, and configuring then starting Federation are kept here
 * too. Results of Federation requests go to ServerResponseHandler.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.Manifest;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.SystemClock;
import com.solsatra.android.wrapper.DeviceInfo;
import com.solsatra.federation.Federation;

public final class DemoUnlockSettings
{
		
	public static int promoTopRightButtonId = 0;
	public static int promoTopRightButtonId2 = 0;
	public static boolean isPromoReady = false, isPromoShown=false, isDemoUnlocked=false;
	
	public static int promoState = -1;

	/** 3 = legal, 5 = help: the screen initLayout resumes on. */
	public static int billingStep = 0;
	public static boolean isBillingPending = false;
	
	/**
	 * Default alarm delay of 60*60*12 = 43200 seconds (12 hours). scheduleDemoAlarm may overwrite
	 * it, and because the field is static the new value also holds for later calls.
	 */
	public static int promoDelaySeconds = (int) (1 * 60 * 60) * 12;
	public static int cheatPromoDelaySeconds = 30;
	
	/**
	 * Copies the promo button resource ids from R when the class loads.
	 */
	static 
	{
		promoTopRightButtonId = R.id.btn_promo_top_right;
		promoTopRightButtonId2 = R.id.btn_promo_top_right_2;
	}
	
	/**
	 * If no game-share age list is cached (null, empty or the text "null"), this uses the plain
	 * SMS send with false; otherwise it uses the promo send. The list is cached by
	 * getGameShareAge.
	 */
	public static void sendPromoSms(int promoSms)
	{
		if(SmsModel.gameShareAgeList == null || SmsModel.gameShareAgeList.equalsIgnoreCase("") || SmsModel.gameShareAgeList.equalsIgnoreCase("null"))
			DeviceInfo.sendSms(promoSms, false);
		else
			DeviceInfo.sendPromoSms(promoSms);
	}
	
	public static void saveGender(int gender) {
		AppUtils.savePref("PREFERENCES_GLADS_USER_GENDER", gender);
	}

	public static void setAge(int age) {
		DeviceInfo.setDefaultAge(age);
	}
	
	public static void setLanguage(String lang){
		setLanguage(lang, true);
	}
	
	private static boolean reInitOnLanguageChange = false;
	
	/**
	 * lang must be non-null, and SmsModel.smsWrapper must be set, because both are used without a
	 * null check at the end. For example, "PT" with an original-locale country of BR becomes "br",
	 * and "ES" outside Spain becomes "ec". The result is lowercased before it is stored.
	 */
	public static void setLanguage(String lang, boolean reInitProfile)
	{		
		
		AppUtils.logDebug(" setLanguageForSMSModule = "+ lang );
		
		reInitOnLanguageChange = reInitProfile;
		
		reInitProfile = reInitOnLanguageChange;
		reInitOnLanguageChange = false;
		AppUtils.logDebug(" setLanguageForWrapper = "+ lang + 
				" SMSWrapperConfig.useNewLanguageDetectionRule "	+ true
				+ " reInitProfile " + reInitProfile);
		
		
		// The PT and ES branches only apply when the wrapper exists. Without it, "PT" and "ES"
		// fall through and are stored as "pt" and "es".
		if (lang.equalsIgnoreCase("SP")) {
			lang = "es";
		} else if (lang.equalsIgnoreCase("LATAM") || lang.equalsIgnoreCase("ES_LATAM")) {
			lang = "ec";
		} else if (lang.equalsIgnoreCase("SC")) {
			lang = "zt";
		} else if (lang.equalsIgnoreCase("PT") && SmsModel.smsWrapper != null	&& SmsModel.smsWrapper.getOriginalLocale().getCountry().equalsIgnoreCase("BR")) {
			lang = "br";
		} else if (lang.equalsIgnoreCase("ES") && SmsModel.smsWrapper!=null &&
				!SmsModel.smsWrapper.getOriginalLocale().getCountry().equalsIgnoreCase("ES")){
			lang="ec";
		}

		
		SmsModel.languageCode = lang.toLowerCase();

		// When SMS is unsupported and the matched flag is set, the code forces uppercase "EN".
		// That value, not the lowercased one, is what gets saved to the preference.
		if(!DeviceInfo.isSmsSupported() && SmsModel.isAirtelMatched){
			SmsModel.languageCode = "EN";
			SmsModel.smsWrapper.setSelectedLanguage(SmsModel.languageCode);
		} else {
			SmsModel.smsWrapper.setSelectedLanguage(SmsModel.languageCode);
		}
		
		AppUtils.logDebug(" current wrapper language = "+ SmsModel.languageCode);
		
		AppUtils.savePref("PREFERENCES_GAME_LANGUAGE",
				SmsModel.languageCode);
		
		// Reload the profiles for the new language unless a profile list is still being parsed
		if (reInitProfile) {
			
			boolean isTaskRunning = isParsingProfile();
			// The reload is skipped entirely while a profile list is still loading. If profiles
			// were never ready, they are built on a new thread; otherwise the force flag is set
			// and the reinit runs synchronously on the calling thread.
			if (!isTaskRunning) {
				
				if (!SmsModel.isProfilesReady) {
					Thread thread = new Thread(new ImmediateProfileInitTask());
					thread.start();
					
				} else {
					
					SmsModel.isForceReinitProfile = true;	
					AppUtils.logDebug(" Reinitprofile in setLanguageForWrapper 1");
					SmsModel.reinitProfile();
							
				}
			}
		}
	}
	
	public static boolean hasPhoneStatePermission()
	{
		// On API 22 and below, permissions are granted at install time, so true is returned
		// without a runtime check.
		return (Build.VERSION.SDK_INT <= 22 || 
				Start.activity.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED);
	}
	
	/**
	 * The permission request and any SMS send that follows it run on a new thread instead of the
	 * caller's.
	 */
	public static void requestSmsPermission() 
	{	
		Thread t = new Thread(new SmsPermissionRequest());
		t.start();
		
	}
	
	public static void requestPhonePermission() 
	{	
		Thread t = new Thread(new PhonePermissionRequest());
		t.start();
		
	}
	
	public static boolean isParsingProfile()
	{
		AppUtils.logDebug(" DemoUnlock call isParsingProfile SMSModel.isinitProfileListForDIGP = "+ SmsModel.isDigpListLoaded + " SMSModel.isinitProfileListForTnB = " + SmsModel.isTnbListLoaded);
		
		// True while either the DIGP or the TnB list flag is set. clearParsingFlags resets both
		// flags.
		if (SmsModel.isDigpListLoaded || SmsModel.isTnbListLoaded)
			return true;
		else
			return false;
	}
	
	public static void clearParsingFlags()
	{
		SmsModel.isDigpListLoaded = false;
		SmsModel.isTnbListLoaded = false;
	}
		
	public static void scheduleDemoAlarm() 
	{
		AppUtils.getContext().getPackageName();
		Intent intent = new Intent(AppUtils.getContext(), DemoUnlockReceiver.class);
		
		int gId = 0;
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent. Because AlarmManager
		// replaces an alarm that has the same PendingIntent, each call reschedules rather than
		// adds an alarm.
		PendingIntent mAlarmSender = PendingIntent.getBroadcast(AppUtils.getContext(), gId, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager mgr = (AlarmManager) AppUtils.getContext().getSystemService(AppUtils.getContext().ALARM_SERVICE);
		
		// The cheat preference wins over the specific-time one (30 minutes = 1800 s). If neither
		// is set, the current delay is kept.
		if(AppUtils.hasPref("PREFERENCES_CHEAT_PROMO_TIME"))
		{
			promoDelaySeconds = cheatPromoDelaySeconds;
		}
		else if(AppUtils.hasPref("PREFERENCES_CHECKING_SPECIFIC_TIME"))
		{
			promoDelaySeconds = (int) (1 * 60 * 30);
			
		}
		
		
		// The first launch and its elapsedRealtime clock are saved only once. elapsedRealtime
		// restarts at each reboot.
		if(!AppUtils.hasPref("PREFERENCES_FIRST_LAUNCH_TIME"))
		{
			AppUtils.savePref("PREFERENCES_FIRST_LAUNCH_TIME", true);
			AppUtils.savePref("PREFERENCES_LAST_SAVE_CLOCK_TIME", SystemClock.elapsedRealtime());
		}
		
				
		// setExact is used from API 19, where set() may be deferred. The trigger is now +
		// delay*1000 ms in int arithmetic; 43200*1000 = 43,200,000 fits comfortably.
		if(Build.VERSION.SDK_INT >= 19) 
			mgr.setExact(
					AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + promoDelaySeconds * 1000,
					mAlarmSender);
		else
			mgr.set(
					AlarmManager.ELAPSED_REALTIME_WAKEUP,
					SystemClock.elapsedRealtime() + promoDelaySeconds * 1000,
					mAlarmSender);
	}
	
	/**
	 * Fills Federation from values read via MIDlet.getAppProperty, prepares it, sets
	 * credentials, scope and the listener, then starts init, whose results arrive in
	 * ServerResponseHandler.
	 */
	public static void initFederation()
	{
		
        final Resources res = Start.activity.getResources();
        
        SmsModel.buttonLabel = Federation.createAnonymousId(true, true);
		
        DeviceInfo.smsMode = 1;
		String msgClaimTxt = SmsModel.buttonLabel;
		
        
		// && binds tighter than ||, so tracking pauses for demo builds without the new TnB UI, or
		// for full builds that use an age gate.
		if (!SmsModel.isFullGame && !SmsModel.isNewTnbUi
				|| (SmsModel.isFullGame && SmsModel.useAgeGate)) {

			UnlockScreen.pauseTracking();
		}	
		
		if(SmsModel.adsInDemo)
		{
			Start.statusText = res.getString(R.string.ads_location);
		}
        
		// Client identity values come from app properties and must be set before Federation.init.
		Federation.setClientSuffix(javax.microedition.midlet.MIDlet.getAppProperty(Start.activity, "GAME-SPACE")); 
		Federation.setClientNamespace(javax.microedition.midlet.MIDlet.getAppProperty(Start.activity, "GAME-PRODUCT-ID"));
		Federation.setGameId(javax.microedition.midlet.MIDlet.getAppProperty(Start.activity, "GAME-GGI"));	
		Federation.setGameVersion(javax.microedition.midlet.MIDlet.getAppProperty(Start.activity, "MIDlet-Version"));
		Federation.setPlatform(javax.microedition.midlet.MIDlet.getAppProperty(Start.activity, "GAME-PLATFORM"));
		Federation.setStoreName(javax.microedition.midlet.MIDlet.getAppProperty(Start.activity, "GAME-SHOP"));

		Federation.getClientId();
		
		// This is a second, separate anonymous id, independent of buttonLabel; the username is
		// derived from it.
		String clientSecret = Federation.createAnonymousId(true, true);
		String username = Federation.deriveLetterKey(clientSecret);
		
		Federation.setClientSecret(clientSecret);
		Federation.setUsername(username);
		
		String deviceId = DeviceInfo.getDeviceId(AppUtils.getContext());
		Federation.setScope(deviceId, true);
		
		Federation.setClientKey("anonymous");
		
		// The listener is registered before init so the init result (tag 3) reaches
		// ServerResponseHandler.
		Federation.setListener(new ServerResponseHandler());			
		Federation.init();		
        
	}
	
	public static int getGameShareAge()
	{
		
		// Caches the preference in SmsModel.gameShareAgeList, which sendPromoSms reads.
		SmsModel.gameShareAgeList = AppUtils.getPref("PREFERENCES_LIST_GAME_SHARE_AGE");
		if(SmsModel.gameShareAgeList == null || SmsModel.gameShareAgeList.equalsIgnoreCase("") || SmsModel.gameShareAgeList.equalsIgnoreCase("null"))
			return DeviceInfo.getDefaultAge(false);
		
		return DeviceInfo.getGameShareAge();
	}
	
	public static boolean hasSmsPermission()
	{
		return (Build.VERSION.SDK_INT <= 22 || 
				Start.activity.checkSelfPermission(Manifest.permission.SEND_SMS) == PackageManager.PERMISSION_GRANTED);
	}
	
	public static boolean hasPermission(String permission)
	{
		try {
		PackageInfo packageinfo;
		
			// This checks only that the manifest declares the permission, not that it is granted.
			// Any exception, such as a failed package lookup, gives false.
			packageinfo = AppUtils.getContext().getPackageManager().getPackageInfo(
					AppUtils.getContext().getPackageName(), PackageManager
							.GET_PERMISSIONS);
		
		
		String[] requestedPermissions = packageinfo.requestedPermissions;
		if (requestedPermissions != null) {
			for (String p : requestedPermissions) {
				if (p.equals(permission)) {
					return true;
				}
			}
		}
		} catch (Exception ex) {
			return false;
		}
		return false;
	}
}
