/*
 * Stand-in for GCMRegistrar of the Google Cloud Messaging client library (com.google.android.gcm), which no registry
 * serves and whose service no longer exists. It registers nothing remote: no registration id is ever issued, so
 * PushNotificationHelper keeps to local (alarm) notifications.
 */
package com.google.android.gcm;

import android.content.Context;

public final class GCMRegistrar {

    private GCMRegistrar() {
    }

    /** The registration id, "" while the device is not registered (always, here). */
    public static String getRegistrationId(Context context) {
        return "";
    }

    /** Would ask GCM for a registration id for these sender ids; here nothing is sent. */
    public static void register(Context context, String... senderIds) {
    }
}
