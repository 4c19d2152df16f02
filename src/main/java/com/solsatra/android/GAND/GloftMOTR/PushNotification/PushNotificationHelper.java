/*
 * Manages the game's remote and local push notifications using shared preferences and a message
 * database, with every member static and sharing one state. initialize restores or requests a GCM
 * registration id, records the game version, opens the message store and handles the intent that
 * started the activity. processPushMessage schedules a local notification through AlarmScheduler,
 * then indexes the alarm id under its group, records the group and stores the message row;
 * clearGroup and setPushEnabled(false) undo these steps. showNotification builds a notification
 * class matching the API level and stacks "launch" and "info" messages per group in preference
 * slots; handleLaunchIntent and clearNotificationFromIntent reset that stack when the notification
 * is opened. Methods that read activityRef, such as clearGroup and setPushEnabled, rely on
 * initialize having run first.
 */
package com.solsatra.android.GAND.GloftMOTR.PushNotification;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.solsatra.android.wrapper.DeviceInfo;
import com.google.android.gcm.GCMRegistrar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

public class PushNotificationHelper {
	
	/**
	 * Weak reference to the activity last passed to initialize, so the helper does not keep it
	 * alive; clearGroup, setPushEnabled and handleLaunchIntent take their Context from it.
	 */
	private static WeakReference activityRef;

	private static PushNotificationHelper instance;

	/**
	 * initialize sets this to true; launchGame sets it to false before handling the intent itself,
	 * and handleLaunchIntent copies it into "pn_launch_game" as 1 or 0.
	 */
	private static boolean gameLaunched;

	private static boolean goToMultiplayer;

	/**
	 * Built by handleLaunchIntent from the notification's "pn_data_bundle" plus the launch and
	 * multiplayer flags.
	 */
	private static Bundle pushData;

	public static boolean hasCustomIcon = false;

	public static String customIconName = null;

	public static boolean hasCustomSound = false;

	public static String customSoundName = null;

	public static boolean hasCustomImage = false;

	public static String customImageName = null;

	/**
	 * Message store shared by all methods here; whichever of initialize, storeMessage or
	 * saveRegistrationId runs first creates and opens it.
	 */
	public static MessageStore database;

	// -------------------------------------------------------------//
	// ----------------------- PREFERENCES KEYS --------------------//
	// -------------------------------------------------------------//
	protected static final String KEY_REGISTRATION_ID = "PN_regId";
	protected static final String KEY_APP_VERSION = "PN_appVersion";
	/**
	 * Wall-clock time in milliseconds after which initialize discards the cached registration id;
	 * it is written as the storing time plus seven days.
	 */
	protected static final String KEY_REGISTRATION_ID_EXPIRATION_TIME = "PN_regId_ExpirationTimeMs";

	// -------------------------------------------------------------//
	// ---------------------- STATUS CODES ---------------------------//
	// -------------------------------------------------------------//
	public static final int STATUS_UNREGISTERED = 1000;
	public static final int STATUS_OK = 0;

	// ------- PushNotificationHelper Specific Error Codes --------//
	/**
	 * Set while the GCM registration has been started but no registration id is known yet
	 */
	public static final int STATUS_GCM_ERROR = 2001;
	/**
	 * The delay of a local message was not a positive number
	 */
	public static final int STATUS_TOO_MUCH_DATA_ERROR = 1006;
	/**
	 * The message data was missing
	 */
	public static final int STATUS_NESSESSARY_NULL_ERROR = 1005;

	/**
	 * Holds the status code for the operation
	 */
	private static int[] statusCodes = new int[7];
	
    private static String[] supportedLanguages =
    {
    	"EN", "FR", "DE", "ES", "IT", "BR", "PT", "TR", "RU", "PL", "ZT", "JA", "ZH", "KO", "TH", "VI", "AR", "TK", "ID"
    };
    

	/**
	 * Reads "PN_Category" as a pipe-separated list and returns true only on an exact match;
	 * StringTokenizer drops empty tokens, so "a||b" yields a and b, and a null category never
	 * matches.
	 */
	public static boolean hasCategory(Context context, String category){
		final String PN_CATEGORY = "PN_Category";
		List<String> categories = null;
		SharedPreferences preferences = PushSettings.getPreferences(context);
		String categoriesPreference = preferences.getString(PN_CATEGORY, null);
		if (categoriesPreference != null)
		{
			String value = null;
			StringTokenizer tokenizer = new StringTokenizer(categoriesPreference, "|");
			categories = new ArrayList<String>();
			
			while (tokenizer.hasMoreTokens())
			{
				value = tokenizer.nextToken();
				categories.add(value);
			}
		}
		if (categories != null) {
			Iterator<String> iterator = categories.iterator();
			while(iterator.hasNext()){
				String currentCategory = iterator.next();
				if (currentCategory.equals(category)) {
					return true;
				}
			}
		}
		
		return false;
		
	}

