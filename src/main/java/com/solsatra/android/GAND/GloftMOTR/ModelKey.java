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

    @Override
    public final int hashCode() {
        // The same for keys that differ only in letter case, as equals compares them
        int hash = 0;
        for (int i = 0; key != null && i < key.length(); i += Character.charCount(key.codePointAt(i))) {
            hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(key.codePointAt(i)));
        }
        return hash;
    }
}
