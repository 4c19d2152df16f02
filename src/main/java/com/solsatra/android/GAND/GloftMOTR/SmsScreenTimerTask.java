/*
 * TimerTask that, when fired, hands its target screen id to SmsScreenUiTask on the UI thread.
 */
package com.solsatra.android.GAND.GloftMOTR;

import java.util.TimerTask;

public final class SmsScreenTimerTask extends TimerTask {
    /**
     * Read by SmsScreenUiTask to choose the layout to show.
     */
    int screenId;
    SmsModel game;

    public SmsScreenTimerTask(SmsModel smsModel, int screenId) {
        this.screenId = screenId;
        this.game = smsModel;
    }

    public final void run() {
        AppUtils.log("SMSScreenTimerTask: ***** run() begin"
                + this.screenId);

        // Layout changes touch views, so the work is posted to the UI thread instead of running on
        // the timer thread.
        Start.activity.runOnUiThread(new SmsScreenUiTask(this));

        AppUtils.log("SMSScreenTimerTask: ***** run() end");
    }
}
