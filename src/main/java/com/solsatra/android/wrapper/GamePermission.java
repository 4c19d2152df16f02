/*
 * Runs a runtime-permission flow in the game's own language and ends with a result for whoever
 * started it. onCreate reads the requested permissions from the intent, and
 * requestRequiredPermissions picks a dialogStrings row and asks the system.
 * onRequestPermissionsResult records each answer in DeviceInfo flags and in a per-permission
 * shared "denied" boolean, then proceedWithPermissions re-checks and either finishes with
 * RESULT_OK, offers a retry explanation, or shows a redirect or exit dialog. The static
 * pendingPermissions and languageIndex are set in requestRequiredPermissions and are read by every
 * later step. When no permission request is flagged, the activity instead hands off to the
 * package's Start activity.
 */
package com.solsatra.android.wrapper;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.KeyEvent;

import com.solsatra.android.GAND.GloftMOTR.AppUtils;
import com.solsatra.android.GAND.GloftMOTR.R;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.BaseActivity;

public class GamePermission extends BaseActivity {

	/**
	 * Only the exit button of the redirect dialog writes this, setting it to false; nothing in
	 * this class sets it to true.
	 */
	public static boolean permissionFlowStarted = false;
	/**
	 * The missing permissions found when the flow began, or null if none were missing then. It is
	 * static, so it outlives this instance. showRedirectDialog and proceedWithPermissions
	 * re-filter it rather than the system's latest answer list.
	 */
	private static String[] pendingPermissions;
	
	/**
	 * The row of dialogStrings used by every dialog. It is only chosen in
	 * requestRequiredPermissions, so a dialog shown before that would use row 0 (English).
	 */
	private static int languageIndex = 0;
	
	/**
	 * Position i must name row i of dialogStrings, because the lookup in
	 * requestRequiredPermissions turns a code into a row by its index. For example, "SP" at index
	 * 4 selects the row built from the _ES strings, and "BR" (7) and "PT" (8) are separate rows.
	 */
	private static String[] languageCodes = {
		"EN",	//English
		"FR",	//French
		"DE",	//German
		"IT",	//Italian
		"SP",	//Spanish
		"JP",	//Japanese
		"KR",	//Korea
		"BR",	//Portuguese
		"PT",	//Portuguese
		"RU",	//Russian
		"PL",	//Polish
		"TR",	//Turkish
		"AR",	//Arabic
		"TH",	//Thailand
		"VI",	//Vietnam
		"SC",	//Simplified Chinese
		"ES_LATAM"	//Spanish LATAM
	};
	
