/*
 * Holds the content that one notification is built from; each subclass turns these package-visible
 * fields into a platform Notification in build().
 */
package com.solsatra.android.GAND.GloftMOTR.PushNotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public abstract class BaseNotification
{

    Context context;
    PendingIntent contentIntent;
    PendingIntent deleteIntent;
    String text;
    String title;
    long when;
    boolean autoCancel;
    String lines[];
    int number;

    /**
     * By default text and intents are null, the time is 0, auto-cancel is on and the count is 0.
     */
    public BaseNotification(Context ctx)
    {
        context = ctx;
        text = null;
        title = null;
        contentIntent = null;
        deleteIntent = null;
        when = 0L;
        autoCancel = true;
        number = 0;
        lines = null;
    }

    public abstract Notification build();
}
