package com.solsatra.android.GAND.GloftMOTR;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Wrapper utilities: logging, the context, the one preferences store behind the names the callers use, asset lines,
 * the demo-counter encodings, the SMS order's bit fields and the wrapper's config values.
 */
public final class AppUtils {

	private static final String TAG = "SMSWrapper";
	private static final String PREFERENCES_NAME = "SMS_WRAPPER_PREFERENCES";
	// SMS config file (key=value lines) read when use_txt_file_content_for_sms_configs is on
	private static final String CONFIG_FILE = "sms_config.txt";

	// tags of the profile XML served by the profile server and kept in the cache
	public static final String SMS_PROFILE_SERVICE = "SERVICE";
	public static final String SMS_PROFILE_PROFILE = "PROFILE";
	public static final String SMS_PROFILE_VERSION_ID = "VERSION_ID";
	public static final String SMS_PROFILE_FIELD = "FIELD";

	// masks of the stored demo counters (trials, demo time)
	private static final int ATTEMPTS_MASK = 0x5A3C0000;
	private static final long TIME_MASK = 0x3C5A00000000L;
	// the unlock code is the unique number xor this (see Start.sendSmsMessage's debug message)
	private static final int UNLOCK_MASK = 53412;

	public static boolean debugMode = false;
	public static boolean useTxtFileContent = false;
	public static String smsPlatformId = null;
	public static String extraData = null;
	// browsers to open a URL with: package name, component
	public static String[] launchComponents = {
		"com.android.chrome", "com.android.chrome/com.google.android.apps.chrome.Main",
		"com.android.browser", "com.android.browser/.BrowserActivity"
	};

	private static Context context;
	private static SharedPreferences preferences;
	private static HashMap settings = new HashMap();

	public static void log(String s) {
		if (debugMode)
			Log.d(TAG, String.valueOf(s));
	}

	public static void log(Throwable t) {
		Log.w(TAG, t);
	}

	public static void logDebug(String s) {
		log(s);
	}

	public static void logException(Throwable t) {
		log(t);
	}

	public static Context getContext() {
		return context;
	}

	public static void setContext(Context c) {
		if (context != c)
			preferences = null;
		context = c;
	}

	public static void initialize() {
		getPreferences();
	}

	private static SharedPreferences getPreferences() {
		if (preferences == null)
			preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		return preferences;
	}

	// ---- preferences: one store, many names ----

	public static void setPreference(String key, Object value) {
		SharedPreferences.Editor editor = getPreferences().edit();
		if (value instanceof Boolean)
			editor.putBoolean(key, ((Boolean) value).booleanValue());
		else if (value instanceof Integer)
			editor.putInt(key, ((Integer) value).intValue());
		else if (value instanceof Long)
			editor.putLong(key, ((Long) value).longValue());
		else
			editor.putString(key, String.valueOf(value));
		editor.commit();
	}

	public static void savePreference(String key, Object value) {
		setPreference(key, value);
	}

	public static void putPref(String key, Object value) {
		setPreference(key, value);
	}

	public static void savePref(String key, Object value) {
		setPreference(key, value);
	}

	public static void setPref(String key, Object value) {
		setPreference(key, value);
	}

	/** true only when the value stored under key is true (a flag can be stored false) */
	public static boolean isPreferenceTrue(String key) {
		Object value = getPreferences().getAll().get(key);
		return value instanceof Boolean && ((Boolean) value).booleanValue();
	}

	public static boolean isPreferenceSet(String key) {
		return isPreferenceTrue(key);
	}

	public static boolean getBooleanPreference(String key) {
		return isPreferenceTrue(key);
	}

	public static boolean getBooleanPref(String key) {
		return isPreferenceTrue(key);
	}

	public static boolean readBooleanPreference(String key) {
		return isPreferenceTrue(key);
	}

	public static boolean getFlag(String key) {
		return isPreferenceTrue(key);
	}

	public static boolean getFlagPreference(String key) {
		return isPreferenceTrue(key);
	}

	public static boolean isPrefTrue(String key) {
		return isPreferenceTrue(key);
	}

	public static boolean isPrefSet(String key) {
		return isPreferenceTrue(key);
	}

