/*
 * Forwards a view click to the builder's positiveListener, passing the dialog and BUTTON_POSITIVE.
 * positiveListener must be set before any click, since the call does not check it.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.content.DialogInterface;
import android.view.View;

final class PositiveClickListener implements View.OnClickListener {
    private CustomAlertDialog dialog;
    private DialogBuilder params;

    PositiveClickListener(DialogBuilder params, CustomAlertDialog dialog) {
        super();

        this.params = params;
        this.dialog = dialog;
    }

    public final void onClick(View v) {
        params.positiveListener.onClick(this.dialog, DialogInterface.BUTTON_POSITIVE);
    }
}
