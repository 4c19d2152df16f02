package com.solsatra.android.GAND.GloftMOTR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import javax.microedition.J2meTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
import java.util.Locale;
import java.time.Duration;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** The launcher through the wrapper: splash, disclaimer, main menu, help, the demo and its end, exit. */
@RunWith(J2meTestRunner.class)
public class StartTest {

	/**
	 * This is package-private so ServersTest can set it and then reuse passAgeGate and the other
	 * helpers.
	 */
	ActivityController<Start> controller;
	/**
	 * Layouts are kept in the order seen, each change recorded once, for failure messages and
	 * order checks.
	 */
	private final List<Integer> layouts = new ArrayList<Integer>();

	@Before
	public void installedFromStoreWithSim() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// a store install, as the piracy check expects
		shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), "com.android.vending", "com.android.vending");
		TelephonyManager tm = (TelephonyManager) app.getSystemService("phone");
		shadowOf(tm).setSimOperator("23415");
		shadowOf(tm).setSimCountryIso("gb");
		freshProcess();
		// no game activity runs before the launcher
		javax.microedition.midlet.MIDlet.instance = null;
		javax.microedition.midlet.MIDlet.secondActivity = null;
	}

	// The wrapper keeps its state in statics, which outlive a test in Robolectric's class loader: each test starts
	// from the values the first one found, as a new process would.
	private static final Class<?>[] STATEFUL = { Start.class, SmsModel.class, AppUtils.class, SMS.class, GameFlags.class,
			DemoUnlockSettings.class, SmsProfileManager.class, LocaleManager.class, UnlockScreen.class,
			com.solsatra.android.wrapper.DeviceInfo.class, com.solsatra.android.wrapper.GameSettings.class,
			javax.microedition.midlet.MIDlet.class, XPlayer.class, com.solsatra.federation.Federation.class };
	/**
	 * This is static, so it outlives each test. It holds what the statics were at the first
	 * freshProcess call.
	 */
	private static Map<Field, Object> firstValues;

	static void freshProcess() throws IllegalAccessException {
		// The first call only records values and every later call restores them. So the first call
		// must come before any test changes a static, which @Before ensures.
		boolean first = firstValues == null;
		if (first)
			firstValues = new HashMap<Field, Object>();
		for (Class<?> c : STATEFUL)
			for (Field f : c.getDeclaredFields()) {
				// Final statics cannot be set and instance fields do not outlive a test, so both
				// are skipped.
				if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
					continue;
				f.setAccessible(true);
				// Only references are kept. An object in a static field that a test changes
				// internally stays changed for later tests.
				if (first)
					firstValues.put(f, f.get(null));
				else
					f.set(null, firstValues.get(f));
			}
	}

	/** starts the launcher as the system does (it relaunches itself once) and returns the disclaimer */
	private CustomAlertDialog launch() {
		Start first = Robolectric.buildActivity(Start.class).setup().get();
		// The first instance only starts a relaunch of itself. The flow runs in the instance built
		// from that intent.
		Intent relaunch = shadowOf(first).getNextStartedActivity();
		assertNotNull(relaunch);
		controller = Robolectric.buildActivity(Start.class, relaunch).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CustomAlertDialog);
		return (CustomAlertDialog) dialog;
	}

	/** lets the splash timers run (they are java.util.Timers posting to the main looper) until the layout shows */
	void waitFor(int... layoutIds) throws InterruptedException {
		// This waits at most 100 rounds of 100 ms, 10 s, before failing with the layouts seen.
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			// A layout is recorded only when it differs from the last one recorded.
			if (layouts.isEmpty() || layouts.get(layouts.size() - 1) != SmsModel.currentLayoutId)
				layouts.add(SmsModel.currentLayoutId);
			for (int layoutId : layoutIds)
				if (SmsModel.currentLayoutId == layoutId)
					return;
			Thread.sleep(100);
		}
		fail("layout never shown: " + java.util.Arrays.toString(layoutIds) + ", seen " + layouts);
	}

	void toMainMenu() throws InterruptedException {
		toAgeGate();
		if (SmsModel.currentLayoutId == R.layout.layout_age_gate) // no age stored yet
			passAgeGate("25", R.id.chk_Male);
		assertEquals(R.layout.layout_main_menu, SmsModel.currentLayoutId);
	}

	private void toAgeGate() throws InterruptedException {
		CustomAlertDialog disclaimer = launch();
		disclaimer.findViewById(R.id.btn_dialog_positive).performClick();
		controller.windowFocusChanged(true);
		waitFor(R.layout.layout_age_gate, R.layout.layout_main_menu);
	}

	void passAgeGate(String age, int genderId) {
		((TextView) controller.get().findViewById(R.id.editText_Age)).setText(age);
		// A genderId of 0 leaves the gender unchosen, which is one of the refused cases.
		if (genderId != 0)
			controller.get().findViewById(genderId).performClick();
		controller.get().findViewById(R.id.button_accept).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String openedUrl(int linkId) {
		controller.get().findViewById(linkId).performClick();
		// This fails with a NullPointerException if the click started no activity.
		return shadowOf(controller.get()).getNextStartedActivity().getDataString();
	}

	String text(int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	/** taps the entry of the list (country, carrier) that shows the given name */
	void choose(int listId, String name) {
		ViewGroup list = (ViewGroup) controller.get().findViewById(listId);
		for (int i = 0; i < list.getChildCount(); i++)
			if (((TextView) list.getChildAt(i)).getText().toString().equals(name))
				list.getChildAt(i).performClick();
	}

	@Test
	public void startsThroughLogosAndLoadingToTheMainMenuAndItsBuyMenu() throws Exception {
		toMainMenu();
		// The operator screen is the first layout recorded.
		assertEquals(Integer.valueOf(R.layout.layout_operator), layouts.get(0));
		assertTrue(layouts.toString(), layouts.contains(R.layout.layout_gameloftlogo));
		// These are the shipped defaults: a 60 s demo and three trials.
		assertEquals("Demo length: 60 s. Trials left: 3.", text(R.id.text_view_trials_messasge));
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.button_play_demo).getVisibility());
		controller.get().findViewById(R.id.button_get_the_game).performClick();
		assertTrue("the price on the buy button", text(R.id.button_get_the_game_confirmed).endsWith("\n3.00 GBP"));
		controller.get().findViewById(R.id.button_get_the_game_confirmed).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertTrue("a buy is confirmed first", confirm.isShowing());
		assertEquals("Buy the full game for 3.00 GBP.", ((TextView) confirm.findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void theAgeGateRefusesAnEmptyOrZeroAgeOrNoGenderThenSharesTheAgeItLetsThrough() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
		toAgeGate();
		assertEquals("To play this game you must be 13 or older.", text(R.id.txt_to_play_this_game));
		assertTrue(openedUrl(R.id.txt_Privacy_Policy).contains("/privacy-policy?lang=en"));
		assertTrue(openedUrl(R.id.txt_Term).contains("/terms-of-use?lang=en"));
		assertTrue(openedUrl(R.id.txt_License).contains("/eula?lang=en"));
		// The refused cases are an empty age, zero, zero written as "00", and a valid age with no
		// gender. Each leads to the wrong-age screen and back.
		for (String[] refused : new String[][] { { "", "male" }, { "0", "female" }, { "00", "male" }, { "30", "" } }) {
			passAgeGate(refused[0], refused[1].equals("male") ? R.id.chk_Male : refused[1].equals("female") ? R.id.chk_Female : 0);
			assertEquals(refused[0] + " " + refused[1], R.layout.layout_wrong_age, SmsModel.currentLayoutId);
			controller.get().findViewById(R.id.button_wrong_age).performClick();
			assertEquals(R.layout.layout_age_gate, SmsModel.currentLayoutId);
		}
		passAgeGate("30", R.id.chk_Female);
		assertEquals(R.layout.layout_main_menu, SmsModel.currentLayoutId);

		// another app reads the shared age from the key provider; a key it does not hold gives nothing
		Uri key = Uri.parse("content://com.solsatra.android.GAND.GloftMOTR.KeyProvider/key");
		Cursor age = RuntimeEnvironment.getApplication().getContentResolver().query(key, null, "key=?", new String[] { "age" }, null);
		assertTrue(age.moveToFirst());
		assertEquals("30", age.getString(age.getColumnIndex("value")));
		age.close();
		Cursor none = RuntimeEnvironment.getApplication().getContentResolver().query(key, null, "key=?", new String[] { "gender" }, null);
		// Gender is not shared, so the query gives an empty cursor.
		assertEquals(0, none.getCount());
		none.close();
		assertEquals(30, DemoUnlockSettings.getGameShareAge());
	}

	@Test
	public void aCountryWhoseProfilesOfferTwoLanguagesAsksForOneFirstAndTheWrapperUsesIt() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService("phone");
		// A Canadian SIM, whose profiles come in English and French.
		shadowOf(tm).setSimOperator("302720");
		shadowOf(tm).setSimCountryIso("ca");
		CustomAlertDialog disclaimer = launch();
		disclaimer.findViewById(R.id.btn_dialog_positive).performClick();
		controller.windowFocusChanged(true);
		waitFor(R.layout.layout_language_selection);
		ViewGroup list = (ViewGroup) controller.get().findViewById(R.id.menu_country_selection);
		assertEquals(2, list.getChildCount());
		assertEquals("English", ((TextView) list.getChildAt(0)).getText().toString());
		assertEquals("Français", ((TextView) list.getChildAt(1)).getText().toString());
		list.getChildAt(1).performClick();
		assertEquals(R.layout.layout_age_gate, SmsModel.currentLayoutId);
		assertEquals("fr", AppUtils.getPreferenceString("PREFERENCES_SELECTED_LANGUAGE"));
		// The choice also sets the default locale, which the policy links and later screens
		// follow.
		assertEquals("fr", Locale.getDefault().getLanguage());
		assertTrue(openedUrl(R.id.txt_Privacy_Policy).contains("/privacy-policy?lang=fr"));
		// the screens that follow show the app's French strings and the French profile
		assertEquals("Pour jouer à ce jeu, vous devez avoir 13 ans ou plus.", text(R.id.txt_to_play_this_game));
		passAgeGate("25", R.id.chk_Male);
		waitFor(R.layout.layout_main_menu);
		controller.get().findViewById(R.id.button_support).performClick();
		controller.get().findViewById(R.id.button_legal).performClick();
		assertEquals("Débloquez le jeu complet par SMS. Le SMS coûte 3,99 CAD.", text(R.id.textView_legal_text));
	}

	@Test
	public void underTheNeededGameCheckADeviceOutsideTheListGetsADialogWhoseEveryWayOutEndsTheApp() throws Exception {
		toMainMenu();
		// The check is turned on only after the menu is reached. It runs on resume, so each pause
		// and resume below triggers it.
		Start.checkNeededGame = true;
		com.solsatra.android.wrapper.GameSettings.hepPackageName = controller.get().getPackageName();
		// The lists are comma-separated. The manufacturer stays Maker B throughout, so only the
		// model decides: Phone B is listed and Phone C is not.
		Start.hepSupportedModel = "Phone A, Phone B";
		Start.hepSupportedManufacture = "Maker A, Maker B";
		ShadowBuild.setManufacturer("Maker B");
		ShadowBuild.setModel("Phone B");
		Dialog before = ShadowDialog.getLatestDialog();
		controller.pause().resume();
		// The same latest dialog means no new dialog was shown.
		assertSame("a listed device goes on", before, ShadowDialog.getLatestDialog());

		ShadowBuild.setModel("Phone C");
		controller.pause().resume();
		AlertDialog refused = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(refused.isShowing());
		assertEquals("This game runs only on: Phone A, Phone B", shadowOf(refused).getMessage().toString());
		// Back, cancel and OK are each checked alone, with exitPending cleared in between.
		refused.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue("back", SmsModel.exitPending);
		SmsModel.exitPending = false;
		refused.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("cancel", SmsModel.exitPending);
		SmsModel.exitPending = false;
		refused.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue("OK", SmsModel.exitPending);
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void exitClearsTheAppsTasks() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
		toMainMenu();
		controller.get().findViewById(R.id.button_exit).performClick();
		assertTrue(controller.get().isFinishing());
		Intent clear = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(ActivityClearAllTasks.class.getName(), clear.getComponent().getClassName());
		// The flags must match exactly, with no others set.
		assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, clear.getFlags());
		assertTrue(Robolectric.buildActivity(ActivityClearAllTasks.class, clear).setup().get().isFinishing());
	}

	@Test
	public void aCopyNoStoreInstalledStopsAtThePiracyCheck() {
		Application app = RuntimeEnvironment.getApplication();
		// A null installer means the copy was not installed from a store.
		shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, null);
		Start first = Robolectric.buildActivity(Start.class).setup().get();
		Robolectric.buildActivity(Start.class, shadowOf(first).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		// Neither the disclaimer nor any layout shows; -1 means no layout.
		assertEquals(null, ShadowDialog.getLatestDialog());
		assertEquals(-1, SmsModel.currentLayoutId);
	}

	@Test
	public void decliningTheDisclaimerExits() {
		CustomAlertDialog disclaimer = launch();
		disclaimer.findViewById(R.id.btn_dialog_negative).performClick();
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void helpShowsTheHelpTextAndItsLegalAndPolicyParts() throws Exception {
		toMainMenu();
		controller.get().findViewById(R.id.button_support).performClick();
		assertEquals(R.layout.layout_help, SmsModel.currentLayoutId);
		assertEquals(controller.get().getString(R.string.MAINTEXT_SUPPORT), text(R.id.text_view_help));
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.button_policy).getVisibility());
		controller.get().findViewById(R.id.button_legal).performClick();
		assertEquals(R.layout.layout_legal, SmsModel.currentLayoutId);
		assertTrue(text(R.id.textView_legal_text), text(R.id.textView_legal_text).contains("Unlock the full game by SMS"));
	}

	@Test
	public void backAsksThenExitWipesTheRecordStoresOfALockedGame() throws Exception {
		toMainMenu();
		// An empty record store gives exit something to wipe.
		RecordStore.openRecordStore("save", true).closeRecordStore();
		// Back is sent as a down and then an up, as a real key press arrives.
		controller.get().onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		controller.get().onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(ask.isShowing());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
		try {
			RecordStore.openRecordStore("save", false);
			fail("record store kept");
		} catch (RecordStoreNotFoundException expected) {
		}
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void playDemoRunsTheGameUntilTheDemoTimeThenTheDemoEndedScreen() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
		toMainMenu();
		controller.get().findViewById(R.id.button_play_demo).performClick();
		ActivityController<GloftMOTR> game =
				Robolectric.buildActivity(GloftMOTR.class, shadowOf(controller.get()).getNextStartedActivity()).setup();
		// the game's screen fit relaunches its intent once, single top: a new intent to this same activity
		assertEquals(GloftMOTR.class.getName(), shadowOf(game.get()).getNextStartedActivity().getComponent().getClassName());
		assertTrue(javax.microedition.midlet.MIDlet.isDemo);
		int frames = GameController.frameCount;
		// This waits up to 400 rounds of 25 ms, 10 s, for 20 more frames.
		for (int i = 0; i < 400 && GameController.frameCount < frames + 20; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("frames keep coming", GameController.frameCount >= frames + 20);
		assertEquals(27, GameController.gameState);
		// Attempts are stored encoded. Three trials less this one leaves 2.
		assertEquals("one trial taken", 2, AppUtils.decodeAttempts(AppUtils.getPreferenceInt("PREFERENCES_DEMO_ATTEMPTS", SmsModel.demoTrials)));

		// the shipped demo length (sms_config.txt SMSDemoTime, 60 s) on the main looper's clock
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		// At 59 s the demo has not ended. The next 2 s pass 60 s, and the game starts Start.
		assertNull(shadowOf(game.get()).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent back = shadowOf(game.get()).getNextStartedActivity();
		assertEquals(Start.class.getName(), back.getComponent().getClassName());
		controller = Robolectric.buildActivity(Start.class, back).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.layout.layout_demo_ended, SmsModel.currentLayoutId);
		assertEquals(controller.get().getString(R.string.MAINTEXT_DEMO_ENDED), text(R.id.textView_demo_ended));
		assertEquals(View.VISIBLE, controller.get().findViewById(R.id.button_get_the_game).getVisibility());
		game.pause().stop().destroy();
	}

	/** a launch push (the promo's kind) due in a second, fired when the clock gets there; its notification is opened */
	private Intent pushOpened(String body) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		Bundle push = new Bundle();
		push.putString("subject", "Moto Trial");
		push.putString("type", "launch");
		push.putString("body", body);
		com.solsatra.push.notify.PromoPushNotifier.processPushMessage(app, push, "1", 0);
		// The push is due in a second, so the clock is moved past it before every scheduled alarm
		// fires.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			alarms.fireAlarm(a);
		shadowOf(Looper.getMainLooper()).idle();
		// The notification is read under id 133, the same number as the PN_stackID_133 preference.
		shadowOf(app.getSystemService(NotificationManager.class)).getNotification(133).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void smsRefusedForGoodOffersSettingsAndContinueEachBackToTheFailedScreen() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
		// SEND_SMS refused before with "don't ask again": denied, no rationale, and GamePermission's record of it
		shadowOf(app).denyPermissions("android.permission.SEND_SMS");
		com.solsatra.android.wrapper.DeviceInfo.setContext(app);
		com.solsatra.android.wrapper.DeviceInfo.saveShared("game_permission_denied", true, "android.permission.SEND_SMS");
		toMainMenu();
		controller.get().findViewById(R.id.button_get_the_game).performClick();
		controller.get().findViewById(R.id.button_get_the_game_confirmed).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
		for (int button : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
			ShadowActivity.IntentForResult asked = null; // the ask for result 60, after earlier starts (-1)
			// This polls up to 50 rounds of 20 ms for the start with request code 60, skipping any
			// other start.
			for (int i = 0; i < 50 && (asked == null || asked.requestCode != 60); i++) {
				Thread.sleep(20);
				asked = shadowOf(controller.get()).getNextStartedActivityForResult();
			}
			assertEquals(String.valueOf(asked.intent), 60, asked.requestCode);
			shadowOf(controller.get()).getNextStartedActivity();
			com.solsatra.android.wrapper.GamePermission permission =
					Robolectric.buildActivity(com.solsatra.android.wrapper.GamePermission.class, asked.intent).setup().get();
			AlertDialog redirect = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals(button == AlertDialog.BUTTON_NEGATIVE ? "Settings" : "Continue", redirect.getButton(button).getText().toString());
			redirect.getButton(button).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(permission.isFinishing());
			// GamePermission's result is handed back to the launcher as the system would.
			shadowOf(controller.get()).receiveResult(asked.intent, shadowOf(permission).getResultCode(), null);
			assertEquals(R.layout.layout_sms_sent_failed, SmsModel.currentLayoutId);
			// Settings also opens the app's details screen. Try again then reopens the flow for
			// the second round, which uses Continue.
			if (button == AlertDialog.BUTTON_NEGATIVE) {
				assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
						shadowOf(controller.get()).getNextStartedActivity().getAction());
				controller.get().findViewById(R.id.button_sms_try_again).performClick();
				ShadowDialog.getLatestDialog().findViewById(R.id.button_ok).performClick();
			}
		}
	}

	@Test
	public void anUnknownOperatorInACountryOfTwoPicksItsCarrierAndBuysAtThatPrice() throws Exception {
		// MCC 234 matches the UK profiles, but MNC 20 matches no carrier, so buying asks for one.
		shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService("phone")).setSimOperator("23420");
		toMainMenu();
		controller.get().findViewById(R.id.button_get_the_game).performClick();
		assertEquals(R.layout.layout_carrier_selection, SmsModel.currentLayoutId);
		android.view.ViewGroup list = (android.view.ViewGroup) controller.get().findViewById(R.id.menu_carrier_selection);
		List<String> carriers = new ArrayList<String>();
		View o2 = null;
		for (int i = 0; i < list.getChildCount(); i++) {
			carriers.add(((TextView) list.getChildAt(i)).getText().toString());
			if (carriers.get(i).equals("O2"))
				o2 = list.getChildAt(i);
		}
		// There are two named carriers, with "Other operators" always last.
		assertEquals(3, carriers.size());
		assertTrue(carriers.toString(), carriers.contains("O2") && carriers.contains("Vodafone"));
		assertEquals("Other operators", carriers.get(2));
		o2.performClick();
		// the promo build: the price on the buy button, the buy confirmed in the buy dialog
		assertTrue("the price on the buy button", text(R.id.button_get_the_game_confirmed).endsWith("\n1.50 GBP"));
		controller.get().findViewById(R.id.button_get_the_game_confirmed).performClick();
		assertEquals("Buy the full game for 1.50 GBP.", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textView1)).getText().toString());
	}

	@Test
	public void afterTheOrderTheCodeScreenHoldsTheCodeAndConfirmWhichRefusesAWrongCode() throws Exception {
		AppUtils.setContext(RuntimeEnvironment.getApplication());
		// With the order marked as sent, the menu offers the code input.
		AppUtils.setPreference("PREFERENCES_SMS_WAS_SENT", Boolean.TRUE);
		toMainMenu();
		controller.get().findViewById(R.id.button_insert_code).performClick();
		assertEquals(R.layout.layout_input_code, SmsModel.currentLayoutId);
		// the old UI's code screen: the menu keeps Get a new code, Help and Exit
		for (int id : new int[] { R.id.button_get_new_unlock_code, R.id.button_help, R.id.button_exit })
			assertEquals(View.GONE, controller.get().findViewById(id).getVisibility());
		((TextView) controller.get().findViewById(R.id.editText_input_code)).setText("11111");
		controller.get().findViewById(R.id.button_confirm_code).performClick();
		assertEquals(controller.get().getString(R.string.MAINTEXT_UNLOCK_FAILED), text(R.id.textView_wrong_code));
		assertEquals(false, AppUtils.getBooleanPreference("PREFERENCES_GAME_UNLOCKED"));
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void aPushOpenedAtTheMenuGoesWithTheGameThatClearsItsStackAndOneOpenedInTheGameKeepsTheGame() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
		Field ref = com.solsatra.android.GAND.GloftMOTR.PushNotification.PushNotificationHelper.class.getDeclaredField("activityRef");
		ref.setAccessible(true);
		// freshProcess does not cover this class, so its reference is cleared here.
		ref.set(null, null); // no game has run in this process
		toMainMenu();
		// Two pushes are opened in turn; the later one's body is what the game gets.
		pushOpened("Half price today");
		Intent open = pushOpened("Last day of the offer");
		assertEquals(Start.class.getName(), open.getComponent().getClassName());
		// Start is single top and on top: the phone hands the push to it
		controller.newIntent(open);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.layout.layout_main_menu, SmsModel.currentLayoutId);

		controller.get().findViewById(R.id.button_play_demo).performClick();
		Intent play = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals("Last day of the offer", play.getBundleExtra("pn_data_bundle").getString("body"));
		ActivityController<GloftMOTR> game = Robolectric.buildActivity(GloftMOTR.class, play).setup();
		assertTrue(javax.microedition.midlet.MIDlet.startedFromPush);
		// The stack id stored for notification 133 is 1, and the push opened in the game leaves it
		// unchanged.
		assertEquals("the stack is cleared", 1, app.getSharedPreferences("PushNotification", 0).getInt("PN_stackID_133", -1));

		// opened while the game runs: the game takes it, the Start it launches goes at once
		open = pushOpened("New levels");
		assertEquals(1, app.getSharedPreferences("PushNotification", 0).getInt("PN_stackID_133", -1));
		// A Start launched by the push while the game runs finishes at once.
		Start over = Robolectric.buildActivity(Start.class, open).setup().get();
		assertTrue(over.isFinishing());
		game.pause().stop().destroy();
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void playFullGameAfterTheDemoEndedStartsTheLiveGameAsTheFullOne() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.READ_PHONE_STATE");
		toMainMenu();
		controller.get().findViewById(R.id.button_play_demo).performClick();
		ActivityController<GloftMOTR> game =
				Robolectric.buildActivity(GloftMOTR.class, shadowOf(controller.get()).getNextStartedActivity()).setup();
		// 61 s is past the 60 s demo length.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
		// the demo's end brings the wrapper back; the demo's game stays alive behind it
		controller = Robolectric.buildActivity(Start.class, shadowOf(game.get()).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(R.layout.layout_demo_ended, SmsModel.currentLayoutId);
		game.pause().stop();
		// unlocked by the test's own call, shown as the unlock SMS's receiver shows it
		AppUtils.setPreference("PREFERENCES_GAME_UNLOCKED", Boolean.TRUE);
		Start.smsModel.setLayout(R.layout.layout_unlocked_silent);
		controller.get().findViewById(R.id.button_play_full_game).performClick();
		Intent full = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(GloftMOTR.class.getName(), full.getComponent().getClassName());
		assertEquals("full", full.getStringExtra("IS_FULL"));
		// the phone brings the live game to the front with that intent
		game.newIntent(full).restart().start().resume();
		// The full-game intent reached the live instance instead of a new one.
		assertTrue(javax.microedition.midlet.MIDlet.instance.getIntent().hasExtra("IS_FULL"));
		assertEquals(false, javax.microedition.midlet.MIDlet.isDemo);
		game.pause().stop().destroy();
	}

	@Test
	public void aPushOpenedWithNoAppRunningRidesOnTheRelaunchedStart() {
		Bundle data = new Bundle();
		data.putString("body", "Half price today");
		// pn_group_ID names the stack to clear and must survive the relaunch.
		Intent push = new Intent().putExtra("pn_data_bundle", data).putExtra("START_FROM_PUSH", true).putExtra("pn_group_ID", "101");
		Start first = Robolectric.buildActivity(Start.class, push).setup().get();
		Intent relaunch = shadowOf(first).getNextStartedActivity();
		assertEquals("Half price today", relaunch.getBundleExtra("pn_data_bundle").getString("body"));
		assertTrue(relaunch.getBooleanExtra("START_FROM_PUSH", false));
		assertEquals("the stack to clear", "101", relaunch.getStringExtra("pn_group_ID"));
	}

	@Test
	public void recoveryAfterAnOlderOrderPicksCountryAndCarrierAndSendsTheOrderAgain() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE", "android.permission.SEND_SMS");
		// an order SMS sent in an earlier run, more than two minutes ago
		AppUtils.setContext(app);
		AppUtils.setPreference("PREFERENCES_SMS_WAS_SENT", Boolean.TRUE);
		// Ten minutes ago, 600000 ms, is past the two-minute mark that allows recovery.
		AppUtils.setPreference("PREFERENCES_BUY_TIME", Long.valueOf(System.currentTimeMillis() - 600000L));
		toMainMenu();
		controller.get().findViewById(R.id.button_get_new_unlock_code).performClick();
		assertEquals(R.layout.layout_note_recovery, SmsModel.currentLayoutId);
		controller.get().findViewById(R.id.button_note_recovery).performClick();
		assertEquals(R.layout.layout_country_selection, SmsModel.currentLayoutId);
		choose(R.id.menu_country_selection, "United Kingdom");
		// in recovery the carrier is asked for, even for the SIM's own
		assertEquals(R.layout.layout_carrier_selection, SmsModel.currentLayoutId);
		choose(R.id.menu_carrier_selection, "Vodafone");
		assertTrue("the price on the buy button", text(R.id.button_get_the_game_confirmed).endsWith("\n3.00 GBP"));
		controller.get().findViewById(R.id.button_get_the_game_confirmed).performClick();
		Dialog confirm = ShadowDialog.getLatestDialog();
		assertEquals("Buy the full game for 3.00 GBP.", ((TextView) confirm.findViewById(R.id.textView1)).getText().toString());
		confirm.findViewById(R.id.button_ok).performClick();
		ShadowActivity.IntentForResult order = shadowOf(controller.get()).getNextStartedActivityForResult();
		// 666 is the order's request code. The number and text come from the chosen carrier's
		// profile.
		assertEquals(666, order.requestCode);
		assertEquals("84001", order.intent.getStringExtra("SMS_SERVER_NUMBER"));
		assertTrue(order.intent.getStringExtra("SMS_TEXT").startsWith("BUY SolsatraOrder "));
	}
}
