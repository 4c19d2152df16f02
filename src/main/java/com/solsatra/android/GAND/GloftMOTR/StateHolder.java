/*
 * Holds a label, a text, and a private loaded flag and count, starting with empty text, loaded
 * false and count zero.
 */
package com.solsatra.android.GAND.GloftMOTR;

import java.util.ArrayList;

public final class StateHolder {
    String label = null;
    private boolean loaded;
    String text;
    private int count;

    public StateHolder() {
        new ArrayList<>();
        loaded = false;
        text = "";
        count = 0;
    }
}
