package com.solsatra.android.GAND.GloftMOTR;

import android.app.Activity;
import android.os.Bundle;

/**
 * On creation, finishes only when the intent carries a true boolean extra whose key is built from
 * keyBytes.
 */
public class ActivityClearAllTasks extends Activity {

    private byte[] keyBytes = new byte[]{(byte)0x45, (byte)0x58, (byte)0x49, (byte)0x54}; // EXIT

    @Override
    protected void onCreate (Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        String key = new String(keyBytes);

        if (getIntent().getBooleanExtra(key, false)) {
            finish();
        }
    }

    @Override
    public void onDestroy () {

        super.onDestroy();
    }

    @Override
    public void onPause () {

        super.onPause();
        // Finishes whenever the activity is paused.
        finish();
    }

    @Override
    public void onResume () {
        super.onResume();
    }
}
