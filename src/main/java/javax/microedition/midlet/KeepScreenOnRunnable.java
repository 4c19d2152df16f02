package javax.microedition.midlet;

   final class KeepScreenOnRunnable
  implements Runnable
{


    private MidletActivity activity;

    KeepScreenOnRunnable(MidletActivity midletactivity) { super();  activity = midletactivity;   }

    public final void run()
    {
	    // The static flag skips setFlags when already on; it is shared by all activities.
	    if (!MidletActivity.keepScreenOn)
	    {
	    	// This is the "keep display on" window flag
	      activity.getWindow().setFlags(128, 128);
	      MidletActivity.keepScreenOn = true;
	    }
    }
}
