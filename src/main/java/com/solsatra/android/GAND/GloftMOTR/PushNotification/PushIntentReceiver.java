/*
 * Passes each broadcast it receives, with its context, straight to
 * PushNotificationHelper.launchGame and keeps no state of its own.
 */
package com.solsatra.android.GAND.GloftMOTR.PushNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushIntentReceiver extends BroadcastReceiver
{

    public PushIntentReceiver()
    {
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        PushNotificationHelper.launchGame(context, intent);
    }
}
