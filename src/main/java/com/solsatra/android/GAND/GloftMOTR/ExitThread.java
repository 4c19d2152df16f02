package com.solsatra.android.GAND.GloftMOTR;

/**
 * Ends the process once Start.exitGame has finished the activities and wiped what it had to.
 */
final class ExitThread implements Runnable {
	private final Start owner;

	ExitThread(Start owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		try {
			// The 200 ms pause gives the exit work and the log time to finish before the process
			// dies; an interrupt only cuts the wait short.
			Thread.sleep(200L);
		} catch (InterruptedException e) {
		}
		AppUtils.log("ExitThread: end of process " + owner);
		// This kills the app's own process, so nothing after this line runs.
		android.os.Process.killProcess(android.os.Process.myPid());
	}
}
