package javax.microedition.midlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import javax.microedition.J2meTestRunner;

@RunWith(J2meTestRunner.class)
public class MIDletTest {

	public static class TestMidlet extends MIDlet {
		boolean started;

		public void startApp() {
			started = true;
		}
	}

	private static TestMidlet start(String extra, String value) {
		// Only create() runs, so startApp must already be called during onCreate.
		return Robolectric.buildActivity(TestMidlet.class, new Intent().putExtra(extra, value)).create().get();
	}

	@Test
	public void startsAsDemoOrFullAndReadsItsProperties() {
		TestMidlet demo = start("IS_DEMO", "demo");
		assertTrue(demo.started);
		// isDemo and instance are static. Each new MIDlet overwrites them, as the full start below
		// shows.
		assertTrue(MIDlet.isDemo);
		assertSame(demo, MIDlet.instance);
		assertEquals("GloftMOTR", MIDlet.appName);
		assertEquals("1.0.0", MIDlet.appVersion);
		assertEquals("1", demo.getAppProperty("Has-Push-Notification"));

		TestMidlet full = start("IS_FULL", "full");
		assertFalse(MIDlet.isDemo);
		assertSame(full, MIDlet.instance);
	}
}
