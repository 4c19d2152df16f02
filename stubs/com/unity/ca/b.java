/*
 * Stand-in for the one Unity library call Start makes first thing in onCreate (com.unity.ca.b.r(activity)). The Unity
 * library is outside code that no registry serves; this stand-in does nothing with the activity.
 */
package com.unity.ca;

import android.app.Activity;

public final class b {

    private b() {
    }

    public static void r(Activity activity) {
    }
}
