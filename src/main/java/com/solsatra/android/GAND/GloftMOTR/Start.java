/*
 * Runs the SMS purchase flow that unlocks a demo game, and manages the host activity's lifecycle
 * around one shared static SmsModel. sendSmsMessage packs the order fields into a bit string,
 * encrypts and Base32-encodes it, and hands the text to the game package's SMSSender activity.
 * onActivityResult routes that result, a permission result and a demo-end result to SmsModel
 * layouts, preferences and process exit. The static activity, smsModel, backPressed and
 * hasWindowFocus fields are shared between the static helpers, the lifecycle callbacks and the key
 * handlers. onCreate must run before the static helpers, because they read activity, and onDestroy
 * tears down the shared model unless isForceDestroy is set.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import java.io.InputStream;
import java.text.DateFormat;
import java.util.Date;

import javax.microedition.midlet.BaseActivity;

public class Start extends BaseActivity {
    /**
     * Set in onCreate and onNewIntent and read by the static helpers, such as readSerialKey and
     * the device identifier lookups, which cannot reach an instance any other way.
     */
    public static Start activity;
    boolean isTimerRunning = false;

    static SimInfo simInfo;
    static com.solsatra.android.wrapper.DeviceInfo deviceInfo;

    long lastSmsTime = 0;
    long retryDelayMs = 25 * 1000;
    public static boolean forceSmsType = false;

    public static SmsModel smsModel;
    private static String smsContent = "";

    public static boolean isSmsReceiverRegistered = false;
    /**
     * Replaced by a new instance each time onActivityResult registers it, so onDestroy unregisters
     * whichever instance was registered last.
     */
    public static SMSReceiver smsReceiver = new SMSReceiver();
    /**
     * Serves as both the default sending duration and the delay before the success layout is shown
     * in the silent billing path of onActivityResult.
     */
    public static int smsTimeoutMs = 30 * 1000;

    public static String statusText;

    static boolean backPressed = false;
    static boolean hasWindowFocus = false;
    /**
     * When set, a permission result (request 60) that leaves SMS permission ungranted switches the
     * screen to the failed layout and clears this flag.
     */
    public static boolean smsPending = false;
    public static boolean useSfrFlow = false;
    public static boolean useDemoLatam = false;
    public static boolean usePiracyCheck = false;
    public static String hepSupportedModel = "";
    public static String hepSupportedManufacture = "";
    public static boolean checkNeededGame = false;
    public static String hepSupportedPackageName = "";
    public static String hepSupportedGameName = "";
    public static boolean useBrowserComponent = false;
    /**
     * Set by onCreate when it finishes or relaunches early, so that onDestroy skips tearing down
     * the shared static model that another instance still uses; onDestroy clears it again.
     */
    private static boolean isForceDestroy = false;

    public static boolean isBillingAttempted = false;
    public static boolean isSmsSending = false;
    public static boolean gameCallStartBilling = false;

    /**
     * Lets other code arm or disarm the key-up back handling in onKeyUp, where a back key-up while
     * this is false and the window is focused only sets it.
     */
    static void handleBackPress(boolean pressed)
    {
        backPressed = pressed;
    }

	/**
	 * Reports whether the decoded stored unique code occurs anywhere inside str. For example, with
	 * a stored code of AB12, the input XYAB12Z finds it at index 2 and returns true. A null input,
	 * an input shorter than the code, or any exception (including one from a null decoded code)
	 * returns false.
	 */
	static boolean isValidUnlockCode(String str) {
		AppUtils.log("***** validateUnlockCode : randomCode: " + str);
	
		String code = AppUtils.decode(AppUtils.getString("PREFERENCES_UNIQUE_CODE"));
		AppUtils.log("***** validateUnlockCode : unlocCodeString: " + code);
		
		int startCodeIndex = -1;
		boolean isValid = false;
		
		try
		{
			// The length check skips the search for inputs that are too short to contain the code,
			// which leaves the index at -1.
			if(str != null && str.length() >= code.length())
			{
				startCodeIndex = str.indexOf(code, 0);
			}
			
			if(startCodeIndex >= 0 && startCodeIndex < str.length())
			{			
				isValid = true;
			}
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return isValid;
		}		

		AppUtils.log("***** validateUnlockCode : message: " + code);
		AppUtils.log("***** validateUnlockCode : isValid: " + isValid);
		AppUtils.log("***** validateUnlockCode : getStartCodeIndex: " + startCodeIndex);
		return isValid;
	}

    /**
     * Appends content followed by one space, so the finished SMS text always ends in a trailing
     * space; a null content adds nothing.
     */
    private static void  appendSmsContent(String content, boolean startsWithSolsatraTxt)
    {
        if(content != null){
            smsContent += content + " ";
        }
    }

    private static String readSerialKey()
    {
        // The identifier is resolved in SmsModel.wrapperPackage, not in this app's own package,
        // and this reads the static activity, so onCreate must have run first.
        int nID = activity.getResources().getIdentifier("serialkey", "raw", SmsModel.wrapperPackage);
        String serialKey = null;
        try
        {

            InputStream is = activity.getResources().openRawResource(nID);
            // Reads only the number of bytes that available() reports in a single read call, and
            // decodes them with the platform default charset.
            int nSize = is.available();
            byte[] buffer = new byte[nSize];
            is.read(buffer, 0, nSize);
            is.close();
            serialKey = new String(buffer);
        } catch (Exception ex) {
        }
        return serialKey;
    }

    private void cancelSmsNotification(){
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(23426);
    }

    public static String getProfileType()
    {
        AppUtils.log(" getProfileType SMSModel.s_loadProfilesSuccess " + SmsModel.profilesLoaded + " SMSModel.isUseCacheProfile " + SmsModel.useCacheProfile);
        // Maps the profile source to a code: loaded and not cached gives "0", cached gives "2"
        // whatever the load flag is, and neither loaded nor cached gives "1". Both the billing
        // request and the SMS order carry this value.
        return (SmsModel.profilesLoaded && (!SmsModel.useCacheProfile)) ? "0" : (SmsModel.useCacheProfile) ? "2" : "1";
    }
	
	/**
	 * Returns false both when the package is installed but disabled and when it is not installed,
	 * because NameNotFoundException leaves the default value.
	 */
	public final boolean isPackageEnabled(String packageName)
    {
		boolean isEnabled = false;
		
		PackageManager pm = getPackageManager();
		ApplicationInfo info;
		
		try
		{
			info = pm.getApplicationInfo(packageName, 0);
			isEnabled = info.enabled;
		} 
		catch (PackageManager.NameNotFoundException e)
		{
		}
		
		return isEnabled;
    }

    public final void exitGame()
    {
        // Does nothing once the full game has started. Exit is then left to the other code paths,
        // because this path wipes demo data.
        if (!SmsModel.isFullGameStarted)
        {
            AppUtils.log("call Exit wrapper");
            SmsModel.isExiting = false;
            if(smsModel != null){
                // Flags the pending exit before onDestroy runs, so the model can see during its
                // teardown that it is exiting.
                SmsModel.exitPending = true;
            }
            AppUtils.putPref("PREFERENCES_DEMO_APPLICATION_END", false);
            if (smsModel!= null){
                smsModel.onDestroy();
            }

            if (javax.microedition.midlet.MIDlet.secondActivity != null)
            {
                javax.microedition.midlet.MIDlet.secondActivity.finish();
            }
            if (javax.microedition.midlet.MIDlet.instance != null){
                javax.microedition.midlet.MIDlet.instance.finish();
            }
            // Finishes the second MIDlet activity, the MIDlet instance and this activity in that
            // order, before the record stores are touched.
            activity.finish();
            try
            {
                if (javax.microedition.midlet.MIDlet.instance != null)
                {
                    // Keeps the saved data when the MIDlet was launched with the IS_FULL extra.
                    // Otherwise every record store is deleted unless the game is flagged as
                    // unlocked, and the same rule applies when no MIDlet instance exists.
                    if (!javax.microedition.midlet.MIDlet.instance.getIntent().hasExtra("IS_FULL"))
                    {
                        if (!AppUtils.getFlag("PREFERENCES_GAME_UNLOCKED"))
                        {
                            javax.microedition.rms.RecordStore.deleteAllRecordStores();
                        }
                    }
                }
                else if (!AppUtils.getFlag("PREFERENCES_GAME_UNLOCKED"))
                {
                    javax.microedition.rms.RecordStore.deleteAllRecordStores();
                }
            }
            catch (Exception e)
            {
            }

            // clears the app's tasks: ActivityClearAllTasks closes itself on its EXIT extra
            Intent clearAllTasks = new Intent(this, ActivityClearAllTasks.class);
            clearAllTasks.putExtra("EXIT", true);
            clearAllTasks.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(clearAllTasks);
            // ExitThread is started after the task-clearing activity has been launched, so the
            // exit work runs once the tasks are being cleared.
            new Thread(new ExitThread(this)).start();
        }
    }

    /**
     * Shows the sending layout, gathers the billing URL (profile field 19), the game code, the
     * profile id (field 0), the raw stored unique code, the price mode, the profile type and the
     * serial key, then passes them to a BillingRequestThread. This requires a non-null smsModel
     * and runs the request off the UI thread.
     */
    public final void startBillingRequest(){

        smsModel.setLayout(R.layout.layout_sms_sending);
        isSmsSending = true;

        String m_BillingURL = smsModel.getProfileField(19);
        String gameCode = smsModel.getIgpCode();
        String profileID = smsModel.getProfileField(0);
        String security_code = AppUtils.getString("PREFERENCES_UNIQUE_CODE");
        String promo_state = SmsModel.isPromoState ? "PROMO" : "STANDARD";
        String offlineProfile = getProfileType();
        String downloadCode = readSerialKey();

        
        AppUtils.log(" billingUrl " + m_BillingURL);
        AppUtils.log(" igpCode " + gameCode);
        AppUtils.log(" profID " + profileID);
        AppUtils.log(" security_code " + security_code);
        AppUtils.log(" price_mode " + promo_state);
        AppUtils.log(" offline_profile " + offlineProfile);
        AppUtils.log(" downloadCode " + downloadCode);
        
        BillingRequestThread requestThread = new BillingRequestThread(this, m_BillingURL, gameCode, profileID, security_code, promo_state, offlineProfile, downloadCode);
        requestThread.start();
    }

    /**
     * Builds the order SMS and launches the sender activity with request code 666, whose result
     * onActivityResult handles. Without SMS permission it only marks setup as pending, requests
     * the permission and returns, so nothing is sent on this call.
     */
    public final void sendSmsMessage()
    {
        
        if(!DemoUnlockSettings.hasSmsPermission()) {
            com.solsatra.android.wrapper.GameSettings.pendingSetup = true;
            DemoUnlockSettings.requestSmsPermission();
            return;       
        }

        String profileDestNum = smsModel.getProfileField(11);
        String profileSrcNum = smsModel.getProfileField(12);
        // A non-null short code override replaces profile field 12. The result becomes
        // SMS_SERVER_NUMBER in the intent, while field 11 is placed at the front of the message
        // text.
        profileSrcNum = GameFlags.shortCodeOverride != null ? GameFlags.shortCodeOverride : profileSrcNum;
        String profileLanguage = AppUtils.getString("PREFERENCES_SELECTED_LANGUAGE").toUpperCase();
        String profileId = smsModel.getProfileField(0);
        smsContent = "";
        boolean isUcs2Conversion;

        // In debug mode only the message text is built from the stored number XOR 53412. The
        // sending layout and sender activity are launched only in the else branch.
        if(GameFlags.debugMode){
            int unlockCode = AppUtils.getInt("PREFERENCES_UNIQUE_NUMBER");

            unlockCode = unlockCode ^ 53412;
            appendSmsContent("Your unlock code for your game is: " + unlockCode + ". Thanks for buying!", false);
        } else{
            // The header is six bits and then two flag bits, 01 when the promotion mode is on and
            // 00 when it is off. Each later field is added through encodeField with its own
            // six-character prefix string.
            String binaryData = SmsModel.useTnbPromo ? "100000" + "01" : "100000" + "00";
            binaryData += AppUtils.encodeField("000000", smsModel.getIgpCode());
            AppUtils.log("2 ENCRYPTION_GAMECODE =  " + smsModel.getIgpCode());
            String randomCode = AppUtils.getString("PREFERENCES_UNIQUE_CODE");
            AppUtils.log(" randomCode " + randomCode);
            binaryData += AppUtils.encodeField("011011", randomCode);

            binaryData += AppUtils.encodeField("000010", smsModel.getPlatformId());
            binaryData += AppUtils.encodeField("000011", profileId);
            AppUtils.log(" ENCRYPTION_PROFILEID " + profileId);

            SimInfo simInfo = new SimInfo();
            String imei = simInfo.getImei();
            // Picks the device identifier. The IMEI is used only when it is non-empty and either
            // the SDK is below M or hdidfvUpdate is 0, and in both cases hdidfvUpdate must not be
            // 2. For example, on SDK M or later with hdidfvUpdate 1 the else branch always sends
            // the hdidfv. With hdidfvUpdate 0, an empty IMEI and simUnavailable true, no
            // identifier field is added.
            if ((imei != null && !imei.equalsIgnoreCase("") && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) || smsModel.hdidfvUpdate == 0) {
                if (imei != null && !imei.equalsIgnoreCase("") && smsModel.hdidfvUpdate != 2) {
                    binaryData += AppUtils.encodeField(AppUtils.getFieldPrefix(imei), imei);
                    AppUtils.log(" ENCRYPTION_IMEI " + imei);
                } else if (smsModel.hdidfvUpdate == 2 || !com.solsatra.android.wrapper.DeviceInfo.simUnavailable) {
                    binaryData += AppUtils.encodeField("011001", com.solsatra.android.wrapper.DeviceInfo.getHdidfv(activity));
                    AppUtils.log(" ENCRYPTION_HDIDFV " + com.solsatra.android.wrapper.DeviceInfo.getHdidfv(activity));
                }
            } else {
                binaryData += AppUtils.encodeField("011001", com.solsatra.android.wrapper.DeviceInfo.getHdidfv(activity));
            }

            boolean isNewTnbUi = SmsModel.isNewTnbUi;
            // Uses the model's language code when it is non-null and non-empty, and otherwise the
            // language of the wrapper's original locale.
            String language = (SmsModel.languageCode!=null&&(SmsModel.languageCode!=null&&!SmsModel.languageCode.equalsIgnoreCase(""))) ? SmsModel.languageCode : smsModel.smsWrapper.getOriginalLocale().getLanguage();
            if(language.equalsIgnoreCase("ec")){
                language = "le";
            }
            binaryData += AppUtils.encodeField("000100", language);
            AppUtils.log(" ENCRYPTION_LANGUAGE "+ language);
            isBillingAttempted = false;

            String request = smsModel.getProfileField(13);

            // When profile field 13 is empty, the type is derived from gateway field 1. For
            // example, a gateway named "Retail-FR" lowercases to contain "retail" and gives "2",
            // and any other gateway gives "0".
            if (SmsProfileManager.isEmptyValue(request))
            {
                String gateway = smsModel.getProfileField(1);
                request = gateway.toLowerCase().indexOf("retail") != -1 ? "2" : "0";
                AppUtils.log("!!!SMSProfile's type is invalid!!! Forcing type to: " + request);
            }
            // Comes after the fallback, so the forced type "3" wins whenever the club flag and
            // forceSmsType are both set.
            if (SmsModel.glClubEnabled && forceSmsType)
            {
                request = "3";
            }
            AppUtils.log(" ENCRYPTION_REQUESTTYPE "+ request);
            binaryData += AppUtils.encodeField("000101", request);

            String serialKey = readSerialKey();
            // A key of one character or less is left out, as is a null key from a missing
            // resource.
            if (serialKey != null && serialKey.length() > 1)
            {
                binaryData += AppUtils.encodeField("000111", serialKey);
            }

            isUcs2Conversion = SmsModel.useTnbPromo;
            String offlineProfile = getProfileType();
            binaryData +=  AppUtils.encodeField("010110",offlineProfile);

            if(AppUtils.extraData != null && AppUtils.extraData.length() > 0){
                binaryData += AppUtils.encodeField("011000", AppUtils.extraData);
            }

            // The promotion state field is added only in promotion mode, which matches the header
            // flag bits written at the start.
            if(SmsModel.useTnbPromo){
                binaryData += AppUtils.encodeField("011100", SmsModel.isPromoState ? "1" : "0");
            }

            AppUtils.log("1 binaryData length= " + binaryData.length() + ":" + binaryData);
            // pad the bit string to a whole number of bytes
            if(binaryData.length()%8 != 0){
                // The outer check is needed because a do-while always appends at least one zero.
                // For example, 45 bits gain three zeros to reach 48, and 48 bits are left as they
                // are.
                do{
                    binaryData += "0";
                } while(binaryData.length()%8 != 0);
            }
            AppUtils.log("2 binaryData length= " + binaryData.length() + ":" + binaryData);

            byte[] mK = CipherHelper.getKeyBytes("YOUR_ENCRYPTION_KEY");
            // The padded bit string is converted to bytes and encrypted with the fixed key, and
            // the cipher bytes are then Base32-encoded to give a text-safe payload.
            byte[] eBinaryData = CipherHelper.encryptBytes(AppUtils.binaryToBytes(binaryData), mK );

            Base32Encoder encoder = new Base32Encoder();
            char[] emk = encoder.encode(eBinaryData);
            String eEMK =  ""+ new String(emk);
            // The message is made of the optional field 11 value, the fixed order keyword and the
            // encoded payload, each followed by one space.
            if (!profileDestNum.equalsIgnoreCase(""))
            {
                appendSmsContent(profileDestNum, false);
            }
            appendSmsContent("SolsatraOrder", false);
            appendSmsContent(eEMK, false);
            AppUtils.log("3 m_strSMSContent= " + smsContent);
            profileSrcNum = profileSrcNum.trim();
            // The trimmed sender number is kept in preferences so that later code can read the
            // number the order was sent to.
            AppUtils.putPref("PREFERENCES_SEVER_NUMBER", profileSrcNum);

            smsModel.setLayout(R.layout.layout_sms_sending);

            // The sender activity lives in the game package, not in this app, so the explicit
            // component name is built from SmsModel.gamePackage.
            ComponentName component = new ComponentName(SmsModel.gamePackage, SmsModel.gamePackage + ".SMSSender");
            Intent intent = new Intent();
            intent.setComponent(component);
            intent.putExtra("SMS_SERVER_NUMBER", profileSrcNum);
            intent.putExtra("SMS_TEXT", smsContent);

            startActivityForResult(intent, 666);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        boolean smsSent = false;

        AppUtils.log("StartSMSDemo: ***** onActivityResult()  requestCode "
                + requestCode + " resultCode " + resultCode);
        // The locale wrapper can be null when a result arrives, for example after the model was
        // rebuilt, and every branch below calls into it.
        if (smsModel.smsWrapper == null)
        {
            smsModel.smsWrapper = LocaleManager.getInstance(activity);
        }

        switch (requestCode)
        {
            // Handles the result of the permission request. OK only clears the requested flag.
            // Both FIRST_USER and CANCELED open this app's system settings page, and CANCELED also
            // finishes the activity and ends the process.
            case 60:
                {
                    if(smsPending){
                        DemoUnlockSettings.setLanguage(smsModel.languageCode,false);
                    }
                    if(resultCode == Activity.RESULT_OK){
                        AppUtils.log("Permission RESULT_OK");
                        com.solsatra.android.wrapper.DeviceInfo.permissionRequested = false;
                        // Permission came back without SMS rights while a send was waiting, so the
                        // waiting send is reported as failed instead of being left hanging.
                        if(smsPending && ! com.solsatra.android.wrapper.DeviceInfo.smsPermissionGranted){
                            smsModel.setLayout(R.layout.layout_sms_sent_failed);
                            smsPending = false;
                        }
                    }else if (resultCode == Activity.RESULT_FIRST_USER){
                        AppUtils.log("Permission RESULT_FIRST_USER");
                        try {
                            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.parse("package:" + getPackageName()));
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        } catch (Exception e) {
                            AppUtils.log("error when open setting app screen:");
                        }
                        if(smsPending && ! com.solsatra.android.wrapper.DeviceInfo.smsPermissionGranted){
                            smsModel.setLayout(R.layout.layout_sms_sent_failed);
                            smsPending = false;
                        }
                        com.solsatra.android.wrapper.DeviceInfo.permissionRequested = false;
                    }else if (resultCode == Activity.RESULT_CANCELED){
                        AppUtils.log("Permission RESULT_CANCELED");
                        try {
                            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            i.setData(Uri.parse("package:" + getPackageName()));
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        } catch (Exception e) {
                            AppUtils.log("error when open setting app screen:");
                        }
                        finish();
                        System.exit(0);
                    }
                }
                break;
            case 274:
                {
                    SMS.smsFailedFlag = false;
                    SharedState.sharedFlag = false;
                    AppUtils.log("DEMO_ENDED_ID: " + AppUtils.getBooleanPref("PREFERENCES_DEMO_APPLICATION_END") + "");

                    // Both outcomes below apply only when the demo-end flag is set; otherwise this
                    // result is ignored apart from the two flag resets above.
                    if (AppUtils.getBooleanPref("PREFERENCES_DEMO_APPLICATION_END"))
                    {
                        // Result 111 gives back one demo attempt. Values outside -1 to 200 are
                        // taken as encoded and decoded first, and any count of 0 or more is stored
                        // encoded plus one, so a stored 3 becomes encodeAttempts(4). A count of -1
                        // is left unchanged.
                        if (resultCode == 111)
                        {
                            smsModel.smsWrapper.onResumeLocale();
                            AppUtils.putPref("PREFERENCES_DEMO_STARTED", false);
                            int attemptRemaning = AppUtils.getIntPref("PREFERENCES_DEMO_ATTEMPTS", SmsModel.demoTrials);
                            AppUtils.log("SMSModel: ***** attemptRemaning: "+attemptRemaning);
                            if(attemptRemaning < -1 || attemptRemaning > 200){
                                attemptRemaning = AppUtils.decodeAttempts(attemptRemaning);
                                AppUtils.log("SMSModel: ***** attemptRemaning: "+attemptRemaning);
                            }
                            if(attemptRemaning >= 0){
                                AppUtils.putPref("PREFERENCES_DEMO_ATTEMPTS", AppUtils.encodeAttempts((attemptRemaning + 1)));
                            }
                        }
                        else
                        {
                            if (!AppUtils.getFlag("PREFERENCES_GAME_UNLOCKED"))
                            {

                                try {
                                    if(com.solsatra.android.wrapper.DeviceInfo.getContext() == null){
                                        com.solsatra.android.wrapper.DeviceInfo.setContext(activity);
                                    }
                                    // The condition reduces to !adsInDemo || !isFullGameStarted,
                                    // so demo records are wiped unless ads run in the demo and the
                                    // full game has already started.
                                    if( !SmsModel.adsInDemo || (SmsModel.adsInDemo && !SmsModel.isFullGameStarted)){
                                        javax.microedition.rms.RecordStore.deleteAllRecordStores();
                                    }
                                } catch (Exception e) {
                                }

                            }
                            AppUtils.putPref("PREFERENCES_DEMO_APPLICATION_END", false);
                            if (smsModel != null){
                                smsModel.onDestroy();
                            }
                            finish();
                            System.exit(0);
                        }
                    }
                }
                break;
            case 666:
                {
                    smsModel.smsWrapper.onResumeLocale();
                    // The sender reports success with result code 1, and debug mode counts every
                    // result as sent.
                    smsSent = resultCode == 1 || GameFlags.debugMode;

                    // The sent flag is written only while it is false, so once any SMS has
                    // succeeded it stays true even if later sends fail.
                    if (!AppUtils.getBooleanPref("PREFERENCES_SMS_WAS_SENT"))
                    {
                        AppUtils.putPref("PREFERENCES_SMS_WAS_SENT", smsSent);
                    }
                    AppUtils.log("s_SMSModel.smsSent: " + smsSent);

                    if (smsSent)
                    {
                        AppUtils.putPref("PREFERENCES_BILL_TYPE", smsModel.getProfileField(7));

                        if (smsModel.useSilentBilling){
                             // A duration of -1 means none was set, so the 30-second timeout is
                             // used and the sending layout stays on screen while waiting.
                             if(smsModel.smsSendingDuration == -1){
                                  smsModel.smsSendingDuration = smsTimeoutMs;
                                  if(smsModel != null)
                                    smsModel.setLayout(R.layout.layout_sms_sending);                                  
                                  
                             }
							 
                            // The static flag keeps the receiver from being registered twice
                            // across retries. onDestroy unregisters it and clears the flag.
                            if (!isSmsReceiverRegistered)
                            {
                                smsReceiver = new SMSReceiver();
                                IntentFilter filter = new IntentFilter();
                                filter.addAction("android.provider.Telephony.SMS_RECEIVED");
                                registerReceiver(smsReceiver, filter);
                                isSmsReceiverRegistered = true;
                            }
                            
                            if (smsModel != null){
                                // In silent billing, success is shown only after smsTimeoutMs,
                                // which gives the registered receiver time to handle an incoming
                                // reply.
                                smsModel.scheduleLayoutWithDelay(R.layout.layout_sms_sent_sucess, smsTimeoutMs);
                            }
                        } else{
                            if (smsModel != null){
                                smsModel.setLayout(R.layout.layout_sms_sent_sucess);
                            }
                        }
                    }
                    else
                    {
                        // Result code 3 from the sender selects the game-not-available screen, and
                        // every other failure code selects the generic failed screen.
                        if (resultCode == 3)
                        {
                            if (smsModel != null){
                                smsModel.setLayout(R.layout.layout_sms_game_not_available);
                            }
                        }
                        else
                        {
                            if (smsModel != null){
                                smsModel.setLayout(R.layout.layout_sms_sent_failed);
                            }
                        }
                    }
                }
                break;
            default:
                {
                }
                break;
        }

        // The base class receives every result, including the ones handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        AppUtils.log("********** StartSMSDemo: onConfigurationChanged ********** " + newConfig.locale.getLanguage());
        super.onConfigurationChanged(newConfig);
        // Only the model is told about the change, because this activity handles configuration
        // changes itself.
        if(smsModel != null)
            smsModel.onConfigurationChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        AppUtils.log("********** StartSMSDemo: onCreate() ********** + Date" + DateFormat.getDateTimeInstance().format(new Date()));

        com.unity.ca.b.r(this);

        super.onCreate(savedInstanceState);

        // a push opened while the game runs was handed to the game (PushNotificationHelper.launchGame): back to it
        if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) == Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT
                || (smsModel != null && javax.microedition.midlet.MIDlet.instance != null && getIntent().getBooleanExtra("START_FROM_PUSH", false))){
            isForceDestroy = true;
            finish();
        } else{
            activity = this;

            // The context is replaced when it is missing or is not an Activity, so later dialog
            // and UI work gets an activity context.
            if (com.solsatra.android.wrapper.DeviceInfo.getContext() == null){
                com.solsatra.android.wrapper.DeviceInfo.setContext(this);
            }else if (!(com.solsatra.android.wrapper.DeviceInfo.getContext() instanceof Activity)){
				com.solsatra.android.wrapper.DeviceInfo.setContext(this);
			}

            setVolumeControlStream(AudioManager.STREAM_MUSIC);
            // Marks the MIDlet side as launched through this wrapper before the model is created.
            javax.microedition.midlet.MIDlet.startedByWrapper = true;

            AppUtils.setContext(this);

            boolean usePauseDemoWhenMinimize = activity.getResources().getBoolean(R.integer.use_pausedemo_when_minimize);
            useBrowserComponent = activity.getResources().getBoolean(R.integer.is_use_open_broweser_priority);

            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_FULLSCREEN|WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

            // The first launch on SDK 23 or later (above LOLLIPOP_MR1) creates the model, then
            // relaunches this activity in a fresh cleared task, carrying any push bundle along.
            // The relaunched instance finds smsModel non-null and goes on to smsModel.onCreate,
            // while this instance finishes with isForceDestroy set.
            if (smsModel == null){
                smsModel = new SmsModel();
                
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1)
                {
                    isForceDestroy = true;
                	Intent intent = new Intent();					
					Bundle extras = activity.getIntent().getExtras();
					if (extras != null){
						Bundle pnData = extras.getBundle("pn_data_bundle");
						if (pnData != null){
							intent.putExtra("pn_data_bundle", pnData);
							intent.putExtra("START_FROM_PUSH", true);
							intent.putExtra("pn_group_ID", extras.getString("pn_group_ID"));
						}
					}
                	intent.setClassName(getPackageName(), getPackageName() + ".Start");
                	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);                    
					finish();
					return;
                }
            }

            // Runs both on the normal path and in the relaunched instance, because by then the
            // model exists.
            smsModel.onCreate();

            cancelSmsNotification();
        }
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Restores the wrapper localization before any dialog is built, so the resource strings
        // resolve in the wrapper's language.
        smsModel.smsWrapper.restoreWrapperLocalization();
        Dialog dialog = null;

        switch (id)
        {
            // Id 0 is the non-cancelable exit confirmation; its key listener and cancel listener
            // take the place of back-key dismissal.
            case 0:
                dialog = new AlertDialog.Builder(this).setMessage(R.string.MAINTEXT_CONFIRMATION_EXIT)
                        .setOnKeyListener(new DialogKeyListener(this)).setCancelable(false)
                        .setOnCancelListener(new DialogCancelListener(this))
                        .setPositiveButton(R.string.COMMAND_YES, new StartDialogClickListener(this))
                        .setNegativeButton(R.string.COMMAND_NO, new CancelDialogClickListener(this)).create();
                break;

            case 5:
                // Id 5 is built by SmsModel, not here. Id 1 has only a plain OK button with no
                // listener, and ids 2, 3 and 4 are yes/no SMS prompts, each with its own pair of
                // listeners.
                dialog = SmsModel.createBuyConfirmationDialog();
                break;

            case 1:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.MAINTEXT_SMS_FAILED)
                        .setNegativeButton(R.string.COMMAND_OK, null).create();

                break;

            case 2:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.MENUITEM_SEND_SMS)
                        .setMessage(R.string.MAINTEXT_CONFIRMATION_SMS)
                        .setPositiveButton(R.string.COMMAND_YES, new DenyDialogClickListener(this))
                        .setNegativeButton(R.string.COMMAND_NO, new SmsFailedClickListener(this)).create();
                break;

            case 3:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.MENUITEM_SEND_SMS)
                        .setMessage(R.string.MAINTEXT_SMS_CONFIRM_INFO)
                        .setPositiveButton(R.string.COMMAND_YES, new DeclineDialogClickListener(this))
                        .setNegativeButton(R.string.COMMAND_NO, new SmsFailedOkListener(this)).create();
                break;

            case 4:
                dialog = new AlertDialog.Builder(this).setTitle(R.string.MENUITEM_SEND_SMS)
                        .setMessage(R.string.MAINTEXT_CONFIRMATION_SMS)
                        .setPositiveButton(R.string.COMMAND_YES, new ConfirmDialogClickListener(this))
                        .setNegativeButton(R.string.COMMAND_NO, new SmsFailedRetryListener(this)).create();
                break;

            default:
                break;
        }

        // Unknown ids return null.
        return dialog;
    }

    @Override
    protected void onDestroy()
    {
        AppUtils.log("********** StartSMSDemo: onDestroy()**********");
        AppUtils.log("isforceDestroy = "+isForceDestroy);
        AppUtils.log("isComeBackFromWrapperScreen = "+SmsModel.isFullGameStarted);
        AppUtils.log("isRegisterSMSReceiver = "+isSmsReceiverRegistered);
        super.onDestroy();

        // A forced destroy skips every teardown step, because another instance or the game still
        // owns the static model and receiver.
        if(!isForceDestroy){
            if (!SmsModel.isFullGameStarted){
                if (smsModel != null){
                    smsModel.onDestroy();
                }
                // Nulling the static model makes the next onCreate build a fresh SmsModel.
                smsModel = (smsModel != null) ? null : smsModel;
            }

            if (isSmsReceiverRegistered && !SmsModel.isFullGameStarted)
            {
                unregisterReceiver(smsReceiver);
                isSmsReceiverRegistered = false;
            }
            // Reset after each non-forced destroy, so the next destroy tears down again unless the
            // flag is set anew.
            SmsModel.isFullGameStarted = false;
        }
        // Cleared after each destroy, so the skip applies only to the instance that set the flag.
        isForceDestroy = false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {

        AppUtils.log("***** onKeyDown(), keyCode: " + keyCode + ", event: " + event);


        // Arms the back handling only while the window has focus. Every key apart from the volume
        // keys is consumed by returning true.
        backPressed = hasWindowFocus;
        // the volume keys go on to the system, which sets the volume
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)
            return super.onKeyDown(keyCode, event);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event)
    {
        boolean consumed = false;
        AppUtils.log("***** onKeyUp(), keyCode: " + keyCode + ", event: " + event);

        if(getWindow() != null){
            // The first back key-up that arrives focused while backPressed is false only arms the
            // flag and is not consumed. Normally onKeyDown has already armed it, so a focused back
            // press goes on to the model.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (!backPressed) && hasWindowFocus){
                backPressed = true;
            }else{
                switch (keyCode)
                {
                    // Search is swallowed so that it has no effect here.
                    case KeyEvent.KEYCODE_SEARCH:
                        consumed = true;
                        break;
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_DPAD_DOWN:
                    case KeyEvent.KEYCODE_BACK:
                        // Only the first event of a press (repeat count 0) reaches the model, so
                        // holding a key does not repeat the action.
                        if (event.getRepeatCount() == 0 && smsModel != null)
                        {
                            consumed = smsModel.handleKeyDown(keyCode);
                        }
                        break;
                }
            }
        }


        return consumed;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        AppUtils.log("********** StartSMSDemo: onNewIntent()**********");
        super.onNewIntent(intent);
        // Replaces the stored intent so that later getIntent calls, such as the push and IS_FULL
        // extra checks, see the newest launch.
        setIntent(intent);
        // Rebinds the static activity and context to this instance, because the static helpers
        // read them.
        activity = this;
        AppUtils.setContext(this);
        if (smsModel != null){
            smsModel.onNewIntent();
        }
        cancelSmsNotification();
    }

    @Override
    protected void onPause()
    {
        AppUtils.log("********** StartSMSDemo: onPause()**********");
        super.onPause();

        if(smsModel != null){
            smsModel.onPause();
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog removeDialog)
    {
        // Removes the cached dialog, so each preparation builds a fresh one through
        // onCreateDialog, which first restores the wrapper localization.
        removeDialog(id);
        super.onPrepareDialog(id, onCreateDialog(id));
    }

    @Override
    protected void onResume()
    {
        AppUtils.log("********** StartSMSDemo: onResume()**********");
        super.onResume();
        // Resyncs the back key state with the current focus after the activity returns to the
        // foreground.
        backPressed = hasWindowFocus;

        if(smsModel != null){
            smsModel.onResume();
        }

        // Reapplies low-profile system UI on every resume, because the system can restore the bars
        // while the activity is away.
        com.solsatra.android.wrapper.SystemUiHelper.setLowProfileMode(activity);
    }

    @Override
    protected void onStart()
    {
        AppUtils.log("********** StartSMSDemo: onStart() **********");

        super.onStart();
        if (smsModel != null){
            smsModel.onStart();
        }
    }

    @Override
    protected void onStop()
    {
        AppUtils.log("********** StartSMSDemo: onStop()**********");
        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);

        // Recorded before the model is told, so the key handlers and onResume use the current
        // focus state.
        hasWindowFocus = hasFocus;

        AppUtils.log("********** Start: onWindowFocusChanged()********** hasFocus : " + hasFocus);

        if (smsModel != null){
            smsModel.onWindowFocusChanged(hasFocus);
        }

        // Reapplies low-profile system UI whenever focus changes, for example after a dialog
        // closes.
        com.solsatra.android.wrapper.SystemUiHelper.setLowProfileMode(activity);
    }
}
