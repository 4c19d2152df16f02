/*
 * Shows a short toast with the given text, replacing whichever toast the static
 * MidletActivity.toast last held by cancelling it first.
 */
package javax.microedition.midlet;

import android.widget.Toast;

   final class ShowToastRunnable
  implements Runnable
{


    private MidletActivity activity;
    private String         message;

    ShowToastRunnable(MidletActivity midletactivity, String text)
    {
        super();
        activity = midletactivity;
        message = text;
    }

    public final void run()
    {
	    if (MidletActivity.toast != null)
	      MidletActivity.toast.cancel();
	    // The application context is used.
	    MidletActivity.toast = Toast.makeText(activity.getApplicationContext(), message, Toast.LENGTH_SHORT);
	    // It is stored before showing so the next run can cancel it.
	    MidletActivity.toast.show();	    
    }
}
