package com.solsatra.android.GAND.GloftMOTR;

/**
 * A race timer: counts from the moment it is started, while enabled.
 */
final class RaceTimer {
    private boolean enabled;
    private long startTime;

    final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Starts counting as if elapsed ms had already passed. */
    final void start(int elapsed) {
        // Backdated by elapsed: start(1500) counts as if the race began 1.5 seconds ago.
        this.startTime = System.currentTimeMillis() - elapsed;
    }
}
