package com.solsatra.android.wrapper;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.solsatra.android.GAND.GloftMOTR.R;

import java.util.Locale;
import java.util.UUID;

/**
 * Device and user values for the wrapper, the push and the online-services code: the shared context, the ids, the
 * runtime permissions (asked through GamePermission), the user's age and gender and the legal page URLs.
 * Values of its own are kept in the preferences file named after the package.
 */
public final class DeviceInfo {

	/**
	 * setContext must come first; the methods that use context throw NullPointerException
	 * otherwise.
	 */
	private static Context context;

	// Set while GamePermission is open; Start clears it when the result (request code 60) comes back.
	public static boolean permissionRequested = false;
	public static boolean phonePermissionGranted = false;
	public static boolean storagePermissionGranted = false;
	public static boolean locationPermissionGranted = false;
	public static boolean smsPermissionGranted = false;
	public static boolean accountsPermissionGranted = false;
	// How much SEND_SMS is needed: 0 not asked for, 1 asked for, 2 required (GamePermission only offers Exit).
	public static int smsMode = 0;

	public static boolean simUnavailable = false;
	// Set to skip the operator and publisher logos.
	public static boolean skipLogos = false;

	private static String marketingSite = null;

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context ctx) {
		context = ctx;
	}

	private static SharedPreferences getStore() {
		// The same file that getHdidfv uses.
		return context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
	}

	public static boolean getSharedBoolean(String key, boolean defaultValue, String prefsName) {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getBoolean(key, defaultValue);
	}

	public static String getSharedString(String key, String defaultValue, String prefsName) {
		return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getString(key, defaultValue);
	}

	public static void saveShared(String key, Object value, String prefsName) {
		SharedPreferences.Editor editor = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
		if (value instanceof Boolean)
			editor.putBoolean(key, ((Boolean) value).booleanValue());
		else if (value instanceof Integer)
			editor.putInt(key, ((Integer) value).intValue());
		else if (value instanceof Long)
			editor.putLong(key, ((Long) value).longValue());
		else
			editor.putString(key, String.valueOf(value));
		// commit writes at once, so the value is stored when this returns.
		editor.commit();
	}

	/**
	 * Asks for one permission through GamePermission (request code 60) and waits, on the calling worker thread,
	 * until Start has taken the result. The matching *PermissionGranted flag tells the answer.
	 */
	public static void requestPermission(String permission, Activity activity) {
		// Before Android M permissions are granted at install, so the flag is set without asking.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
				|| activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
			setPermissionGranted(permission);
			return;
		}
		// Set before the activity starts, so the wait below cannot miss Start clearing it.
		permissionRequested = true;
		Intent intent = new Intent();
		intent.setClassName(activity, "com.solsatra.android.wrapper.GamePermission");
		intent.putExtra("permission", new String[] { permission });
		activity.startActivityForResult(intent, 60);
		// This polls every 100 ms. On the UI thread it would never end, since the activity result
		// is delivered there.
		while (permissionRequested) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				// On interrupt the method returns with permissionRequested still true and no flag
				// set.
				return;
			}
		}
	}

	public static void requestPhonePermission(String permission) {
		// The stored context must be an Activity here, or the cast throws.
		requestPermission(permission, (Activity) context);
	}

	/**
	 * Other permissions set no flag, and no flag is ever reset to false here.
	 */
	private static void setPermissionGranted(String permission) {
		if (permission.equals(android.Manifest.permission.READ_PHONE_STATE))
			phonePermissionGranted = true;
		else if (permission.equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE))
			storagePermissionGranted = true;
		else if (permission.equals(android.Manifest.permission.ACCESS_COARSE_LOCATION))
			locationPermissionGranted = true;
		else if (permission.equals(android.Manifest.permission.SEND_SMS))
			smsPermissionGranted = true;
		else if (permission.equals(android.Manifest.permission.GET_ACCOUNTS))
			accountsPermissionGranted = true;
	}

	public static String getLanguage() {
		return Locale.getDefault().getLanguage();
	}

	public static String getCountry() {
		return Locale.getDefault().getCountry();
	}

	public static String getPackageName() {
		return context.getPackageName();
	}

	/** A random id made once per installation and kept in the preferences. */
	public static String getHdidfv(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences(ctx.getPackageName(), Context.MODE_PRIVATE);
		String hdidfv = prefs.getString("hdidfv", "");
		// An empty string means no id yet; it is made and committed on first use.
		if (hdidfv.equals("")) {
			hdidfv = UUID.randomUUID().toString();
			prefs.edit().putString("hdidfv", hdidfv).commit();
		}
		return hdidfv;
	}

	public static String getHdidfv() {
		return getHdidfv(context);
	}

	/** The IMEI, or "" without READ_PHONE_STATE or telephony. */
	public static String getDeviceId(Context ctx) {
		try {
			// Without READ_PHONE_STATE or a telephony service this throws, which gives "".
			String id = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
			return id != null ? id : "";
		} catch (Exception e) {
			return "";
		}
	}

	public static String getDeviceId() {
		return getDeviceId(context);
	}

	public static String getLineNumber() {
		try {
			String number = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
			return number != null ? number : "";
		} catch (Exception e) {
			return "";
		}
	}

	/** The SIM's operator name, or "" without a SIM. */
	public static String getSimOperatorName() {
		// Unlike getDeviceId, exceptions here reach the caller.
		String name = ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getSimOperatorName();
		return name != null ? name : "";
	}

	public static String getSerial() {
		return Build.SERIAL;
	}

	public static String getAndroidId() {
		String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id != null ? id : "";
	}

	/** The Wi-Fi MAC address, or "" when unknown. */
	public static String getHardwareId() {
		try {
			String mac = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE))
					.getConnectionInfo().getMacAddress();
			return mac != null ? mac : "";
		} catch (Exception e) {
			return "";
		}
	}

	public static String getSecondaryId() {
		return getAndroidId();
	}

	public static String getFallbackId() {
		return getHdidfv();
	}

	public static int getAnonymousIdMode() {
		return GameSettings.deviceIdMode;
	}

	// The advertising id needs Google Play services, which are not in this build: no id, and not opted out.
	public static String getGoogleAdId() {
		return "";
	}

	public static int getGoogleOptOut() {
		return 0;
	}

	public static boolean isSmsSupported() {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	/** True when the game named in GameSettings.hepPackageName is installed. */
	public static boolean isNeededGameInstalled() {
		try {
			context.getPackageManager().getPackageInfo(GameSettings.hepPackageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	// The age shared with the publisher's other games: row "age" of the glshare table that KeyProvider serves.
	private static final Uri SHARE_URI = Uri.parse("content://com.solsatra.android.GAND.GloftMOTR.KeyProvider/key");
	private static final String[] AGE_KEY = { "age" };

	public static void setAge(int age) {
		ContentValues values = new ContentValues();
		values.put("value", String.valueOf(age));
		ContentResolver resolver = context.getContentResolver();
		// The update goes first, and a row is inserted only when none matched, so one "age" row is
		// kept.
		if (resolver.update(SHARE_URI, values, "key=?", AGE_KEY) == 0) {
			values.put("key", AGE_KEY[0]);
			resolver.insert(SHARE_URI, values);
		}
	}

	/** The age this app alone keeps (the age gate without SMSListGameShareAge). */
	public static void setDefaultAge(int age) {
		getStore().edit().putInt("user_age", age).commit();
	}

	public static void setAge(String age) {
		// A text that is not a number throws NumberFormatException.
		setAge(Integer.parseInt(age));
	}

	/** The shared age, -1 while none was given. */
	public static int getGameShareAge() {
		Cursor cursor = context.getContentResolver().query(SHARE_URI, new String[] { "value" }, "key=?", AGE_KEY, null);
		try {
			// The value is stored as text and parsed back here.
			return cursor.moveToFirst() ? Integer.parseInt(cursor.getString(0)) : -1;
		} finally {
			cursor.close();
		}
	}

	/** The age this app keeps, -1 while none was given; the flag selects nothing here. */
	public static int getDefaultAge(boolean shared) {
		return getStore().getInt("user_age", -1);
	}

	/** 1 male, 2 female, 0 not given (the age gate's codes). */
	public static void setGender(int code) {
		getStore().edit().putInt("user_gender", code).commit();
	}

	public static void setGender(String name) {
		// Any other name, including "Male", gives 0.
		setGender(name.equals("male") ? 1 : name.equals("female") ? 2 : 0);
	}

	public static int getGender() {
		return getStore().getInt("user_gender", 0);
	}

	public static void setMarketingSite(String url) {
		marketingSite = url;
	}

	/**
	 * The legal pages live on the marketing site the online services return (R.string.wd_marketing_site until
	 * then). Age and gender go along once an age is set.
	 */
	private static String getLegalUrl(String page, String language) {
		String site = marketingSite != null ? marketingSite : context.getString(R.string.wd_marketing_site);
		String url = site + "/" + page + "?lang=" + language;
		// The larger of the two is used. For a shared -1 and a stored 17 it is 17; with neither it
		// is -1.
		int age = Math.max(getGameShareAge(), getDefaultAge(false));
		// An age of 0 or less adds nothing, and a gender that is not 1 or 2 is sent empty.
		if (age > 0)
			url += "&age=" + age + "&gender=" + (getGender() == 1 ? "male" : getGender() == 2 ? "female" : "");
		return url;
	}

	public static String getPrivacyPolicyUrl(String language) {
		return getLegalUrl("privacy-policy", language);
	}

	public static String getTermsUrl(String language) {
		return getLegalUrl("terms-of-use", language);
	}

	public static String getLicenseUrl(String language) {
		return getLegalUrl("eula", language);
	}

	// The age event and SMS events go to the publisher's tracking service, which is not part of this build.
	public static void sendAgeEvent() {
	}

	public static void sendSms(int promoSms, boolean promo) {
	}

	public static void sendPromoSms(int promoSms) {
	}

	// Called when an HTTP connection ends; nothing in this build waits for it.
	public static void onConnectionClosed() {
	}
}
