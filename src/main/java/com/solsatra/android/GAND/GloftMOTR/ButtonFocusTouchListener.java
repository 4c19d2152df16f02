/*
 * Touch listener that clicks a button without focus when the finger lifts. It returns false, so
 * the touch still goes on to normal handling.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

final class ButtonFocusTouchListener implements View.OnTouchListener {

    ButtonFocusTouchListener(SmsModel smsModel) {

    }


    @Override
    public final boolean onTouch(View v, MotionEvent event) {

        // A Button takes the first branch. An ImageButton fails the Button cast and is handled in
        // the catch branch.
        try {
            final Button b = (Button) v;

            if ((event.getAction() == MotionEvent.ACTION_UP) && (!b.hasFocus())) {
                b.performClick();
            }
        } catch (Exception e) {
            final ImageButton b = (ImageButton) v;

            if ((event.getAction() == MotionEvent.ACTION_UP) && (!b.hasFocus())) {
                b.performClick();
            }
        }
        return false;
    }
}
