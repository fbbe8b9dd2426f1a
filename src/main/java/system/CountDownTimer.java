/*
 * Repeating timer on a Handler bound to the main looper, so the tick runnable and onTick always
 * run on the main thread. After its first post, the runnable reposts itself every interval, and
 * cancel breaks that chain.
 */
package system;

import android.os.Handler;
import android.os.Looper;

/**
 * Periodic tick on the main looper: the first onTick comes after firstDelay ms, then one every
 * interval ms until cancel(), which calls onFinish().
 */
public abstract class CountDownTimer {

    private final long interval;
    private final long firstDelay;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // Posted before onTick, so a cancel() inside onTick removes the next tick.
            handler.postDelayed(this, interval);
            onTick();
        }
    };

    public CountDownTimer(long interval, long firstDelay) {
        this.interval = interval;
        this.firstDelay = firstDelay;
    }

    public abstract void onTick();

    public abstract void onFinish();

    public void start() {
        // Removing the pending tick first makes a second start restart the schedule instead of
        // running two chains of ticks.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, firstDelay);
    }

    public void cancel() {
        handler.removeCallbacks(tick);
        // onFinish runs on every cancel, on the caller's thread, even when the timer was never
        // started.
        onFinish();
    }
}
