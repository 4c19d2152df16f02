/*
 * Touch listener that puts the activity into low-profile mode on every touch without consuming the
 * event.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.view.MotionEvent;
import android.view.View;

final class WrapperTouchListener implements View.OnTouchListener {

    WrapperTouchListener(SmsModel smsModel) {
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        com.solsatra.android.wrapper.SystemUiHelper
                .setLowProfileMode(Start.activity);
        // Returning false lets the view and its parents still handle the touch.
        return false;
    }

}
