package app.concurrent;

import android.os.Process;

/**
 * Runs the wrapped {@link Runnable} at the default thread priority.
 */
final class PriorityRunnable implements Runnable {
    private final Runnable target;

    // The priority argument is not used; the thread always runs at the default priority.
    public PriorityRunnable(Runnable runnable, int priority) {
        this.target = runnable;
    }

    @Override
    public final void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
        target.run();
    }
}
