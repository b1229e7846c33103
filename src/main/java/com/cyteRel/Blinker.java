/*
 * Holds a runnable that schedules itself again: each run calls the toggle and, while blinking is
 * true, posts itself after blinkDelay. Clearing blinking ends the chain after the run in progress.
 */
package com.cyteRel;

import android.os.Handler;

/**
 * Runs a toggle every blinkDelay ms on the main thread while blinking is set.
 */
final class Blinker {

    /**
     * Handler() binds to the looper of the thread that constructs the Blinker.
     */
    final Handler handler = new Handler();
    final long blinkDelay = 500L;
    boolean blinking;
    final Runnable blinkRunnable;

    Blinker(final Runnable toggle) {
        blinkRunnable = new Runnable() {
            @Override
            public void run() {
                toggle.run();
                if (blinking) {
                    handler.postDelayed(this, blinkDelay);
                }
            }
        };
    }
}
