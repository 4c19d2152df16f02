package javax.microedition.midlet;

   final class ClearKeepScreenOnRunnable
  implements Runnable
{


    private MidletActivity activity;

    ClearKeepScreenOnRunnable(MidletActivity midletactivity) { super();  activity = midletactivity;   }

    public final void run()
    {
	    if (MidletActivity.keepScreenOn)
	    {
	      // Mask 128 with value 0 clears only the keep-display-on flag, leaving others set.
	      activity.getWindow().setFlags(0, 128);
	      MidletActivity.keepScreenOn = false;
	    }
    }
}