	/**
	 * Every row has the same 25 slots, and the dialogs read them by fixed index: 0 settings, 1
	 * continue, 2 exit, 3 retry, 4 title, 11 exit message, 12–16 per-permission deny texts, 17
	 * closing text of the redirect dialog, 18–22 per-permission explain texts, 23 closing text of
	 * the explain dialog, and 24 back-key text. The deny and explain groups follow the same order:
	 * phone, storage, location, SMS, contacts.
	 */
	private static int[][] dialogStrings = {
		// Settings
		{R.string.GP_SETTING_EN, R.string.GP_CONTINUE_EN, R.string.GP_EXIT_EN, R.string.GP_RETRY_EN,
		 // Access Denied
		 R.string.GP_DENIED_EN,
		 R.string.GP_DESCRIPTION_DENY_EN, R.string.GP_PHONE_EN, R.string.GP_STORAGE_EN, R.string.GP_LOCATION_EN, R.string.GP_SMS_EN, R.string.GP_CONTACTS_EN,
		 R.string.GP_DESCRIPTION_EXIT_EN,
		 R.string.GP_DENY_PHONE_EN, R.string.GP_DENY_STORAGE_EN, R.string.GP_DENY_LOCATION_EN, R.string.GP_DENY_SMS_EN, R.string.GP_DENY_CONTACTS_EN,
		 R.string.GP_DESCRIPTION_CONTINUE_EN,
		 R.string.GP_EXPLAIN_PHONE_EN, R.string.GP_EXPLAIN_STORAGE_EN, R.string.GP_EXPLAIN_LOCATION_EN, R.string.GP_EXPLAIN_SMS_EN, R.string.GP_EXPLAIN_CONTACTS_EN,
		 R.string.GP_DESCRIPTION_ALLOW_EN,
		 R.string.GP_CANNOT_GO_BACK_EN
		},
		// French
		{R.string.GP_SETTING_FR, R.string.GP_CONTINUE_FR, R.string.GP_EXIT_FR, R.string.GP_RETRY_FR,
		 // Access Denied
		 R.string.GP_DENIED_FR,
		 R.string.GP_DESCRIPTION_DENY_FR, R.string.GP_PHONE_FR, R.string.GP_STORAGE_FR, R.string.GP_LOCATION_FR, R.string.GP_SMS_FR, R.string.GP_CONTACTS_FR,
		 R.string.GP_DESCRIPTION_EXIT_FR,
		 R.string.GP_DENY_PHONE_FR, R.string.GP_DENY_STORAGE_FR, R.string.GP_DENY_LOCATION_FR, R.string.GP_DENY_SMS_FR, R.string.GP_DENY_CONTACTS_FR,
		 R.string.GP_DESCRIPTION_CONTINUE_FR,
		 R.string.GP_EXPLAIN_PHONE_FR, R.string.GP_EXPLAIN_STORAGE_FR, R.string.GP_EXPLAIN_LOCATION_FR, R.string.GP_EXPLAIN_SMS_FR, R.string.GP_EXPLAIN_CONTACTS_FR,
		 R.string.GP_DESCRIPTION_ALLOW_FR,
		 R.string.GP_CANNOT_GO_BACK_FR
		},
		// German
		{R.string.GP_SETTING_DE, R.string.GP_CONTINUE_DE, R.string.GP_EXIT_DE, R.string.GP_RETRY_DE,
		 // Access Denied
		 R.string.GP_DENIED_DE,
		 R.string.GP_DESCRIPTION_DENY_DE, R.string.GP_PHONE_DE, R.string.GP_STORAGE_DE, R.string.GP_LOCATION_DE, R.string.GP_SMS_DE, R.string.GP_CONTACTS_DE,
		 R.string.GP_DESCRIPTION_EXIT_DE,
		 R.string.GP_DENY_PHONE_DE, R.string.GP_DENY_STORAGE_DE, R.string.GP_DENY_LOCATION_DE, R.string.GP_DENY_SMS_DE, R.string.GP_DENY_CONTACTS_DE,
		 R.string.GP_DESCRIPTION_CONTINUE_DE,
		 R.string.GP_EXPLAIN_PHONE_DE, R.string.GP_EXPLAIN_STORAGE_DE, R.string.GP_EXPLAIN_LOCATION_DE, R.string.GP_EXPLAIN_SMS_DE, R.string.GP_EXPLAIN_CONTACTS_DE,
		 R.string.GP_DESCRIPTION_ALLOW_DE,
		 R.string.GP_CANNOT_GO_BACK_DE
		},
		// Italian
		{R.string.GP_SETTING_IT, R.string.GP_CONTINUE_IT, R.string.GP_EXIT_IT, R.string.GP_RETRY_IT,
		 // Access Denied
		 R.string.GP_DENIED_IT,
		 R.string.GP_DESCRIPTION_DENY_IT, R.string.GP_PHONE_IT, R.string.GP_STORAGE_IT, R.string.GP_LOCATION_IT, R.string.GP_SMS_IT, R.string.GP_CONTACTS_IT,
		 R.string.GP_DESCRIPTION_EXIT_IT,
		 R.string.GP_DENY_PHONE_IT, R.string.GP_DENY_STORAGE_IT, R.string.GP_DENY_LOCATION_IT, R.string.GP_DENY_SMS_IT, R.string.GP_DENY_CONTACTS_IT,
		 R.string.GP_DESCRIPTION_CONTINUE_IT,
		 R.string.GP_EXPLAIN_PHONE_IT, R.string.GP_EXPLAIN_STORAGE_IT, R.string.GP_EXPLAIN_LOCATION_IT, R.string.GP_EXPLAIN_SMS_IT, R.string.GP_EXPLAIN_CONTACTS_IT,
		 R.string.GP_DESCRIPTION_ALLOW_IT,
		 R.string.GP_CANNOT_GO_BACK_IT 
		},
		// Spanish
		{R.string.GP_SETTING_ES, R.string.GP_CONTINUE_ES, R.string.GP_EXIT_ES, R.string.GP_RETRY_ES,
		 // Access Denied
		 R.string.GP_DENIED_ES,
		 R.string.GP_DESCRIPTION_DENY_ES, R.string.GP_PHONE_ES, R.string.GP_STORAGE_ES, R.string.GP_LOCATION_ES, R.string.GP_SMS_ES, R.string.GP_CONTACTS_ES,
		 R.string.GP_DESCRIPTION_EXIT_ES,
		 R.string.GP_DENY_PHONE_ES, R.string.GP_DENY_STORAGE_ES, R.string.GP_DENY_LOCATION_ES, R.string.GP_DENY_SMS_ES, R.string.GP_DENY_CONTACTS_ES,
		 R.string.GP_DESCRIPTION_CONTINUE_ES,
		 R.string.GP_EXPLAIN_PHONE_ES, R.string.GP_EXPLAIN_STORAGE_ES, R.string.GP_EXPLAIN_LOCATION_ES, R.string.GP_EXPLAIN_SMS_ES, R.string.GP_EXPLAIN_CONTACTS_ES,
		 R.string.GP_DESCRIPTION_ALLOW_ES,
		 R.string.GP_CANNOT_GO_BACK_ES 
		},
		// Japanese
		{R.string.GP_SETTING_JP, R.string.GP_CONTINUE_JP, R.string.GP_EXIT_JP, R.string.GP_RETRY_JP,
		 // Access Denied
		 R.string.GP_DENIED_JP,
		 R.string.GP_DESCRIPTION_DENY_JP, R.string.GP_PHONE_JP, R.string.GP_STORAGE_JP, R.string.GP_LOCATION_JP, R.string.GP_SMS_JP, R.string.GP_CONTACTS_JP,
		 R.string.GP_DESCRIPTION_EXIT_JP,
		 R.string.GP_DENY_PHONE_JP, R.string.GP_DENY_STORAGE_JP, R.string.GP_DENY_LOCATION_JP, R.string.GP_DENY_SMS_JP, R.string.GP_DENY_CONTACTS_JP,
		 R.string.GP_DESCRIPTION_CONTINUE_JP,
		 R.string.GP_EXPLAIN_PHONE_JP, R.string.GP_EXPLAIN_STORAGE_JP, R.string.GP_EXPLAIN_LOCATION_JP, R.string.GP_EXPLAIN_SMS_JP, R.string.GP_EXPLAIN_CONTACTS_JP,
		 R.string.GP_DESCRIPTION_ALLOW_JP,
		 R.string.GP_CANNOT_GO_BACK_JP 
		},
		// Korea
		{R.string.GP_SETTING_KR, R.string.GP_CONTINUE_KR, R.string.GP_EXIT_KR, R.string.GP_RETRY_KR,
		 // Access Denied
		 R.string.GP_DENIED_KR,
		 R.string.GP_DESCRIPTION_DENY_KR, R.string.GP_PHONE_KR, R.string.GP_STORAGE_KR, R.string.GP_LOCATION_KR, R.string.GP_SMS_KR, R.string.GP_CONTACTS_KR,
		 R.string.GP_DESCRIPTION_EXIT_KR,
		 R.string.GP_DENY_PHONE_KR, R.string.GP_DENY_STORAGE_KR, R.string.GP_DENY_LOCATION_KR, R.string.GP_DENY_SMS_KR, R.string.GP_DENY_CONTACTS_KR,
		 R.string.GP_DESCRIPTION_CONTINUE_KR,
		 R.string.GP_EXPLAIN_PHONE_KR, R.string.GP_EXPLAIN_STORAGE_KR, R.string.GP_EXPLAIN_LOCATION_KR, R.string.GP_EXPLAIN_SMS_KR, R.string.GP_EXPLAIN_CONTACTS_KR,
		 R.string.GP_DESCRIPTION_ALLOW_KR,
		 R.string.GP_CANNOT_GO_BACK_KR 
		},
		// Brazilian
		{R.string.GP_SETTING_BR, R.string.GP_CONTINUE_BR, R.string.GP_EXIT_BR, R.string.GP_RETRY_BR,
		 // Access Denied
		 R.string.GP_DENIED_BR,
		 R.string.GP_DESCRIPTION_DENY_BR, R.string.GP_PHONE_BR, R.string.GP_STORAGE_BR, R.string.GP_LOCATION_BR, R.string.GP_SMS_BR, R.string.GP_CONTACTS_BR,
		 R.string.GP_DESCRIPTION_EXIT_BR,
		 R.string.GP_DENY_PHONE_BR, R.string.GP_DENY_STORAGE_BR, R.string.GP_DENY_LOCATION_BR, R.string.GP_DENY_SMS_BR, R.string.GP_DENY_CONTACTS_BR,
		 R.string.GP_DESCRIPTION_CONTINUE_BR,
		 R.string.GP_EXPLAIN_PHONE_BR, R.string.GP_EXPLAIN_STORAGE_BR, R.string.GP_EXPLAIN_LOCATION_BR, R.string.GP_EXPLAIN_SMS_BR, R.string.GP_EXPLAIN_CONTACTS_BR,
		 R.string.GP_DESCRIPTION_ALLOW_BR,
		 R.string.GP_CANNOT_GO_BACK_BR 
		},
		// Portuguese
		{R.string.GP_SETTING_PT, R.string.GP_CONTINUE_PT, R.string.GP_EXIT_PT, R.string.GP_RETRY_PT,
		 // Access Denied
		 R.string.GP_DENIED_PT,
		 R.string.GP_DESCRIPTION_DENY_PT, R.string.GP_PHONE_PT, R.string.GP_STORAGE_PT, R.string.GP_LOCATION_PT, R.string.GP_SMS_PT, R.string.GP_CONTACTS_PT,
		 R.string.GP_DESCRIPTION_EXIT_PT,
		 R.string.GP_DENY_PHONE_PT, R.string.GP_DENY_STORAGE_PT, R.string.GP_DENY_LOCATION_PT, R.string.GP_DENY_SMS_PT, R.string.GP_DENY_CONTACTS_PT,
		 R.string.GP_DESCRIPTION_CONTINUE_PT,
		 R.string.GP_EXPLAIN_PHONE_PT, R.string.GP_EXPLAIN_STORAGE_PT, R.string.GP_EXPLAIN_LOCATION_PT, R.string.GP_EXPLAIN_SMS_PT, R.string.GP_EXPLAIN_CONTACTS_PT,
		 R.string.GP_DESCRIPTION_ALLOW_PT,
		 R.string.GP_CANNOT_GO_BACK_PT 
		},
		// Russian
		{R.string.GP_SETTING_RU, R.string.GP_CONTINUE_RU, R.string.GP_EXIT_RU, R.string.GP_RETRY_RU,
		 // Access Denied
		 R.string.GP_DENIED_RU,
		 R.string.GP_DESCRIPTION_DENY_RU, R.string.GP_PHONE_RU, R.string.GP_STORAGE_RU, R.string.GP_LOCATION_RU, R.string.GP_SMS_RU, R.string.GP_CONTACTS_RU,
		 R.string.GP_DESCRIPTION_EXIT_RU,
		 R.string.GP_DENY_PHONE_RU, R.string.GP_DENY_STORAGE_RU, R.string.GP_DENY_LOCATION_RU, R.string.GP_DENY_SMS_RU, R.string.GP_DENY_CONTACTS_RU,
		 R.string.GP_DESCRIPTION_CONTINUE_RU,
		 R.string.GP_EXPLAIN_PHONE_RU, R.string.GP_EXPLAIN_STORAGE_RU, R.string.GP_EXPLAIN_LOCATION_RU, R.string.GP_EXPLAIN_SMS_RU, R.string.GP_EXPLAIN_CONTACTS_RU,
		 R.string.GP_DESCRIPTION_ALLOW_RU,
		 R.string.GP_CANNOT_GO_BACK_RU
		},
		// Polish
		{R.string.GP_SETTING_PL, R.string.GP_CONTINUE_PL, R.string.GP_EXIT_PL, R.string.GP_RETRY_PL,
		 // Access Denied
		 R.string.GP_DENIED_PL,
		 R.string.GP_DESCRIPTION_DENY_PL, R.string.GP_PHONE_PL, R.string.GP_STORAGE_PL, R.string.GP_LOCATION_PL, R.string.GP_SMS_PL, R.string.GP_CONTACTS_PL,
		 R.string.GP_DESCRIPTION_EXIT_PL,
		 R.string.GP_DENY_PHONE_PL, R.string.GP_DENY_STORAGE_PL, R.string.GP_DENY_LOCATION_PL, R.string.GP_DENY_SMS_PL, R.string.GP_DENY_CONTACTS_PL,
		 R.string.GP_DESCRIPTION_CONTINUE_PL,
		 R.string.GP_EXPLAIN_PHONE_PL, R.string.GP_EXPLAIN_STORAGE_PL, R.string.GP_EXPLAIN_LOCATION_PL, R.string.GP_EXPLAIN_SMS_PL, R.string.GP_EXPLAIN_CONTACTS_PL,
		 R.string.GP_DESCRIPTION_ALLOW_PL,
		 R.string.GP_CANNOT_GO_BACK_PL 
		},
		// Turkish
		{R.string.GP_SETTING_TR, R.string.GP_CONTINUE_TR, R.string.GP_EXIT_TR, R.string.GP_RETRY_TR,
		 // Access Denied
		 R.string.GP_DENIED_TR,
		 R.string.GP_DESCRIPTION_DENY_TR, R.string.GP_PHONE_TR, R.string.GP_STORAGE_TR, R.string.GP_LOCATION_TR, R.string.GP_SMS_TR, R.string.GP_CONTACTS_TR,
		 R.string.GP_DESCRIPTION_EXIT_TR,
		 R.string.GP_DENY_PHONE_TR, R.string.GP_DENY_STORAGE_TR, R.string.GP_DENY_LOCATION_TR, R.string.GP_DENY_SMS_TR, R.string.GP_DENY_CONTACTS_TR,
		 R.string.GP_DESCRIPTION_CONTINUE_TR,
		 R.string.GP_EXPLAIN_PHONE_TR, R.string.GP_EXPLAIN_STORAGE_TR, R.string.GP_EXPLAIN_LOCATION_TR, R.string.GP_EXPLAIN_SMS_TR, R.string.GP_EXPLAIN_CONTACTS_TR,
		 R.string.GP_DESCRIPTION_ALLOW_TR,
		 R.string.GP_CANNOT_GO_BACK_TR 
		},
		// Arabic
		{R.string.GP_SETTING_AR, R.string.GP_CONTINUE_AR, R.string.GP_EXIT_AR, R.string.GP_RETRY_AR,
		 // Access Denied
		 R.string.GP_DENIED_AR,
		 R.string.GP_DESCRIPTION_DENY_AR, R.string.GP_PHONE_AR, R.string.GP_STORAGE_AR, R.string.GP_LOCATION_AR, R.string.GP_SMS_AR, R.string.GP_CONTACTS_AR,
		 R.string.GP_DESCRIPTION_EXIT_AR,
		 R.string.GP_DENY_PHONE_AR, R.string.GP_DENY_STORAGE_AR, R.string.GP_DENY_LOCATION_AR, R.string.GP_DENY_SMS_AR, R.string.GP_DENY_CONTACTS_AR,
		 R.string.GP_DESCRIPTION_CONTINUE_AR,
		 R.string.GP_EXPLAIN_PHONE_AR, R.string.GP_EXPLAIN_STORAGE_AR, R.string.GP_EXPLAIN_LOCATION_AR, R.string.GP_EXPLAIN_SMS_AR, R.string.GP_EXPLAIN_CONTACTS_AR,
		 R.string.GP_DESCRIPTION_ALLOW_AR,
		 R.string.GP_CANNOT_GO_BACK_AR 
		},
		// Thailand
		{R.string.GP_SETTING_TH, R.string.GP_CONTINUE_TH, R.string.GP_EXIT_TH, R.string.GP_RETRY_TH,
		 // Access Denied
		 R.string.GP_DENIED_TH,
		 R.string.GP_DESCRIPTION_DENY_TH, R.string.GP_PHONE_TH, R.string.GP_STORAGE_TH, R.string.GP_LOCATION_TH, R.string.GP_SMS_TH, R.string.GP_CONTACTS_TH,
		 R.string.GP_DESCRIPTION_EXIT_TH,
		 R.string.GP_DENY_PHONE_TH, R.string.GP_DENY_STORAGE_TH, R.string.GP_DENY_LOCATION_TH, R.string.GP_DENY_SMS_TH, R.string.GP_DENY_CONTACTS_TH,
		 R.string.GP_DESCRIPTION_CONTINUE_TH,
		 R.string.GP_EXPLAIN_PHONE_TH, R.string.GP_EXPLAIN_STORAGE_TH, R.string.GP_EXPLAIN_LOCATION_TH, R.string.GP_EXPLAIN_SMS_TH, R.string.GP_EXPLAIN_CONTACTS_TH,
		 R.string.GP_DESCRIPTION_ALLOW_TH,
		 R.string.GP_CANNOT_GO_BACK_TH
		},
		// Vietnam
		{R.string.GP_SETTING_VI, R.string.GP_CONTINUE_VI, R.string.GP_EXIT_VI, R.string.GP_RETRY_VI,
		 // Access Denied
		 R.string.GP_DENIED_VI,
		 R.string.GP_DESCRIPTION_DENY_VI, R.string.GP_PHONE_VI, R.string.GP_STORAGE_VI, R.string.GP_LOCATION_VI, R.string.GP_SMS_VI, R.string.GP_CONTACTS_VI,
		 R.string.GP_DESCRIPTION_EXIT_VI,
		 R.string.GP_DENY_PHONE_VI, R.string.GP_DENY_STORAGE_VI, R.string.GP_DENY_LOCATION_VI, R.string.GP_DENY_SMS_VI, R.string.GP_DENY_CONTACTS_VI,
		 R.string.GP_DESCRIPTION_CONTINUE_VI,
		 R.string.GP_EXPLAIN_PHONE_VI, R.string.GP_EXPLAIN_STORAGE_VI, R.string.GP_EXPLAIN_LOCATION_VI, R.string.GP_EXPLAIN_SMS_VI, R.string.GP_EXPLAIN_CONTACTS_VI,
		 R.string.GP_DESCRIPTION_ALLOW_VI,
		 R.string.GP_CANNOT_GO_BACK_VI
		},
		// Simplified Chinese
		{R.string.GP_SETTING_SC, R.string.GP_CONTINUE_SC, R.string.GP_EXIT_SC, R.string.GP_RETRY_SC,
		 // Access Denied
		 R.string.GP_DENIED_SC,
		 R.string.GP_DESCRIPTION_DENY_SC, R.string.GP_PHONE_SC, R.string.GP_STORAGE_SC, R.string.GP_LOCATION_SC, R.string.GP_SMS_SC, R.string.GP_CONTACTS_SC,
		 R.string.GP_DESCRIPTION_EXIT_SC,
		 R.string.GP_DENY_PHONE_SC, R.string.GP_DENY_STORAGE_SC, R.string.GP_DENY_LOCATION_SC, R.string.GP_DENY_SMS_SC, R.string.GP_DENY_CONTACTS_SC,
		 R.string.GP_DESCRIPTION_CONTINUE_SC,
		 R.string.GP_EXPLAIN_PHONE_SC, R.string.GP_EXPLAIN_STORAGE_SC, R.string.GP_EXPLAIN_LOCATION_SC, R.string.GP_EXPLAIN_SMS_SC, R.string.GP_EXPLAIN_CONTACTS_SC,
		 R.string.GP_DESCRIPTION_ALLOW_SC,
		 R.string.GP_CANNOT_GO_BACK_SC
		},
		// Spanish LATAM
		{R.string.GP_SETTING_ES_LATAM, R.string.GP_CONTINUE_ES_LATAM, R.string.GP_EXIT_ES_LATAM, R.string.GP_RETRY_ES_LATAM,
		 // Access Denied
		 R.string.GP_DENIED_ES_LATAM,
		 R.string.GP_DESCRIPTION_DENY_ES_LATAM, R.string.GP_PHONE_ES_LATAM, R.string.GP_STORAGE_ES_LATAM, R.string.GP_LOCATION_ES_LATAM, R.string.GP_SMS_ES_LATAM, R.string.GP_CONTACTS_ES_LATAM,
		 R.string.GP_DESCRIPTION_EXIT_ES_LATAM,
		 R.string.GP_DENY_PHONE_ES_LATAM, R.string.GP_DENY_STORAGE_ES_LATAM, R.string.GP_DENY_LOCATION_ES_LATAM, R.string.GP_DENY_SMS_ES_LATAM, R.string.GP_DENY_CONTACTS_ES_LATAM,
		 R.string.GP_DESCRIPTION_CONTINUE_ES_LATAM,
		 R.string.GP_EXPLAIN_PHONE_ES_LATAM, R.string.GP_EXPLAIN_STORAGE_ES_LATAM, R.string.GP_EXPLAIN_LOCATION_ES_LATAM, R.string.GP_EXPLAIN_SMS_ES_LATAM, R.string.GP_EXPLAIN_CONTACTS_ES_LATAM,
		 R.string.GP_DESCRIPTION_ALLOW_ES_LATAM,
		 R.string.GP_CANNOT_GO_BACK_ES_LATAM 
		}
	};
	
