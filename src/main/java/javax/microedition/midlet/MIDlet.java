package javax.microedition.midlet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.solsatra.android.GAND.GloftMOTR.R;
import com.solsatra.android.wrapper.DeviceInfo;
import com.solsatra.android.wrapper.IgpUrlBuilder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;

/**
 * The game's MIDlet on Android: the activity the wrapper starts with IS_DEMO or IS_FULL. It records itself as the
 * running MIDlet, reads the demo flags from the intent and its name and version from the app properties, then calls
 * startApp(). App properties are "Key: Value" lines (the JAD content) in res/raw/content.txt.
 */
public abstract class MIDlet extends MidletActivity {

	/**
	 * This is the most recently created MIDlet. onDestroy clears it only when it is still this
	 * one, so an older activity's destroy leaves a newer one in place.
	 */
	public static MIDlet instance;
	public static Activity secondActivity;
	public static boolean isDemo;
	public static boolean blockRecord;
	public static String appName;
	public static String appVersion;
	public static boolean propertiesInRawContent;
	public static boolean passDemoExtras;
	public static boolean startedByWrapper;
	public static boolean startedFromPush;
	public static double screenInches;
	public static int screenWidth;
	public static int screenHeight;
	public static int contentWidth;
	public static int contentHeight;

	private static Hashtable properties;

	protected abstract void startApp();

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		// The context must be set before anything reads DeviceInfo: IgpUrlBuilder, Display.vibrate
		// and RecordStore.
		DeviceInfo.setContext(this);
		Intent intent = getIntent();
		// With neither extra, isDemo keeps the value a previous start left, since it is static.
		if (intent.getStringExtra("IS_DEMO") != null)
			isDemo = true;
		else if (intent.getStringExtra("IS_FULL") != null)
			isDemo = false;
		// Unlike isDemo, this is set on every create.
		blockRecord = intent.getStringExtra("BLOCK_RECORD") != null;
		// The first property read loads content.txt for the whole process.
		appName = getAppProperty("MIDlet-Name");
		appVersion = getAppProperty("MIDlet-Version");
		IgpUrlBuilder.initialize(this);
		// Set before startApp, and cleared in onDestroy before destroyApp.
		Display.running = true;
		startApp();
	}

	/** A start of the running MIDlet (the wrapper's full start after the demo): it is the one the MIDlet now runs under. */
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// After this, getIntent returns the new intent. Only the demo flag is read again;
		// BLOCK_RECORD keeps its value from onCreate.
		setIntent(intent);
		if (intent.getStringExtra("IS_DEMO") != null)
			isDemo = true;
		else if (intent.getStringExtra("IS_FULL") != null)
			isDemo = false;
	}

	protected void onResume() {
		super.onResume();
		Display.active = true;
	}

	protected void onPause() {
		super.onPause();
		Display.active = false;
		// pauseApp runs after Display.active is already false.
		pauseApp();
	}

	protected void onDestroy() {
		Display.running = false;
		destroyApp(true);
		if (instance == this)
			instance = null;
		super.onDestroy();
	}

	public static String getAppProperty(Context context, String key) {
		// The first load is kept even if it failed partway, and later calls do not retry. A key
		// that is not there gives null.
		if (properties == null)
			properties = loadProperties(context);
		return (String) properties.get(key);
	}

	public String getAppProperty(String key) {
		return getAppProperty(this, key);
	}

	/**
	 * Opens the URL in the browser, its #NAME# placeholders filled by IgpUrlBuilder; false means nothing had to wait
	 * for the MIDlet to exit. The running MIDlet starts it: a caller may hold an earlier one, as each start of the game
	 * is a new activity.
	 */
	public boolean platformRequest(String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(IgpUrlBuilder.buildUrl(url)));
		// The browser opens in a task of its own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		(instance != null ? instance : this).startActivity(intent);
		return false;
	}

	/**
	 * Called when a tapped push notification launches the game: startedFromPush records it.
	 */
	public static void onStartFromPush() {
		startedFromPush = true;
	}

	private static Hashtable loadProperties(Context context) {
		Hashtable table = new Hashtable();
		try {
			InputStream in = context.getResources().openRawResource(R.raw.content);
			BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines without a key are skipped. The line splits at the first colon, so "a: b:c"
				// gives key "a" and value "b:c". A repeated key keeps its last value.
				int colon = line.indexOf(':');
				if (colon > 0)
					table.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
			reader.close();
		} catch (Exception e) {
		}
		return table;
	}
}
