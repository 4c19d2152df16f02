/*
 * Static float helpers: a max that returns the second argument unless the first is strictly
 * larger, and two condition helpers that take a flag and message. Body calls require before a
 * mutation and then tests the same condition itself to return early.
 */
package com.solsatra.android.GAND.GloftMOTR;

public final class FloatMath
{
    public FloatMath() {
    }
    
    FloatMath(final byte tag) {
        new Vec2();
    }
    
    public static float max(final float a, final float b) {
        if (a > b) {
            return a;
        }
        return b;
    }
    
    public static void check(final boolean condition, final String message) {
        if (!condition) {
            try {
                throw new Exception(message);
            }
            catch (Exception ex) {}
        }
    }
    
    public static void require(final boolean condition) {
        if (!condition) {
            try {
                throw new Exception("Error! ");
            }
            catch (Exception ex) {}
        }
    }
}
