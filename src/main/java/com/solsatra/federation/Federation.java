/*
 * Holds the static client settings and drives a blocking request sequence: fetchConfig reads the
 * service urls, getServiceUrl locates a service under the pandora url, and authorize posts
 * credentials to the located auth service. Each step replaces the shared currentRequest, starts it
 * on HttpRequest's worker thread and polls it every 100 ms, treating done as failure and a
 * non-null response as success. Results go to the one listener, tagged 1 for config, 2 for
 * authorize, 3 for finished init and 5 for asset fetches. resetRequest clears the shared request
 * after each callback, and init and fetchAsset hand their blocking work to their own threads.
 */
package com.solsatra.federation;

import com.solsatra.android.wrapper.DeviceInfo;
import com.solsatra.android.wrapper.Prefs;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public final class Federation {

    private static String clientNamespace;
    /**
     * Built lazily by getClientId; each setter for a field that takes part in the id sets this
     * back to null, so the next call rebuilds it.
     */
    private static String clientIdCache;
    private static String gameId;
    private static String gameVersion;
    private static String platform;
    private static String storeName;
    private static String clientSuffix;
    private static String clientSecret;
    private static String clientKey;
    private static String scope;
    private static String username;
    private static String datacenter;
    /**
     * Set by fetchConfig from the config's "pandora" key; getServiceUrl makes no request while it
     * is null or empty.
     */
    private static String pandoraUrl;
    private static String marketingSiteUrl;

    /**
     * Shared by every request path in this class and by AssetFetchThread; listener callbacks read
     * its code, message and error before resetRequest clears them.
     */
    static HttpRequest currentRequest;
    /**
     * Set by EveInitThread after a successful authorize; once it is true, init reports tag 3
     * without contacting any service.
     */
    static boolean initialized = false;

    static FederationListener listener = null;


    public static String createAnonymousId(boolean legacyFlag, boolean extraFlag) {

        String deviceId = "";

        int anonymousIdMode = DeviceInfo.getAnonymousIdMode();

        String text = DeviceInfo.getPackageName();
        // Keeps the package name from character 21 on, so a package name shorter than 21
        // characters throws StringIndexOutOfBoundsException.
        String bundleName = text.substring(21, text.length());

        String key = bundleName + "_fed_anon_name";

        // Mode 2 returns a stored non-empty id first and otherwise persists a new one under a
        // per-bundle key, mode 1 uses the device id without storing it, and any other mode tries
        // hardware id, serial, secondary id and fallback id in turn until one is non-empty.
        if (anonymousIdMode == 2) {
            if (Prefs.getContext() == null) {
                Prefs.setContext(DeviceInfo.getContext());
            }

            // A previously stored id is reused as is
            String storedId = Prefs.getString(key);
            if (storedId != null && !storedId.equals("")) {
                return storedId;
            }

            deviceId = DeviceInfo.getDeviceId();
        } else if (anonymousIdMode == 1) {
            deviceId = DeviceInfo.getDeviceId();
        } else {
            if ("".equals("")) {
                deviceId = DeviceInfo.getHardwareId();
            }

            if (deviceId.equals("")) {
                deviceId = DeviceInfo.getSerial();
            }

            if (deviceId.equals("")) {
                deviceId = DeviceInfo.getSecondaryId();
            }

            if (deviceId.equals("")) {
                deviceId = DeviceInfo.getFallbackId();
            }
        }

        text = deviceId + bundleName;
        Codec.reset();

        String encoded = null;
        try {
            Codec.update(text, null);
            text = Codec.digestHex();
            // Only the first 16 characters of the Codec digest of device id plus bundle name are
            // kept.
            text = text.substring(0, 16);

            // Before encoding, mode 2 yields text like android_v2_<bundle>_<epoch seconds>_<16
            // chars>, so each new mode-2 id carries its creation time; other modes yield
            // android_<16 chars>.
            if (anonymousIdMode == 2) {
                String prefix = "android_v2_" + bundleName + "_";
                String stamped = prefix + String.valueOf(System.currentTimeMillis() / 1000);
                text = stamped + "_" + text;
            } else {
                text = "android_" + text;
            }


            encoded = Codec.encode(text.getBytes());
            // The encoded form is what gets stored, so a later mode-2 call returns it unchanged
            // through the stored-id branch above; on the exception below, null is returned and
            // nothing is stored.
            if (anonymousIdMode == 2) {
                Prefs.putString(key, encoded);
            }
        } catch (UnsupportedEncodingException e) {
            encoded = null;
        }

        return encoded;
    }

    public static void setListener(FederationListener federationListener) {
        listener = federationListener;
    }

    public static void sendRequest(String url, String data, int method, HttpRequest httpRequest) {
        httpRequest.execute(url, data, method);
    }

    static boolean isRequestDone(HttpRequest httpRequest) {
        return httpRequest != null && httpRequest.done;
    }

    private static String getServiceUrl(String serviceName) {
        currentRequest = new HttpRequest();

        String data = null;

        String tempUrl = pandoraUrl;
        if (tempUrl != null && tempUrl.length() != 0) {
            tempUrl += "/locate/" + serviceName;
            String params = "";

            // Only the alert service gets client_id and credential query parameters; other
            // services are located by path alone.
            if ("alert".equals(serviceName)) {
                params += "?client_id=" + Codec.urlEncode(getClientId());
                params += "&credential=" + Codec.urlEncode(getCredential());
            }

            currentRequest.execute(tempUrl + params, "", 0);
        } else {
            return data; // no pandora url: no request to wait for
        }

        do {
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
            }
            // Failure returns null without calling resetRequest, so a caller's own callback still
            // sees this request's code and message.
            if (isRequestDone(currentRequest)) {
                String message = "JW_Federation: Pandora_GetServiceUrl: ERROR: Can't find service location " + serviceName;
                data = null;
                message = "JW_Federation: Pandora_GetServiceUrl: Error code: " + currentRequest.responseCode;
                message = "JW_Federation: Pandora_GetServiceUrl: Error message: " + currentRequest.responseMessage;
                return data;
            }
        } while (currentRequest.response == null);
        data = Codec.unwrap(Codec.unpack(currentRequest.response));
        return data;
    }

    // Maps up to the first 16 characters onto lowercase letters
    public static String deriveLetterKey(String source) {

        String derivedKey = "";

        int i = 0;
        for (i = 0; i < 16; i++) {
            if (i < source.length()) {
                // Each char code modulo 25 plus 97 lands in 'a' to 'y'; for example 'A' (65) gives
                // 65 % 25 = 15, and 15 + 97 = 112, which is 'p'. A source shorter than 16 gives a
                // key of its own length, and a null source throws.
                derivedKey += (char) ((source.charAt(i) % 25) + 97);
            }
        }

        return derivedKey;
    }

    public static void setClientSecret(String value) {
        clientSecret = value;
    }

    public static void setUsername(String value) {
        username = value;
    }

    public static void setClientKey(String value) {
        clientKey = value;
    }

    /**
     * The stored scope is the Codec digest of value, or value itself if encoding fails; authorize
     * does nothing until a scope is set.
     */
    public static void setScope(String value, boolean flag) {
        String md5 = value;

        try {
            Codec.reset();
            Codec.update(value, null);
            md5 = Codec.digestHex();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        scope = md5;
    }

    public static void setClientNamespace(String value) {
        clientNamespace = value;
        clientIdCache = null;
    }

    public static void setGameId(String value) {
        gameId = value;
        clientIdCache = null;
    }

    public static void setGameVersion(String value) {
        gameVersion = value;
        clientIdCache = null;
    }

    public static void setPlatform(String value) {
        platform = value;
        clientIdCache = null;
    }

    public static void setStoreName(String value) {
        storeName = value;
        clientIdCache = null;
    }

    public static void setClientSuffix(String value) {
        clientSuffix = value;
        clientIdCache = null;
    }

    /**
     * Changing the datacenter does not clear the cached client id, because the datacenter is not
     * part of it; fetchConfig reads it to build the config path.
     */
    public static void setDatacenter(String value) {
        datacenter = value;
    }

    public static String getDatacenter() {
        return datacenter;
    }

    /**
     * Needs currentRequest to be assigned; reset() also cancels any live connection and drops the
     * stored response, so listener callbacks must come before this.
     */
    static void resetRequest() {
        currentRequest.responseCode = 0;
        currentRequest.responseMessage = null;
        currentRequest.error = null;
        currentRequest.done = false;
        currentRequest.reset();
    }

    static String fetchConfig() {

        String result = null;
        currentRequest = new HttpRequest();

        String groupPrefs = "";
        String dc = datacenter;
        String origin = "https://eve.service.example:20001/";

        String configUrl = origin;
        // Trims a trailing slash from the fixed origin so the joined path has a single separator.
        if (configUrl.endsWith("/")) {
            configUrl = origin.substring(0, origin.length() - 1);
        }

        // With client id g:1:p:s and datacenter eu, the path becomes
        // /config/g:1:p:s/datacenters/eu/urls; with no datacenter it ends after the client id.
        configUrl += "/config/" + getClientId();
        if (dc != null) {
            configUrl += "/datacenters/" + dc + "/urls";
        }

        currentRequest.execute(configUrl, groupPrefs, 0);
        do {
            try {
                Thread.sleep(100L);
            } catch (Exception ex) {
            }
            // Failure reports tag 1 with null data and returns null, so EveInitThread skips
            // authorize.
            if (isRequestDone(currentRequest)) {
                if (listener != null) {
                    listener.onResult(1, null, currentRequest.responseCode, currentRequest.responseMessage, currentRequest.error);
                }
                resetRequest();
                return result;
            }
        } while (currentRequest.response == null);
        result = Codec.unwrap(Codec.unpack(currentRequest.response));

        try {

            // getString throws on any missing key, so every key read here must be present, though
            // only pandora and marketing_site are kept; the catch turns the whole result into null
            // even though the response arrived.
            JSONObject urls = new JSONObject(Codec.decrypt(result));
            pandoraUrl = urls.getString("pandora");
            String socialPlayerUrl = urls.getString("gllive-ope") + "social_player.php";

            String tapjoy = urls.getString("tapjoy");
            String offline = urls.getString("offline_items");
            String gamePortal = urls.getString("game_portal");
            String status = urls.getString("status");
            String crm = urls.getString("crm_iap");
            String ads = urls.getString("ads_agency");
            marketingSiteUrl = urls.getString("marketing_site");
            DeviceInfo.setMarketingSite(marketingSiteUrl);
        } catch (Exception e) {
            e.printStackTrace();
            result = null; // a config that does not parse gives no service urls to authorize with
        }

        if (listener != null) {
            // The callback gets the raw response text, not the unwrapped or decrypted form, and it
            // fires even when parsing failed.
            listener.onResult(1, currentRequest.response, currentRequest.responseCode, currentRequest.responseMessage, currentRequest.error);
        }
        resetRequest();
        return result;
    }

    public static boolean authorize() {

        boolean result = false;

        // With no scope set, nothing is requested and no callback fires; false is returned.
        if (scope != null) {

            // getServiceUrl("auth") blocks until the locate request ends and replaces
            // currentRequest along the way.
            String serviceUrl = Codec.toUrl(getServiceUrl("auth"), true);

            String logMessage = "JW_Federation: Janus_Authorize: Service Url: " + serviceUrl;
            if (serviceUrl != null && !serviceUrl.equals("")) {

                String fetchedData = null;
                currentRequest = new HttpRequest();

                String[] pathSegments = {"authorize"};

                String[] paramNames = {
                        "clientId",
                        "username", "password",
                        "scope",
                        "device_id",
                        "access_token_only"};

                String credentials = getCredential();
                String user = username;
                String pass = "storage auth config";

                String scopeValue = scope;

                // Values for every parameter except "clientId", in order
                String[] paramValues = {
                        credentials,
                        user,
                        pass,
                        scopeValue,
                        null,
                        null,
                        null,
                        null,
                        null};

                // valueIndex advances only for names other than clientId, so paramValues is
                // matched by position against the remaining names; a null entry is left out of the
                // body but still advances the index.
                int valueIndex = 0;

                for (int i = 0; i < pathSegments.length; i++) {

                    // A "clientId" segment would be replaced by the encoded client id; any other
                    // segment is encoded and appended, giving <service url>/authorize here.
                    if ("clientId".equals(pathSegments[i])) {
                        serviceUrl = serviceUrl + "/" + Codec.urlEncode(getClientId());
                    } else {
                        serviceUrl = serviceUrl + "/" + Codec.urlEncode(pathSegments[i]);
                    }
                }

                String urlData = "";

                for (int i = 0; i < paramNames.length; i++) {

                    if ("clientId".equals(paramNames[i])) {
                        urlData = Codec.appendParam(urlData, "client_id", getClientId(), true);
                    } else {
                        if (paramValues[valueIndex] != null) {
                            urlData = Codec.appendParam(urlData, paramNames[i], paramValues[valueIndex], true);
                        }
                        valueIndex++;
                    }
                }
                String postData = "" + urlData;
                currentRequest.execute(serviceUrl, postData, 1);

                do {

                    try {
                        Thread.sleep(100L);
                    } catch (Exception ex) {
                    }
                    if (isRequestDone(currentRequest)) {
                        if (listener != null) {
                            listener.onResult(2, null, currentRequest.responseCode, currentRequest.responseMessage, currentRequest.error);
                        }
                        resetRequest();
                        return result;
                    }

                } while (currentRequest.response == null);

                fetchedData = Codec.unwrap(Codec.unpack(currentRequest.response));
                String responseLog = "JW_Federation: Janus_Authorize: response: " + fetchedData;

                String accessToken = null;
                try {

                    JSONObject json = new JSONObject(Codec.decrypt(fetchedData));
                    accessToken = json.getString("access_token");
                    // Success needs only an access_token string in the decrypted JSON; the token
                    // itself is not kept after this method returns.
                    result = true;

                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (listener != null) {
                    listener.onResult(2, fetchedData, currentRequest.responseCode, currentRequest.responseMessage, currentRequest.error);
                }

                resetRequest();
                return result;

            }
            // Reached when the auth service url could not be found; the callback reports the
            // locate request's code, message and error.
            if (listener != null) {
                listener.onResult(2, null, currentRequest.responseCode, currentRequest.responseMessage, currentRequest.error);
            }
            resetRequest();
        }
        return result;
    }

    public static void init() {
        if (initialized) {
            if (listener != null) {
                listener.onResult(3, null, 0, null, null);
            }
        } else {
            // initialized becomes true only after this thread's authorize succeeds, so a failed
            // attempt leaves init free to start another one.
            new EveInitThread().start();
        }
    }

    public static void fetchAsset(String assetUrl) {
        if (assetUrl == null || assetUrl.equals("")) {
            return;
        }
        new AssetFetchThread(assetUrl).start();
    }

    public static String getCredential() {
        // With key k and secret s this gives k:s; an unset field appears as the text null, since
        // string concatenation turns null into it.
        return clientKey + ":" + clientSecret;
    }

    public static String getClientId() {
        if (clientIdCache == null) {
            // Namespace ns, game g, version 1, platform p, store s and suffix x give ns:g:1:p:s:x;
            // a null namespace, or a null or empty suffix, is left out.
            clientIdCache = gameId + ":" + gameVersion + ":" + platform + ":" + storeName;
            if (clientNamespace != null) {
                clientIdCache = clientNamespace + ":" + clientIdCache;
            }
            if (clientSuffix != null && !"".equals(clientSuffix)) {
                clientIdCache = clientIdCache + ":" + clientSuffix;
            }
        }
        return clientIdCache;
    }
}
