package com.solsatra.android.GAND.GloftMOTR.PushNotification;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;

import com.solsatra.android.wrapper.DeviceInfo;

/**
 * State of the push notifications: the preferences they keep and the switch set by setPushEnabled.
 */
public final class PushSettings
{

    private static final String PREFS_NAME = "PushNotification";
    private static final String KEY_PUSH_ENABLED = "PN_enabled";

    public static SharedPreferences getPreferences(Context context)
    {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // Notifications show unless the game switched them off
    public static boolean isPushEnabled(Context context)
    {
        return getPreferences(context).getBoolean(KEY_PUSH_ENABLED, true);
    }

    public static void setPushEnabled(Context context, boolean enabled)
    {
        // commit writes synchronously, so the setting is on disk when this returns.
        getPreferences(context).edit().putBoolean(KEY_PUSH_ENABLED, enabled).commit();
    }

    // No sound or vibration while the phone's ringer is silent or on vibrate
    public static boolean isAlertMuted(Context context)
    {
        AudioManager audio = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
        // With no audio service the alert is treated as not muted.
        return audio != null && audio.getRingerMode() != AudioManager.RINGER_MODE_NORMAL;
    }

    // The game was opened from a notification: the others it posted are taken down
    public static void cancelNotifications()
    {
        Context context = DeviceInfo.getContext();
        if(context != null)
            ((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
