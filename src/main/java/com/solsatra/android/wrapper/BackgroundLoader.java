package com.solsatra.android.wrapper;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Waits IgpUrlBuilder.loadingDelay milliseconds, then requests the promo loading URL once; the answer is read and
 * dropped, and a failed request is only logged.
 */
final class BackgroundLoader implements Runnable {

	public final void run() {
		HttpURLConnection connection = null;
		try {
			// An interrupt during the wait lands in the catch, so no request is made.
			Thread.sleep(IgpUrlBuilder.loadingDelay);
			connection = (HttpURLConnection) new URL(IgpUrlBuilder.buildUrl(IgpUrlBuilder.loadingUrl)).openConnection();
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[1024];
			while (in.read(buffer) != -1) {
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
			// Runs on every path, including a failed request or an interrupted wait.
			DeviceInfo.onConnectionClosed();
		}
	}
}
