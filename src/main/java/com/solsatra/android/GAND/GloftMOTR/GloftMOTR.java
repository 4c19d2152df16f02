package com.solsatra.android.GAND.GloftMOTR;

import com.solsatra.android.wrapper.ScreenAdapter;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet entry point. The controller is static, so a repeated startApp reuses it; a new one is
 * built only after destroyApp clears it.
 */
public class GloftMOTR extends MIDlet {
	private static GameController gameController = null;
	
	static GloftMOTR instance;

	public GloftMOTR() {
		instance = this;
        // Both static references always point at the most recently constructed instance.
        GameController.midlet = this;
	}

	@Override
	public final void startApp() {
		// fits the 800x480 canvas to this screen; its relaunch of this intent (single top) comes back as a new intent
		new ScreenAdapter(this, 0.01F, new String[0], new String[0], getPackageName());
		ScreenAdapter.classSuffix = getClass().getSimpleName();
		ScreenAdapter.applyDisplay(getPackageManager(), getWindowManager().getDefaultDisplay());
		com.solsatra.android.GAND.GloftMOTR.PushNotification.PushNotificationHelper.initialize(this);
		if(gameController == null) {
			gameController = new GameController(this, Display.getDisplay(this));
		}
	}

	/** The next start of this activity builds a new game on its own screen. */
	@Override
	protected void destroyApp(boolean unconditional) {
		gameController = null;
	}
}