	public static void clearNotificationStack(Context context, int groupId)
	{
		if (context != null) {
			// The group id here is the collapsed flag from showNotification (100, 101, 200 or
			// 201), and adding 32 gives that method's msgID; for example 101 maps to
			// "PN_stackID_133".
			String stackPreferenceName = "PN_stackID_".concat(Integer.toString(groupId + 32));
			SharedPreferences stackPrefs = PushSettings.getPreferences(context);
			SharedPreferences.Editor stackEditor = stackPrefs.edit();
			
			// Position 1 means the next stacked notification for this group shows only its own
			// line.
			stackEditor.putInt(stackPreferenceName, 1);
			stackEditor.commit();
			
			SharedPreferences slotPrefs = PushSettings.getPreferences(context);
			SharedPreferences.Editor slotEditor = slotPrefs.edit();
			// Clears slots 1 to 33, which covers every slot that showNotification writes
			// (groupNumber % 32, so 0 to 31) except slot 0.
			for(int stackPosition = 0 ; stackPosition < 33; stackPosition++){
				String name = "PN_stackMSG_" + Integer.toString(groupId + 32)
							  + "_" + Integer.toString(stackPosition + (1));
				slotEditor.putString(name, null);			
			}
			slotEditor.commit();
		}
	}

	/**
	 * Copies PN.db from the app's databases directory to getStoragePath()/PN.db in 1 KB chunks; it
	 * is called after each write to the message store, and an IOException ends the copy without
	 * being reported.
	 */
	public static void backupDatabase() {
		File backupFolder;
		File databaseFile;

		try {
			backupFolder = new File(getStoragePath());
			if (!backupFolder.exists()) {
				backupFolder.mkdirs();
			}
			// Checked again because mkdirs can fail, in which case the copy is skipped.
			if (backupFolder.exists()) {
				databaseFile = new File("/data/data/"
						+ "com.solsatra.android.GAND.GloftMOTR" + "/databases/PN.db");

				if (databaseFile.exists()) {

					// Both streams are closed when the copy ends, also on a read or write error.
					try (FileInputStream fis = new FileInputStream(databaseFile);
					java.io.OutputStream os = new FileOutputStream(
							getStoragePath() + "/PN.db")) {

					byte[] buffer = new byte[1024];

					int length;

					// read returns -1 at end of file, which ends the loop.
					while ((length = fis.read(buffer)) > 0) {

						os.write(buffer, 0, length);

					}
					os.flush();
					}
				}
			}

		}

		catch (IOException ex) {

		}
	}

	/**
	 * A missing or non-numeric "pn_group_ID" leaves the id at -1, so no stack is cleared; any
	 * exception, including one from a null intent, is swallowed.
	 */
	public static void clearNotificationFromIntent(Context context, Intent data) {
		try {
			Bundle pushExtras = data.getExtras();
			if (pushExtras != null) {
				String pnGroupID = pushExtras.getString("pn_group_ID");
				int pnGroupIDInt = -1;
				if (!isEmpty(pnGroupID)) {
					try {
						pnGroupIDInt = Integer.parseInt(pnGroupID);
					} catch (Exception E) {
					}
				}
				if (pnGroupIDInt >= 0) {
					clearNotificationStack(context, pnGroupIDInt);
				}
			}
		} catch (Exception e) {
		}
	}

	private static boolean legacyApi;
	static {
		// True below API 8; initialize then skips GCM entirely and only marks the status as
		// unregistered.
		legacyApi = Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO;
	}
	
