package com.solsatra.android.GAND.GloftMOTR;

final class WaitForLoadingTask implements Runnable {

    WaitForLoadingTask(GameUtils gameUtils) {
        super();
    }

    public final void run() {
        // Polls every 200 ms until loading ends, then finishes loading and shows the start layout
        // on the UI thread.
        while (BillingHelper.isLoading()) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
            }
        }

        BillingHelper.finishLoading();

        Start.activity.runOnUiThread(new UiInitThread(this));
    }
}
