package com.solsatra.android.GAND.GloftMOTR.PushNotification;

import android.content.Context;

import com.solsatra.android.GAND.GloftMOTR.R;

/**
 * The large icon of a notification: the drawable named by the message's customIcon key, else the game icon.
 */
public final class IconResolver
{

    private static int icon = R.drawable.icon;

    public static void init(Context context)
    {
        // Reset first, so a custom icon from an earlier message is not reused.
        icon = R.drawable.icon;
        if(PushNotificationHelper.hasCustomIcon && PushNotificationHelper.customIconName != null)
        {
            int id = context.getResources().getIdentifier(PushNotificationHelper.customIconName, "drawable", context.getPackageName());
            // getIdentifier returns 0 when no drawable has that name, and then the game icon
            // stays.
            if(id > 0)
                icon = id;
        }
    }

    public static int getIcon()
    {
        return icon;
    }
}
