/*
 * Passes each broadcast it receives, with its context, straight to
 * PushNotificationHelper.clearNotificationFromIntent and keeps no state of its own.
 */
package com.solsatra.android.GAND.GloftMOTR.PushNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushDeleteReceiver extends BroadcastReceiver
{

    public PushDeleteReceiver()
    {
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        PushNotificationHelper.clearNotificationFromIntent(context, intent);
    }
}
