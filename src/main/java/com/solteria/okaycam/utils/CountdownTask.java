/*
 * Timer task for one PreciseCountdown run, sharing that countdown's lastTickTime and
 * restartPending fields to compute the time left and report ticks or completion.
 */
package com.solteria.okaycam.utils;

import java.util.TimerTask;

public final class CountdownTask extends TimerTask {
    public final long durationMillis;
    public final PreciseCountdown countdown;

    public CountdownTask(PreciseCountdown countdown, long durationMillis) {
        this.countdown = countdown;
        this.durationMillis = durationMillis;
    }

    @Override
    public final void run() {
        long millisUntilFinished;
        // A negative start marker or a pending restart begins a run at full duration. Otherwise,
        // with duration 3000 and 3000 ms elapsed, zero remains, so the task cancels itself and
        // finishes instead of ticking.
        if (!(countdown.lastTickTime < 0) && !countdown.restartPending) {
            long elapsed = scheduledExecutionTime() - countdown.lastTickTime;
            millisUntilFinished = durationMillis - elapsed;
            if (millisUntilFinished <= 0) {
                cancel();
                countdown.lastTickTime = -1L;
                countdown.onFinished();
                return;
            }
        } else {
            countdown.lastTickTime = scheduledExecutionTime();
            millisUntilFinished = durationMillis;
            countdown.restartPending = false;
        }
        countdown.onTick(millisUntilFinished);
    }
}
