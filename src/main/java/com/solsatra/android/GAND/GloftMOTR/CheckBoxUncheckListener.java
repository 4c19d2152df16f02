/*
 * Click listener that leaves one given check box unchecked after any click. The owner argument is
 * not stored.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.view.View;
import android.widget.CheckBox;

final class CheckBoxUncheckListener implements View.OnClickListener {
   private CheckBox checkBox;

   CheckBoxUncheckListener(SmsModel owner, CheckBox checkBox) {
      this.checkBox = checkBox;
   }

   @Override
   public final void onClick(View view) {
      if (this.checkBox.isChecked()) {
         this.checkBox.setChecked(false);
      }

   }
}
