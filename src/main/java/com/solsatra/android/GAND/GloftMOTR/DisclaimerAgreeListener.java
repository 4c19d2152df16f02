package com.solsatra.android.GAND.GloftMOTR;

import android.content.DialogInterface;

import com.solsatra.android.wrapper.DeviceInfo;

final class DisclaimerAgreeListener implements DialogInterface.OnClickListener {
   private DisclaimerDialogTask task;

   DisclaimerAgreeListener(DisclaimerDialogTask task) {
      this.task = task;
   }

   @Override
   public final void onClick(DialogInterface dialog, int which) {
      SmsModel owner = this.task.owner;
      // The flag is cleared first, so false is what gets saved as confirmed, and the wrapper's
      // start flow is begun before the dialog closes.
      owner.disclaimerPending = false;
      Start.smsModel.startSmsFlow();
      dialog.cancel();
      DeviceInfo.saveShared("KEY_ENTER_CONFIRMED", Boolean.valueOf(this.task.owner.disclaimerPending), Start.activity.getPackageName());
   }
}
