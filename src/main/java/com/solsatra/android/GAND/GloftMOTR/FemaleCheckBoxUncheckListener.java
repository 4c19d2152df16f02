/*
 * Click handler that clears one check box whenever the view it is attached to is clicked; the
 * SmsModel argument is ignored.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.view.View;
import android.widget.CheckBox;

final class FemaleCheckBoxUncheckListener implements View.OnClickListener {

    private CheckBox checkBox;
    
    FemaleCheckBoxUncheckListener(SmsModel game, CheckBox cb) {
        this.checkBox = cb;
    }

    public final void onClick(View v) {
        // A box that is already unchecked is left alone, so repeated clicks have no further
        // effect.
        if (checkBox.isChecked()) {
            checkBox.setChecked(false);
        }
    }
}