	public static boolean hasPref(String key) {
		return isPreferenceTrue(key);
	}

	/** the stored text, or the literal "" when none is stored (callers compare with != "") */
	public static String getPreferenceString(String key) {
		Object value = getPreferences().getAll().get(key);
		return value == null ? "" : value.toString();
	}

	public static String getString(String key) {
		return getPreferenceString(key);
	}

	public static String getStringPreference(String key) {
		return getPreferenceString(key);
	}

	public static String getStringPref(String key) {
		return getPreferenceString(key);
	}

	public static String getPreferenceStringOrDefault(String key, String defaultValue) {
		Object value = getPreferences().getAll().get(key);
		return value == null ? defaultValue : value.toString();
	}

	public static String getPref(String key) {
		return getPreferenceStringOrDefault(key, null);
	}

	public static int getPreferenceInt(String key, int defaultValue) {
		Object value = getPreferences().getAll().get(key);
		return value instanceof Integer ? ((Integer) value).intValue() : defaultValue;
	}

	public static int getIntPref(String key, int defaultValue) {
		return getPreferenceInt(key, defaultValue);
	}

	public static int getInt(String key) {
		return getPreferenceInt(key, 0);
	}

	public static long getPreferenceLong(String key, long defaultValue) {
		Object value = getPreferences().getAll().get(key);
		return value instanceof Long ? ((Long) value).longValue() : defaultValue;
	}

	public static long getLongPreference(String key, long defaultValue) {
		return getPreferenceLong(key, defaultValue);
	}

	// ---- demo counters, stored encoded ----

	public static int encodeAttempts(int attempts) {
		return attempts ^ ATTEMPTS_MASK;
	}

	public static int decodeAttempts(int encoded) {
		return encoded ^ ATTEMPTS_MASK;
	}

	public static long encodeTime(long timeMs) {
		return timeMs ^ TIME_MASK;
	}

	public static long getTimeMs(long encoded) {
		return encoded ^ TIME_MASK;
	}

	// ---- unlock code ----

	/** the device's unique number (made once, then kept), as the unique code sent with the order */
	public static String generateUniqueNumber() {
		int number = getInt("PREFERENCES_UNIQUE_NUMBER");
		if (number == 0) {
			number = 10000 + new Random().nextInt(90000);
			setPreference("PREFERENCES_UNIQUE_NUMBER", Integer.valueOf(number));
		}
		return String.valueOf(number);
	}

	/** the unlock code that belongs to a unique code */
	public static String decode(String uniqueCode) {
		try {
			return String.valueOf(Integer.parseInt(uniqueCode.trim()) ^ UNLOCK_MASK);
		} catch (Exception e) {
			return null;
		}
	}

	public static String computeUnlockCode(String uniqueCode) {
		return decode(uniqueCode);
	}

	/** deletes a received SMS with this text */
	public static void deleteSms(String body) {
		try {
			context.getContentResolver().delete(Uri.parse("content://sms"), "body = ?", new String[] { body });
		} catch (Exception e) {
			logException(e);
		}
	}

	// ---- SMS order payload: bit fields ----

	/** field = 6-bit tag, 8-bit length in bytes, then the value's bytes, as a string of '0'/'1' */
	public static String encodeField(String tag, String value) {
		if (value == null)
			value = "";
		byte[] bytes;
		try {
			bytes = value.getBytes("UTF-8");
		} catch (Exception e) {
			bytes = value.getBytes();
		}
		StringBuilder sb = new StringBuilder(tag);
		sb.append(toBits(bytes.length & 0xff));
		for (int i = 0; i < bytes.length; i++)
			sb.append(toBits(bytes[i] & 0xff));
		return sb.toString();
	}

	private static String toBits(int b) {
		String s = Integer.toBinaryString(b);
		return "00000000".substring(s.length()) + s;
	}

	/** the tag of the device id field: IMEI (digits only) or MEID */
	public static String getFieldPrefix(String imei) {
		return imei.matches("[0-9]+") ? "000110" : "001000";
	}

