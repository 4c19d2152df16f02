/*
 * A Dialog in the Theme_Dialog style whose back key closes it only while cancelable is true, and
 * which installs keyListener, if set, when created.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

public final class CustomAlertDialog extends Dialog {
	boolean cancelable = true;
	DialogInterface.OnKeyListener keyListener = null;

	public CustomAlertDialog(Context context, int action) {
		super(context, R.style.Theme_Dialog);
	}

	public final void onBackPressed() {
		if (cancelable) {
			super.onBackPressed();
		}
	}

	protected final void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		// keyListener must be assigned before onCreate runs to take effect.
		if (keyListener != null) {
			setOnKeyListener(keyListener);
		}
	}
}