	/**
	 * Chooses the dialog language, decides whether the system may still show its prompt, and then
	 * either shows the redirect dialog or asks the system. A null array does nothing at all: no
	 * dialog is shown, there is no result and the activity does not finish.
	 */
	private void requestRequiredPermissions(String[] permissions) 
	{
        if(permissions != null)
        {
        	// 1. Set the language to index by the saved language
        	String mylanguage = "EN";
			try 
			{
				// the wrapper's language, kept by DemoUnlockSettings.setLanguage in its lower-case codes
				String gamelanguage = AppUtils.getStringPreference("PREFERENCES_GAME_LANGUAGE");
				String gamelanguageLog = "gamelanguage:" + gamelanguage;
				// A missing preference is treated like an empty one, so the device language is
				// used.
				if (gamelanguage == null) {
					gamelanguage = "";
				}
				{
					// 2. The player's last chosen language, else the system's, in this table's codes.
					mylanguage = (gamelanguage.equals("") ? DeviceInfo.getLanguage() : gamelanguage).toUpperCase();
					// Turns two-letter language codes into this table's codes. For example, a
					// device language of "ja" becomes "JA" and then "JP", which is index 5. A
					// stored "es" becomes "SP", which is index 4.
					if( mylanguage.equals("KO") )
					{
						mylanguage = "KR";
					}
					if( mylanguage.equals("JA") )
					{
						mylanguage = "JP";
					}
					if( mylanguage.equals("ZH") )
					{
						mylanguage = "SC";
					}
					if( mylanguage.equals("ES") )
					{
						mylanguage = "SP";
					}
					if( mylanguage.equals("EC") )
					{
						mylanguage = "ES_LATAM";
					}
					// Portuguese is split by country. "PT" becomes "BR" (index 7) only when
					// DeviceInfo.getCountry is "br" in any case; any other country keeps "PT"
					// (index 8).
					if( mylanguage.equals("PT") )
					{
						String gamecountry = DeviceInfo.getCountry().toUpperCase();
						if( gamecountry.equals("BR") )
						{
							mylanguage = "BR";
						}
					}
				}
			}
			catch (Exception e)
			{
				// 4. Default to English
				mylanguage = "EN";
			}
			
			// Linear search for the code. A code absent from the table, such as "NL", leaves -1,
			// which then falls back to 0 (English).
			languageIndex = -1;
			for(int i = 0; i < languageCodes.length; i++)
			{
				if( mylanguage.equals(languageCodes[i]) ){
					languageIndex = i; 
					break;
				}
			}
			if(languageIndex == -1){
				languageIndex = 0; 
			}
			String languageIndexLog = "languageIndex:" + languageIndex;
        	
        	pendingPermissions = null;
        	
        	// With checkFrom 0, only SEND_SMS can be listed, and only when DeviceInfo.smsMode is above
        	// 0. The other four permissions are never returned here, so the redirect check covers
        	// SMS alone.
        	pendingPermissions = getMissingPermissions(permissions, 0);
        	// A null result means nothing is both missing and eligible, so the system is asked
        	// directly. When SMS is missing, the redirect dialog is used instead, but only if
        	// canRequestAgain finds it refused earlier with no rationale allowed.
        	if( pendingPermissions != null ){
        		if( !canRequestAgain(pendingPermissions) ){
            		showRedirectDialog(pendingPermissions);
                    return;	
            	}
            	
        	}
        	
        	// Passes the whole input array, not just pendingPermissions, under request code 0. The
        	// answer arrives in onRequestPermissionsResult, which records the outcome and
        	// continues the flow.
        	requestPermissions(permissions, 0);
        }
    }
	
