/*
 * Holds a dialog's title, message, button texts and listeners. The click listener classes read
 * positiveListener or negativeListener from it when a button is pressed.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.content.Context;
import android.content.DialogInterface;

public final class DialogBuilder {
	String title;
	String message;
	String positiveText;
	String negativeText;
	boolean cancelable = true;
	DialogInterface.OnKeyListener keyListener = null;
	DialogInterface.OnClickListener positiveListener;
	DialogInterface.OnClickListener negativeListener;
	Context context;

	public DialogBuilder(Context context) {
		this.context = context;
	}
}
