/*
 * Dialog button handler that passes the stored permission array to
 * GamePermission.requestPermissions with request code 0; unlike the other handlers it leaves the
 * activity open.
 */
package com.solsatra.android.wrapper;

import android.content.DialogInterface;

final class RequestPermissionsClickListener implements DialogInterface.OnClickListener {
	private GamePermission activity;
	private String[] permissions;
	RequestPermissionsClickListener(GamePermission activity, String[] permissions) {
		this.activity = activity;
		this.permissions = permissions;
	}
	@Override
	public final void onClick(DialogInterface dialog, int whichButton) {
		this.activity.requestPermissions(this.permissions, 0);
	}
}
