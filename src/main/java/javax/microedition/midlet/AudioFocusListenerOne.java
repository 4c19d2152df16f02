package javax.microedition.midlet;

   final class AudioFocusListenerOne
  implements android.media.AudioManager.OnAudioFocusChangeListener
{


  
    AudioFocusListenerOne(BaseActivity baseactivity) { super();     }

    /**
     * Ignores every focus change; the BaseActivity argument is not kept.
     */
    public final void onAudioFocusChange(int i)
    {
    }
}
