/*
 * Disagree handler for the disclaimer dialog: any click exits the game through the shared
 * activity, whichever button is reported.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.content.DialogInterface;

final class DisclaimerCancelListener implements DialogInterface.OnClickListener {

   DisclaimerCancelListener(DisclaimerDialogTask task) {
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      Start.activity.exitGame();
   }
}
