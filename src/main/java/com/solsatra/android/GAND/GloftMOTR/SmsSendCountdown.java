/*
 * Counts down the SMS sending wait, showing the remaining seconds in the caption view each tick.
 * When it ends, it unregisters the SMS receiver if registered and sets the shared duration to -1.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.os.CountDownTimer;
import android.widget.TextView;

final class SmsSendCountdown extends CountDownTimer {

    SmsSendCountdown(SmsModel owner, long millisInFuture, long countDownInterval) {

        // Ticks are fixed at 1000 ms, whatever interval is passed, matching the 1000 subtracted
        // per tick.
        super(millisInFuture, 1000);
    }


    @Override
    public final void onFinish() {

        if (Start.isSmsReceiverRegistered) {
            Start.activity.unregisterReceiver(Start.smsReceiver);
            Start.isSmsReceiverRegistered = false;
        }

        SmsModel.smsSendingDuration = -1;
    }


    @Override
    public final void onTick(long millisUntilFinished) {

        // The shared duration drops by 1000 each tick; starting at 30000, the first tick shows 29.
        // Errors while updating the caption are swallowed.
        SmsModel.smsSendingDuration -= 1000;
        try {
            final TextView uiText = (TextView) Start.activity.findViewById(R.id.text_view_country_selection_caption);
            uiText.setText(Start.activity.getString(R.string.MAINTEXT_SENDING_SMS) + "\n" + (SmsModel.smsSendingDuration / 1000));
        } catch (Exception e) {}
    }
}
