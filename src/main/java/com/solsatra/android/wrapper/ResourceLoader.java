package com.solsatra.android.wrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * Opens a data file of the game from the app's assets, as J2ME's getResourceAsStream did from the jar: the leading
 * "/" is dropped, a missing file gives null. The file is read whole, so reads and skips on the stream are never short.
 */
public final class ResourceLoader {

	public static InputStream getResourceAsStream(String path) {
		// Only one leading "/" is dropped.
		if (path.startsWith("/"))
			path = path.substring(1);
		try {
			InputStream in = DeviceInfo.getContext().getAssets().open(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = in.read(buffer)) != -1)
				out.write(buffer, 0, count);
			in.close();
			// The whole file is held in memory, so a large asset costs its full size.
			return new ByteArrayInputStream(out.toByteArray());
		} catch (Exception e) {
			// Any failure while reading, not only a missing file, gives null.
			return null;
		}
	}
}
