/*
 * Downloads one asset on a background thread through the shared Federation.currentRequest and
 * reports the outcome to the listener with request tag 5. Success passes the unwrapped response
 * text and failure passes null data, and resetRequest then clears the shared request.
 */
package com.solsatra.federation;

final class AssetFetchThread extends Thread {
    private String assetUrl;

    AssetFetchThread(String url) {
        this.assetUrl = url;
    }

    @Override
    public final void run() {

        Federation.currentRequest = new HttpRequest();
        Federation.sendRequest(assetUrl, "", 0, Federation.currentRequest);
        do {
            try {
                Thread.sleep(100L);
            } catch (Exception e) {
            }
            // HttpRequest sets done only on its failure paths, so done before any response means
            // the fetch failed; a successful download sets response instead, which ends the loop.
            if (Federation.isRequestDone(Federation.currentRequest)) {
                if (Federation.listener != null) {
                    Federation.listener.onResult(5, null, Federation.currentRequest.responseCode, Federation.currentRequest.responseMessage, Federation.currentRequest.error);
                }
                Federation.resetRequest();
                return;
            }
        } while (Federation.currentRequest.response == null);
        String response = Codec.unwrap(Codec.unpack(Federation.currentRequest.response));

        String logMessage = "JW_Federation: Iris_GetAsset: response: " + response;
        if (Federation.listener != null) {
            Federation.listener.onResult(5, response, Federation.currentRequest.responseCode, Federation.currentRequest.responseMessage, Federation.currentRequest.error);
        }
        Federation.resetRequest();
    }
}
