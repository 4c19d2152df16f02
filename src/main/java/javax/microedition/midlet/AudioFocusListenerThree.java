package javax.microedition.midlet;

   final class AudioFocusListenerThree
  implements android.media.AudioManager.OnAudioFocusChangeListener
{


  
    AudioFocusListenerThree(BaseActivity baseactivity) { super();     }

    /**
     * Ignores every focus change; the BaseActivity argument is not kept.
     */
    public final void onAudioFocusChange(int i)
    {
    }
}
