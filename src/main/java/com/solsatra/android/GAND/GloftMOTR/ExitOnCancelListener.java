/*
 * Exits the game through Start.activity when the dialog it is attached to is cancelled.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.content.DialogInterface;

final class ExitOnCancelListener implements DialogInterface.OnCancelListener {
    @Override
    public final void onCancel(DialogInterface dialog) {
        Start.activity.exitGame();
    }

}
