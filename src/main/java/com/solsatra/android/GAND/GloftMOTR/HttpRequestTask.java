/*
 * Runs one HTTP or HTTPS GET at a time on a worker thread and keeps the response text for callers
 * to poll. sendByGet waits for or cancels a running request, builds the URL from the base, the
 * parameters and a format flag, joins the previous worker, starts the timeout and launches run()
 * on a new thread. run() opens the connection and sets identity headers chosen by scheme, SMS flag
 * and API level. It reads a 200 body into responseBody, then closes through cancel() and stops the
 * timer. Callers poll the volatile inProgress and hasFailed flags that the worker writes.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.os.Build;
import android.text.TextUtils;

import com.solsatra.android.wrapper.DeviceInfo;
import com.solsatra.federation.Federation;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public final class HttpRequestTask
  implements Runnable
{
  /**
   * Full URL of the current request, written by sendByGet before the worker starts and read by
   * run() on that worker.
   */
  private String requestUrl;
  /**
   * Thread running the current request. sendByGet joins it before starting another.
   */
  private Thread worker = null;
  private HttpURLConnection plainConnection = null;
  /**
   * Connection for the plain branch, kept in a field so cancel() and cancelProgress() on another
   * thread can disconnect it.
   */
  private HttpURLConnection httpConnection = null;
  /**
   * Connection for the HTTPS branch, set by run() and disconnected by cancel().
   */
  private HttpsURLConnection httpsConnection = null;
  /**
   * Body stream of the open connection. cancel() and cancelProgress() close it and set it to null.
   */
  private InputStream inputStream = null;
  /**
   * True from just before the worker starts until the request finishes or is cancelled; sendByGet
   * waits on it.
   */
  volatile boolean inProgress = false;
  /**
   * Set on a non-200 code or a caught exception, and cleared when a request starts.
   */
  public volatile boolean hasFailed = false;
  /**
   * Text of the last 200 response. A failed request leaves the previous value in place.
   */
  public String responseBody;
  /**
   * Started for 7000 ms in sendByGet and stopped by run() when the request ends.
   */
  private TimeoutTask timeoutTimer;

  /**
   * Installs a TLS context whose trust manager and hostname verifier delegate to the platform
   * defaults. It becomes the default for every HttpsURLConnection created later in the process,
   * and the timeout timer is created afterwards.
   */
  public HttpRequestTask()
  {
    try
    {
      // Created before setDefaultHostnameVerifier runs below, so it captures the verifier that was
      // the default until then.
      HostnameVerifier hostnameVerifier = new PlatformHostnameVerifier();
      // Certificates are checked against the platform's trusted authorities
      X509TrustManager x509TrustManager = new PlatformTrustManager();
      SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(null, new TrustManager[] { x509TrustManager }, new SecureRandom());
      HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
      HttpsURLConnection.setDefaultHostnameVerifier(hostnameVerifier);
      
      // Created last, so it is only set when the TLS setup above succeeds. sendByGet calls
      // startTimeout on it.
      timeoutTimer = new TimeoutTask(this);
    }
    catch (Exception e)
    {
      AppUtils.log("Exception Occurred on HTTP Constructor Method!!! " + e.toString());
    }
    
  }

  public final void sendByGet(String url, String params)
  {
    // Wait for a running request, cancelling it once it is older than 7 seconds
    while(inProgress)
    {
      try
      {
        // The age is measured from XPlayer.requestStartTime, not from when this call started
        // waiting.
        if(System.currentTimeMillis() - XPlayer.requestStartTime > 7000L)
        {
          // cancel() sets inProgress to false, so the loop ends at its next check.
          cancel();
        }
        // The monitor is held, as wait requires. The thread pauses up to 50 ms between checks of
        // inProgress.
        synchronized (this) {
        this.wait(50);
        }
      }
      catch (Exception e){}
    }
    
    
    
    AppUtils.logDebug(" sendByGet ");
    // params is appended unencoded after a '?' that is always added, even when params is empty.
    requestUrl = url + "?" + params;
    // Each format has three accepted spellings, compared exactly. A mixed case such as "Texthtml"
    // adds no flag.
    if (XPlayer.responseFormat.equals("TextHtml") || XPlayer.responseFormat.equals("texthtml") || XPlayer.responseFormat.equals("TEXTHTML"))
    {
      requestUrl = requestUrl + "&texthtml=1";
    }
    else if (XPlayer.responseFormat.equals("TextPlain") || XPlayer.responseFormat.equals("textplain") || XPlayer.responseFormat.equals("TEXTPLAIN"))
    {
      requestUrl = requestUrl + "&textplain=1";
    }
    
    // The previous worker is joined, so it ends before the new request starts: cancel() closes its
    // connection and keeps the reference. cancelProgress() drops the reference, so a thread it
    // released is not waited for.
    if (worker != null)
    {
      try
      {
        // join has no time limit, so this blocks until the old run() returns.
        worker.join();
      }
      catch (Exception e)
      {
      }
    }
    
    // The timer starts before the worker, so the 7000 ms also covers thread start-up.
    timeoutTimer.startTimeout(7000L);
    
    // Set here on the caller's thread rather than in run(), so a caller checking isInProgress
    // right after this call sees true.
    inProgress = true;
    // Cleared so a failure from the previous request is not reported for this one.
    hasFailed = false;
    // A new Thread each time, since a thread can be started only once.
    worker = new Thread(this);
    worker.start();
  }

  public final boolean hasFailed()
  {
    return hasFailed;
  }

  /**
   * Closes the stream and disconnects while holding the connection's monitor. run() takes the same
   * lock while obtaining the stream, so the two steps do not interleave.
   */
  public final void cancelProgress()
  {
    AppUtils.logDebug(" Cancel Progress ");
    if (httpConnection != null)
    {
      try
      {
        synchronized (httpConnection) {
          inputStream.close();
        }
      }
      catch (Exception e)
      {
      }
      // A separate try, so disconnect still runs when closing the stream throws, for example when
      // no stream was opened yet and inputStream is null.
      try
      {
        synchronized (httpConnection) {
          httpConnection.disconnect();
        }
      }
      catch (Exception e)
      {
      }
    }
    
    inputStream = null;
    httpConnection = null;
    worker = null;
    DeviceInfo.onConnectionClosed();
    // Cleared after the references are reset, so a waiting sendByGet sees the fields already
    // cleared.
    inProgress = false;
    AppUtils.logDebug(" Progress canceled");
  }

  /**
   * Marks the request finished, closing the stream and disconnecting, so a worker still reading
   * ends. run() calls it after every attempt, and sendByGet calls it on a stale request.
   */
  public final void cancel()
  {
    AppUtils.logDebug(" Cancel HTTP ");
    try
    {
      // Throws NullPointerException when no stream was opened. The catch lets the disconnects
      // below still run.
      inputStream.close();
    }
    catch (Exception e)
    {
    }
    // Both connections are disconnected because cancel() does not track which branch ran.
    if (httpConnection != null)
      httpConnection.disconnect();
    if (httpsConnection != null)
      httpsConnection.disconnect();
    inputStream = null;
    plainConnection = null;
    DeviceInfo.onConnectionClosed();
    // Both run() and the stale-request check in sendByGet rely on this clearing inProgress.
    inProgress = false;
  }

  public final boolean isInProgress()
  {
    return inProgress;
  }

  /**
   * Performs the request on the worker thread. Both branches send the same base headers
   * (User-Agent, build model, subscriber number) and add branch-specific identity headers. On
   * Wi-Fi they add line-id and msisdn headers, then read a 200 body 16 bytes per read.
   */
  public final void run()
  {
    // The branch is chosen by the URL's scheme.
    final boolean isHTTPS = requestUrl.startsWith("https");
    if (!isHTTPS)
    {
      AppUtils.log("********* NORMAL HTTP ********** isProcessHTTPBilling = " + Start.isSmsSending);
      try
      {
        this.hasFailed = false;

        AppUtils.log("HTTP: run:connecting to [" + requestUrl + "]");

        XPlayer.beforeConnect();
        // Disables connection reuse through the standard http.keepAlive property for the whole
        // process. The Connection: close header below asks the server to close too.
        System.setProperty("http.keepAlive", "false");

        URL url = new URL(requestUrl);
        AppUtils.log("HTTP: Proxy Enabled: " + false);
        httpConnection = (HttpURLConnection) url.openConnection();
        httpConnection.setRequestMethod("GET");
        httpConnection.setRequestProperty("Connection", "close");
        httpConnection.setRequestProperty("User-Agent", XPlayer.getDeviceProfile().getUserAgent());
        httpConnection.setRequestProperty("x-android-os-build-model", Build.MODEL);
        AppUtils.log("***** HTTP Warning: Adding " + Build.MODEL + " to http headers");
        httpConnection.setRequestProperty("x-up-gl-subno", XPlayer.getDeviceProfile().getMsisdn());
        AppUtils.log("***** HTTP Warning: x-up-gl-subno = " + XPlayer.getDeviceProfile().getMsisdn());
        
        // Start.isSmsSending selects the larger header set, adding federation and
        // anonymous-credential headers. Otherwise only the IMEI and hdidfv rules below apply.
        if (Start.isSmsSending)
        {
          // setFollowRedirects is static, so this enables redirects for every later
          // HttpURLConnection in the process, not only this one.
          httpConnection.setFollowRedirects(true);
          if (SmsModel.hdidfvUpdate != 2)
          {
            // The IMEI header needs hdidfvUpdate other than 2, a non-empty value, and an API level
            // below 23.
            if (XPlayer.getDeviceProfile().getImei() != null && !XPlayer.getDeviceProfile().getImei().equalsIgnoreCase("") && Build.VERSION.SDK_INT < 23)
            {
              httpConnection.setRequestProperty("x-up-gl-imei", XPlayer.getDeviceProfile().getImei());
              AppUtils.logDebug("***** HTTP HEADER ADD: x-up-gl-imei = " + XPlayer.getDeviceProfile().getImei());
            }
          }
                    
          // For hdidfvUpdate 0, hdidfv is sent only when the IMEI header was not. For any other
          // value, hdidfv is always sent, alongside the IMEI header if that was added.
          if (SmsModel.hdidfvUpdate != 0 || XPlayer.getDeviceProfile().getImei() == null || XPlayer.getDeviceProfile().getImei().equalsIgnoreCase("") || Build.VERSION.SDK_INT >= 23)
          {
            httpConnection.setRequestProperty("x-up-gl-hdidfv", DeviceInfo.getHdidfv(Start.activity));
            AppUtils.logDebug("***** HTTP HEADER ADD: x-up-gl-hdidfv = " + DeviceInfo.getHdidfv(Start.activity));
          }
          
          // An empty credential or the literal "null:null" is sent as an empty header value rather
          // than left out.
          String fedCred = Federation.getCredential();
          if(TextUtils.isEmpty(fedCred) || fedCred.equalsIgnoreCase("null:null"))
          	fedCred = "";
          
          httpConnection.setRequestProperty("x-up-gl-fed-credentials",fedCred);
          AppUtils.logDebug("***** HTTP HEADER ADD: x-up-gl-fed-credentials");
          	
    		httpConnection.setRequestProperty("x-up-gl-fed-client-id", SmsModel.getGameInfo());
    		AppUtils.logDebug("***** HTTP HEADER ADD: x-up-gl-fed-client-id = " + SmsModel.getGameInfo());
    		
        	httpConnection.setRequestProperty("x-up-gl-federation-dc", Federation.getDatacenter());
        	AppUtils.logDebug("***** HTTP HEADER ADD: x-up-gl-federation-dc = " + Federation.getDatacenter());
        	
        	// The value is "anonymous:" followed by SmsModel.buttonLabel. For example, label "Buy"
        	// gives "anonymous:Buy".
        	httpConnection.setRequestProperty("x-up-gl-anon-credentials", "anonymous:" + SmsModel.buttonLabel);
    		AppUtils.logDebug("***** HTTP HEADER ADD: x-up-gl-anon-credentials");
        }
        else
        {
          // Off the SMS path hdidfv is always sent. The IMEI is added only for hdidfvUpdate other
          // than 2 with a non-empty value below API 23.
          if (SmsModel.hdidfvUpdate != 2)
          {
            if (XPlayer.getDeviceProfile().getImei() != null && !XPlayer.getDeviceProfile().getImei().equalsIgnoreCase("") && Build.VERSION.SDK_INT < 23)
            {
              httpConnection.setRequestProperty("x-up-gl-imei", XPlayer.getDeviceProfile().getImei());
              httpConnection.setRequestProperty("x-up-gl-hdidfv", DeviceInfo.getHdidfv(Start.activity));
            }
            else
            {
              httpConnection.setRequestProperty("x-up-gl-hdidfv", DeviceInfo.getHdidfv(Start.activity));
            }
          }
          else
          {
            httpConnection.setRequestProperty("x-up-gl-hdidfv", DeviceInfo.getHdidfv(Start.activity));
          }
        }
        // On Wi-Fi the MSISDN is sent in two more headers, in addition to x-up-gl-subno above.
        if (AppUtils.isWifi())
        {
          httpConnection.setRequestProperty("x-up-calling-line-id", XPlayer.getDeviceProfile().getMsisdn());
          AppUtils.log("***** HTTP WIFI Warning: x-up-calling-line-id = " + XPlayer.getDeviceProfile().getMsisdn());
          httpConnection.setRequestProperty("x-up-gl-msisdn", XPlayer.getDeviceProfile().getMsisdn());
          AppUtils.log("***** HTTP WIFI Warning: x-up-gl-msisdn = " + XPlayer.getDeviceProfile().getMsisdn());
        }
        AppUtils.log("HTTP: run: receive");


        // Only a 200 response has a body to read
        if (httpConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
          AppUtils.log("HTTP RESPONSE CODE RECEIVED = " + httpConnection.getResponseCode());
          cancel();
          hasFailed = true;
          inProgress = false;
          timeoutTimer.stop();
          // This path does its own cleanup because the return skips the shared cleanup at the end
          // of the branch.
          return;
        }

        // cancelProgress() locks the same connection object before closing the stream and
        // disconnecting.
        synchronized (httpConnection)
        {
          inputStream = httpConnection.getInputStream();
        }

        ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
        // Each read appends only the count it returns, and -1 marks the end of the body. A 40-byte
        // body is read as 16, 16, 8, then -1.
        byte[] data = new byte[16];
        int read = 0;
        while (read != -1)
        {
          read = inputStream.read(data, 0, 16);

          if (read != -1)
          {
            bodyBytes.write(data, 0, read);
          }
        }

        AppUtils.log("HTTP: run: received [\n" + bodyBytes.toString() + "\n]");
        AppUtils.log("HTTP: run: total bytes read: [" + bodyBytes.size() + "]");
        // Decoded with the platform default charset, and set only on success.
        responseBody = bodyBytes.toString();
      }
      catch (SocketException ex)
      {
        AppUtils.logException(ex);
        AppUtils.log("HTTP: run: SocketException : " + ex.toString());
        hasFailed = true;
        inProgress = false;
        // SocketException and UnknownHostException also set error code -2 through XPlayer. Other
        // exceptions set only the flags.
        XPlayer.setErrorCode(-2);
      }
      catch (UnknownHostException ex)
      {
        AppUtils.logException(ex);
        AppUtils.log("HTTP: run: UnknownHostException : " + ex.toString());
        hasFailed = true;
        inProgress = false;
        XPlayer.setErrorCode(-2);
      }
      catch (Exception ex)
      {
        AppUtils.logException(ex);
        AppUtils.log("HTTP: run: exception : " + ex.toString());
        hasFailed = true;
        inProgress = false;
      }

      // Shared cleanup after a 200 read or a caught exception: closes everything, then stops the
      // timer.
      cancel();
      inProgress = false;
      timeoutTimer.stop();
    }
    else
    {
      AppUtils.log("********* SECURED HTTPS **********");
      try
      {
        this.hasFailed = false;

        AppUtils.log("HTTPS: run:connecting to [" + requestUrl + "]");

        XPlayer.beforeConnect();
        System.setProperty("http.keepAlive", "false");

        URL url = new URL(requestUrl);
        AppUtils.log("HTTPS: Proxy Enabled: " + false);

        // The cast holds because the lowercase "https" prefix check above makes openConnection
        // return an HTTPS connection.
        httpsConnection = (HttpsURLConnection) url.openConnection();
        httpsConnection.setRequestMethod("GET");
        httpsConnection.setRequestProperty("Connection", "close");
        httpsConnection.setRequestProperty("User-Agent", XPlayer.getDeviceProfile().getUserAgent());
        httpsConnection.setRequestProperty("x-android-os-build-model", Build.MODEL);
        AppUtils.log("***** HTTPS Warning: Adding " + Build.MODEL + " to http headers");
        httpsConnection.setRequestProperty("x-up-gl-subno", XPlayer.getDeviceProfile().getMsisdn());
        AppUtils.log("***** HTTPS Warning: x-up-gl-subno = " + XPlayer.getDeviceProfile().getMsisdn());

        // HTTPS header rules differ from the plain branch. The IMEI is sent only below API 23 with
        // a non-empty value and hdidfvUpdate other than 2; otherwise hdidfv is set.
        if (XPlayer.getDeviceProfile().getImei() != null && !XPlayer.getDeviceProfile().getImei().equalsIgnoreCase("") && Build.VERSION.SDK_INT < 23)
        {
          if (SmsModel.hdidfvUpdate != 2)
          {
            if (XPlayer.getDeviceProfile().getImei() != null && !XPlayer.getDeviceProfile().getImei().equalsIgnoreCase(""))
            {
              httpsConnection.setRequestProperty("x-up-gl-imei", XPlayer.getDeviceProfile().getImei());
              AppUtils.log("***** HTTPS Warning: x-up-gl-imei = " + XPlayer.getDeviceProfile().getImei());
            }
          }
        }
        else
        {
          // Sent whenever the IMEI is missing or empty or the API level is 23 or higher, whatever
          // hdidfvUpdate is.
          httpsConnection.setRequestProperty("x-up-gl-hdidfv", DeviceInfo.getHdidfv(Start.activity));
          AppUtils.log("***** ANDROID M HTTPS Warning: x-up-gl-imei = " + XPlayer.getDeviceProfile().getImei());
        }
        // With sendHdidfv set and a non-zero hdidfvUpdate, hdidfv is also sent alongside any IMEI.
        // setRequestProperty replaces a value set above.
        if (SmsModel.sendHdidfv && SmsModel.hdidfvUpdate != 0 ){
        	String imeiPlaceholderValue = DeviceInfo.getHdidfv(Start.activity); 
        	AppUtils.logDebug("*****HTTPS Warning: x-up-gl-hdidfv = " + imeiPlaceholderValue);
        	httpsConnection.setRequestProperty("x-up-gl-hdidfv", imeiPlaceholderValue);
        }
        // Unlike the plain branch, this header is sent whether or not an SMS is being sent. The
        // federation headers appear only on the plain branch.
        httpsConnection.setRequestProperty("x-up-gl-anon-credentials", "anonymous:"+ SmsModel.buttonLabel);
        AppUtils.log("***** HTTPS Warning: x-up-gl-anon-credentials");
        if (AppUtils.isWifi())
        {
          httpsConnection.setRequestProperty("x-up-calling-line-id", XPlayer.getDeviceProfile().getMsisdn());
          AppUtils.log("***** HTTPS WIFI Warning: x-up-calling-line-id = " + XPlayer.getDeviceProfile().getMsisdn());
          httpsConnection.setRequestProperty("x-up-gl-msisdn", XPlayer.getDeviceProfile().getMsisdn());
          AppUtils.log("***** HTTPS WIFI Warning: x-up-gl-msisdn = " + XPlayer.getDeviceProfile().getMsisdn());
        }
        AppUtils.log("HTTPS: run: receive");


        // Only a 200 response has a body to read
        if (httpsConnection.getResponseCode() != HttpURLConnection.HTTP_OK)
        {
          AppUtils.log("HTTPS RESPONSE CODE RECEIVED = " + httpsConnection.getResponseCode());
          cancel();
          hasFailed = true;
          inProgress = false;
          timeoutTimer.stop();
          return;
        }

        synchronized (httpsConnection)
        {
          inputStream = httpsConnection.getInputStream();
        }

        ByteArrayOutputStream bodyBytes = new ByteArrayOutputStream();
        byte[] data = new byte[16];
        int read = 0;
        while (read != -1)
        {
          read = inputStream.read(data, 0, 16);

          if (read != -1)
          {
            bodyBytes.write(data, 0, read);
          }
        }

        AppUtils.log("HTTPS: run: total bytes read: [" + bodyBytes.size() + "]");
        responseBody = bodyBytes.toString();
        // The body is logged one line per call, split on newline characters.
        String[] lines = responseBody.split("\n");
        AppUtils.log("HTTPS: run: received [\n");
        for (int i = 0; i < lines.length; i++)
        {
          AppUtils.log(lines[i]);
        }
        AppUtils.log("]");
      }
      catch (SocketException ex)
      {
        AppUtils.logException(ex);
        AppUtils.log("HTTPS: run: SocketException : " + ex.toString());
        hasFailed = true;
        inProgress = false;
        XPlayer.setErrorCode(-2);
      }
      catch (UnknownHostException ex)
      {
        AppUtils.logException(ex);
        AppUtils.log("HTTPS: run: UnknownHostException : " + ex.toString());
        hasFailed = true;
        inProgress = false;
        XPlayer.setErrorCode(-2);
      }
      catch (Exception ex)
      {
        AppUtils.logException(ex);
        AppUtils.log("HTTPS: run: exception : " + ex.toString());
        hasFailed = true;
        inProgress = false;
      }

      cancel();
      inProgress = false;
      timeoutTimer.stop();
    }
  }
}
