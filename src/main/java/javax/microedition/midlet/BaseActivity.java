package javax.microedition.midlet;

import android.app.Activity;
import android.media.AudioManager;
import android.os.Bundle;

/**
 * Common base of the wrapper's and the game's activities: the volume keys drive the music stream, and audio focus is
 * asked for when the activity is created, resumed and focused.
 */
public class BaseActivity extends Activity {

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Focus is asked for again on resume and on window focus, so it is taken back after
		// another app has held it.
		requestAudioFocus(new AudioFocusListener(this));
	}

	protected void onResume() {
		super.onResume();
		requestAudioFocus(new AudioFocusListener(this));
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus)
			requestAudioFocus(new AudioFocusListener(this));
	}

	private void requestAudioFocus(AudioManager.OnAudioFocusChangeListener listener) {
		AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
		// With no AudioManager, no request is made.
		if (audioManager != null)
			audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}
}
