package com.solsatra.android.GAND.GloftMOTR;

import javax.microedition.lcdui.Display2;
import javax.microedition.midlet.MIDlet;

public class GloftMOTR extends MIDlet {
	private static GameController gameController = null;
	
	static GloftMOTR instance;

	public GloftMOTR() {
		instance = this;
        GameController.midlet = this;
	}

	@Override
	public final void startApp() {
		com.solsatra.android.GAND.GloftMOTR.PushNotification.PushNotificationHelper.initialize(this);
		if(gameController == null) {
			gameController = new GameController(this, Display2.getDisplay(this));
		}
	}

	/** The next start of this activity builds a new game on its own screen. */
	@Override
	protected void destroyApp(boolean unconditional) {
		gameController = null;
	}
}
