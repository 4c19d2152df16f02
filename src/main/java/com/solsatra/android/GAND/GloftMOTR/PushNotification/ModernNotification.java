/*
 * Builds a notification with the platform Notification.Builder from the BaseNotification fields,
 * using pn_status_icon as the small icon and the title as the ticker.
 */
package com.solsatra.android.GAND.GloftMOTR.PushNotification;

import android.app.Notification;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.solsatra.android.GAND.GloftMOTR.R;

public final class ModernNotification extends BaseNotification
{

    public ModernNotification(Context ctx)
    {
        super(ctx);
    }

    @Override
    public final Notification build()
    {
        android.app.Notification.Builder builder = new android.app.Notification.Builder(context);
        builder.setContentTitle(title).setContentText(text).setSmallIcon(R.drawable.pn_status_icon).setWhen(when).setContentIntent(contentIntent).setTicker(title).setAutoCancel(autoCancel);
        // When alerts are muted, no defaults or sound are set. Otherwise a custom sound is used
        // only if a raw resource with the helper's sound name exists, paired with default
        // vibration and lights; a missing resource, no custom sound or a lookup exception all fall
        // back to DEFAULT_ALL.
        if(!(PushSettings.isAlertMuted(context)))
        {
            if(PushNotificationHelper.hasCustomSound && PushNotificationHelper.customSoundName != null)
            {
                try
                {
                    if(context.getResources().getIdentifier(PushNotificationHelper.customSoundName, "raw", context.getPackageName()) > 0)
                    {
                        builder.setSound(Uri.parse((new StringBuilder()).append("android.resource://").append(context.getPackageName()).append("/raw/").append(PushNotificationHelper.customSoundName).toString()));
                        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
                    } else
                    {
                        builder.setDefaults(Notification.DEFAULT_ALL);
                    }
                }
                catch(Exception e)
                {
                    builder.setDefaults(Notification.DEFAULT_ALL);
                    e.printStackTrace();
                }
            } else
            {
                builder.setDefaults(Notification.DEFAULT_ALL);
            }
        }
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), IconResolver.getIcon()));
        // The count badge is set only for counts above 1.
        if(number > 1)
        {
            builder.setNumber(number);
        }
        if(deleteIntent != null)
        {
            builder.setDeleteIntent(deleteIntent);
        }
        // Uses getNotification rather than build(), unlike StyledNotification.
        return builder.getNotification();
    }
}
