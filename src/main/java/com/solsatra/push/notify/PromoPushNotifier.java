package com.solsatra.push.notify;

import com.solsatra.android.GAND.GloftMOTR.PushNotification.PushNotificationHelper;

/**
 * Class used to send promo push notifications
 */
public final class PromoPushNotifier extends PushNotificationHelper {
}
