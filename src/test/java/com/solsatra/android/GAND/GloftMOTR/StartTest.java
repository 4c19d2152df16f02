package com.solsatra.android.GAND.GloftMOTR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import javax.microedition.J2meTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.List;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

/** The launcher through the wrapper: splash, disclaimer, main menu, help, the demo and its end, exit. */
@RunWith(J2meTestRunner.class)
public class StartTest {

	ActivityController<Start> controller;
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
	private static Map<Field, Object> firstValues;

	static void freshProcess() throws IllegalAccessException {
		boolean first = firstValues == null;
		if (first)
			firstValues = new HashMap<Field, Object>();
		for (Class<?> c : STATEFUL)
			for (Field f : c.getDeclaredFields()) {
				if (!Modifier.isStatic(f.getModifiers()) || Modifier.isFinal(f.getModifiers()))
					continue;
				f.setAccessible(true);
				if (first)
					firstValues.put(f, f.get(null));
				else
					f.set(null, firstValues.get(f));
			}
	}

	/** starts the launcher as the system does (it relaunches itself once) and returns the disclaimer */
	private CustomAlertDialog launch() {
		Start first = Robolectric.buildActivity(Start.class).setup().get();
		Intent relaunch = shadowOf(first).getNextStartedActivity();
		assertNotNull(relaunch);
		controller = Robolectric.buildActivity(Start.class, relaunch).setup();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof CustomAlertDialog);
		return (CustomAlertDialog) dialog;
	}

	/** lets the splash timers run (they are java.util.Timers posting to the main looper) until the layout shows */
	void waitFor(int layoutId) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (layouts.isEmpty() || layouts.get(layouts.size() - 1) != SmsModel.currentLayoutId)
				layouts.add(SmsModel.currentLayoutId);
			if (SmsModel.currentLayoutId == layoutId)
				return;
			Thread.sleep(100);
		}
		fail("layout never shown: " + layoutId + ", seen " + layouts);
	}

	void toMainMenu() throws InterruptedException {
		CustomAlertDialog disclaimer = launch();
		disclaimer.findViewById(R.id.btn_dialog_positive).performClick();
		controller.windowFocusChanged(true);
		waitFor(R.layout.layout_main_menu);
	}

	String text(int id) {
		return ((TextView) controller.get().findViewById(id)).getText().toString();
	}

	@Test
	public void startsThroughLogosAndLoadingToTheMainMenuAndItsBuyMenu() throws Exception {
		toMainMenu();
		assertEquals(Integer.valueOf(R.layout.layout_operator), layouts.get(0));
		assertTrue(layouts.toString(), layouts.contains(R.layout.layout_gameloftlogo));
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
	public void aCopyNoStoreInstalledStopsAtThePiracyCheck() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, null);
		Start first = Robolectric.buildActivity(Start.class).setup().get();
		Robolectric.buildActivity(Start.class, shadowOf(first).getNextStartedActivity()).setup();
		shadowOf(Looper.getMainLooper()).idle();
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
		RecordStore.openRecordStore("save", true).closeRecordStore();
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
		assertTrue(javax.microedition.midlet.MIDlet.isDemo);
		int frames = GameController.frameCount;
		for (int i = 0; i < 400 && GameController.frameCount < frames + 20; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("frames keep coming", GameController.frameCount >= frames + 20);
		assertEquals(27, GameController.gameState);
		assertEquals("one trial taken", 2, AppUtils.decodeAttempts(AppUtils.getPreferenceInt("PREFERENCES_DEMO_ATTEMPTS", SmsModel.demoTrials)));

		// the shipped demo length (sms_config.txt SMSDemoTime, 60 s) on the main looper's clock
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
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
		ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
		ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
			alarms.fireAlarm(a);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(app.getSystemService(NotificationManager.class)).getNotification(133).contentIntent.send();
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void aPushOpenedAtTheMenuGoesWithTheGameThatClearsItsStackAndOneOpenedInTheGameKeepsTheGame() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions("android.permission.READ_PHONE_STATE");
		Field ref = com.solsatra.android.GAND.GloftMOTR.PushNotification.PushNotificationHelper.class.getDeclaredField("activityRef");
		ref.setAccessible(true);
		ref.set(null, null); // no game has run in this process
		toMainMenu();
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
		assertEquals("the stack is cleared", 1, app.getSharedPreferences("PushNotification", 0).getInt("PN_stackID_133", -1));

		// opened while the game runs: the game takes it, the Start it launches goes at once
		open = pushOpened("New levels");
		assertEquals(1, app.getSharedPreferences("PushNotification", 0).getInt("PN_stackID_133", -1));
		Start over = Robolectric.buildActivity(Start.class, open).setup().get();
		assertTrue(over.isFinishing());
		game.pause().stop().destroy();
	}

	@Test
	public void aPushOpenedWithNoAppRunningRidesOnTheRelaunchedStart() {
		Bundle data = new Bundle();
		data.putString("body", "Half price today");
		Intent push = new Intent().putExtra("pn_data_bundle", data).putExtra("START_FROM_PUSH", true).putExtra("pn_group_ID", "101");
		Start first = Robolectric.buildActivity(Start.class, push).setup().get();
		Intent relaunch = shadowOf(first).getNextStartedActivity();
		assertEquals("Half price today", relaunch.getBundleExtra("pn_data_bundle").getString("body"));
		assertTrue(relaunch.getBooleanExtra("START_FROM_PUSH", false));
		assertEquals("the stack to clear", "101", relaunch.getStringExtra("pn_group_ID"));
	}
}