	public static byte[] binaryToBytes(String bits) {
		byte[] out = new byte[bits.length() / 8];
		for (int i = 0; i < out.length; i++)
			out[i] = (byte) Integer.parseInt(bits.substring(i * 8, i * 8 + 8), 2);
		return out;
	}

	// ---- config and assets ----

	/** the SMS config values: the config file in the assets, else the JAD properties */
	public static void loadSettings() {
		settings.clear();
		if (!useTxtFileContent)
			return;
		String[] lines = readAssetLines(CONFIG_FILE, "UTF-8", "\n");
		if (lines == null)
			return;
		for (int i = 0; i < lines.length; i++) {
			int eq = lines[i].indexOf('=');
			if (eq > 0)
				settings.put(lines[i].substring(0, eq).trim(), lines[i].substring(eq + 1).trim());
		}
	}

	public static String getConfigValue(String key) {
		if (useTxtFileContent)
			return (String) settings.get(key);
		return javax.microedition.midlet.MIDlet.getAppProperty(context, key);
	}

	public static int getPlatformType() {
		try {
			return Integer.parseInt(SmsModel.getPlatformId().trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private static String readAsset(String name, String encoding) {
		try {
			InputStream in = context.getAssets().open(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();
			return new String(out.toByteArray(), encoding);
		} catch (Exception e) {
			return null;
		}
	}

	/** the asset split at separator, without empty parts and '\r'; null if the asset is missing */
	public static String[] readAssetLines(String name, String encoding, String separator) {
		String text = readAsset(name, encoding);
		if (text == null)
			return null;
		String[] parts = text.replace("\r", "").split(java.util.regex.Pattern.quote(separator));
		ArrayList list = new ArrayList();
		for (int i = 0; i < parts.length; i++)
			if (parts[i].trim().length() > 0)
				list.add(parts[i]);
		return toStringArray(list.toArray());
	}

	public static String[] readLines(String name, String encoding, String separator) {
		return readAssetLines(name, encoding, separator);
	}

	/** the asset's text split at the tag: [0] before it, [1] after it */
	public static String[] loadLocalizedText(String name, String encoding, String tag) {
		String text = readAsset(name, encoding);
		if (text == null)
			return null;
		int i = text.indexOf(tag);
		if (i < 0)
			return new String[] { text, "" };
		return new String[] { text.substring(0, i), text.substring(i + tag.length()) };
	}

	public static String[] toStringArray(Object[] objects) {
		String[] out = new String[objects.length];
		for (int i = 0; i < objects.length; i++)
			out[i] = (String) objects[i];
		return out;
	}

	public static void showToast(Context c, String text) {
		Toast.makeText(c, text, Toast.LENGTH_SHORT).show();
	}

	// ---- profile XML ----

	/**
	 * Fills a profile from its PROFILE element: each FIELD child holds slot "index"; a slot with several values
	 * (country records of slot 2, text records of slot 14) separates them with '|'.
	 */
	public static void parseProfileNode(SmsProfile profile, Node profileNode, boolean knownType) {
		NodeList fields = ((Element) profileNode).getElementsByTagName(SMS_PROFILE_FIELD);
		for (int i = 0; i < fields.getLength(); i++) {
			Element field = (Element) fields.item(i);
			String text = field.getTextContent();
			profile.setProperty(Integer.parseInt(field.getAttribute("index")),
					text.indexOf('|') >= 0 ? text.split("\\|", -1) : new String[] { text });
		}
	}

	/** the profile of a server / cache response (standard builds: any profile not typed "promo") */
	public static SmsProfile parseProfile(String xml) {
		return DemoUnlockReceiver.parseProfileXml(xml, false);
	}

	/** promo builds: the response's promo profile, or its standard one */
	public static SmsProfile parseProfiles(String xml, boolean promo) {
		return DemoUnlockReceiver.parseProfileXml(xml, promo);
	}

	public static SmsProfile parseDigp(String xml) {
		return DemoUnlockReceiver.parseProfileXml(xml, false);
	}

	public static boolean isWifi() {
		android.net.NetworkInfo wifi = ((android.net.ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkInfo(android.net.ConnectivityManager.TYPE_WIFI);
		return wifi != null && wifi.isConnected();
	}
}
