/*
 * Runs the startup sequence off the caller's thread: it fetches the config, and only if that
 * yields a non-null, non-empty result does it authorize; success fires listener tag 3 and marks
 * Federation initialized.
 */
package com.solsatra.federation;

final class EveInitThread extends Thread {

    @Override
    public final void run() {
        String result;

        result = Federation.fetchConfig();

        String log = "JW_Federation: Eve_Init: " + result;
        if (result != null && !result.equals("")) {
            boolean authorized = Federation.authorize();
            if (authorized) {
                if (Federation.listener != null) {
                    Federation.listener.onResult(3, null, 0, null, null);
                }
                Federation.initialized = true;
            }
        }

    }
}
