/*
 * Thread used as a Runnable that sets the activity's content view to SmsModel.currentLayoutId.
 */
package com.solsatra.android.GAND.GloftMOTR;

final class SetContentViewThread extends Thread {

    SetContentViewThread(SmsModel smsModel) {
    }

    public final void run() {

        // The layout id is read when run executes, not when the object is built.
        Start.activity.setContentView(SmsModel.currentLayoutId);
    }
}
