package javax.microedition.media;

import static org.junit.Assert.assertEquals;

import com.solsatra.android.wrapper.DeviceInfo;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import javax.microedition.J2meTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(J2meTestRunner.class)
public class PlayerTest {

	@Test
	public void playerFromSoundBytesStartsAndStops() {
		DeviceInfo.setContext(RuntimeEnvironment.getApplication());
		// ShadowMediaPlayer needs media info for each data source: here a 500 ms duration and no
		// preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(500, 0));
		// The bytes are only a RIFF header. The shadow player never decodes them.
		Player player = Manager.createPlayer(new ByteArrayInputStream(new byte[] {'R', 'I', 'F', 'F', 0, 0, 0, 0}));
		player.prefetch();
		player.setLoopCount(1);
		player.start();
		assertEquals(Player.STARTED, player.getState());
		// Stopping returns the player to PREFETCHED, not REALIZED.
		player.stop();
		assertEquals(Player.PREFETCHED, player.getState());
		player.close();
		assertEquals(Player.CLOSED, player.getState());
	}
}
