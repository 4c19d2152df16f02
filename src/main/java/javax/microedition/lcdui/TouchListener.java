/*
 * Callback for Android touch events; the result tells whether the event was handled.
 */
package javax.microedition.lcdui;

import android.view.MotionEvent;

interface TouchListener {
	public boolean onTouchEvent(MotionEvent evt);
}