	/**
	 * Restores or requests the GCM registration, stores the game version and
	 * handles the intent that started the activity.
	 */ 
	public static void initialize(Activity activity) {
		// Replaced on every call, so later calls that use activityRef see the most recent
		// activity.
		activityRef = new WeakReference(activity);
		if (instance == null) {
			instance = new PushNotificationHelper();
		}
		if (legacyApi) {
			statusCodes[5] = STATUS_UNREGISTERED;

		} else {
			Context context = (Context) activityRef.get();
			final SharedPreferences prefs = PushSettings
					.getPreferences(context);

			// A cached id is dropped when the app's version code has changed since it was stored
			// or when its expiry has passed; a missing expiry reads as -1 and so always counts as
			// expired. Example: stored version 12 and current version 13 gives "".
			String registrationId = prefs.getString(KEY_REGISTRATION_ID, "");
			if (isEmpty(registrationId)) {
				registrationId = "";
			} else {

				int registeredVersion = prefs.getInt(KEY_APP_VERSION,
						Integer.MIN_VALUE);
				int currentVersion = getAppVersionCode(context);
				if (registeredVersion != currentVersion) {
					registrationId = "";
				} else {
					long expirationTime = PushSettings.getPreferences((Context) activityRef.get())
							.getLong(KEY_REGISTRATION_ID_EXPIRATION_TIME, -1);
					boolean expired = System.currentTimeMillis() > expirationTime;
					if (expired) {
						registrationId = "";
					}
				}
			}
			// Falls back to the id GCMRegistrar already holds; if there is one, it is cached with
			// the current version code and an expiry seven days ahead (7*24*60*60*1000 =
			// 604,800,000 ms, which fits in an int).
			if (isEmpty(registrationId)) {
				context = (Context) activityRef.get();
				registrationId = GCMRegistrar.getRegistrationId(context);

				if (!isEmpty(registrationId)) {
					Context registrationContext = (Context) activityRef.get();
					// Save preferences...
					final int appVersion = getAppVersionCode(registrationContext);
					long expirationTime = System.currentTimeMillis() + 7
							* 24 * 60 * 60 * 1000; // current date with 7 days
													// expire time

					SharedPreferences preferences = PushSettings
							.getPreferences(registrationContext);
					SharedPreferences.Editor editor = preferences.edit();
					editor.putString(KEY_REGISTRATION_ID, registrationId);
					editor.putInt(KEY_APP_VERSION, appVersion);
					editor.putLong(KEY_REGISTRATION_ID_EXPIRATION_TIME,
							expirationTime);
					editor.commit();
				}
				
			}

			// saveRegistrationId also writes the id into the Endpoint table of the message store.
			if (!isEmpty(registrationId)) {
				saveRegistrationId(registrationId);
			} else {
				registrationId = "";
			}

			if (isEmpty(registrationId)) {
				if (instance == null) {
					instance = new PushNotificationHelper();
				}

				// register does not return an id here, so the status stays 2001 until a later
				// initialize finds one.
				Context c = (Context) activityRef.get();
				GCMRegistrar.register(c, "YOUR_GCM_SENDER_ID");
				statusCodes[5] = STATUS_GCM_ERROR;
			} else {
				statusCodes[5] = STATUS_OK;
			}
			

		}

		
		AlarmScheduler.initPreferences();

		List<String> groups = new ArrayList<String>();
		AlarmScheduler.initContext(activity);

		IconResolver.init(activity);

		// Set before handleLaunchIntent so that a push that starts the game through initialize
		// reports "pn_launch_game" as 1.
		gameLaunched = true;
		
		handleLaunchIntent(activity.getIntent());
		
    	SharedPreferences prefs = PushSettings.getPreferences(activity);
       	SharedPreferences.Editor prefsEditor = prefs.edit();
       	// createIntent reads this value back as "game_ver" when it builds an igpcode URL.
       	prefsEditor.putString("PN_GAME_VERSION", javax.microedition.midlet.MIDlet.appVersion);
       	prefsEditor.commit();

		// The store is opened only once per process, and a backup is taken right after opening.
		if (database == null) {
			database = new MessageStore(activity);
			database.open();
			backupDatabase();
		}
	}

	

	public static void reset() {
		
	}

	public static void resetStatus() {
		// Only the registration slot is reset; slot 2 keeps the last processPushMessage error.
		statusCodes[5] = STATUS_OK;
	}

	/**
	 * Returns the app's external files directory as a string; if that call throws, it falls back
	 * to "/sdcard/studio/games/" plus the last package segment, here "GloftMOTR".
	 */
	private static String getStoragePath() {
		final String GAMES_DIR = "studio/games/";
		String sdCard = null;
		try {
			sdCard = "" + DeviceInfo.getContext().getExternalFilesDir(null);
		} catch (Exception e) {
			String path = "com.solsatra.android.GAND.GloftMOTR";
			int i = path.lastIndexOf(".") + 1;
			sdCard = "/sdcard/" + GAMES_DIR + path.substring(i);
		}
		return sdCard;
	}

	/**
	 * Puts the message in the message database
	 * 
	 * @param context
	 * @param pnData
	 * @param group
	 * @param alarmId
	 */
	public static void storeMessage(Context context, Bundle pnData,
			String group, String alarmId) {

		String creationTime = pnData.getString("creation_time");
		String scheduleTime = pnData.getString("schedule_time");
		String type = pnData.getString("type");
		String message = pnData.getString("body");

		// pnData must be non-null because its fields are read before any check; the row is
		// inserted only when all six values are non-empty, and otherwise nothing is written or
		// backed up.
		if (database == null) {
			database = new MessageStore(context);
			database.open();
		}
		if (database != null && !isEmpty(creationTime)
				&& !isEmpty(scheduleTime) && !isEmpty(group)
				&& !isEmpty(type) && !isEmpty(message) && !isEmpty(alarmId)) {
			ContentValues values = new ContentValues();
			
			values.put("pn_alarm_id", alarmId);
			values.put("creation_time", creationTime);
			values.put("schedule_time", scheduleTime);
			values.put("message_group", group);
			values.put("type", type);
			values.put("message_content", message);

			MessageStore store = database;
			// An insert failure is swallowed, but the backup below still runs.
			try {
				long insertId = store.database.insert("Message", null, values);
				Cursor cursor = store.database.query("Message", store.columns,
						"_id = " + insertId, null, null, null, null);
				cursor.moveToFirst();
				cursor.close();
			} catch (Exception e) {
			}
			PushNotificationHelper.backupDatabase();
		}
	}


