/*
 * Holds one fixed device description string, set when the class loads.
 */
package com.solsatra.android.GAND.GloftMOTR;

public final class DeviceInfo {
    public static String info;

    static {
        String[] codes = {"1146", "1146", "1146"};

        info = "resolution|320240 chipset|MT6253 touch|1";
    }
}
