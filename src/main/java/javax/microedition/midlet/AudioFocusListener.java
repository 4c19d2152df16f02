/*
 * Receives Android audio focus change callbacks and takes no action on any change.
 */
package javax.microedition.midlet;

   final class AudioFocusListener
  implements android.media.AudioManager.OnAudioFocusChangeListener
{


  
    AudioFocusListener(BaseActivity activity) { super();     }

    public final void onAudioFocusChange(int focusChange)
    {
    }
}
