/*
 * Wraps the trust manager from the platform's default TrustManagerFactory and forwards every
 * certificate check and issuer query to it unchanged.
 */
package com.solsatra.android.GAND.GloftMOTR;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

final class PlatformTrustManager
  implements X509TrustManager
{
  private final X509TrustManager platformManager;

  PlatformTrustManager() throws GeneralSecurityException
  {
    TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
    // A null key store makes the factory use the system's default trusted certificates.
    factory.init((KeyStore) null);
    // The cast throws ClassCastException if the first entry is not an X509TrustManager.
    // HttpRequestTask's constructor catches and logs any failure here.
    platformManager = (X509TrustManager) factory.getTrustManagers()[0];
  }

  public final void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    platformManager.checkClientTrusted(chain, authType);
  }

  public final void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
  {
    platformManager.checkServerTrusted(chain, authType);
  }

  public final X509Certificate[] getAcceptedIssuers()
  {
    return platformManager.getAcceptedIssuers();
  }
}
