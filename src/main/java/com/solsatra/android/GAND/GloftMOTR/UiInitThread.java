/*
 * Thread used as a Runnable that runs SmsModel.initLayout on the UI thread; its constructor
 * argument is ignored.
 */
package com.solsatra.android.GAND.GloftMOTR;

final class UiInitThread extends Thread {

    UiInitThread(WaitForLoadingTask waitForLoadingTask) {
    }

    public final void run() {
        SmsModel.initLayout();
    }
}
