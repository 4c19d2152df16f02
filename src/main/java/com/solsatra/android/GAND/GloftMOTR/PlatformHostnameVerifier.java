package com.solsatra.android.GAND.GloftMOTR;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Each construction captures the current default. A later HttpRequestTask therefore wraps the
 * previous wrapper, adding one level of delegation.
 */
final class PlatformHostnameVerifier
  implements HostnameVerifier
{
  // The verifier that was in place before this one was installed
  private final HostnameVerifier platformVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

  public final boolean verify(String hostname, SSLSession session)
  {
    return platformVerifier.verify(hostname, session);
  }
}
