/*
 * A self-reposting Runnable on a main-looper Handler makes the repeat: start() posts it once, each
 * run calls tick and schedules itself again, and stop() clears the flag and removes the queued
 * run.
 */
package com.studio.myappberkah;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms from start() until stop(). A start() while running
 * adds no second series.
 */
public class BlinkController {
    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Rescheduled after the tick, so the 500 ms gap runs from the end of one tick to the
            // start of the next.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick comes on the next main-loop turn, without the 500 ms wait.
            handler.post(loop);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
