package com.solsatra.android.GAND.GloftMOTR;

public final class ModelKey {
    String displayName = null;
    String description = null;
    String key = null;
    String value = null;

    @Override
    public final boolean equals(Object obj) {
        // Keys match case-insensitively; an object with a null key never equals anything, itself
        // included.
        return (obj != null) && (key != null) && ((obj instanceof ModelKey)) && (key.equalsIgnoreCase(((ModelKey) obj).key));
    }
}
