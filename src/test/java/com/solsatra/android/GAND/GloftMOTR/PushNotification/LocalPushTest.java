package com.solsatra.android.GAND.GloftMOTR.PushNotification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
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
        // Every test starts at 10:00 on the phone's clock.
        clock("14/12/2026 10:00:00");
        DeviceInfo.setContext(context);
    }

    private static void clock(String at) throws Exception {
        // Parsed in the default time zone, as every expected time in this class is.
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
        // Counts every alarm due by the phone's clock, then runs the main looper so the receivers
        // handle the broadcasts.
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
        // 3600 s after 10:00 is 11:00. The first push is given id PN_LID_0.
        assertEquals("PN_LID_0", PromoPushNotifier.processPushMessage(context, promo("launch", "0", "Half price today"), "3600", 0));
        // One second early, so nothing may fire.
        clock("14/12/2026 10:59:59");
        assertEquals(0, fireDue());
        clock("14/12/2026 11:00:00");
        assertEquals(1, fireDue());
        Notification n = shown(133);
        assertEquals("Bike Trial", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", n.extras.getString(Notification.EXTRA_TEXT));
        // A fired push leaves no alarm behind.
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    private String[] lines(Notification n) {
        CharSequence[] l = n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES);
        // Null when the notification shows one message instead of a list.
        if (l == null) return null;
        String[] out = new String[l.length];
        for (int i = 0; i < l.length; i++) out[i] = l[i].toString();
        return out;
    }

    private void twoStackedPushes() throws Exception {
        // Due at 10:01 and 10:02, so both have fired by 10:02.
        PromoPushNotifier.processPushMessage(context, promo("launch", "0", "Half price today"), "60", 0);
        PromoPushNotifier.processPushMessage(context, promo("launch", "0", "Last day of the offer"), "120", 0);
        clock("14/12/2026 10:02:00");
        assertEquals(2, fireDue());
    }

    // launch pushes share group 101: one notification (133) that lists both, newest first
    @Test
    public void twoLaunchPushesStackIntoOneNotification() throws Exception {
        twoStackedPushes();
        assertEquals(1, shadowOf(context.getSystemService(NotificationManager.class)).size());
        Notification n = shown(133);
        // The stacked notification counts both pushes.
        assertEquals(2, n.number);
        assertArrayEquals(new String[] {"Last day of the offer", "Half price today"}, lines(n));
    }

    // swiping the stacked notification away (its delete intent) empties the stack: the next push stands alone
    @Test
    public void swipingAStackedNotificationClearsItsStack() throws Exception {
        twoStackedPushes();
        // The delete intent is only handled once the main looper runs.
        shown(133).deleteIntent.send();
        ShadowLooper.idleMainLooper();
        // Due a minute after 10:02, at 10:03.
        PromoPushNotifier.processPushMessage(context, promo("launch", "0", "New levels"), "60", 0);
        clock("14/12/2026 10:03:00");
        fireDue();
        // No list of lines means the stack held only this push.
        assertNull(lines(shown(133)));
        assertEquals("New levels", shown(133).extras.getString(Notification.EXTRA_TEXT));
    }

    // a reboot drops the alarms; BOOT_COMPLETED schedules again the pushes not yet due, at their own time, not the ones
    // past their time; its debug form (pn_ddms_flag=1) restores one saved push, at its own time too
    @Test
    public void afterBootAnUnexpiredPushIsScheduledAgainAtItsTime() throws Exception {
        PromoPushNotifier.processPushMessage(context, promo("launch", "0", "Half price today"), "60", 0);
        PromoPushNotifier.processPushMessage(context, promo("launch", "0", "New levels"), "3600", 0);
        // At 10:05 the first push (10:01) is past its time and the second (11:00) is not.
        clock("14/12/2026 10:05:00");
        // Cancelling every alarm leaves what a reboot leaves.
        for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms())
            context.getSystemService(AlarmManager.class).cancel(a.operation);

        new LocalPushReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED));

        // Only the unexpired push comes back.
        assertEquals(1, alarms.getScheduledAlarms().size());
        long eleven = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse("14/12/2026 11:00:00").getTime();
        assertEquals(eleven, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        context.getSystemService(AlarmManager.class).cancel(alarms.peekNextScheduledAlarm().operation);
        // PN_LID_1 is the second push's id, counting from PN_LID_0.
        new LocalPushReceiver().onReceive(context, new Intent(Intent.ACTION_BOOT_COMPLETED)
                .putExtra("pn_ddms_flag", "1").putExtra("pn_alarm_id", "PN_LID_1"));
        assertEquals(eleven, alarms.peekNextScheduledAlarm().getTriggerAtMs());
        clock("14/12/2026 11:00:00");
        assertEquals(1, fireDue());
        assertEquals("New levels", shown(133).extras.getString(Notification.EXTRA_TEXT));
    }

    // the helper takes delays of 1 s to 24 days (2073600 s)
    @Test
    public void aDelayOutOfRangeIsRefused() {
        // Delays out of range return "e" and set no alarm.
        assertEquals("e", PromoPushNotifier.processPushMessage(context, promo("launch", "0", "Now"), "0", 0));
        assertEquals("e", PromoPushNotifier.processPushMessage(context, promo("launch", "0", "Later"), "2073601", 0));
        assertEquals(0, alarms.getScheduledAlarms().size());
    }

    // limit_time=1 shows only 9:00-13:59: at 20:00 the message waits for 9:00 and keeps its group (url: no offset)
    @Test
    public void aTimeLimitedPushDueInTheEveningWaitsForNineAndKeepsItsGroup() throws Exception {
        clock("14/12/2026 20:00:00");
        PromoPushNotifier.processPushMessage(context, promo("url", "1", "Half price today"), "5", 0);
        clock("14/12/2026 20:00:05");
        // The alarm fires at 20:00:05 but shows nothing. The message is rescheduled instead.
        assertEquals(1, fireDue());

        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
        ShadowAlarmManager.ScheduledAlarm postponed = alarms.getNextScheduledAlarm();
        // The next 9:00, on the following morning.
        assertEquals(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse("15/12/2026 09:00:00").getTime(), postponed.getTriggerAtMs());
        assertEquals("0", shadowOf(postponed.operation).getSavedIntent()
                .getBundleExtra(context.getPackageName() + ".alarm_content").getString("pn_group_ID"));
    }
}
