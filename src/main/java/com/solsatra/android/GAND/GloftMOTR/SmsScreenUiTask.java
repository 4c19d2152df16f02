/*
 * Runs on the UI thread, posted by SmsScreenTimerTask, and shows the timer's target screen. If
 * that screen is the after-demo layout, it waits for profiles to be ready and may show language
 * selection first.
 */
package com.solsatra.android.GAND.GloftMOTR;

final class SmsScreenUiTask extends Thread {

    private SmsScreenTimerTask task;

    SmsScreenUiTask(SmsScreenTimerTask smsScreenTimerTask) {
        super();
        this.task = smsScreenTimerTask;
    }

    /**
     * run is called through runOnUiThread, so no separate thread is started.
     */
    public final void run() {

        // The unlocked check on the success screen only logs.
        if (task.screenId == R.layout.layout_sms_sent_sucess) {
            if (AppUtils
                    .isPreferenceTrue("PREFERENCES_GAME_UNLOCKED")) {
                AppUtils
                        .log("runOnUiThread(): Game was unlocked!");
            }
        }

        // Returns before the cancel below, leaving SmsModel.layoutTimerTask scheduled while
        // profiles are not ready.
        if (task.screenId == task.game.getAfterDemoLayout()
                && !SmsModel.isProfilesReady) {
            return;
        }
        AppUtils.log("runOnUiThread(): ***** run()");
        SmsModel.layoutTimerTask.cancel();
        // the start flow offers the language screen first (its choice goes on to the after-demo layout)
        if (task.screenId == task.game.getAfterDemoLayout() && SmsModel.isLanguageChoiceNeeded()) {
            task.game.setLayout(R.layout.layout_language_selection);
            return;
        }
        task.game.setLayout(task.screenId);
    }
}
