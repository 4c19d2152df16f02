/*
 * Exits the game when the back key reaches the dialog; returning false leaves every key event
 * unconsumed for default handling.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class ExitOnKeyListener implements DialogInterface.OnKeyListener {

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Start.activity.exitGame();
        }
        return false;
    }
}
