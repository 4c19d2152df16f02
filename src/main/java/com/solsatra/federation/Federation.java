package com.solsatra.federation;

import com.solsatra.android.wrapper.DeviceInfo;
import com.solsatra.android.wrapper.Prefs;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public final class Federation {

    private static String clientNamespace;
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
    private static String pandoraUrl;
    private static String marketingSiteUrl;

    static HttpRequest currentRequest;
    static boolean initialized = false;

    static FederationListener listener = null;


    public static String createAnonymousId(boolean legacyFlag, boolean extraFlag) {

        String v = "";

        int iOSAnonymous = DeviceInfo.getAnonymousIdMode();

        String s = DeviceInfo.getPackageName();
        String bundleName = s.substring(21, s.length());

        String key = bundleName + "_fed_anon_name";

        if (iOSAnonymous == 2) {
            if (Prefs.getContext() == null) {
                Prefs.setContext(DeviceInfo.getContext());
            }

            // A previously stored id is reused as is
            String s2 = Prefs.getString(key);
            if (s2 != null && !s2.equals("")) {
                return s2;
            }

            v = DeviceInfo.getDeviceId();
        } else if (iOSAnonymous == 1) {
            v = DeviceInfo.getDeviceId();
        } else {
            if ("".equals("")) {
                v = DeviceInfo.getHardwareId();
            }

            if (v.equals("")) {
                v = DeviceInfo.getSerial();
            }

            if (v.equals("")) {
                v = DeviceInfo.getSecondaryId();
            }

            if (v.equals("")) {
                v = DeviceInfo.getFallbackId();
            }
        }

        s = v + bundleName;
        Codec.reset();

        String encoded = null;
        try {
            Codec.update(s, null);
            s = Codec.digestHex();
            s = s.substring(0, 16);

            if (iOSAnonymous == 2) {
                String prefix = "android_v2_" + bundleName + "_";
                String stamped = prefix + String.valueOf(System.currentTimeMillis() / 1000);
                s = stamped + "_" + s;
            } else {
                s = "android_" + s;
            }


            encoded = Codec.encode(s.getBytes());
            if (iOSAnonymous == 2) {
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
    public static String deriveLetterKey(String s) {

        String derivedKey = "";

        int i = 0;
        for (i = 0; i < 16; i++) {
            if (i < s.length()) {
                derivedKey += (char) ((s.charAt(i) % 25) + 97);
            }
        }

        return derivedKey;
    }

    public static void setClientSecret(String s) {
        clientSecret = s;
    }

    public static void setUsername(String s) {
        username = s;
    }

    public static void setClientKey(String s) {
        clientKey = s;
    }

    public static void setScope(String s, boolean flag) {
        String md5 = s;

        try {
            Codec.reset();
            Codec.update(s, null);
            md5 = Codec.digestHex();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        scope = md5;
    }

    public static void setClientNamespace(String s) {
        clientNamespace = s;
        clientIdCache = null;
    }

    public static void setGameId(String s) {
        gameId = s;
        clientIdCache = null;
    }

    public static void setGameVersion(String s) {
        gameVersion = s;
        clientIdCache = null;
    }

    public static void setPlatform(String s) {
        platform = s;
        clientIdCache = null;
    }

    public static void setStoreName(String s) {
        storeName = s;
        clientIdCache = null;
    }

    public static void setClientSuffix(String s) {
        clientSuffix = s;
        clientIdCache = null;
    }

    public static void setDatacenter(String s) {
        datacenter = s;
    }

    public static String getDatacenter() {
        return datacenter;
    }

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
        if (configUrl.endsWith("/")) {
            configUrl = origin.substring(0, origin.length() - 1);
        }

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

            JSONObject urls = new JSONObject(Codec.decrypt(result));
            pandoraUrl = urls.getString("pandora");
            String gllive53 = urls.getString("gllive-ope") + "social_player.php";

            String tapjoy = urls.getString("tapjoy");
            String offline = urls.getString("offline_items");
            String game_portal_sms = urls.getString("game_portal");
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
            listener.onResult(1, currentRequest.response, currentRequest.responseCode, currentRequest.responseMessage, currentRequest.error);
        }
        resetRequest();
        return result;
    }

    public static boolean authorize() {

        boolean result = false;

        if (scope != null) {

            String s = Codec.fetchUrl(getServiceUrl("auth"), true);

            String logMessage = "JW_Federation: Janus_Authorize: Service Url: " + s;
            if (s != null && !s.equals("")) {

                String fetchedData = null;
                currentRequest = new HttpRequest();

                String[] resourceName = {"authorize"};

                String[] returnRequestParams = {
                        "clientId",
                        "username", "password",
                        "scope",
                        "device_id",
                        "access_token_only"};

                String creds = getCredential();
                String au = username;
                String pass = "storage auth config";

                String sc = scope;

                // Values for every parameter except "clientId", in order
                String[] fvvOrder = {
                        creds,
                        au,
                        pass,
                        sc,
                        null,
                        null,
                        null,
                        null,
                        null};

                int i2 = 0;

                for (int i = 0; i < resourceName.length; i++) {

                    if ("clientId".equals(resourceName[i])) {
                        s = s + "/" + Codec.urlEncode(getClientId());
                    } else {
                        s = s + "/" + Codec.urlEncode(resourceName[i]);
                    }
                }

                String urlData = "";

                for (int i = 0; i < returnRequestParams.length; i++) {

                    if ("clientId".equals(returnRequestParams[i])) {
                        urlData = Codec.appendParam(urlData, "client_id", getClientId(), true);
                    } else {
                        if (fvvOrder[i2] != null) {
                            urlData = Codec.appendParam(urlData, returnRequestParams[i], fvvOrder[i2], true);
                        }
                        i2++;
                    }
                }
                String postData = "" + urlData;
                currentRequest.execute(s, postData, 1);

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
                String str = "JW_Federation: Janus_Authorize: response: " + fetchedData;

                String accessToken = null;
                try {

                    JSONObject json = new JSONObject(Codec.decrypt(fetchedData));
                    accessToken = json.getString("access_token");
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
        return clientKey + ":" + clientSecret;
    }

    public static String getClientId() {
        if (clientIdCache == null) {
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
