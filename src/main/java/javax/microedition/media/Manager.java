package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Makes Players from sound data. Android's MediaPlayer finds the format from the data itself, so no content type is
 * needed.
 */
public final class Manager {

	/**
	 * Reads the whole stream; null when it cannot be read.
	 */
	public static Player createPlayer(InputStream stream) {
		try {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int read;
			// Copying ends at the end of the stream (-1), and a read of 0 also ends it.
			while ((read = stream.read(buffer)) > 0)
				data.write(buffer, 0, read);
			stream.close();
			return new Player(data.toByteArray());
		} catch (Exception e) {
			return null;
		}
	}
}
