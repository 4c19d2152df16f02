package com.solsatra.android.GAND.GloftMOTR.PushNotification;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The big picture of a notification: the drawable named by the message's image key.
 */
public final class PictureLoader
{

    private static Bitmap picture;

    public static boolean isAvailable(Context context)
    {
        // Cleared on every check, so getPicture returns only this check's bitmap. A failed decode
        // reports false.
        picture = null;
        if(PushNotificationHelper.hasCustomImage && PushNotificationHelper.customImageName != null)
        {
            int id = context.getResources().getIdentifier(PushNotificationHelper.customImageName, "drawable", context.getPackageName());
            if(id > 0)
                picture = BitmapFactory.decodeResource(context.getResources(), id);
        }
        return picture != null;
    }

    /**
     * Valid only after isAvailable returned true.
     */
    public static Bitmap getPicture()
    {
        return picture;
    }
}
