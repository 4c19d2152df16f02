/*
 * Creates the shared SimInfo WebView on first run, then copies its default user-agent string into
 * SimInfo.userAgent; the constructor keeps nothing.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.webkit.WebView;

final class UserAgentLoader implements Runnable {
    UserAgentLoader(SimInfo simInfo) {
    }

    @Override
    public final void run() {
        if (SimInfo.webView == null) {
            SimInfo.webView = new WebView(AppUtils.getContext());
        }
        SimInfo.userAgent = SimInfo.webView.getSettings().getUserAgentString();
    }
}
