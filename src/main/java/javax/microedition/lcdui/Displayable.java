/*
 * Base class for screens: each instance builds its own DisplayView from DeviceInfo's context, so
 * that context must exist before construction. Size queries and redraw requests go through that
 * view, and the drawing and event hooks do nothing until a subclass overrides them.
 */
package javax.microedition.lcdui;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.solsatra.android.wrapper.DeviceInfo;

import java.util.ArrayList;

public abstract class Displayable implements KeyListener, TouchListener {
	public ArrayList menuItems = new ArrayList();
	public MenuItemListener listener;
	private DisplayView view = new DisplayView(DeviceInfo.getContext(), this);

	public final void postInvalidate() {
		this.view.postInvalidate();
	}

	/**
	 * Reads the view's laid-out size, which Android reports as 0 before layout.
	 */
	public int getHeight() {
		return this.view.getHeight();
	}

	public int getWidth() {
		return this.view.getWidth();
	}

	protected void onDraw(Canvas canvas) {
	}

	public boolean onKeyEvent(KeyEvent evt) {
		return false;
	}

	public boolean onTouchEvent(MotionEvent evt) {
		return false;
	}

	public void onScrolled(int x, int y) {

	}

	protected void onSizeChanged(int newWidth, int newHeight) {
	}

	public void onFocusChanged(boolean hasWindowFocus) {
	}

	public void onWindowFocusChanged(boolean hasWindowFocus) {
	}

	public final DisplayView getView() {
		return this.view;
	}
}
