/*
 * Posts itself to the handler and, while isRunning holds, runs doWork and posts itself again after
 * the interval. startRepeating posts only when not already running, so a second call changes the
 * interval without starting a second chain. stop clears the flag and removes any pending post.
 */
package kr.evmeza.santa.common;

import android.os.Handler;

/**
 * Runs doWork on the handler's thread every interval until stopped.
 */
public abstract class RepeatingHandlerRunnable implements Runnable {
    private final Handler handler;
    private volatile boolean isRunning;
    private volatile long updateIntervalMillis;

    public RepeatingHandlerRunnable(Handler handler) {
        this.handler = handler;
    }

    public abstract void doWork();

    @Override
    public void run() {
        if (isRunning) {
            doWork();
            // doWork runs before the next post, so the real period is the interval plus the time
            // doWork takes.
            handler.postDelayed(this, updateIntervalMillis);
        }
    }

    public void startRepeating(long intervalMillis) {
        updateIntervalMillis = intervalMillis;
        if (!isRunning) {
            isRunning = true;
            // The first run comes as soon as the handler gets to it, not after one interval.
            handler.post(this);
        }
    }

    public void stop() {
        isRunning = false;
        handler.removeCallbacks(this);
    }
}
