/*
 * Runs a task on the main looper; start() cancels any pending run before posting anew, and a
 * repeating run posts itself again after each execution.
 */
package btdevice;

import android.os.Handler;
import android.os.Looper;

/** Runs a task on the main thread after a delay, once or repeatedly. */
public class DelayedTask {
    private final Runnable task;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long delayMs;
    private boolean repeat;

    private final Runnable runner = new Runnable() {
        public void run() {
            task.run();
            // Re-posted after the task finishes, so the period counts from the end of each run.
            if (repeat) handler.postDelayed(this, delayMs);
        }
    };

    public DelayedTask(Runnable task) {
        this.task = task;
    }

    public void start(long delayMs, boolean repeat) {
        this.delayMs = delayMs;
        this.repeat = repeat;
        handler.removeCallbacks(runner);
        handler.postDelayed(runner, delayMs);
    }
}
