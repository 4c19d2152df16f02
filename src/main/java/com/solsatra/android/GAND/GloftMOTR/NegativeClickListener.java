/*
 * Forwards a view click to the builder's negativeListener, passing the dialog and BUTTON_NEGATIVE.
 * negativeListener must be set before any click, since the call does not check it.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.content.DialogInterface;
import android.view.View;

final class NegativeClickListener implements View.OnClickListener {
    private CustomAlertDialog dialog;
    private DialogBuilder params;

    NegativeClickListener(DialogBuilder params, CustomAlertDialog dialog) {
        super();

        this.params = params;
        this.dialog = dialog;
    }

    public final void onClick(View v) {
        params.negativeListener.onClick(this.dialog, DialogInterface.BUTTON_NEGATIVE);
    }
}
