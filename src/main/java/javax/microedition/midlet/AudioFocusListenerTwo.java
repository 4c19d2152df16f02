package javax.microedition.midlet;

   final class AudioFocusListenerTwo
  implements android.media.AudioManager.OnAudioFocusChangeListener
{


  
    AudioFocusListenerTwo(BaseActivity baseactivity) { super();     }

    /**
     * Ignores every focus change; the BaseActivity argument is not kept.
     */
    public final void onAudioFocusChange(int i)
    {
    }
}
