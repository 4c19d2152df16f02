/*
 * Receives each Federation result: request tag, data, response code, message and any exception.
 */
package com.solsatra.federation;

public interface FederationListener {
    void onResult(int requestTag, String data, int responseCode, String responseMessage, Exception exception);
}
