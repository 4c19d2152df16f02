package javax.microedition.lcdui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import javax.microedition.midlet.MIDletTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import javax.microedition.J2meTestRunner;

@RunWith(J2meTestRunner.class)
public class DisplayTest {

	static class Screen extends Displayable {
		boolean drawn;
		int keyCode;
		float touchX, touchY;

		protected void onDraw(Canvas canvas) {
			drawn = true;
		}

		public boolean onKeyEvent(KeyEvent evt) {
			keyCode = evt.getKeyCode();
			return true;
		}

		public boolean onTouchEvent(MotionEvent evt) {
			touchX = evt.getX();
			touchY = evt.getY();
			return true;
		}
	}

	@Test
	public void setCurrentShowsTheScreenAndHandsItDrawingKeysAndTouches() {
		// The IS_FULL extra starts the MIDlet as the full version.
		MIDletTest.TestMidlet midlet = Robolectric.buildActivity(MIDletTest.TestMidlet.class, new Intent().putExtra("IS_FULL", "full")).setup().get();
		Screen screen = new Screen();
		Display.getDisplay(midlet).setCurrent(screen);

		ViewGroup content = (ViewGroup) midlet.findViewById(android.R.id.content);
		// setCurrent makes the screen's view the activity's content.
		assertSame(screen.getView(), content.getChildAt(0));
		assertSame(screen, Display.getCurrent());

		final boolean[] ran = new boolean[1];
		// The pending runnable must run while the view draws; the assertion after draw checks
		// this.
		Display.setPendingRunnable(() -> ran[0] = true);
		screen.getView().draw(new Canvas(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888)));
		assertTrue(screen.drawn);
		assertTrue(ran[0]);
		screen.getView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		assertEquals(KeyEvent.KEYCODE_DPAD_CENTER, screen.keyCode);

		// a scaled screen gets touches back in canvas coordinates
		Display.setScale(2.0F, 2.0F);
		try {
			screen.getView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 40, 60, 0));
		} finally {
			// The scale is static, so it is reset even when the dispatch throws.
			Display.setScale(1.0F, 1.0F);
		}
		// The touch at (40, 60) divided by scale 2 gives (20, 30).
		assertEquals(20.0F, screen.touchX, 0.01F);
		assertEquals(30.0F, screen.touchY, 0.01F);
	}
}
