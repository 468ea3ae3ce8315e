/*
 * Calls tick every 500 ms on the main thread between start and stop: loop reposts itself through a
 * main-looper Handler while running is set, and first fires 500 ms after start.
 */
package com.dalrinor.tompi;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start and stop.
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            // If tick itself calls stop, the next line still posts; this check then ends the loop
            // on that run.
            if (running) {
                tick.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
