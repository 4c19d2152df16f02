package com.solsatra.android.wrapper;

import java.util.ArrayList;

/**
 * Static helpers for boolean values; the list field is never read or written here.
 */
public final class BooleanUtils {

    private final static ArrayList<Boolean> list = new ArrayList<>();
    
    /**
     * Returns the parameter without changing it 
     * @param value a boolean value
     * @return same boolean value as the parameter
     */
    public static boolean passThrough(boolean value) {
        return value;
    }
    
}
