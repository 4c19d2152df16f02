/*
 * Dialog button handler that sets GamePermission.permissionFlowStarted, gives the GamePermission
 * activity the result RESULT_FIRST_USER and finishes it.
 */
package com.solsatra.android.wrapper;

import android.app.Activity;
import android.content.DialogInterface;

final class AcceptClickListener implements DialogInterface.OnClickListener {
	private GamePermission activity;
	
	AcceptClickListener(GamePermission activity) {
		this.activity = activity;
	}

	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		GamePermission.permissionFlowStarted = true;
		this.activity.setResult(Activity.RESULT_FIRST_USER);
		this.activity.finish();
	}
}
