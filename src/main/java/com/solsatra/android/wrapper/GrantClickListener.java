/*
 * Dialog button handler that finishes the GamePermission activity with RESULT_OK, a plain success
 * result for the activity that started it.
 */
package com.solsatra.android.wrapper;

import android.app.Activity;
import android.content.DialogInterface;

final class GrantClickListener implements DialogInterface.OnClickListener {
	private GamePermission activity;
	
	GrantClickListener(GamePermission activity) {
		this.activity = activity;
	}
	
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		this.activity.setResult(Activity.RESULT_OK);
		this.activity.finish();
	}
}
