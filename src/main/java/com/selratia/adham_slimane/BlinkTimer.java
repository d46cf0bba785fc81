/*
 * One self-reposting tick runs on the looper of the constructing thread: start posts it 500 ms
 * ahead unless already running, and stop clears the flag and drops the pending tick.
 */
package com.selratia.adham_slimane;

import android.os.Handler;

/**
 * Runs a task every half second on the main thread between start and stop.
 */
final class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler();
    private final Runnable tick;
    private boolean running;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                task.run();
                // Checked after the task runs, so a task that calls stop ends the chain.
                if (running) {
                    handler.postDelayed(this, INTERVAL_MILLIS);
                }
            }
        };
    }

    void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
