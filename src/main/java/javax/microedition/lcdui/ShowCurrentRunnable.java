package javax.microedition.lcdui;

/**
 * Shows Display2's current screen as the activity's content; posted to the UI thread by setCurrent.
 */
final class ShowCurrentRunnable implements Runnable {

	private Display2 display;

	ShowCurrentRunnable(Display2 display) {
		this.display = display;
	}

	public final void run() {
		DisplayView view = Display2.current.getView();
		display.activity.setContentView(view);
		view.requestFocus();
	}
}
