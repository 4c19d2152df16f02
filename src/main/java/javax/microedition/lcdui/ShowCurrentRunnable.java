package javax.microedition.lcdui;

/**
 * Shows Display's current screen as the activity's content; posted to the UI thread by setCurrent.
 */
final class ShowCurrentRunnable implements Runnable {

	private Display display;

	ShowCurrentRunnable(Display display) {
		this.display = display;
	}

	public final void run() {
		// This reads Display.current when it runs, not when it was posted, so two quick setCurrent
		// calls both show the last screen.
		DisplayView view = Display.current.getView();
		display.activity.setContentView(view);
		view.requestFocus();
	}
}
