/*
 * Key listener for the disclaimer dialog. Releasing back (key 4, action 1) exits the game.
 * Returning true for every key stops the dialog handling any of them.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class DisclaimerBackKeyListener implements DialogInterface.OnKeyListener {

   DisclaimerBackKeyListener(DisclaimerDialogTask task) {
   }

   @Override
   public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
      if (keyCode == 4 && event.getAction() == 1) {
         Start.activity.exitGame();
      }

      return true;
   }
}
