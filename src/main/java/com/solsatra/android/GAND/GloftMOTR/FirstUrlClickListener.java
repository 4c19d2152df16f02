/*
 * Click listener bound to one URL; each click hands that URL to the owning SmsModel's openUrl,
 * whatever view was clicked.
 */
package com.solsatra.android.GAND.GloftMOTR;

import android.view.View;

final class FirstUrlClickListener implements View.OnClickListener {

    private SmsModel owner;
    private String url;


    FirstUrlClickListener(SmsModel smsModel, String url) {

        owner = smsModel;
        this.url = url;
    }


    @Override
    public final void onClick(View v) {

        owner.openUrl(url);
    }
}
