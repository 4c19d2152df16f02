/*
 * Callback for Android key events; returning true means the event was consumed.
 */
package javax.microedition.lcdui;

import android.view.KeyEvent;

interface KeyListener {
	public boolean onKeyEvent(KeyEvent evt);
}
