package com.solsatra.federation;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;

/**
 * Federation's encodings: the MD5 digest of the ids, Base64, url parameters and the service replies.
 */
final class Codec {

    /**
     * One digest is shared by every caller: updates add up until digestHex reads it, and reading
     * it starts it over.
     */
    private static MessageDigest digest;

    /**
     * Starts a fresh MD5 digest and drops any bytes fed so far. The field stays null if MD5 cannot
     * be had.
     */
    static void reset() {
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            digest = null;
        }
    }

    /**
     * A null charset means UTF-8. The string's bytes are added to what earlier calls fed.
     */
    static void update(String input, String charset) throws UnsupportedEncodingException {
        if (digest == null) {
            reset();
        }
        digest.update(input.getBytes(charset != null ? charset : "UTF-8"));
    }

    /**
     * Each byte becomes two lowercase hex digits. Or-ing 0x100 keeps the leading zero: 0x0a gives
     * "10a", and substring(1) leaves "0a". The 16 MD5 bytes give 32 characters.
     */
    static String digestHex() {
        StringBuilder hex = new StringBuilder();
        for (byte b : digest.digest()) {
            hex.append(Integer.toHexString((b & 0xff) | 0x100).substring(1));
        }
        return hex.toString();
    }

    static String encode(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }

    /**
     * Spaces become "+". A failed encoding gives an empty string.
     */
    static String urlEncode(String input) {
        try {
            return URLEncoder.encode(input, "UTF-8");
        } catch (Exception e) {
            return "";
        }
    }

    // The reply body without surrounding white space
    static String unpack(String response) {
        return response == null ? null : response.trim();
    }

    // A reply that is one JSON string ("host/path") gives its text; anything else is returned as it is
    static String unwrap(String response) {
        // The length check stops a lone quote from counting as both ends. A reply of "" gives an
        // empty string.
        if (response != null && response.length() >= 2 && response.startsWith("\"") && response.endsWith("\"")) {
            return response.substring(1, response.length() - 1);
        }
        return response;
    }

    // The services answer in plain JSON: there is nothing to decipher
    static String decrypt(String response) {
        return response;
    }

    // A service location (host[:port][/path]) as a url; a full url stays as it is
    static String toUrl(String location, boolean secure) {
        // Null or empty gives "" rather than a bare scheme.
        if (location == null || location.length() == 0) {
            return "";
        }
        if (location.indexOf("://") != -1) {
            return location;
        }
        return (secure ? "https://" : "http://") + location;
    }

    /**
     * data must not be null. Only a non-empty string gets "&" first: "" with a=1 gives "a=1", and
     * then b=2 gives "a=1&b=2".
     */
    static String appendParam(String data, String name, String value, boolean encode) {
        if (data.length() > 0) {
            data += "&";
        }
        return data + name + "=" + (encode ? urlEncode(value) : value);
    }
}
