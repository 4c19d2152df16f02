/*
 * Background task that waits 200 ms, builds the SMS profiles, marks them ready and then runs the
 * Airtel flow check.
 */
package com.solsatra.android.GAND.GloftMOTR;

final class ProfileInitTask implements Runnable {

    ProfileInitTask(SmsModel smsModel) {
        super();
    }

    public final void run() {

        try {
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }

        AppUtils.log(" initprofile in layout_loading ");
        SmsModel.initProfiles();
        // The ready flag is set only after initProfiles returns. SmsScreenUiTask reads it before
        // leaving the after-demo screen.
        SmsModel.isProfilesReady = true;
        SmsModel.checkIndiaAirtelFlow();

    }
}
