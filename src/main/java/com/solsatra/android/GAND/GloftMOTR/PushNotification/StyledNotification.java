/*
 * Builds an expanded notification with the platform builder. The text is laid out as big text,
 * which is replaced by a big picture when the helper names a custom image and PictureLoader
 * reports one available, or else by an inbox list when more than one line is set. Sound, large
 * icon, count and delete intent follow the same rules as in ModernNotification.
 */
package com.solsatra.android.GAND.GloftMOTR.PushNotification;

import android.app.Notification;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.solsatra.android.GAND.GloftMOTR.R;

public final class StyledNotification extends BaseNotification
{

    public StyledNotification(Context ctx)
    {
        super(ctx);
    }

    @Override
    public final Notification build()
    {
        android.app.Notification.Builder builder = new android.app.Notification.Builder(context);
        android.app.Notification.BigTextStyle textStyle;
        builder.setContentTitle(title).setContentText(text).setSmallIcon(R.drawable.pn_status_icon).setWhen(when).setContentIntent(contentIntent).setTicker(title).setAutoCancel(autoCancel);
        // The big text style is set first and is overridden by any later setStyle call, since a
        // builder keeps only the last style.
        textStyle = (new android.app.Notification.BigTextStyle()).bigText(text);
        builder.setStyle(textStyle);
        
                
        // The image fields are set per message by LocalPushReceiver; the picture itself comes from
        // PictureLoader.getPicture, not from the name.
        if(PushNotificationHelper.hasCustomImage && PushNotificationHelper.customImageName != null && com.solsatra.android.GAND.GloftMOTR.PushNotification.PictureLoader.isAvailable(context))
        {

            android.app.Notification.BigPictureStyle pictureStyle = new android.app.Notification.BigPictureStyle();
            pictureStyle.setBigContentTitle(title);
            pictureStyle.setSummaryText(text);
            pictureStyle.bigPicture(com.solsatra.android.GAND.GloftMOTR.PushNotification.PictureLoader.getPicture());
            builder.setStyle(pictureStyle);
        }
        else
        {
            // With one line or none, the big text style set above stays in place.
            if(lines != null && lines.length > 1)
            {
                android.app.Notification.InboxStyle inboxStyle = new android.app.Notification.InboxStyle();
                inboxStyle.setBigContentTitle(title);
                // Lines are added from last to first, so lines {a, b, c} show as c, b, a.
                for(int index = lines.length - 1; index >= 0; index--)
                    inboxStyle.addLine(lines[index]);
                builder.setStyle(inboxStyle);
            }
        }
        // When alerts are muted, no sound or defaults are set. A custom sound applies only if a
        // raw resource of that name exists, keeping default vibration and lights; otherwise
        // DEFAULT_ALL is used.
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
        if(number > 1)
        {
            // The count badge is set only for counts above 1.
            builder.setNumber(number);
        }
        if(deleteIntent != null)
        {
            builder.setDeleteIntent(deleteIntent);
        }
        return builder.build();
    }
}
