package com.solsatra.android.GAND.GloftMOTR.PushNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;

import com.solsatra.android.wrapper.DeviceInfo;
import com.solsatra.push.notify.PromoPushNotifier;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LocalPushTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private Bundle promo(String type, String limitTime) {
        DeviceInfo.setContext(context);
        Bundle push = new Bundle();
        push.putString("subject", "Bike Trial");
        push.putString("type", type);
        push.putString("url", "http://example.com/?a=1");
        push.putString("body", "Half price today");
        push.putString("limit_time", limitTime);
        push.putString("infopush", "discount_price");
        return push;
    }

    private ShadowAlarmManager.ScheduledAlarm nextAlarm() {
        return shadowOf(context.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
    }

    // DemoUnlockReceiver's promo push: scheduled 5 s ahead; when the alarm fires the notification shows
    @Test
    public void scheduledPromoPushIsShownWhenItsAlarmFires() throws Exception {
        long before = System.currentTimeMillis();
        assertEquals("PN_LID_0", PromoPushNotifier.processPushMessage(context, promo("launch", "0"), "5", 0));
        ShadowAlarmManager.ScheduledAlarm alarm = nextAlarm();
        assertTrue(alarm.getTriggerAtMs() >= before + 5000);

        alarm.operation.send();
        ShadowLooper.idleMainLooper();

        Notification shown = shadowOf(context.getSystemService(NotificationManager.class)).getNotification(133);
        assertEquals("Bike Trial", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", shown.extras.getString(Notification.EXTRA_TEXT));
    }

    // limit_time=1 outside 9:00-13:59 postpones the message; it must keep its group (url has no group offset)
    @Test
    public void postponedMessageKeepsItsGroup() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        int offset = (20 - Calendar.getInstance(TimeZone.getTimeZone("GMT")).get(Calendar.HOUR_OF_DAY) + 24) % 24;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
        try {
            PromoPushNotifier.processPushMessage(context, promo("url", "1"), "5", 0);
            nextAlarm().operation.send();
            ShadowLooper.idleMainLooper();

            assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
            Bundle postponed = shadowOf(nextAlarm().operation).getSavedIntent()
                    .getBundleExtra(context.getPackageName() + ".alarm_content");
            assertEquals("0", postponed.getString("pn_group_ID"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }
}
