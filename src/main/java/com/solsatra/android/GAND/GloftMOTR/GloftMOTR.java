package com.solsatra.android.GAND.GloftMOTR;

import javax.microedition.lcdui.Display;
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
		if(gameController == null) {
			gameController = new GameController(this, Display.getDisplay(this));
		}
	}
}
