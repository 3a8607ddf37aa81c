/*
 * Repeats a task on the main thread every 500 ms. A self-reposting tick keeps going while the
 * running flag is set, and stop clears the flag and removes any queued tick.
 */
package com.telsaria.txt.newkpop.txtcrownmp3.txtcrown.txt.txt;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second from start() until stop().
 */
public class Blinker {

    private static final long INTERVAL_MS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The flag check stops a tick that was already dequeued when stop ran.
            if (running) {
                task.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public Blinker(Runnable task) {
        this.task = task;
    }

    public void start() {
        // A second start while running would double the rate, so it is ignored.
        if (!running) {
            running = true;
            // The first run happens right away, not after 500 ms.
            handler.post(tick);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
