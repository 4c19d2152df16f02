/*
 * Polls every 200 ms until profile parsing ends, clears the parsing flags, then posts layout setup
 * to the UI thread. The loop blocks its caller for the whole wait.
 */
package com.solsatra.android.GAND.GloftMOTR;

final class WaitForLoadingTask implements Runnable {

    WaitForLoadingTask(SmsModel smsModel) {
        super();
    }

    public final void run() {
        while (DemoUnlockSettings.isParsingProfile()) {
            try {
                // An interrupt only shortens one wait; the loop still runs until parsing ends.
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }

        // Flags are cleared before layout setup is posted, so initLayout sees them already
        // cleared.
        DemoUnlockSettings.clearParsingFlags();

        Start.activity.runOnUiThread(new UiInitThread(this));
    }
}
