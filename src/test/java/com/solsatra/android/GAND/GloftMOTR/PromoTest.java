package com.solsatra.android.GAND.GloftMOTR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.app.Dialog;
import android.widget.Button;
import android.widget.TextView;

import javax.microedition.J2meTestRunner;

import java.io.File;
import java.util.Calendar;

import com.solsatra.android.GAND.GloftMOTR.PushNotification.LocalPushReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

/** The promo build: the demo alarm's full-price period, the evening check, the promo profile and its push. */
@RunWith(J2meTestRunner.class)
public class PromoTest {

	private final StartTest app = new StartTest();
	private final Application context = RuntimeEnvironment.getApplication();
	private final AlarmManager alarmManager = (AlarmManager) context.getSystemService("alarm");

	@Before
	public void installedFromStoreWithSim() throws Exception {
		app.installedFromStoreWithSim();
	}

	/** the wrapper's statics as this class found them, for the tests that run after it */
	@After
	public void processEnds() throws Exception {
		StartTest.freshProcess();
	}

	/** the pending alarm whose broadcast goes to the receiver class, or null */
	private ScheduledAlarm alarmFor(Class<?> receiver) {
		for (ScheduledAlarm alarm : shadowOf(alarmManager).getScheduledAlarms()) {
			// Alarms whose intent names no component class are passed over, and the first match is
			// returned.
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent() != null && intent.getComponent().getClassName().equals(receiver.getName()))
				return alarm;
		}
		return null;
	}

	/** fires the demo alarm as the alarm manager does: the alarm goes, its broadcast reaches the receiver */
	private void fireDemoAlarm() throws Exception {
		ScheduledAlarm alarm = alarmFor(DemoUnlockReceiver.class);
		assertNotNull("demo alarm set", alarm);
		// It is cancelled before sending, so any alarm found afterwards is one the receiver set
		// again.
		alarmManager.cancel(alarm.operation);
		alarm.operation.send();
		// The broadcast is only delivered once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void theDemoAlarmIsSetAtStartAndAgainAfterBoot() throws Exception {
		app.toMainMenu();
		ScheduledAlarm alarm = alarmFor(DemoUnlockReceiver.class);
		assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
		// 43200 s is 12 hours from now, checked to within a minute.
		assertEquals(SystemClock.elapsedRealtime() + 43200 * 1000L, alarm.triggerAtTime, 60000);
		// Cancelling first means the alarm found after the boot broadcast was set by it.
		alarmManager.cancel(alarm.operation);
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull("re-armed after boot", alarmFor(DemoUnlockReceiver.class));
	}

	@Test
	public void beforeTheFullPricePeriodEndsTheAlarmSavesTheClockAndComesAgain() throws Exception {
		app.toMainMenu();
		fireDemoAlarm();
		// The saved clock is 30 days in milliseconds less the 12 hours one alarm accounts for:
		// 2592000000 - 43200000 = 2548800000.
		assertEquals(2592000000L - 43200000L, AppUtils.getLongPreference("PREFERENCES_CURRENT_CLOCK_TIME", 0));
		assertNotNull("rescheduled", alarmFor(DemoUnlockReceiver.class));
		assertFalse(SmsModel.isPromoState);
	}

	/** the full-price period is over (its first evening check was the one the code skips); the demo alarm goes at 20:10 */
	private void eveningCheckAfterThePeriod() throws Exception {
		AppUtils.setContext(context);
		// A negative clock time means the full-price period has already run out.
		AppUtils.setPreference("PREFERENCES_CURRENT_CLOCK_TIME", Long.valueOf(-1000L));
		AppUtils.setPreference("PREFERENCES_CHECKING_SPECIFIC_TIME", Boolean.TRUE);
		AppUtils.savePref("PREFERENCES_PROMO_CYCLE_COUNT", 1);
		Calendar evening = Calendar.getInstance();
		evening.set(Calendar.HOUR_OF_DAY, 20);
		evening.set(Calendar.MINUTE, 10);
		// The phone's clock is moved to 20:10 today before the alarm fires.
		SystemClock.setCurrentTimeMillis(evening.getTimeInMillis());
		fireDemoAlarm();
		assertTrue(AppUtils.isPrefTrue("PREFERENCES_PROMO_STATE"));
		assertNotNull("promo push scheduled", alarmFor(LocalPushReceiver.class));
		assertNull("no further checks", alarmFor(DemoUnlockReceiver.class));
	}

	private String buyButton() {
		app.controller.get().findViewById(R.id.button_get_the_game).performClick();
		return ((Button) app.controller.get().findViewById(R.id.button_get_the_game_confirmed)).getText().toString();
	}

	@Test
	public void anEveningCheckAfterThePeriodSwitchesToThePromoPriceAndSchedulesThePush() throws Exception {
		app.toMainMenu();
		eveningCheckAfterThePeriod();
		assertEquals("2", SmsModel.getProfileField(0));
		String buy = buyButton();
		assertTrue(buy, buy.endsWith("\n3.00 GBP 1.50 GBP"));
	}

	@Test
	public void anEveningCheckWithTheAppClosedLeavesThePromoToItsNextStart() throws Exception {
		app.toMainMenu();
		app.controller.pause().stop().destroy();
		// Statics and contexts are cleared as if the process had died, so the evening check runs
		// with no app open.
		StartTest.freshProcess();
		com.solsatra.android.wrapper.DeviceInfo.setContext(null);
		AppUtils.setContext(null);
		eveningCheckAfterThePeriod();
		app.toMainMenu();
		assertEquals("2", SmsModel.getProfileField(0));
		String buy = buyButton();
		assertTrue(buy, buy.endsWith("\n3.00 GBP 1.50 GBP"));
	}

	@Test
	public void aPromoBuyBilledOverHttpThatTheServerLeavesUnpaidEndsOnTheFailedScreenStillLocked() throws Exception {
		String store = new File("target/test-stub-tls.p12").getAbsolutePath();
		StubServer server = StubServer.start("--tls", store + "=secure.publisher.example,eve.service.example",
				ServersTest.PROFILE_PATH + "=stubs/server/profile-promo.xml", "/billing=stubs/server/billing.txt");
		// Both proxy ports point at the stub server, which answers for both hosts over TLS with
		// its own trust store.
		System.setProperty("http.proxyPort", "" + server.port());
		System.setProperty("https.proxyPort", "" + server.port());
		System.setProperty("javax.net.ssl.trustStore", store);
		System.setProperty("javax.net.ssl.trustStorePassword", StubServer.STORE_PASSWORD);
		try {
			app.toMainMenu();
			eveningCheckAfterThePeriod();
			String buy = buyButton();
			// The server's promo profile brings its own prices, 4.50 and half of it, 2.25, in
			// place of 3.00 and 1.50.
			assertTrue(buy, buy.endsWith("\n4.50 GBP 2.25 GBP"));
			app.controller.get().findViewById(R.id.button_get_the_game_confirmed).performClick();
			Dialog confirm = ShadowDialog.getLatestDialog();
			assertEquals("Special offer: buy the full game for 2.25 GBP.", ((TextView) confirm.findViewById(R.id.textView1)).getText().toString());
			confirm.findViewById(R.id.button_ok).performClick();
			app.waitFor(R.layout.layout_sms_sent_failed);
			String asked = server.requests.toString();
			// The billing request carries the promo profile's id, 2, and the promo price mode.
			assertTrue(asked, asked.contains("GET https://secure.publisher.example:443/billing?game_code=MOTR&profile_id=2&unique_code="));
			assertTrue(asked, asked.contains("&price_mode=PROMO&"));
			assertFalse(AppUtils.isPrefTrue("PREFERENCES_GAME_UNLOCKED"));
		} finally {
			server.stop();
			// The proxy ports go back to 9 even when an assertion fails, so later tests don't
			// reach the stopped server.
			System.setProperty("http.proxyPort", "9");
			System.setProperty("https.proxyPort", "9");
		}
	}

	@Test
	public void inThePromoStateRecoveryTakesVodafoneToItsBuyAtThePromoPrice() throws Exception {
		shadowOf(context).grantPermissions("android.permission.READ_PHONE_STATE");
		// an order SMS sent in an earlier run, more than two minutes ago
		AppUtils.setContext(context);
		AppUtils.setPreference("PREFERENCES_SMS_WAS_SENT", Boolean.TRUE);
		// Ten minutes ago, past the two-minute mark.
		AppUtils.setPreference("PREFERENCES_BUY_TIME", Long.valueOf(System.currentTimeMillis() - 600000L));
		app.toMainMenu();
		eveningCheckAfterThePeriod();
		app.controller.get().findViewById(R.id.button_get_new_unlock_code).performClick();
		app.controller.get().findViewById(R.id.button_note_recovery).performClick();
		app.choose(R.id.menu_country_selection, "United Kingdom");
		app.choose(R.id.menu_carrier_selection, "Vodafone");
		// The carrier's buy menu comes up with the promo profile and the promo price.
		assertEquals(R.layout.layout_sms_buy_menu, SmsModel.currentLayoutId);
		assertEquals("2", SmsModel.getProfileField(0));
		String buy = app.text(R.id.button_get_the_game_confirmed);
		assertTrue(buy, buy.endsWith("\n3.00 GBP 1.50 GBP"));
	}
}
