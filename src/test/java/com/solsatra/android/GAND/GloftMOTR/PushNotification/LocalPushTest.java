package com.solsatra.android.GAND.GloftMOTR.PushNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.solsatra.android.wrapper.DeviceInfo;
import com.solsatra.push.notify.PromoPushNotifier;

import java.text.SimpleDateFormat;

import javax.microedition.J2meTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystem;

/** The local push on the phone's clock: scheduled, fired when due, stacked, opened, swiped, after a reboot. */
@RunWith(J2meTestRunner.class)
public class LocalPushTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));

    @Before
    public void tenInTheMorning() throws Exception {
        clock("14/12/2026 10:00:00");
        DeviceInfo.setContext(context);
    }

    private static void clock(String at) throws Exception {
        SystemClock.setCurrentTimeMillis(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(at).getTime());
    }

    private Bundle promo(String type, String limitTime, String body) {
        Bundle push = new Bundle();
        push.putString("subject", "Bike Trial");
        push.putString("type", type);
        push.putString("url", "http://example.com/?a=1");
        push.putString("body", body);
        push.putString("limit_time", limitTime);
        push.putString("infopush", "discount_price");
        return push;
    }

    /** fires the alarms the phone's clock has reached, as the alarm manager does */
    private int fireDue() throws Exception {
        int fired = 0;
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            if (a.getTriggerAtMs() <= ShadowSystem.currentTimeMillis()) {
                alarms.fireAlarm(a);
                fired++;
            }
        ShadowLooper.idleMainLooper();
        return fired;
    }

    private Notification shown(int id) {
        return shadowOf(context.getSystemService(NotificationManager.class)).getNotification(id);
    }

    // DemoUnlockReceiver's promo push, an hour ahead: nothing before the hour, its subject and body when it is due
    @Test
    public void aPushDueLaterFiresWhenTheClockReachesIt() throws Exception {
        assertEquals("PN_LID_0", PromoPushNotifier.processPushMessage(context, promo("launch", "0", "Half price today"), "3600", 0));
        clock("14/12/2026 10:59:59");
        assertEquals(0, fireDue());
        clock("14/12/2026 11:00:00");
        assertEquals(1, fireDue());
        Notification n = shown(133);
        assertEquals("Bike Trial", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }
}
