package com.solsatra.android.GAND.GloftMOTR;

import android.view.MotionEvent;
import android.view.View;

final class CodeInputTouchListener implements View.OnTouchListener {

    CodeInputTouchListener(SmsModel smsModel) {

    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // Every touch re-applies low profile mode; returning false does not consume the event.
        com.solsatra.android.wrapper.SystemUiHelper
                .setLowProfileMode(Start.activity);
        return false;
    }

}
