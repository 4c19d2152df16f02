/*
 * Runnable that waits 200 ms and then sends the SMS through the SMSSender it was given.
 */
package com.solsatra.android.GAND.GloftMOTR;

final class SmsSenderDelayTask implements Runnable {

    private SMSSender smsSender;

    SmsSenderDelayTask(SMSSender sender) {
        smsSender = sender;
    }

    public final void run() {
        try {
            // An interrupt only cuts the wait short; the SMS is still sent.
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        smsSender.sendSms();
    }
}
