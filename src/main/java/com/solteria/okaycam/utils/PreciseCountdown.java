/*
 * Daemon Timer that runs one CountdownTask at a fixed rate and passes its remaining time to the
 * subclass's onTick and onFinished. start schedules the task and stop cancels it. restart starts
 * the countdown, reschedules a fresh task after a stop, or flags the running task to reset on its
 * next run.
 */
package com.solteria.okaycam.utils;

import java.util.Timer;

public abstract class PreciseCountdown extends Timer {

    public final long totalMillis;
    public final long intervalMillis;
    public final long delayMillis;
    /**
     * Replaced after a stop because a cancelled TimerTask cannot be scheduled again.
     */
    public CountdownTask task;

    public long lastTickTime;
    public boolean restartPending;
    public boolean stopped;
    public boolean started;


    public PreciseCountdown(long millisInFuture, long countDownInterval) {
        this(millisInFuture, countDownInterval, 0L);
    }

    public PreciseCountdown(long millisInFuture, long countDownInterval, long delayMillis) {
        // The true flag makes the timer thread a daemon, so it does not keep the process alive.
        super("PreciseCountdown", true);
        this.lastTickTime = -1L;
        this.restartPending = false;
        this.stopped = false;
        this.started = false;

        this.delayMillis = delayMillis;
        this.intervalMillis = countDownInterval;
        this.totalMillis = millisInFuture;
        this.task = new CountdownTask(this, millisInFuture);
    }

    /**
     * Timer rejects a task that is already scheduled, so this must run once per task object.
     */
    public void start() {
        started = true;
        scheduleAtFixedRate(task, delayMillis, intervalMillis);
    }

    public void restart() {
        if (!started) {
            start();
        } else {
            if (stopped) {
                this.stopped = false;
                task = new CountdownTask(this, totalMillis);
                start();
            } else {
                this.restartPending = true;
            }
        }
    }

    public void stop() {
        stopped = true;
        task.cancel();
    }

    public abstract void onTick(long millisUntilFinished);

    public abstract void onFinished();

    /**
     * Cancels the whole timer and drops queued tasks; after this no start or restart can schedule
     * again.
     */
    public void dispose() {
        cancel();
        purge();
    }

}
