/*
 * Cancels an HTTP request and marks it failed after a delay. startTimeout creates a Timer and
 * schedules a new task for the same owner; stop cancels that Timer and needs startTimeout to have
 * run first, since timer starts null.
 */
package com.solsatra.android.GAND.GloftMOTR;

import java.util.Timer;
import java.util.TimerTask;

public final class TimeoutTask extends TimerTask {
    private Timer timer;
    private HttpRequestTask owner;

    public TimeoutTask(HttpRequestTask httpRequestTask) {
        owner = httpRequestTask;
    }

    public final void startTimeout(long timeoutMills) {
        timer = new Timer();
        timer.schedule(new TimeoutTask(owner), timeoutMills);
    }

    @Override
    public final void run() {
        owner.cancel();
        owner.hasFailed = true;
        owner.inProgress = false;
        owner = null;
    }

    public final void stop() {
        timer.cancel();
    }
}
