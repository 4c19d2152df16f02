/*
 * Sets the activity window's keep-screen-on flag, guarded by the static
 * MidletActivity.keepScreenOn so repeated runs do nothing.
 */
package javax.microedition.midlet;

import android.view.WindowManager;

   final class KeepScreenOnRunnable
  implements Runnable
{


    private MidletActivity activity;

    KeepScreenOnRunnable(MidletActivity midletactivity) { super();  activity = midletactivity;   }

    public final void run()
    {
	    if (!MidletActivity.keepScreenOn)
	    {
	      // Passing the flag as both value and mask sets only that bit.
	      activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	      MidletActivity.keepScreenOn = true;
	    }
    }
}
