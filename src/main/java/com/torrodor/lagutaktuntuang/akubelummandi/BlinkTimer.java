/*
 * A self-rescheduling Runnable on a Handler bound to the main looper, with the running flag
 * deciding whether each tick runs and posts the next one.
 */
package com.torrodor.lagutaktuntuang.akubelummandi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a Runnable on the main thread every half second between start() and stop().
 */
class BlinkTimer {
    static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    BlinkTimer(final Runnable task) {
        tick = new Runnable() {
            @Override
            public void run() {
                // Checked on every tick, so a tick already queued when stop runs does nothing and
                // posts no successor.
                if (running) {
                    task.run();
                    handler.postDelayed(this, INTERVAL_MILLIS);
                }
            }
        };
    }

    void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start, not at once; a second start while
            // running is ignored, so only one chain of ticks exists.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
