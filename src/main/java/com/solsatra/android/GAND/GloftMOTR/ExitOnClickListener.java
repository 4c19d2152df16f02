/*
 * Exits the game through Start.activity when any button of the dialog it is attached to is
 * pressed.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.content.DialogInterface;

final class ExitOnClickListener implements DialogInterface.OnClickListener {
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Start.activity.exitGame();
    }

}
