/*
 * Runnable that closes the app's main activity when run.
 */
package com.solsatra.android.GAND.GloftMOTR;

final class FinishActivityTask implements Runnable {

    public final void run() {

        Start.activity.finish();
    }
}
