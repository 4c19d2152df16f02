package com.solsatra.android.GAND.GloftMOTR;

public final class DefaultSetting extends BaseSetting {

    public DefaultSetting() {
        // Passes 1 to BaseSetting; the byte constructor skips this and uses BaseSetting's
        // no-argument constructor.
        super(1);
    }

    public DefaultSetting(byte b) {
    }
}
