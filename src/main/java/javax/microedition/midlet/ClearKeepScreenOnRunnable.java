package javax.microedition.midlet;

import android.view.WindowManager;

   final class ClearKeepScreenOnRunnable
  implements Runnable
{


    private MidletActivity activity;

    ClearKeepScreenOnRunnable(MidletActivity midletactivity) { super();  activity = midletactivity;   }

    public final void run()
    {
	    if (MidletActivity.keepScreenOn)
	    {
	      // Value 0 under this mask clears only the keep-screen-on flag, leaving others set.
	      activity.getWindow().setFlags(0, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	      MidletActivity.keepScreenOn = false;
	    }
    }
}