	/**
	 * Picks the intent by type: "url" and "igpcode" give a VIEW intent on the handler URI, "play"
	 * and "launch" give the PNBroadcast broadcast, "autodownload" gives null and any other type
	 * gives the delete broadcast; a null type throws.
	 */
	public static Intent createIntent(Context context, String type,
			String handler, Bundle messageData) {

		Intent pnIntent = null;
		if (type.equals("url") || type.equals("igpcode")) {

			// An empty handler, or any exception while building the URI, leaves a blank intent
			// that only has FLAG_ACTIVITY_NEW_TASK.
			if (!isEmpty(handler)) {
				try {
					if (type.equals("igpcode")) {

						Context ctx = DeviceInfo.getContext();
						if (ctx == null)
							DeviceInfo.setContext(context);
						String country = DeviceInfo.getCountry();
						String device = (Build.MANUFACTURER).concat("_").concat(Build.MODEL);
						String firmware = Build.VERSION.RELEASE;
						String language = Locale.getDefault().getLanguage();
						
						SharedPreferences prefs = PushSettings.getPreferences(context);						
						String game_ver = prefs.getString("PN_GAME_VERSION", "");

						// Parameters are appended with "&", so the handler is expected to carry a
						// query part already; device, firmware, locale and the stored game version
						// are added.
						StringBuilder url = new StringBuilder(handler);
						url.append("&udid=").append(DeviceInfo.getSerial());
						url.append("&hdidfv=").append(DeviceInfo.getHdidfv());
						url.append("&androidid=").append(DeviceInfo.getAndroidId());

						// add device info for igp
						url.append("&d=").append(device);
						url.append("&f=").append(firmware);
						url.append("&country=").append(country);
						url.append("&lg=").append(language);
						url.append("&game_ver=").append(game_ver);
						url.append("&igp_rev=").append("1005");
						url.append("&os=").append("android");

						handler = url.toString(); // url completed
					}
					pnIntent = new Intent("android.intent.action.VIEW",
							Uri.parse(handler));
					pnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

				} catch (Exception e) {
					pnIntent = new Intent();
					pnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
			} else {
				pnIntent = new Intent();
				pnIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
		} else if (type.equals("play") || type.equals("launch")) {
			pnIntent = new Intent("com.solsatra.android.GAND.GloftMOTR.PNBroadcast");
			if (messageData != null) {
				pnIntent.putExtra("pn_data_bundle", messageData);
			}

			// "play" also asks the game to open multiplayer; handleLaunchIntent reads both extras
			// only when START_FROM_PUSH is true.
			if (type.equals("play")) {
				pnIntent.putExtra("pn_goto_multiplayer", true);
			}
			pnIntent.putExtra("START_FROM_PUSH", true);

		} else if (!type.equals("autodownload")) {
			
			pnIntent = new Intent("com.solsatra.android.GAND.GloftMOTR.PNDeleteBroadcast");
			if (messageData != null) {
				pnIntent.putExtra("pn_data_bundle", messageData);
			}	
		}

		return pnIntent;
	}

	/**
	 * Constructs the notification with the notification class matching the
	 * API level and shows it
	 * 
	 * @param context
	 * @param text
	 * @param title
	 */
	public static void showNotification(Context context, String text,
			String title, String type, Intent data, Bundle messageData) {
		String description = text;
		String contentTitle = title;

		long when = System.currentTimeMillis();

		// Stays -1 when "pn_group_ID" is missing or not numeric; messageData must be non-null
		// since it is read here.
		int pnGroupIDInt = -1;

		String pnGroupID = messageData.getString("pn_group_ID");

		if (!isEmpty(pnGroupID)) {
			try {
				pnGroupIDInt = Integer.parseInt(pnGroupID);
			} catch (Exception E) {
			}
		}
		SharedPreferences preferences = PushSettings.getPreferences(context);

		boolean isUserMessage = false;
		String[] lines = null;
		Intent deleteIntent = null;
		int groupNumber = 0;
		// Rolling notification id, kept between 0 and 31 by the % 32 when it is stored below.
		int notificationID = preferences.getInt("notificationID", 0);

		// process the group notification
		if ((type.equals("launch") || type.equals("info"))
				&& Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int collapsedFlag = 0;

			// With a group id the flag is 101 for launch and 201 for info; without one, "receive"
			// set to "user" disables grouping, and otherwise the flag is 100 or 200.
			if (pnGroupIDInt != -1) {
				if (type.equals("launch")) {
					collapsedFlag = 101;
				} else {
					collapsedFlag = 201;
				}
			} else {
				String receive = messageData.getString("receive");
				String receiveType = "all";
				if (!isEmpty(receive)) {
					receiveType = receive;
				}

				if (receiveType.equals("user")) {
					collapsedFlag = 0;
					isUserMessage = true;
				} else {
					if (type.equals("launch")) {
						collapsedFlag = 100;
					} else {
						collapsedFlag = 200;
					}
				}

			}

			if (collapsedFlag != 0) {
				// Example: flag 101 gives msgID 133, the same key that clearNotificationStack(101)
				// resets.
				int msgID = collapsedFlag + 32;
				String stackPreferenceName = "PN_stackID_".concat(Integer
						.toString(msgID));
				// The stored position is the number of lines to show, new text included; 0 means
				// the position wrapped and is read as 31. Example: position 3 reads slots 1 and 2
				// into lines[0..1] and puts the new text in lines[2].
				int stackPosition = preferences.getInt(stackPreferenceName, 1);
				int arraySize = stackPosition;
				if (stackPosition == 0) {
					arraySize = 31;
				}
				lines = new String[arraySize];

				lines[arraySize - 1] = text;

				for (int i = 0; i < arraySize - 1; i++) {

					String name = "PN_stackMSG_" + Integer.toString(msgID)
							+ "_" + Integer.toString(i + (1));
					String message = preferences.getString(name, "");
					lines[i] = message;
				}
				
				// Both the delete intent and the content intent carry the flag as "pn_group_ID",
				// so either dismissing or opening the notification resets this stack.
				deleteIntent = new Intent("com.solsatra.android.GAND.GloftMOTR.PNDeleteBroadcast");
				deleteIntent.putExtra("pn_group_ID", Integer
						.toString(collapsedFlag));
				data.putExtra("pn_group_ID", Integer
						.toString(collapsedFlag));
				// A fixed id per group means each new message replaces the group's existing
				// notification.
				notificationID = msgID;
				groupNumber = arraySize;
			}
		}
		IconResolver.init(context);

		data.putExtra("pn_lib_intent", true);
		BaseNotification pnInstance;
		// Below API 11 CompatNotification is used, from 11 to 15 ModernNotification, and from 16
		// StyledNotification.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			pnInstance = new CompatNotification(context);
		} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			pnInstance = new ModernNotification(context);
		} else {
			pnInstance = new StyledNotification(context);
		}
		pnInstance.title = contentTitle;
		pnInstance.text = description;
		pnInstance.when = when;
		pnInstance.autoCancel = true;
		// The count badge appears only when the stack shows more than one line.
		if (groupNumber > 1)
			pnInstance.number = groupNumber;
		if (lines != null) {
			pnInstance.lines = lines;
		}
		if (deleteIntent != null)
			pnInstance.deleteIntent = PendingIntent.getBroadcast(context,
					notificationID, deleteIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);

		// These types are delivered as a broadcast, and the rest open an activity; the request
		// code is notificationID with FLAG_UPDATE_CURRENT, so reusing an id updates the earlier
		// pending intent's extras.
		if (type.equals("play") || type.equals("launch")||type.equals("info")) {

			pnInstance.contentIntent = PendingIntent.getBroadcast(context,
					notificationID, data, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {

			pnInstance.contentIntent = PendingIntent.getActivity(context,
					notificationID, data, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		Notification nf = pnInstance.build();

		NotificationManager mgr = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		mgr.notify(notificationID, nf);

		// edit the notificationID counter
		SharedPreferences.Editor editor = preferences.edit();
		// Ungrouped types, and devices below API 13 where nothing is grouped, advance the rolling
		// id. Grouped messages keep their fixed stack id instead.
		if (!(type.equals("launch") || type.equals("info"))
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			notificationID = notificationID + 1;
			editor.putInt("notificationID", notificationID % 32);
		} else if (!isUserMessage) {
			String msgName = "PN_stackMSG_" + Integer.toString(notificationID)
					+ "_" + Integer.toString(groupNumber % 32);
			editor.putString(msgName, text);
			editor.putInt("PN_stackID_".concat(Integer
					.toString(notificationID)), (groupNumber + 1) % 32);
		} else {
			notificationID = notificationID + 1;
			editor.putInt("notificationID", notificationID % 32);
		}
		editor.commit();
		Bundle notificationData = new Bundle();
		if (messageData != null) {
			notificationData.putAll(messageData);
			notificationData.putString("notificationID", notificationID + "");
			bundleToHashtable(notificationData);
		}
	}	
	
	private static void handleLaunchIntent(Intent data) {

		if (data != null) {
			Bundle pushBundle = data.getExtras();
			if (pushBundle != null) {
				Iterator iterator = pushBundle.keySet().iterator();
				while (iterator.hasNext()) {
					iterator.next();
				}
				// Intents reopened from recents are skipped, so the old push data is not handled
				// again.
				if ((data.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {

					goToMultiplayer = pushBundle.getBoolean(
							"pn_goto_multiplayer", false);
					
					pushData = new Bundle();
					Bundle bundleData = pushBundle.getBundle("pn_data_bundle");
					if (bundleData != null) {
						pushData.putAll(bundleData);
					}
					
					pushData.putInt("pn_launch_game", gameLaunched ? 1 : 0);
					pushData.putInt("pn_goto_multiplayer",
							goToMultiplayer ? 1 : 0);

					// pushBundle is a copy taken by getExtras, so reading from it still works
					// after these extras are removed from the intent.
					data.removeExtra("pn_goto_multiplayer");
					data.removeExtra("pn_data_bundle");
					int pnGroupIDInt = -1;

					String pnGroupID = pushBundle.getString("pn_group_ID");
					if (!isEmpty(pnGroupID)) {
						try {
							pnGroupIDInt = Integer.parseInt(pnGroupID);
						} catch (Exception E) {
						}
					}
					if (pnGroupIDInt >= 0) {
						clearNotificationStack((Context) activityRef.get(),
								pnGroupIDInt);
					}
					// Only intents from the play and launch path of createIntent set this flag;
					// the game is then told it started from a push, and pending notifications are
					// cancelled.
					if (pushBundle.getBoolean("START_FROM_PUSH", false)) {
						javax.microedition.midlet.MIDlet.onStartFromPush();
						bundleToHashtable(pushData);
						PushSettings.cancelNotifications();
					}
				}
			}
		}
	}

	
	
	/**
	 * Saves the GROUP ID inside the preferences
	 * 
	 * @param context
	 * @param groupId
	 */
	private static void recordGroupId(Context context, int groupId) {
		// Adds the id to the "PN_GroupId" pipe list only if it is absent, then rewrites the whole
		// list with a trailing separator. Example: "102|" plus 205 becomes "102|205|".
		List<String> groupIds = getGroupIds(context);

		if (groupIds == null) {
			groupIds = new ArrayList<String>();
		}

		boolean found = false;
		String toAdd = groupId + "";
		Iterator<String> iterator = groupIds.iterator();
		while (iterator.hasNext()) {
			String id = iterator.next();
			if (id.equals(toAdd)) {
				found = true;
				break;
			}
		}
		if (!found) {

			groupIds.add(toAdd);
			iterator = groupIds.iterator();
			StringBuilder recipientsString = new StringBuilder();
			while (iterator.hasNext()) {
				recipientsString.append(iterator.next()).append("|");
			}
			SharedPreferences preferences = PushSettings.getPreferences(context);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString("PN_GroupId", recipientsString.toString());
			editor.commit();
		}
	}

	/**
	 * Starts the game's Start activity with the push extras; exceptions, such as a failed start,
	 * are swallowed.
	 */
	public static void launchGame(Context context, Intent data) {
		try {
			Intent intent = new Intent();
			intent.setClassName("com.solsatra.android.GAND.GloftMOTR", "com.solsatra.android.GAND.GloftMOTR." + "Start");
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

			intent.replaceExtras(data);
			gameLaunched = true;

			// When an activity was already initialized, the push data is handled here with
			// gameLaunched false, so "pn_launch_game" is 0; otherwise the new activity's
			// initialize handles it with 1.
			if (activityRef != null) {
				intent.setAction(Intent.ACTION_MAIN);
				intent.addCategory(Intent.CATEGORY_LAUNCHER);
				gameLaunched = false;
				handleLaunchIntent(data);
			}
			context.startActivity(intent);
		} catch (Exception ex) {

		}
	}

	/**
	 * Cancels all alarms for this notification group
	 * 
	 * @param groupId
	 *            <int>: the ID representing the specific Group
	 */
	private static int clearGroup(int groupId) {

		List<String> localPNType;

		// Looks up the alarm list under groupId + 101, then groupId + 201, then groupId itself,
		// and uses the first key found for the rest of the method.
		if (getLocalPNTypes((Context) activityRef.get(), Integer
				.toString(groupId + 101)) != null) {
			localPNType = getLocalPNTypes((Context) activityRef.get(), Integer
					.toString(groupId + 101));
			groupId = groupId + 101;
		} else if (getLocalPNTypes((Context) activityRef.get(), Integer
				.toString(groupId + 201)) != null) {
			localPNType = getLocalPNTypes((Context) activityRef.get(), Integer
					.toString(groupId + 201));
			groupId = groupId + 201;
		} else {
			localPNType = getLocalPNTypes((Context) activityRef.get(), Integer
					.toString(groupId));
		}
		// Returns 1 at the first id without the "PN_LID_" prefix, or when cancelling fails, which
		// leaves the list and the message rows in place; alarms already cancelled stay cancelled.
		if (localPNType != null) {
			Iterator<String> iterator = localPNType.iterator();

			while (iterator.hasNext()) {
				try {
					String alarmId = iterator.next();
					if (!isEmpty(alarmId) && alarmId.startsWith("PN_LID_")) {

						AlarmScheduler.cancelAlarm(alarmId);
					} else {

						return 1; // not a local alarm id
					}
				} catch (Exception e) {

					return 1; // error on cancelAlarm
				}

			}

			final String PN_LOCALPN_PREFS = "LocalPNType_";
			String key = PN_LOCALPN_PREFS + Integer.toString(groupId);

			SharedPreferences preferences = PushSettings.getPreferences((Context) activityRef.get());
			SharedPreferences.Editor editor = preferences.edit();

			// On success the alarm list key is removed and the message rows of the resolved group
			// are deleted. Example: groupId 5 with the key "LocalPNType_106" present deletes the
			// rows whose group is "106".
			editor.putString(key, null);
			editor.commit();
			localPNType = getLocalPNTypes((Context) activityRef.get(), Integer
					.toString(groupId));

			if (database != null) {
				database.deleteByColumn("message_group", Integer
						.toString(groupId));
				PushNotificationHelper.backupDatabase();
			}
		} else {
			return 1;
		}

		return STATUS_OK;
	}

	/**
	 * Gets the GROUP IDs from the prefernces
	 * 
	 * @param context
	 * @return List<String> The Group Ids an array list
	 */
	private static List getGroupIds(Context context) {
		// Returns null when the preference is absent, and an empty list when it holds only
		// separators.
		List<String> groupIds = null;

		final String PN_GROUP_ID = "PN_GroupId";
		SharedPreferences preferences = PushSettings.getPreferences(context);
		String groupIdPreference = preferences.getString(PN_GROUP_ID, null);
		if (groupIdPreference != null) {
			String value = null;
			StringTokenizer tokenizer = new StringTokenizer(groupIdPreference, "|");
			groupIds = new ArrayList<String>();
			while (tokenizer.hasMoreTokens()) {
				value = tokenizer.nextToken();
				groupIds.add(value);
			}
		}
		return groupIds;
	}

	/**
	 * Gets the alarm IDs matching the GrupID
	 * 
	 * @param context
	 * @return List<String> The array list with the alarm IDs
	 */
	private static List getLocalPNTypes(Context context, String groupId) {
		// Same format as getGroupIds: the alarm ids of one group are stored pipe-separated under
		// "LocalPNType_" plus the group id.
		List<String> localPNTypes = null;
        String key = "LocalPNType_" + groupId;

        SharedPreferences preferences = PushSettings.getPreferences(context);

        String localPNtypesPreference = preferences.getString(key, null);

        if (localPNtypesPreference != null) {
            String value = null;
            StringTokenizer tokenizer = new StringTokenizer(localPNtypesPreference, "|");
            localPNTypes = new ArrayList<String>();

            while (tokenizer.hasMoreTokens()) {
                value = tokenizer.nextToken();
                localPNTypes.add(value);
            }
        }
        return localPNTypes;
	}

	public static boolean isEmpty(String text) {
		return text == null || text.length() == 0;
	}

	/**
	 * Encodes the string value
	 * 
	 * @param value
	 *            String
	 * @return String encoded string.
	 */
	private static String urlEncode(String value) {
		String encodedValue = "";
		try {
			encodedValue = URLEncoder.encode(value, "UTF-8");
		} catch (Exception e) {
		}
		return encodedValue;
	}


	public static void saveRegistrationId(String registrationId) {
		if (database == null && activityRef != null) {
			database = new MessageStore((Context) activityRef.get());
			database.open();
		}
		if (database != null && !isEmpty(registrationId)) {
			ContentValues values = new ContentValues();

			// A fixed _id of 1 with replace keeps a single Endpoint row, so each new id overwrites
			// the previous one.
			values.put("_id", "1");
			values.put("transport", "gcm");
			values.put("registration_id", registrationId);
			MessageStore store = database;
			try {
				store.database.replace("Endpoint", null, values);
			} catch (Exception e) {
			}
			PushNotificationHelper.backupDatabase();
		}
	}


	public static void setPushEnabled(boolean value) {

		final Context context = (Context) activityRef.get();

		// When the app property is present and is not "1", push is forced off; when it is absent,
		// the requested value is used.
		String authorized = javax.microedition.midlet.MIDlet.instance.getAppProperty("Has-Push-Notification");
		
		if ((authorized != null && authorized.compareTo("1") != 0)) {
			value = false;
		}

		
		PushSettings.setPushEnabled(context, value);

		// Disabling cancels every scheduled alarm and then clears each recorded group's alarm list
		// and message rows.
		if (value == false) {
			AlarmScheduler.cancelAll();

			List<String> groups = getGroupIds((Context) activityRef.get());
			if (groups != null) {
				Iterator<String> i = groups.iterator();
				while (i.hasNext()) {
					String groupId = i.next();

					clearGroup(Integer.parseInt(groupId));
				}
			}
		}
	}

	/**
	 * Returns 0 if the package cannot be found.
	 */
	private static int getAppVersionCode(Context context) {
		int ver = 0;
		try {
			ver = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
		}
		return ver;
	}
	
	/**
	 * Copies every non-null value under its key; "body" and "username" are always present and
	 * default to "" when the bundle lacks them, and a null bundle returns null.
	 */
	private static Hashtable bundleToHashtable(Bundle pnData) {
		Hashtable hash = new Hashtable();
		String username = new String();
		String body = new String();
		String custom_fields = new String();

		if (pnData != null) {
			Iterator iterator = pnData.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();

				if (key.equals("body")) {
					body = pnData.getString("body");
					continue;
				}
				if (key.equals("username")) {
					username = pnData.getString("username");
					continue;
				}
				if (!isEmpty(key) && pnData.get(key) != null) {
					Object data = pnData.get(key);
					if (data instanceof String) {
						String value = pnData.getString(key);
						hash.put(key, value);
					} else {
						hash.put(key, pnData.get(key));
					}
				}
			}

			hash.put("username", username);
			hash.put("body", body);
		} else {
			return null;
		}
		return hash;
	}



	/**
	 * Schedules a local notification and returns its alarm id, or "e" on failure; the bundle is
	 * changed in place with the group id and the formatted times.
	 */
	public static String processPushMessage(Context context, Bundle pnData,
			String delay, int groupId) {

		String username = new String();
		String body = new String();
		String custom_fields = new String();
		String data[] = new String[3];
		if (pnData != null) {
			Iterator iterator = pnData.keySet().iterator();
			while (iterator.hasNext()) {
				String key = (String) iterator.next();
				if (key.equals("body")) {
					body = pnData.getString("body");
					continue;
				}
				if (key.equals("username")) {
					username = pnData.getString("username");
					continue;
				}
				if (!isEmpty(key) && pnData.getString(key) != null) {
					// Each field other than body and username becomes "&X_key=value" with a
					// URL-encoded value.
					custom_fields = custom_fields + "&X_" + key + "="
							+ urlEncode(pnData.getString(key));
				}

			}
			data[0] = username;
			data[1] = body;
			data[2] = custom_fields;
		} else {
			data = null;
		}

		if (data != null) {

			// The delay defaults to 1; a non-numeric delay parses as 0 and is rejected like any
			// value of 0 or below.
			if (isEmpty(delay)) {
				delay = "1"; // default delay
			}

			int delayInt = 0;
			try {
				delayInt = Integer.parseInt(delay);
			} catch (Exception e) {
			}

			if (delayInt <= 0) {
				statusCodes[2] = STATUS_TOO_MUCH_DATA_ERROR;
				return "e";
				
			} else 
			{
				SharedPreferences preferences = PushSettings.getPreferences(context);
				SharedPreferences.Editor editor = preferences.edit();
				
				String info = null;
				String count_of_day = null;

				for (String key : pnData.keySet()) {
					if (key.equals("infopush")) {
						info = pnData.getString("infopush");
						continue;
					}

					if (key.equals("per_of_day")) {
						count_of_day = pnData.getString("per_of_day");
						continue;
					}
				}
				// The daily count is stored only the first time an infopush id is seen, with its
				// counter set to 0, so later messages for the same id do not reset it.
				if (info != null && count_of_day != null
						&& !preferences.contains("info_" + info)) {
					editor.putInt("info_" + info, Integer.parseInt(count_of_day));
					editor.putInt("count_" + info, 0);
					editor.commit();
				}
				
				// A delay beyond the scheduler's window returns "e" without setting a status code.
				if (delayInt > AlarmScheduler.expiryWindow) {
					return "e";	
				} else {

					String type = pnData.getString("type");
					// Launch and info messages shift the group id so that they map onto
					// showNotification's collapsed flags; for example, group 3 of type launch
					// becomes "104".
					if (!isEmpty(type)) {
						if (type.equals("launch")) {
							groupId += 101;
						} else if (type.equals("info")) {
							groupId += 201;
						}
					}
					String pn_group_ID = Integer.toString(groupId);
					pnData.putString("pn_group_ID", pn_group_ID);

					// formatFutureTime takes an offset from now, so "0" gives the creation time
					// and the delay gives the scheduled time.
					String creationTime = "0"; // == now
					String scheduleTime = Integer.toString(delayInt);
					String creationTimeFormatted = AlarmScheduler
							.formatFutureTime(creationTime);
					String scheduleTimeFormatted = AlarmScheduler
							.formatFutureTime(scheduleTime);
					pnData.putString("creation_time", creationTimeFormatted);
					pnData.putString("schedule_time", scheduleTimeFormatted);

					// call scheduleAlarm
					String alarmId = AlarmScheduler.scheduleAlarm(pnData,
							delayInt);

					// Indexing the alarm under its group and recording the group is what lets
					// clearGroup and setPushEnabled cancel the alarm later.
					saveLocalPNType(context, alarmId, pn_group_ID);
					recordGroupId(context, groupId);
					PushNotificationHelper.storeMessage(context, pnData,
							pn_group_ID, alarmId);

					return alarmId; // no error on alarm scheduled
				}
				
				
			}
		} else {
			statusCodes[2] = STATUS_NESSESSARY_NULL_ERROR;
		}
		return "e";
	}

	private static void saveLocalPNType(Context context, String itAlarm,
			String groupId) {
		// Appends the alarm id even if it is already listed and rewrites the list. Example: "a|"
		// plus "b" becomes "a|b|".
		List<String> localPNType = getLocalPNTypes(context, groupId);

		if (localPNType == null) {
			localPNType = new ArrayList<String>();
		}

		localPNType.add(itAlarm);

		Iterator<String> iterator = localPNType.iterator();
		StringBuilder localPNTypeStringBuilder = new StringBuilder();

		while (iterator.hasNext()) {
			localPNTypeStringBuilder.append(iterator.next()).append(
					"|");
		}
		String key = "LocalPNType_" + groupId;
		SharedPreferences preferences = PushSettings.getPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, localPNTypeStringBuilder.toString());
		editor.commit();
	}

	public static boolean isPushDisabled() {
		return false;
	}

	/**
	 * Returns true if the user id is in the stored user id list.
	 * 
	 * @return boolean
	 */
	public static boolean hasUserId(Context context, String userId) {
		List<String> userIds = null;

		// Checks "UserID" as a pipe-separated list with exact matching; a null userId never
		// matches.
		final String PN_USER_ID = "UserID";
		SharedPreferences preferences = PushSettings.getPreferences(context);
		String userIdPreference = preferences.getString(PN_USER_ID, null);
		if (userIdPreference != null) {
			String value = null;
			StringTokenizer tokenizer = new StringTokenizer(userIdPreference, "|");
			userIds = new ArrayList<String>();
			while (tokenizer.hasMoreTokens()) {
				value = tokenizer.nextToken();
				userIds.add(value);

			}
		}
		if (userIds != null) {
			Iterator<String> iterator = userIds.iterator();
			while (iterator.hasNext()) {
				String name = iterator.next();
				if (name.equals(userId)) {
					return true;

				}
			}
		}

		return false;
	}	
}
