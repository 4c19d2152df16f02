package com.solsatra.android.GAND.GloftMOTR;

/**
 * The length must stay even, because lookupScreen reads index i + 1 after every matching even
 * index.
 */
public final class ScreenMap {
    // Pairs of layout resource id and screen id
    public static final int[] layoutScreenPairs = {2130903070, 205774, 2130903048, 205777, 2130903051, 205776, 2130903066, 207846, 2130903065, 207845, 2130903052, 200027, 2130903062, 209276, 2130903079, 209745, 2130903078, 209745, 2130903073, 205775};
}
