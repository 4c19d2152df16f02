package com.solsatra.federation;

public interface FederationListener {
    void onResult(int result, String data, int responseCode, String responseMessage, Exception exception);
}
