package com.solsatra.android.GAND.GloftMOTR.PushNotification;

import android.app.Notification;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.solsatra.android.GAND.GloftMOTR.R;

public final class CompatNotification extends BaseNotification
{

    public CompatNotification(Context ctx)
    {
        super(ctx);
    }

    @Override
    public final Notification build()
    {
        android.support.v4.a.g builder = new android.support.v4.a.g(context);
        builder.a(title).b(text).a(R.drawable.icon).a(when).a(contentIntent).c(title).a(autoCancel);
        if(!(android.support.v4.a.g.a(context)))
        {
            if(PushNotificationHelper.pushFlagSecondary && PushNotificationHelper.pushValueSecondary != null)
            {
                try
                {
                    if(context.getResources().getIdentifier(PushNotificationHelper.pushValueSecondary, "raw", context.getPackageName()) > 0)
                    {
                        builder.a(Uri.parse((new StringBuilder()).append("android.resource://").append(context.getPackageName()).append("/raw/").append(PushNotificationHelper.pushValueSecondary).toString()));
                        builder.c(6);
                    } else
                    {
                        builder.c(-1);
                    }
                }
                catch(Exception e)
                {
                    builder.c(-1);
                    e.printStackTrace();
                }
            } else
            {
                builder.c(-1);
            }
        }
        builder.a(BitmapFactory.decodeResource(context.getResources(), IconResolver.getIcon()));
        if(number > 1)
        {
            builder.b(number);
        }
        if(deleteIntent != null)
        {
            builder.b(deleteIntent);
        }
        return builder.build();
    }
}
