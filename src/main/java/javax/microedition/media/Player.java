package javax.microedition.media;

import android.media.MediaPlayer;

import com.solsatra.android.wrapper.DeviceInfo;

import java.io.File;
import java.io.FileOutputStream;

/**
 * MIDP Player over Android's MediaPlayer. The sound bytes go to a file in the app's cache folder when the player is
 * prefetched. stop() pauses, and start() resumes from there; the loop count is the number of plays, -1 loops forever.
 */
public final class Player implements MediaPlayer.OnCompletionListener {

	/**
	 * CLOSED is final: deallocate keeps it, and prefetch and start then do nothing.
	 */
	public static final int CLOSED = 0;
	public static final int UNREALIZED = 100;
	public static final int REALIZED = 200;
	public static final int PREFETCHED = 300;
	public static final int STARTED = 400;

	private byte[] data;
	private File file;
	private MediaPlayer mediaPlayer;
	private int state = UNREALIZED;
	private int loopCount = 1;
	/**
	 * The plays left in the current run. At 0, the next start reloads loopCount.
	 */
	private int playsLeft;

	Player(byte[] data) {
		this.data = data;
	}

	public final synchronized int getState() {
		return state;
	}

	/**
	 * Makes the MediaPlayer ready to start; does nothing when it already is.
	 */
	public final synchronized void prefetch() {
		if (state != UNREALIZED && state != REALIZED)
			return;
		try {
			// The file is deleted by deallocate.
			file = File.createTempFile("snd", null, DeviceInfo.getContext().getCacheDir());
			FileOutputStream out = new FileOutputStream(file);
			out.write(data);
			out.close();
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(file.getAbsolutePath());
			mediaPlayer.setOnCompletionListener(this);
			mediaPlayer.prepare();
			state = PREFETCHED;
		} catch (Exception e) {
			// A failure releases whatever was built and leaves the player REALIZED, so a later
			// prefetch tries again.
			deallocate();
		}
	}

	public final synchronized void setLoopCount(int count) {
		loopCount = count;
	}

	public final synchronized void start() {
		prefetch();
		if (state != PREFETCHED)
			return;
		// A start after stop keeps the plays still left; only a fresh or finished run reloads
		// loopCount.
		if (playsLeft <= 0)
			playsLeft = loopCount;
		mediaPlayer.setLooping(loopCount == -1);
		mediaPlayer.start();
		state = STARTED;
	}

	public final synchronized void stop() {
		if (state == STARTED) {
			mediaPlayer.pause();
			state = PREFETCHED;
		}
	}

	public final synchronized void onCompletion(MediaPlayer mp) {
		if (state != STARTED)
			return;
		// With loopCount 3, the count goes 2 and 1 (play again each time), then 0 (stop), for
		// three plays in all.
		if (--playsLeft > 0) {
			mediaPlayer.seekTo(0);
			mediaPlayer.start();
		} else {
			state = PREFETCHED;
		}
	}

	public final synchronized void deallocate() {
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		if (file != null) {
			file.delete();
			file = null;
		}
		if (state != CLOSED)
			state = REALIZED;
		playsLeft = 0;
	}

	public final synchronized void close() {
		deallocate();
		state = CLOSED;
	}
}