	/**
	 * Returns the permissions that are not granted and that checkFrom allows, in input order. It
	 * returns null, never an empty array, when nothing qualifies, when the input is null, or when
	 * any exception is thrown. Callers test for null to mean "nothing left to ask". A checkFrom
	 * below 0 admits all five known permissions. For SEND_SMS the rule is DeviceInfo.smsMode >
	 * checkFrom. For example, if smsMode is 1, SMS is listed for checkFrom 0 but not for checkFrom 1.
	 * Permissions other than these five are never listed.
	 */
	private String[] getMissingPermissions(String[] permissions, int checkFrom)
    {
    	try {
    		String []requestPermissions = null;
    		List<String>permissionsToRequest = new ArrayList<String>();
    		if(permissions != null)
    		{
    			// Each matching permission adds the Manifest constant rather than the input
    			// string. An input listing the same permission twice yields it twice, and a null
    			// element would fail in checkSelfPermission and end in the catch below.
    			for(String permission : permissions)
    			{
    				if(checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
    				{
    					if(permission.equals(Manifest.permission.READ_PHONE_STATE))
    					{
    						if(checkFrom < 0)//phonestate
    							permissionsToRequest.add(Manifest.permission.READ_PHONE_STATE);
    						
    					}
    					if(permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
    					{
    						if(checkFrom < 0)//storage	
			    				permissionsToRequest.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    					}
    					if(permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION))
    					{
    						if(checkFrom < 0)//Location
			    				permissionsToRequest.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    					}
    					if(permission.equals(Manifest.permission.SEND_SMS))
    					{
    						// SMS is the only permission gated by smsMode instead of by a negative
    						// checkFrom. With smsMode 0, SMS is never listed for checkFrom 0 or
    						// above.
    						if(DeviceInfo.smsMode > checkFrom)//SMS
			    				permissionsToRequest.add(Manifest.permission.SEND_SMS);
    					}
    					if(permission.equals(Manifest.permission.GET_ACCOUNTS))
    					{
    						if(checkFrom < 0)//Contacts
			    				permissionsToRequest.add(Manifest.permission.GET_ACCOUNTS);
    					}
    				}
    			}
    		}
    		if(permissionsToRequest.size() > 0)
    		{
    			requestPermissions = permissionsToRequest.toArray(new String[permissionsToRequest.size()]);
    		}
    		
    		return requestPermissions;
    	} catch(Exception e) {
    		e.printStackTrace();
    		return null;
    	}
    }
	
	/**
	 * Returns false as soon as one permission is in the "do not ask again" state, and true
	 * otherwise. It reads each entry, so a null array would throw; every caller passes a non-null
	 * array.
	 */
	private boolean canRequestAgain(String []permissions)
	{
		boolean canRequest = true;
		// This key must match the key written in onRequestPermissionsResult, because that stored
		// value is the only record that a permission was refused earlier.
		String permissionProperty = "game_permission_denied";
		for(int i = 0; i < permissions.length; i++)
		{
			boolean deniedBefore = DeviceInfo.getSharedBoolean(permissionProperty, false, permissions[i]);
			// The system also reports no rationale before a permission was ever asked. The stored
			// flag tells that first-time case apart from a lasting refusal, so a fresh install is
			// still prompted.
			if(!shouldShowRequestPermissionRationale(permissions[i]) && deniedBefore)
			{
				canRequest = false;
				break;
			}
			
		}
		return canRequest;
	}	
	
	/**
	 * Shows one of two blocking dialogs. The choice depends on a stricter re-check of
	 * pendingPermissions, not on the requestPermissions argument.
	 */
	private void showRedirectDialog(String[] requestPermissions)
	{
		String redirectMessage = "";
		
		// With checkFrom 1, only SEND_SMS can qualify, and only when smsMode is above 1 and SMS is
		// still not granted. For example, with smsMode 2 and SMS refused, the exit-only dialog
		// appears. With smsMode 1, the Settings/Continue dialog appears instead.
		String[] permissions = getMissingPermissions(pendingPermissions, 1);
		String msgBackKey = getString(dialogStrings[languageIndex][24]);
		
		String mylangparams = "Show redirect dialog with language:" + languageCodes[languageIndex];
	    	
		if(permissions != null) 
		{
			String exitMessage = ""+getString(dialogStrings[languageIndex][11]);
			AlertDialog dlg = new AlertDialog.Builder(this)
        	.setPositiveButton(getString(dialogStrings[languageIndex][2]), new DialogInterface.OnClickListener(){
				// Ends the activity without setResult, so the caller receives the platform
				// default, RESULT_CANCELED.
				public void onClick(DialogInterface dialog, int which) {
					// make permission flag denying
					GamePermission.permissionFlowStarted = false;
					finish();
				}
			})
			.setIcon(getDrawable(R.drawable.icon))
			.setTitle(getString(dialogStrings[languageIndex][4]))
			.setMessage(exitMessage)
			.create();
			
			// Together with the key listener below, this keeps the dialog on screen until a button
			// is pressed.
			dlg.setCancelable(false);
			dlg.setCanceledOnTouchOutside(false);
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
				    // Returning true for Back consumes the key, so Back never dismisses the dialog
				    // or the activity behind it.
				    return dialog != null && keyCode == KeyEvent.KEYCODE_BACK && event != null;
				}
			});
			dlg.show();
		}
		else {
			
			// Builds one paragraph per refused permission, followed by the closing text in slot
			// 17. For example, an array holding only SEND_SMS gives slot 15, then "\n\n", then
			// slot 17. A permission outside the five known ones adds only the blank lines.
			for(int i=0; i<requestPermissions.length; i++) {
				
				if(requestPermissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
					redirectMessage += getString(dialogStrings[languageIndex][12]);
				}
				if(requestPermissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					redirectMessage += getString(dialogStrings[languageIndex][13]);
				}
				if(requestPermissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
					redirectMessage += getString(dialogStrings[languageIndex][14]);
				}
				if(requestPermissions[i].equals(Manifest.permission.SEND_SMS)) {
					redirectMessage += getString(dialogStrings[languageIndex][15]);
				}
				if(requestPermissions[i].equals(Manifest.permission.GET_ACCOUNTS)) {
					redirectMessage += getString(dialogStrings[languageIndex][16]);
				}
				redirectMessage += "\n\n";
			}
			redirectMessage += getString(dialogStrings[languageIndex][17]);
			
			AlertDialog dlg = new AlertDialog.Builder(this)
	    	// Settings returns RESULT_FIRST_USER: Start opens the system's details page for this package.
	    	.setNegativeButton(getString(dialogStrings[languageIndex][0]), new AcceptClickListener(this))
	    	// Continue goes on without the refused permissions (RESULT_OK).
	    	.setPositiveButton(getString(dialogStrings[languageIndex][1]), new GrantClickListener(this))
	    	.setIcon(getDrawable(R.drawable.icon))
			.setTitle(getString(dialogStrings[languageIndex][4]))
			.setMessage(redirectMessage)
			.create();
			
			dlg.setCancelable(false);
			dlg.setCanceledOnTouchOutside(false);
			dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
				{
				    return dialog != null && keyCode == KeyEvent.KEYCODE_BACK && event != null;
				}
			});
			dlg.show();
		}
	}
	
	/**
	 * Offers a retry after a refusal the system still allows it to prompt for again. The message
	 * uses the explain texts in slots 18–22 in array order, then the closing text in slot 23.
	 */
	private void showExplainDialog(String []requestPermissions) {
		
		String explainMessage = "";
		
		String mylangparams = "Show explain dialog with language:" + languageCodes[languageIndex];
	    	
		for(int i=0; i<requestPermissions.length; i++) {
			if(requestPermissions[i].equals(Manifest.permission.READ_PHONE_STATE)) {
				explainMessage += getString(dialogStrings[languageIndex][18]);
			}
			if(requestPermissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				explainMessage += getString(dialogStrings[languageIndex][19]);
			}
			if(requestPermissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION)) {
				explainMessage += getString(dialogStrings[languageIndex][20]);
			}
			if(requestPermissions[i].equals(Manifest.permission.SEND_SMS)) {
				explainMessage += getString(dialogStrings[languageIndex][21]);
			}
			if(requestPermissions[i].equals(Manifest.permission.GET_ACCOUNTS)) {
				explainMessage += getString(dialogStrings[languageIndex][22]);
			}
			explainMessage += "\n\n";
		}
		explainMessage += getString(dialogStrings[languageIndex][23]);
		// A fixed reference to the array, for the click listener to use.
		final String[] rePerm = requestPermissions;
		String msgBackKey = getString(dialogStrings[languageIndex][24]);
		
		AlertDialog dlg = new AlertDialog.Builder(this)
    	.setPositiveButton(getString(dialogStrings[languageIndex][3]), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				// Asks the system again with the same permissions. That answer returns through
				// onRequestPermissionsResult to proceedWithPermissions, so the explain-and-retry
				// loop repeats until everything is granted or a permission reaches the
				// no-rationale state.
				requestPermissions(rePerm, 0);
			}
		})
    	.setIcon(getDrawable(R.drawable.icon))
		.setTitle(getString(dialogStrings[languageIndex][4]))
		.setMessage(explainMessage)
		.create();
		
		dlg.setCancelable(false);
		dlg.setCanceledOnTouchOutside(false);
		dlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event)
			{
			    return dialog != null && keyCode == KeyEvent.KEYCODE_BACK && event != null;
			}
		});
		dlg.show();
	}
	
	/**
	 * Decides the next step after each system answer by re-checking pendingPermissions with the
	 * same checkFrom 0 filter used at the start. A null pendingPermissions gives null here, which
	 * means success.
	 */
	private void proceedWithPermissions()
	{

		String []permissions = getMissingPermissions(pendingPermissions, 0);
		if(permissions != null) {
			for(int i=0; i<permissions.length; i++) {
				String needAllow = "Need Allow:" + permissions[i];
			}
			// If any listed permission is refused with no rationale allowed, the redirect dialog
			// takes over from the retry loop.
			if(canRequestAgain(permissions))
				showExplainDialog(permissions);
			else
				showRedirectDialog(permissions);
		}
		else {
			// Reached when nothing eligible is still missing, including when nothing was missing
			// at the start.
			this.setResult(Activity.RESULT_OK);
			finish();
		}
	}
	
	/**
	 * Uses the static DeviceInfo.permissionRequested switch to decide between running the
	 * permission flow and restarting the game.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		// When DeviceInfo.permissionRequested is set, the launching intent must carry a "permission" string array.
		// Missing extras would throw here.
		if(DeviceInfo.permissionRequested){
			// When permissionRequested is set, the launching intent must carry extras.
			Bundle extras = getIntent().getExtras();
			String[] permissions = extras.getStringArray("permission");
			requestRequiredPermissions(permissions);
		}
		else {
			
			// Starts the package's Start activity in a fresh task with the "StartFromOutMem" extra
			// set to "Yes". CLEAR_TASK together with NEW_TASK clears that task first, and this
			// activity then finishes itself.
			Intent intent = new Intent();
			intent.putExtra("StartFromOutMem", "Yes");
			
			intent.setClassName(getPackageName(), getPackageName()
					+ ".Start");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
		
	}

	/**
	 * Stores each answer before continuing the flow. The per-permission "denied" flag saved here
	 * is what canRequestAgain reads on later runs.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) 
	{
		for(int i = 0; i < permissions.length; i++)
		{
			String permissionResult = "Permission: " + permissions[i] + " is " + ( (grantResults[0] == PackageManager.PERMISSION_GRANTED)? "ALLOWED" : "DENIED");
		}
		
		
		// Only the five known permissions are recorded. Each one sets its DeviceInfo flag from its
		// own grantResults entry and saves the opposite value under the shared key, so a refusal
		// stores true.
		for(int i = 0; i < permissions.length; i++)
    	{
			if(permissions[i].equals(Manifest.permission.READ_PHONE_STATE))
			{
				if(grantResults[i] == PackageManager.PERMISSION_GRANTED)
				{
					DeviceInfo.phonePermissionGranted = true;
				}
				else{
					DeviceInfo.phonePermissionGranted = false;
				}
				// Same key as in canRequestAgain. The value is stored per permission, keyed by the
				// permission name passed as the third argument.
				String permissionProperty = "game_permission_denied";
				DeviceInfo.saveShared(permissionProperty, Boolean.valueOf(!DeviceInfo.phonePermissionGranted), permissions[i]);
			}
			
			if(permissions[i].equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				if(grantResults[i] == PackageManager.PERMISSION_GRANTED)
				{
					DeviceInfo.storagePermissionGranted = true;
				}
				else{
					DeviceInfo.storagePermissionGranted = false;
				}
				String permissionProperty = "game_permission_denied";
				DeviceInfo.saveShared(permissionProperty, Boolean.valueOf(!DeviceInfo.storagePermissionGranted), permissions[i]);
			}
			
			if(permissions[i].equals(Manifest.permission.ACCESS_COARSE_LOCATION))
			{
				if(grantResults[i] == PackageManager.PERMISSION_GRANTED)
				{
					DeviceInfo.locationPermissionGranted = true;
				}
				else{
					DeviceInfo.locationPermissionGranted = false;
				}
				String permissionProperty = "game_permission_denied";
				DeviceInfo.saveShared(permissionProperty, Boolean.valueOf(!DeviceInfo.locationPermissionGranted), permissions[i]);
			}
			
			if(permissions[i].equals(Manifest.permission.SEND_SMS))
			{
				if(grantResults[i] == PackageManager.PERMISSION_GRANTED)
				{
					DeviceInfo.smsPermissionGranted = true;
				}
				else{
					DeviceInfo.smsPermissionGranted = false;
				}
				String permissionProperty = "game_permission_denied";
				DeviceInfo.saveShared(permissionProperty, Boolean.valueOf(!DeviceInfo.smsPermissionGranted), permissions[i]);
			}
			
			if(permissions[i].equals(Manifest.permission.GET_ACCOUNTS))
			{
				if(grantResults[i] == PackageManager.PERMISSION_GRANTED)
				{
					DeviceInfo.accountsPermissionGranted = true;
				}
				else{
					DeviceInfo.accountsPermissionGranted = false;
				}
				String permissionProperty = "game_permission_denied";
				DeviceInfo.saveShared(permissionProperty, Boolean.valueOf(!DeviceInfo.accountsPermissionGranted), permissions[i]);
			}
		
    	}
    	// Runs after every answer, including retries from the explain dialog, so the flow always
    	// continues from this single point.
    	proceedWithPermissions();
	}

}
