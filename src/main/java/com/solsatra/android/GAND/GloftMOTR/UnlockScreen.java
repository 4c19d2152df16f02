/*
 * Tracks moves between layouts and logs a diagnostic exception when a layout mapped to one of five
 * listed screens is reached from one mapped to no screen. ScreenMap supplies the layout-to-screen
 * pairs, and previousScreen keeps the last layout id found in that table.
 */
package com.solsatra.android.GAND.GloftMOTR;

public final class UnlockScreen {
    public static int currentScreen;
    private static int previousScreen = -1;

    public static void pauseTracking() {
    }

    public static void resumeTracking() {
    }

    public static void stopTracking() {
    }

    public static void resetTracking() {
    }

    public static void onAgeEvent() {
    }

    public static void onDemoStarted() {
    }

    public static void onUnlocked() {
    }

    /**
     * For example, a first call with the first listed layout maps to screen 205774, while the
     * initial previousScreen -1 maps to -1, so the error is logged.
     */
    public static void trackScreen(int layoutId) {
        int screenTo = lookupScreen(layoutId);
        int screenForm = lookupScreen(previousScreen);

        String message = "isCheckingVistedScreen: screen_to = " + screenTo + " screen_form " + screenForm;
        if ((screenTo != screenForm) && ((screenTo == 205774)
                || (screenTo == 205775)
                || (screenTo == 205777)
                || (screenTo == 205776)
                || (screenTo == 209745)) && ((screenForm == -1)
                || (screenTo == -1))) {
            // Thrown and caught at once so logException receives an exception carrying this call's
            // stack trace.
            try {
                throw new Exception("SMSGLOT3 ERROR SCREEN INVALID: m_PrevisousScreen " + previousScreen + " nextLayout " + layoutId + " screen_form " + screenForm + " screen_to " + screenTo);
            } catch (Exception e) {
                AppUtils.logException(e);
            }
        }
        // Unlisted layouts leave previousScreen unchanged.
        if (isKnownLayout(layoutId)) {
            previousScreen = layoutId;
        }
    }

    private static boolean isKnownLayout(int layoutId) {
        boolean found = false;
        // Layout ids sit at even indexes, each followed by its screen id.
        for (int i = 0; i < ScreenMap.layoutScreenPairs.length; i += 2) {
            if (ScreenMap.layoutScreenPairs[i] == layoutId) {
                found = true;
                break;
            }
        }
        return found;
    }

    private static int lookupScreen(int layoutId) {
        for (int i = 0; i < ScreenMap.layoutScreenPairs.length; i += 2) {
            if (ScreenMap.layoutScreenPairs[i] == layoutId) {
                return ScreenMap.layoutScreenPairs[(i + 1)];
            }
        }
        // -1 marks a layout absent from the table.
        return -1;
    }
}
