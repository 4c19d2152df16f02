/*
 * Runnable that marks the demo as ended on the attached SmsModel; attach must be called before
 * run, because run uses the game set there.
 */
package com.solsatra.android.GAND.GloftMOTR;

public final class DemoEndTask implements Runnable {
	
    private SmsModel game;
    private boolean demoEnded = false;
	
	/**
	 * Binds the task to a game and resets demoEnded, so one instance can be reused for a new demo.
	 */
	public final void attach(SmsModel game) {
		this.game = game;
		demoEnded = false;
	}
		
    public final void run() {
        AppUtils.log(" End ads time ");
        AppUtils.log(" Set Demo End");
        game.setDemoEnded2();
    }
}
